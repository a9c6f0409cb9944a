/*
 * Runs the main tabbed screen: a radio group switches between a home fragment and an account
 * fragment, and a button starts adding a device once permissions are granted. On creation it reads
 * the push extras from the launching intent, may ask for notification permission, and registers
 * the XG push channels and the Meizu channel. It also turns off three Tuya cloud push categories,
 * restarts the doorbell camera manager and starts the application service. A weak-reference
 * Handler brings update prompts and delayed push-registration retries back onto the thread that
 * created it. onStart runs an update check whose callback posts the download URL to that handler,
 * and onDestroy undoes the registrations, drains the handler and closes dialogs.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.meizu.cloud.pushsdk.PushManager;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;
import com.taobao.agoo.BaseNotifyClickActivity;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.push.PushType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.VersionInfo;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.fragment.AccountFragment;
import rollup.wifiblelockapp.fragment.HomeFragment;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.receiver.MeizuMsgParseImpl;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.PushParsingUtil;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.utils.updatedVersion.CheckUpdate;
import rollup.wifiblelockapp.utils.updatedVersion.DownloadTool;
import rollup.wifiblelockapphjjd.R;

public class MainFragmentActivity extends BaseActivity {
    private final String TAG = MainFragmentActivity.class.getSimpleName();

    // fragment
    private SparseArray<Fragment> mFragmentSparseArray; // 碎片集合
    private RadioGroup mTabRadioGroup; //选项卡
    /**
     * Passed to startActivityForResult when the unknown-app-sources settings page is opened, and
     * matched again in onActivityResult to re-show the update prompt.
     */
    private final int REQUEST_CODE_MANAGE_UNKNOWN_APP = 1001; //安装未知应用程序

    /**
     * TPns推送服务
     **/
    private MyHandler myHandler = null;
    /**
     * Both retry codes are posted with a 3000 ms delay from the XG callbacks. They must stay
     * distinct from MAG_NEED_UPDATE_SHOW (3), because all three share one switch in MyHandler.
     */
    private static final int MSG_XG_REGISTER_FAIL = 1;
    private static final int MSG_XG_SET_ACCOUNT_FAIL = 2;

    // 注册平台消息类型
    public static final String KEY_UM_IS_TENCENT = "UMisTencent";
    /**
     * These keys are written by both start methods and read back in onCreate and onNewIntent, so a
     * key renamed in one place must be renamed in all of them.
     */
    public static final String KEY_UM_MESSAGE = "UMessage";
    private static final String KEY_NEED_UPDATE = "update";
    //重启app
    private static final String KEY_IS_PUSH_RESTART_APP = "isPushRestartApp";

    private static final int MAG_NEED_UPDATE_SHOW = 3;
    /**
     * Holds the pushed message text, or null when the activity was not opened from a push; only a
     * non-null value is handed to PushParsingUtil.
     */
    private String UMessage = null;
    private boolean needUpdateData = false;
    /**
     * Defaults to -1 when the intent carries no source type, and is passed through unchanged to
     * PushParsingUtil.parsing.
     */
    private int UMisTencent = -1;
    private boolean doorBellPushRestartApp;

    private RadioButton homeBtn = null, accBtn = null;
    private RelativeLayout mainFragmentRl = null, translucentBackgroundRl = null,
            bubbleBackgroundRl = null; // 添加门锁气泡背景

    //软件版本更新
    private VersionInfo versions;
    private CheckUpdate checkUpdate = null;
    /**
     * Set by the update callback in onStart just before the URL is posted, and read by MyHandler
     * when it builds the update dialog, so it must be assigned before the message is sent.
     */
    private boolean isUpdateMain = false;

    /**
     * Shared by needUpdate, startInstallPermissionSettingActivity and setAuthority; each of them
     * drops whatever dialog is held here before creating its own, so at most one of these dialogs
     * is referenced at a time.
     */
    private Dialog dialog = null;
    private String mobileBrand = null;  //手机品牌
    private ImageView addBtn = null; //添加设备

    /**
     * 涂鸦的推送消息
     **/
    private boolean tuyaMessage = false;
    /**
     * Kept in a field so that onDestroy can unregister the same instance that ITuyaHome
     * registered.
     */
    private ITuyaHomeChangeListener listener = null;

    /**
     * Starts this screen inside the caller's task and packs the push message, the update flag, the
     * source type and the restart flag as extras.
     */
    public static void startThisActivity(Activity activity,
                                         String message, boolean update, int UMisTencent, boolean isPushRestartApp){
        Intent intent = new Intent(activity, MainFragmentActivity.class);
        intent.putExtra(KEY_UM_MESSAGE,message);
        intent.putExtra(KEY_NEED_UPDATE,update);
        intent.putExtra(KEY_UM_IS_TENCENT,UMisTencent);
        intent.putExtra(KEY_IS_PUSH_RESTART_APP,isPushRestartApp);
        activity.startActivity(intent);
    }

    public static void startThisActivityWithNewTask(Context context,
                                                    String message, boolean update, int UMisTencent, boolean isPushRestartApp){
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.putExtra(KEY_UM_MESSAGE,message);
        intent.putExtra(KEY_NEED_UPDATE,update);
        intent.putExtra(KEY_UM_IS_TENCENT,UMisTencent);
        intent.putExtra(KEY_IS_PUSH_RESTART_APP,isPushRestartApp);
        // NEW_TASK lets a non-Activity context start this screen, and CLEAR_TASK wipes the
        // existing task so this activity becomes its only root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainfragment);
        MyLog.e(TAG, "onCreate--------");
        //友盟推送消息
        UMessage = getIntent().getStringExtra(KEY_UM_MESSAGE);
        // Missing extras fall back to false, -1 and false, so a plain launch behaves as if no push
        // was received.
        needUpdateData = getIntent().getBooleanExtra(KEY_NEED_UPDATE, false);
        UMisTencent = getIntent().getIntExtra(KEY_UM_IS_TENCENT, -1);
        doorBellPushRestartApp = getIntent().getBooleanExtra(KEY_IS_PUSH_RESTART_APP, false);

        // Created before registTpns runs, because the registration failure callbacks post their
        // retries to this handler and drop them while it is null.
        myHandler = new MyHandler(this);
        // Must exist before onStart, which hands it to the CheckUpdate builder; needUpdate later
        // reads its version string for the dialog title.
        versions = new VersionInfo();
        initView();
        MyLog.i(TAG, "getNotificationPermissions = " + SpUtils.getNotificationPermissions(this));
        MyLog.i(TAG, "Utils.isNotifyEnabled(MainFragmentActivity.this) = " + Utils.isNotifyEnabled(MainFragmentActivity.this));
        // Asks only when system notifications are disabled and the user has not already pressed
        // "not allow", which stores the flag read by SpUtils.getNotificationPermissions.
        if (!Utils.isNotifyEnabled(this) && !SpUtils.getNotificationPermissions(this)) {
            MyLog.e(TAG, "提示用户需要开启通知栏权限");
            noticePower();
        }
        registTpns();
        meizuRegister(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");

        MyLog.e(TAG, "UMessage=" + UMessage + " UMisTencent = " + UMisTencent);
        // A pushed message is parsed right away; the final false argument is passed the same way
        // from onNewIntent.
        if (UMessage != null) {
            PushParsingUtil.parsing(this, UMessage, UMisTencent, doorBellPushRestartApp, false);
        }

        closeTuyaOtherPush(); // 涂鸦关闭其它推送接口
        // deInit runs before init, so every creation of this activity starts the doorbell manager
        // from a fresh state with the application context.
        CameraDoorbellManager.getInstance().deInit();
        CameraDoorbellManager.getInstance().init(getApplication());
        // Paired with stopServcie in onDestroy.
        MainApplication.getInstance().startService();//开启服务
        ITuyaHome();//监听IoT Core平台更新回调
    }

    // 通知权限
    private void noticePower() {
        // Any notification dialog already on screen is closed and released before a new one is
        // built, so repeated calls never stack two copies.
        if (dialogDownLod != null && dialogDownLod.isShowing()) {
            dialogDownLod.dismiss();
            dialogDownLod.cancel();
            dialogDownLod = null;
        }
        dialogDownLod = DialogUtils.get2ButtonDialog(MainFragmentActivity.this,
                getString(R.string.notice_jurisdiction_prompt_1), getString(R.string.notice_jurisdiction_prompt_2),
                getString(R.string.not_allow), getString(R.string.allow), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // The "not allow" button only stores the refusal, which stops onCreate
                        // from asking again on later launches.
                        SpUtils.setNotificationPermissions(MainFragmentActivity.this, true);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent();
                        // The settings screen depends on the API level. For example, on API 26 and
                        // above it opens the app details page for this package, while on API 21 to
                        // 25 it opens the notification settings page with app_package and app_uid
                        // extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            //8.0及以上
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            //5.0-7.1
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            //4.4
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        } else {
                            //4.4以下
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Below KitKat, API 9 to 18 gets the details page, and API 8 and below
                            // targets the InstalledAppDetails class with the package name as an
                            // extra.
                            if (Build.VERSION.SDK_INT >= 9) {
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                            } else if (Build.VERSION.SDK_INT <= 8) {
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                                intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                            }
                        }
                        startActivity(intent);
                    }
                });
        if (dialogDownLod != null && !dialogDownLod.isShowing()) {
            dialogDownLod.show();
        }
        // The dialog is made non-cancelable, so it can only be left through one of its two
        // buttons.
        dialogDownLod.setCancelable(false);
        dialogDownLod.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the update prompt for the given download URL, and mainUpdate is passed straight to the
     * dialog builder. The check box stores a "don't prompt" flag, and MyHandler reads that flag
     * before calling here again.
     */
    private void needUpdate(final String url, boolean mainUpdate) {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        dialog = DialogUtils.get4ButtonDialog(MainFragmentActivity.this,
                getString(R.string.apply_updates) + " " +  versions.getVersion(),
                getString(R.string.apply_please_update),
                getString(R.string.apply_dont_prompt_next_prompt),
                getString(R.string.cancel),
                getString(R.string.apply_download_now),
                mainUpdate, new DialogUtils.DialogCheckBoxClickListener() {
                    @Override
                    public void onClick(boolean isCheckBox) {
                        SpUtils.setUpdateBoxIsNotPrompted(MainFragmentActivity.this, isCheckBox);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Cancel only marks RunStatus.versionInfo with setIsVersion(true); nothing
                        // is downloaded.
                        RunStatus.versionInfo.setIsVersion(true);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // 开始下载
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (getApplicationContext().getPackageManager().canRequestPackageInstalls()) {
                                MyLog.i(TAG, "开始下载apk");
                                DownloadTool.firingDownload(MainFragmentActivity.this, url);
                                // addObserver is called right after firingDownload, on both
                                // branches.
                                DownloadTool.addObserver();
                            } else {
                                startInstallPermissionSettingActivity();
                            }
                        } else {
                            MyLog.i(TAG, "开始下载apk");
                            DownloadTool.firingDownload(MainFragmentActivity.this, url);
                            DownloadTool.addObserver();
                        }
                    }
                });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dialog was just created above, so the earlier isShowing check does not stop it from
        // being shown here.
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the update dialog with a one-button explanation. Its button opens the
     * unknown-app-sources page for the package and waits for the result under
     * REQUEST_CODE_MANAGE_UNKNOWN_APP.
     */
    private void startInstallPermissionSettingActivity() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        dialog = DialogUtils.get1ButtonDialog(MainFragmentActivity.this,
                getString(R.string.purview), getString(R.string.install_power),
                getString(R.string.ble_to_set), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Uri packageURI = Uri.parse("package:rollup.wifiblelockapphjjd");
                            Intent intent = new Intent();
                            intent.setData(packageURI);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            } else {
                                intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                            }
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_UNKNOWN_APP);
                        }
                    }
                });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /* IoT Core 检测平台信息变化监听 */
    private void ITuyaHome() {
        // Every callback of this listener only logs; none of them changes state in this activity.
        listener = new ITuyaHomeChangeListener() {
            /**接受邀请*/
            @Override
            public void onHomeInvite(long homeId, String homeName) {
                MyLog.i(TAG, "家庭邀请监听 homeId = " + homeId + " homeName = " + homeName);
            }
            /**家庭被移除*/
            @Override
            public void onHomeRemoved(long homeId) {
                MyLog.i(TAG, "家庭删除成功监听 homeId = " + homeId);
            }
            /**家庭信息变更*/
            @Override
            public void onHomeInfoChanged(long homeId) {
                MyLog.i(TAG, "家庭信息变更监听 homeId = " + homeId);
            }
            /**分享设备列表变化*/
            @Override
            public void onSharedDeviceList(List<DeviceBean> sharedDeviceList) {
                // Logs name, devId, gwType and the RN version of each shared device in list order.
                for (int i = 0; i < sharedDeviceList.size(); i++) {
                    MyLog.i(TAG, "分享设备列表变更监听 sharedDeviceList.get(i).name = " + sharedDeviceList.get(i).name);
                    MyLog.i(TAG, "分享设备列表变更监听 sharedDeviceList.get(i).devId = " + sharedDeviceList.get(i).devId);
                    MyLog.i(TAG, "分享设备列表变更监听 sharedDeviceList.get(i).gwType = " + sharedDeviceList.get(i).gwType);
                    MyLog.i(TAG, "分享设备列表变更监听 sharedDeviceList.get(i).getAppRnVersion = " + sharedDeviceList.get(i).getAppRnVersion());
                }
            }
            /**分享群组列表变化*/
            @Override
            public void onSharedGroupList(List<GroupBean> sharedGroupList) {
                for (int i = 0; i < sharedGroupList.size(); i++) {
                    MyLog.i(TAG, " sharedGroupList.get(i).getCategory = " + sharedGroupList.get(i).getCategory());
                    MyLog.i(TAG, " sharedGroupList.get(i).getGroupKey = " + sharedGroupList.get(i).getGroupKey());
                    MyLog.i(TAG, " sharedGroupList.get(i).getIconUrl = " + sharedGroupList.get(i).getIconUrl());
                    MyLog.i(TAG, " sharedGroupList.get(i).getName = " + sharedGroupList.get(i).getName());
                    MyLog.i(TAG, " sharedGroupList.get(i).getMeshId = " + sharedGroupList.get(i).getMeshId());
                }
            }
            /**手机连接 IoT 云成功的回调*/
            @Override
            public void onServerConnectSuccess() {
                MyLog.i(TAG, "手机连接涂鸦 IoT 云成功监听");
            }
            /**
             * 创建家庭成功回调
             */
            @Override
            public void onHomeAdded(long homeId) {
                MyLog.i(TAG, "家庭添加成功 homeId = " + homeId);
            }
        };
        // Registered once per onCreate and unregistered in onDestroy, so the listener lives
        // exactly as long as this activity instance.
        TuyaHomeSdk.getHomeManagerInstance().registerTuyaHomeChangeListener(listener);

    }

    /**
     * Shows a non-cancelable one-button logout notice. Its click callback is empty, so the button
     * triggers no extra action from this activity.
     */
    private void setAuthority() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = DialogUtils.get1ButtonDialog(this,
                getString(R.string.tip), getString(R.string.logout_tip),
                getString(R.string.ok),
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /* 关闭涂鸦其它消息推送 */
    private void closeTuyaOtherPush() {
        // Each of the three categories is queried asynchronously and switched off only when the
        // query reports it on. The calls run independently, so they can finish in any order, and a
        // failure to switch one off is silently ignored.
        TuyaHomeSdk.getPushInstance().getPushStatusByType(PushType.PUSH_FAMILY, new ITuyaDataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                MyLog.i(TAG, "是否开启" + result);
                if (result) {
                    TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_FAMILY, false, new ITuyaDataCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            MyLog.i(TAG, "已关闭家庭消息" + result);
                        }
                        @Override
                        public void onError(String errorCode, String errorMessage) {
                        }
                    });
                }
            }
            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.i(TAG, "errorCode =" + errorCode + " errorMessage = " + errorMessage);
            }
        });
        // The marketing category follows the same query-then-disable path as the family category
        // above.
        TuyaHomeSdk.getPushInstance().getPushStatusByType(PushType.PUSH_MARKETING, new ITuyaDataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                MyLog.i(TAG, "是否开启" + result);
                if (result) {
                    TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_MARKETING, false, new ITuyaDataCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            MyLog.i(TAG, "已关闭营销消息");
                        }
                        @Override
                        public void onError(String errorCode, String errorMessage) {
                        }
                    });
                }
            }
            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.i(TAG, "errorCode =" + errorCode + " errorMessage = " + errorMessage);
            }
        });
        // The notify category follows the same query-then-disable path; a query error is only
        // logged.
        TuyaHomeSdk.getPushInstance().getPushStatusByType(PushType.PUSH_NOTIFY, new ITuyaDataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                MyLog.i(TAG, "是否开启" + result);
                if (result) {
                    TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_NOTIFY, false, new ITuyaDataCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            MyLog.i(TAG, "已关闭通知消息");
                        }
                        @Override
                        public void onError(String errorCode, String errorMessage) {
                        }
                    });
                }
            }
            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.i(TAG, "errorCode =" + errorCode + " errorMessage = " + errorMessage);
            }
        });

    }

    /**
     * Returns true only when a running process has both this process id and the application's main
     * process name, meaning the caller is in the main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册推送服务
     */
    private void registTpns() {
        // Vendor channels are enabled and their ids and keys are set before registerPush, so the
        // registration below can include them.
        XGPushConfig.enableOtherPush(getApplicationContext(), true);
        XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");
        XGPushConfig.setMzPushAppId(getApplicationContext(), "YOUR_MEIZU_APP_ID");
        XGPushConfig.setMzPushAppKey(getApplicationContext(), "YOUR_MEIZU_APP_KEY");
        XGPushConfig.setOppoPushAppId(getApplicationContext(), "YOUR_OPPO_PUSH_APP_ID");
        XGPushConfig.setOppoPushAppKey(getApplicationContext(), "YOUR_OPPO_PUSH_APP_KEY");
        XGPushConfig.enableDebug(this, true);
        // 注册推送服务，失败后延时重试
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                MyLog.i("TPush", "注册成功，设备token为：" + data);
                updateTpnsAccount();
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                MyLog.w("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                if (myHandler != null) {
                    myHandler.sendEmptyMessageDelayed(MSG_XG_REGISTER_FAIL, 3000);
                }
            }
        });
    }

    private void updateTpnsAccount() {
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                MyLog.i("TPush", "onSuccess, data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                MyLog.w("TPush", "onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                if (myHandler != null) {
                    myHandler.sendEmptyMessageDelayed(MSG_XG_SET_ACCOUNT_FAIL, 3000);
                }
            }
        };
        List<XGPushManager.AccountInfo> accounts = new ArrayList<>();
        if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0
                && !RunStatus.userInfo.account.equals("null")) {
            accounts.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(),
                    RunStatus.userInfo.account));
        } else {
            accounts.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(),
                    RunStatus.userInfo.email));
        }
        XGPushManager.upsertAccounts(this, accounts, callback);

    }

    private void meizuRegister(Context context, String appID, String appKey) {
        MyLog.i(TAG, "meizuRegister BRAND:" + Build.BRAND);
        // The manufacturer and each brand literal are both passed through Utils.toLowerCase over
        // their full lengths (5 and 10 are the literal lengths) before the contains checks.
        final boolean isMeizuRom = Utils.toLowerCase(Build.MANUFACTURER, 0, Build.MANUFACTURER.length())
                .contains(Utils.toLowerCase("MEIZU", 0, 5))
                || Utils.toLowerCase(Build.MANUFACTURER, 0, Build.MANUFACTURER.length())
                .contains(Utils.toLowerCase("CHUANGLIAN", 0, 10));
        // Registration also needs a non-null context and a non-empty id and key; in any other case
        // the method does nothing.
        if (isMeizuRom && context != null && !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(appKey)) {
            try {
                //判断是否在主进程
                Context context1 = context.getApplicationContext();
                // Only the main process registers; other processes return early.
                if(!UtilityImpl.isMainProcess(context1)){
                    ALog.i("MeizuPush", "not in main process, return");
                    return;
                }
                // 注册自定义Receiver
                BaseNotifyClickActivity.addNotifyListener(new MeizuMsgParseImpl());
                PushManager.register(context1, appID, appKey);
            } catch (Throwable e) {
                ALog.e("MeizuPush", "register", e);
            }
        }
    }

    private void initView() {
        mTabRadioGroup = findViewById(R.id.tabs_rg);
        homeBtn = findViewById(R.id.rbtn_home);
        accBtn = findViewById(R.id.rbtn_account);
        mainFragmentRl = findViewById(R.id.rl_main_fragment);
        translucentBackgroundRl = findViewById(R.id.rl_translucent_background);
        bubbleBackgroundRl = findViewById(R.id.rl_bubble_background);
        // 初始化fragment
        mFragmentSparseArray = new SparseArray<>();
        // The fragments are keyed by their radio button ids, so the checkedId received by the
        // listener looks up its fragment directly.
        mFragmentSparseArray.append(R.id.rbtn_home, HomeFragment.newInstance());
        mFragmentSparseArray.append(R.id.rbtn_account, AccountFragment.newInstance());

        // 选项卡值监听
        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 切换Fragment
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,mFragmentSparseArray.get(checkedId)).commit();
                //更改UI
                switch (checkedId) {
                    case R.id.rbtn_home:
                        homeBtn.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                        accBtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
                        break;
                    case R.id.rbtn_account:
                        homeBtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
                        accBtn.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                        break;
                    default:
                        break;
                }
            }
        });
        // 选中第一个
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragmentSparseArray.get(R.id.rbtn_home)).commit();
        }

        // 添加设备
        addBtn = findViewById(R.id.iv_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission handling lives in the base class, which answers through
                // requestPermissionsOk or requestPermissionsFail below.
                requestPermissions(permissionsBLE);
            }
        });
        // The guide overlay stays visible on each launch until the user taps the translucent
        // background, which clears the stored flag and hides both layers.
        if (SpUtils.getPrompGuideAdding(MainFragmentActivity.this)) {
            translucentBackgroundRl.setVisibility(View.VISIBLE);
            bubbleBackgroundRl.setVisibility(View.VISIBLE);
        }
        translucentBackgroundRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpUtils.setPrompGuideAdding(MainFragmentActivity.this,false);
                translucentBackgroundRl.setVisibility(View.GONE);
                bubbleBackgroundRl.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The loop keeps going while getBellowTopActivity returns non-null, and each pass finishes
        // and removes the current top activity, unwinding the activities stacked over this one.
        while (MainApplication.getInstance().getBellowTopActivity() != null) {
            MainApplication.getInstance().getTopActivity().finish();
            MainApplication.getInstance().removeTopActivity();
        }
        MyLog.i(TAG, "onNewIntent----");
        // A new intent overwrites every value read in onCreate, with the same defaults, before the
        // message is parsed again.
        needUpdateData = intent.getBooleanExtra(KEY_NEED_UPDATE, false);
        UMessage = intent.getStringExtra(KEY_UM_MESSAGE);
        // A new intent replaces the message, update flag, source type and doorBellPushRestartApp.
        UMisTencent = intent.getIntExtra(KEY_UM_IS_TENCENT, -1);
        doorBellPushRestartApp = intent.getBooleanExtra(KEY_IS_PUSH_RESTART_APP, false);
        MyLog.i(TAG, "update----" + needUpdateData);
        MyLog.e(TAG, "UMessage=" + UMessage + "UMisTencent= " + UMisTencent);
        if (UMessage != null) {
            PushParsingUtil.parsing(this, UMessage, UMisTencent, doorBellPushRestartApp, false);
        }
    }

    /**
     * Lets other code read and reset the update flag taken from the most recent intent.
     */
    public boolean getUpdate() {
        return needUpdateData;
    }

    public void setUpdate(boolean update) {
        this.needUpdateData = update;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "this is MainFragmentActivity onActivityResult " + requestCode + "   " + resultCode);
        // Returning from the unknown-sources page with RESULT_OK re-posts the stored update URL so
        // the prompt appears again; any other result shows a failure toast. Other request codes go
        // to the base class.
        if (requestCode == REQUEST_CODE_MANAGE_UNKNOWN_APP) {
            if (resultCode == Activity.RESULT_OK) {
                Message msg = new Message();
                msg.what = MAG_NEED_UPDATE_SHOW;
                msg.obj = RunStatus.versionInfo.getUrl();
                mySendMessage(msg);
            } else {
                Toast.makeText(MainFragmentActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        MyLog.i(TAG, "添加设备");
        // Reached only after the base class reports that the requested permissions were granted.
        startActivity(new Intent(this, SelectAddDevice.class));
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        showToast(this, getString(R.string.no_permisonions));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new CheckUpdate is built on every onStart, replacing the previous one, so the update
        // check runs each time the screen becomes visible.
        checkUpdate = new CheckUpdate.Builder(this).versions(versions
        ).monitorUpdateApplication(new CheckUpdate.UpdateAppListener() {
            @Override
            public void onUpdateApp(String updateUrl, boolean mainUpdate) {
                // Stored before the message is posted, because MyHandler reads isUpdateMain when
                // it builds the dialog.
                isUpdateMain = mainUpdate;
                Message msg = new Message();
                msg.what = MAG_NEED_UPDATE_SHOW;
                msg.obj = updateUrl;
                mySendMessage(msg);
                super.onUpdateApp(updateUrl, mainUpdate);
            }
        }).build();
        checkUpdate.checkForUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "-------onDestroy");
        // Stops the service started in onCreate before listeners and handlers are torn down.
        MainApplication.getInstance().stopServcie();
        if (listener != null) {
            TuyaHomeSdk.getHomeManagerInstance().unRegisterTuyaHomeChangeListener(listener);
        }
        if (mFragmentSparseArray!= null) {
            mFragmentSparseArray.clear();
        }
        if (myHandler != null) {
            // Removes pending update prompts and queued registration retries. Nulling the field
            // makes later callbacks drop their messages through the null checks in the send
            // helpers.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (checkUpdate != null) {
            // Lets the update checker drop its own pending messages before the reference is
            // released.
            checkUpdate.setRemoveMessages();
            checkUpdate = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        if (dialogDownLod != null && dialogDownLod.isShowing()) {
            dialogDownLod.dismiss();
            dialogDownLod.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //还原
        MqttManager.getInstance().setRollupMqttCallback(null);
    }

    /**
     * Posts only while the handler exists; once onDestroy has cleared it, the message is dropped.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static, with a weak reference, so delayed retry messages do not keep a destroyed activity
     * alive. It binds to the looper of the thread that created it in onCreate.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MainFragmentActivity> activityRef = null;

        public MyHandler(MainFragmentActivity activity) {
            activityRef = new WeakReference<MainFragmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are ignored.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MAG_NEED_UPDATE_SHOW:
                    MyLog.e(activityRef.get().TAG, "app更新的url = " + msg.obj);
                    // A null URL is ignored, and the prompt is also skipped when the user has
                    // ticked "don't prompt" in an earlier update dialog.
                    if(msg.obj != null){
                        if (!SpUtils.getUpdateBoxIsNotPrompted(activityRef.get())) {
                            // 触发更新
                            activityRef.get().needUpdate((String)msg.obj, activityRef.get().isUpdateMain);
                        }
                    }
                    break;
                case MSG_XG_REGISTER_FAIL:
                    // Retries re-enter the same methods, so success and failure follow the same
                    // paths as the first attempt.
                    activityRef.get().registTpns();
                    break;
                case MSG_XG_SET_ACCOUNT_FAIL:
                    activityRef.get().updateTpnsAccount();
                    break;
                default:
                    break;
            }
        }
    }
}
