/*
 * Settings screen that shows the app version, opens the privacy and permission screens, logs the
 * user out, and runs the in-app update flow. CheckUpdate reports a download URL through its
 * listener, which posts a message to MyHandler. The handler then opens the update dialog. Its
 * download button either starts DownloadTool or first sends the user to the install-permission
 * settings. Download callbacks post progress and success messages that change isUpdate and redraw
 * the update row. The row and the dialog read and write the shared RunStatus.versionInfo, and
 * every listener reaches the UI only through myHandler, which exists from dataUpdate until
 * onDestroy.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.io.File;
import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.VersionInfo;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.utils.updatedVersion.CheckUpdate;
import rollup.wifiblelockapp.utils.updatedVersion.DownListener;
import rollup.wifiblelockapp.utils.updatedVersion.DownloadTool;
import rollup.wifiblelockapphjjd.R;

/**
 * description:我的-设置界面
 */
public class MySettingsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = MySettingsActivity.class.getSimpleName();
    private Button backBtn = null;//返回键
    private TextView settingsTv = null;//版本号
    private RelativeLayout privacyRl = null;//隐私政策
    private RelativeLayout permissionsRl = null;//权限管理
    private Button logoutBtn = null;//注销登录
    private RelativeLayout checkupdatesRl = null;//检测升级
    private TextView checkupdatesTv = null;//检测是否有更新版本显示
    private View updatesView = null;//是否有更新版本显示红色提示
    private CheckUpdate checkUpdate = null;//升级
    /**
     * Set true by each download progress message and back to false by a download success message;
     * updatesView checks it before the global new-version flag.
     */
    private boolean isUpdate = false;//是否下载完成真正升级
    private MyHandler myHandler = null;
    private DownloadTool downloadTool = null;//下载工具
    /**
     * Mandatory flag from the last update callback, kept here so the handler can pass it to
     * needUpdate when it later shows the dialog.
     */
    private boolean isUpdateMain = false;//是否从服务器更新主页面
    /**
     * Holds whichever dialog is current, either the update prompt or the install-permission
     * prompt; each new dialog dismisses the previous one, and onDestroy dismisses it if it is
     * still showing.
     */
    private Dialog dialog = null;//弹窗
    private VersionInfo versions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings);
        initView();
        // Runs after initView, so the first updatesView call sees isUpdate false and reads only
        // the global version flag; the handler that listener callbacks post to is created inside
        // this method.
        dataUpdate();
    }

    /**
     * 数据跟新
     */
    private void dataUpdate() {
        downloadTool = new DownloadTool();
        // Both completion callbacks post the same success message, so either one resets the row;
        // each progress callback posts a progress message.
        downloadTool.setMonitorListener(new DownListener() {
            @Override
            public void onDownSuccess() {
                mySendEmptyMessage(MSG_ON_DOWN_SUC);
                super.onDownSuccess();
            }

            @Override
            public void onDownloaded() {
                mySendEmptyMessage(MSG_ON_DOWN_SUC);
                super.onDownloaded();
            }

            @Override
            public void onDownListener(String path, String progress) {
                MyLog.e(TAG, "onDownListener---");
                mySendEmptyMessage(MSG_UPDATE_PROGRESS);
                super.onDownListener(path, progress);
            }
        });
        // Created on the UI thread in onCreate, so handleMessage runs on the main looper and may
        // touch views whichever thread the listeners above are called from.
        myHandler = new MyHandler(this);
        versions = new VersionInfo();
        checkUpdate = new CheckUpdate.Builder(this)
                .versions(versions)
                .monitorUpdateApplication(new CheckUpdate.UpdateAppListener() {
                    @Override
                    public void onUpdateApp(String url, boolean isMandatory) {
                        // Stored before posting because the message carries only the URL in obj;
                        // the handler reads this field when it runs.
                        isUpdateMain = isMandatory;
                        Message message = new Message();
                        message.what = MAG_NEED_UPDATE_SHOW;
                        message.obj = url;
                        mySendMessage(message);
                        super.onUpdateApp(url, isMandatory);
                    }
                })
                .build();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        privacyRl = (RelativeLayout) findViewById(R.id.rl_privacy_2);
        settingsTv = (TextView) findViewById(R.id.tv_settings);
        permissionsRl = (RelativeLayout) findViewById(R.id.rl_permissions);
        logoutBtn = (Button) findViewById(R.id.btn_logout);
        checkupdatesRl = (RelativeLayout) findViewById(R.id.rl_check_updates);
        checkupdatesTv = (TextView) findViewById(R.id.tv_check_updates);
        updatesView = (View) findViewById(R.id.view_updates);

        // Puts "v" in front of whatever Utils.getVersion returns, e.g. 1.2.3 is shown as v1.2.3.
        settingsTv.setText("v" + Utils.getVersion(this));

        privacyRl.setOnClickListener(this);
        permissionsRl.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);

        checkupdatesRl.setOnClickListener(this);
        MyLog.e(TAG, "是否发现新版本：" + RunStatus.versionInfo.getIsVersion());

        // Called after the update row's click listener is set, because setting a listener makes a
        // view clickable and would undo a setClickable(false) made here.
        updatesView();
    }

    /**
     * 版本更新显示
     */
    private void updatesView() {
        // Three states: isUpdate true shows the updating text with no red dot; otherwise a pending
        // new version shows the dot and makes the row clickable; otherwise the latest-version text
        // shows and the row ignores taps, so only the middle state lets onClick start a check.
        if (isUpdate) {
            checkupdatesTv.setText(getString(R.string.apply_truly_updated_version));
            updatesView.setVisibility(View.GONE);
            checkupdatesRl.setClickable(false);
        } else {
            if (RunStatus.versionInfo.getIsVersion()) {
                checkupdatesTv.setText(getString(R.string.apply_discovering_new_version));
                updatesView.setVisibility(View.VISIBLE);
                checkupdatesRl.setClickable(true);
            } else {
                checkupdatesTv.setText(getString(R.string.apply_latest_version));
                updatesView.setVisibility(View.GONE);
                checkupdatesRl.setClickable(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The checker is told to remove its messages and is dropped before the handler is cleared.
        if (checkUpdate != null) {
            checkUpdate.setRemoveMessages();
            checkUpdate = null;
        }
        // removeCallbacksAndMessages(null) empties every pending message of this handler, and the
        // null field turns later listener posts into no-ops instead of letting them reach a
        // destroyed activity.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.onDestroy.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_privacy_2:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.rl_permissions:
                startActivity(new Intent(this, PermissionsActivity.class));
                break;
            case R.id.btn_logout:
                // On success the app-level logout is called with false and this screen closes; on
                // error the message is shown as a toast, logout is called with true, and the
                // screen stays open.
                TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                    @Override
                    public void onSuccess() {
                        MainApplication.getInstance().logout(false);
                        finish();
                    }

                    @Override
                    public void onError(String errorCode, String error) {
                        MyLog.e(TAG, "TuyaHomeSdk.getUserInstance().logout error:" + error);
                        showToast(MySettingsActivity.this, error);
                        MainApplication.getInstance().logout(true);
                    }
                });
                break;
            case R.id.rl_check_updates:
                // A stored APK is reused: if the saved path exists on disk, DownloadActivity opens
                // with it; if the file is gone or no path is saved, a new check runs. When a path
                // is saved but there is no top activity, the tap does nothing.
                if (RunStatus.versionInfo.getInstallationPath() != null) {
                    if (MainApplication.getInstance().getTopActivity() != null) {
                        File apkFile = new File(RunStatus.versionInfo.getInstallationPath());
                        if (apkFile.exists()) {
                            Intent intent2Download = new Intent(this, DownloadActivity.class);
                            intent2Download.putExtra("file", RunStatus.versionInfo.getInstallationPath());
                            intent2Download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent2Download);
                        } else {
                            checkUpdate.checkForUpdates();
                        }
                    }
                } else {
                    checkUpdate.checkForUpdates();
                }
                break;
        }
    }

    /**
     * 需要更新
     */
    private void needUpdate(String updateUrl, boolean isUpdateMain) {
        // Only one dialog is kept: any earlier prompt is closed before the new one replaces the
        // field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The title joins the update label with the version in RunStatus.versionInfo, and
        // isUpdateMain goes to DialogUtils unchanged. The checkbox listener saves its state
        // through SpUtils, and the cancel listener sets the global new-version flag true so that
        // updatesView keeps offering the update.
        dialog = DialogUtils.get4ButtonDialog(this, getString(R.string.apply_updates) + " " + RunStatus.versionInfo.getVersion(), getString(R.string.apply_please_update), getString(R.string.apply_dont_prompt_next_prompt), getString(com.tuya.sdk.log.R.string.cancel), getString(R.string.apply_download_now), isUpdateMain, new DialogUtils.DialogCheckBoxClickListener() {
            @Override
            public void onClick(boolean isSelect) {
                SpUtils.setUpdateBoxIsNotPrompted(MySettingsActivity.this, isSelect);//设置选框是否被选中，以后不再提示
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                RunStatus.versionInfo.setIsVersion(true);
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // canRequestPackageInstalls exists only from API 26. From API 26 the download starts
                // only when install permission is already granted; otherwise the user is sent to the
                // permission dialog. Older versions start the download directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean hasInstallPermission = getApplicationContext().getPackageManager().canRequestPackageInstalls();
                    if (hasInstallPermission ) {
                        //已打开，去做我们的操作
                        MyLog.i(TAG , "开始下载apk");
                        DownloadTool.firingDownload(MySettingsActivity.this, updateUrl);//下载更新APP
                        DownloadTool.addObserver();
                    } else {
                        //未打开，做对应的处理
                        startInstallPermissionSettingActivity();
                    }
                } else {
                    DownloadTool.firingDownload(MySettingsActivity.this, updateUrl);//下载更新APP
                    DownloadTool.addObserver();
                }
            }
        });
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        // With both ways of cancelling turned off, the dialog closes only through its buttons.
        dialog.setCancelable(false);//设置点击返回按钮不关闭
        dialog.setCanceledOnTouchOutside(false);//设置点击空白不关闭
    }


    /**
     * 启动安装权限设置界面
     */
    private void startInstallPermissionSettingActivity() {
        // The update prompt is dismissed, cancelled and dropped before the permission prompt is
        // built, so the field holds a single dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.purview), getString(R.string.install_power), getString(R.string.ble_to_set), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Opens the per-app install-unknown-apps settings page for the package named
                    // in this URI; request code 1 tags the result when the user returns.
                    Uri packageURI = Uri.parse("package:rollup.wifiblelockapphjjd");
                    Intent intent = new Intent();
                    intent.setData(packageURI);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    } else {
                        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    startActivityForResult(intent, 1);
                }
            }
        });
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        dialog.setCancelable(false);//设置点击返回按钮不关闭
        dialog.setCanceledOnTouchOutside(false);//设置点击空白不关闭
    }

    /**
     * Both send helpers check for a null handler, so listener callbacks that arrive after
     * onDestroy are dropped instead of throwing.
     */
    private void mySendMessage(Message m) {
        if (myHandler != null) {
            myHandler.sendMessage(m);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Message codes shared by the listeners and MyHandler; handleMessage dispatches on them, so
     * each value must stay distinct.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;//更新进度
    private static final int MSG_ON_DOWN_SUC = 2;//下载成功
    private static final int MAG_NEED_UPDATE_SHOW = 3;//判断是否需要升级

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep the
     * activity alive; it forwards each code to the activity's fields and methods.
     */
    private static class MyHandler extends Handler {

        private WeakReference<MySettingsActivity> activityRef = null;

        public MyHandler(MySettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    activityRef.get().isUpdate = true;
                    activityRef.get().updatesView();
                    // Removing queued messages with the same code after handling one means a burst
                    // of progress callbacks ends in a single redraw.
                    removeMessages(MSG_UPDATE_PROGRESS);
                    break;
                case MSG_ON_DOWN_SUC:
                    activityRef.get().isUpdate = false;
                    activityRef.get().updatesView();
                    removeMessages(MSG_ON_DOWN_SUC);
                    break;
                case MAG_NEED_UPDATE_SHOW:
                    MyLog.e(activityRef.get().TAG, "app更新的url = " + msg.obj);
                    // A message without a URL is logged but shows no dialog.
                    if (msg.obj != null) {
                        activityRef.get().needUpdate((String) msg.obj, activityRef.get().isUpdateMain);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
