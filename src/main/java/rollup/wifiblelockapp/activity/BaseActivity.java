/*
 * Base activity for the app's screens, holding shared toasts, wait dialogs, permission requests,
 * status-bar styling and the MQTT push handling. onCreate either restarts the app's launch
 * activity (when MainApplication.killBySystem is -1) or registers the activity with
 * MainApplication and builds two progress dialogs. onStart registers it as the MQTT callback
 * unless it is a dialog activity, and raises RunStatus.counStartAcitivty, which onStop lowers.
 * mqttUpdate parses each push by topic and, while BackService.getIsBackRunning() is false, shows a
 * modal dialog in the single dialog field. Those dialogs' buttons may delete local media and then
 * call dataSynchronized, which finishes the activities above MainFragmentActivity and starts it.
 */
package rollup.wifiblelockapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.permission.PermissionUtils;
import rollup.wifiblelockapp.permission.request.CheckPermission;
import rollup.wifiblelockapp.permission.request.IRequestPermissions;
import rollup.wifiblelockapp.permission.request.RequestPermissions;
import rollup.wifiblelockapp.permission.requestresult.IRequestPermissionsResult;
import rollup.wifiblelockapp.permission.requestresult.RequestPermissionsResultSetApp;
import rollup.wifiblelockapp.service.BackService;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.ProgressDrawableAlertDialog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 基类的Activity
 */

public class BaseActivity extends AppCompatActivity implements MqttManager.RollupMqttCallback{
    private String TAG = BaseActivity.class.getSimpleName();
    /**
     * Keeps the last toast so the next one cancels it instead of queueing behind it; onDestroy
     * also cancels it.
     */
    private Toast mToast;
    /**
     * Inflated once, with the context of the first showToast or showToastTime call, and reused for
     * every later toast; textView is its R.id.txt_toast child.
     */
    private View view;
    private TextView textView;
    /**
     * Looked up again in each onStart; it stays null when the layout has no R.id.view_title.
     */
    private ImageView titleView = null;
    /**
     * Built in onCreate by initLoginProgress; no method here shows it, but onDestroy dismisses it
     * if it is showing.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The dialog behind all showWaiting* and dismiss* methods, created in onCreate, so those
     * methods need onCreate to have completed normally.
     */
    private ProgressDrawableAlertDialog progressDrawableAlertDialog = null;
    /**
     * Single slot for the notification dialogs; each show* method dismisses the one showing before
     * storing the new one, so only the newest stays open.
     */
    private Dialog dialog = null;
    /**
     * Public so it can be assigned outside this class; onDestroy dismisses it if it is showing.
     */
    public Dialog dialogDownLod = null;
    /**
     * Display labels of devices matched by the latest unbind or data_change push; its first entry
     * becomes the argument of the dialog message, with R.string.str_dev used when it is null or
     * empty.
     */
    public volatile ArrayList<String> delSnArraylist = null;
    /**
     * Read in onStart: when true the activity does not register itself as the MQTT callback, so
     * setIsDialogActivity must be called before onStart to take effect.
     */
    private boolean isDalogActivity = false;

    /**
     * One callback shared by both progress dialogs' dismiss listeners; null means a dismiss
     * notifies nobody.
     */
    private ProgressDialogDismissCb progerssDialogDismissCb = null;

    /**
     * Singletons: requestPermissions issues requests, requestPermissionsResult judges the grant
     * results passed to onRequestPermissionsResult.
     */
    private IRequestPermissions requestPermissions = RequestPermissions.getInstance();
    private IRequestPermissionsResult requestPermissionsResult = RequestPermissionsResultSetApp.getInstance();
    /**
     * Ready-made permission groups meant to be passed to requestPermissions(String[]).
     */
    public String[] permissionsBLE = {
            Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public String[] permissionsNet = {
            Manifest.permission.INTERNET
    };
    public String[] permissionsStorage = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public String[] permissionsLocation = {
            Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
    };
    public String[] permissionsMicrophone = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * True when CheckPermission reports no denied permission in the given array.
     */
    public static boolean hasAllPermissions(Context mContexts, String[] permissions) {
        return CheckPermission.checkPermissionDenied(mContexts, permissions).size() == 0;
    }

    public void setIsDialogActivity(boolean isDalogActivity) {
        this.isDalogActivity = isDalogActivity;
    }

    public boolean getIsDialogActivity() {
        return isDalogActivity;
    }

    /**
     * Plain ProgressDialog with the R.string.wait message; touching outside does not cancel it,
     * and its dismissal is forwarded to progerssDialogDismissCb.
     */
    private void initLoginProgress() {
        mProgressDialog = new ProgressDialog(this);//progressDialog
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is read at dismiss time, so a callback set after onCreate is still
                // used.
                if(progerssDialogDismissCb != null)
                    progerssDialogDismissCb.doDismiss();
            }
        });
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.wait));//提示信息
    }

    /**
     * Builds the styled wait dialog; its cancel flags set here are overwritten by each
     * showWaiting* call.
     */
    private void initProgressDrawable() {
        progressDrawableAlertDialog = new ProgressDrawableAlertDialog(this, R.style.commonTipDialogStyle);
        progressDrawableAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(progerssDialogDismissCb != null)
                    progerssDialogDismissCb.doDismiss();
            }
        });
        progressDrawableAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Resolves the string through the given context's resources, then delegates to
     * showToast(Context, String).
     */
    public void showToast(Context context, int resid) {
        showToast(context, context.getResources().getString(resid));
    }

    /**
     * 显示普通的提示框
     *
     * @param context
     * @param msg
     */
    public void showToast(Context context, String msg) {
        // Reuses the shared view, cancels any previous toast so rapid calls replace each other,
        // and builds the new short, centred toast on the application context.
        MyLog.i("showToast","showToast 显示");
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_toastview, null);
            textView = (TextView) view.findViewById(R.id.txt_toast);
        }
        textView.setText(msg);
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = new Toast(context.getApplicationContext());
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * Same steps as showToast, but the toast is built on the given context and time goes straight
     * to setDuration, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG rather than
     * milliseconds.
     */
    public void showToastTime(Context context, String msg, int time) {
        MyLog.i("showToast","showToastTime 显示");
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_toastview, null);
            textView = (TextView) view.findViewById(R.id.txt_toast);
        }
        textView.setText(msg);
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = new Toast(context);
        mToast.setView(view);
        mToast.setDuration(time);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When killBySystem is -1 the launch activity is started again and this one finishes at
        // once; it is then never added to MainApplication and builds no dialogs.
        if(MainApplication.killBySystem == -1) {
            MyLog.w(TAG,"app被意外杀死重启App");
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            // NEW_TASK lets the start run from this context in a fresh task if needed; CLEAR_TOP
            // removes activities above an existing instance of the launch activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        // Adds this activity to MainApplication's list, which dataSynchronized walks through
        // getTopActivity; onDestroy removes it again.
        MainApplication.getInstance().addActivity(this);
        initLoginProgress();
        initProgressDrawable();
    }

    /**
     * Returns what RequestPermissions reports for request code PermissionUtils.ResultCode1; on
     * true, requestPermissionsOk runs immediately, on false nothing more happens here and any
     * later system result arrives through onRequestPermissionsResult.
     */
    public boolean requestPermissions(String[] permissision){
        boolean isRequestOk = requestPermissions.requestPermissions(this, permissision, PermissionUtils.ResultCode1);
        if(isRequestOk)
            requestPermissionsOk();
        return isRequestOk;
    }

    /**
     * Empty hooks for subclasses, called on permission success or failure.
     */
    public void requestPermissionsOk(){}
    public void requestPermissionsFail(){}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked, so every permission result goes through
        // requestPermissionsResult and triggers exactly one of the two hooks.
        if (requestPermissionsResult.doRequestPermissionsResult(this, permissions, grantResults))
            requestPermissionsOk();
        else
            requestPermissionsFail();
    }

    @Override
    protected void onStart() {
        MyLog.i(TAG,"onStart");
        // The title image, when present, is sized by Utils.setImageWHTitle on every start.
        titleView = (ImageView)findViewById(R.id.view_title);
        if(titleView != null)
            Utils.setImageWHTitle(this, titleView);
        // From API 21 the window draws its own status-bar background in R.color.title_bg_color,
        // and the light-status-bar flag asks for dark status-bar icons.
        if(Build.VERSION.SDK_INT >=21){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.title_bg_color));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Dialog activities skip this registration.
        if(!isDalogActivity)
            MqttManager.getInstance().setRollupMqttCallback(BaseActivity.this);
        super.onStart();
        // If RunStatus.isBackRunning says the background service should run but no BackService is
        // found running by class name, MainApplication starts it again.
        if (RunStatus.isBackRunning && !Utils.isServiceRunning(BaseActivity.this, BackService.class.getName())) {
            MyLog.i(TAG,"isBackRunning==true === restart BackService");
            MainApplication.getInstance().startService();
        }
        // Counts started activities: A starts (1), B starts over it (2), A stops (1); onStop does
        // the decrement.
        RunStatus.counStartAcitivty++;
        MyLog.i(TAG,"onStart counStartAcitivty="+RunStatus.counStartAcitivty);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume-----this====>"+toString()+",taskId="+getTaskId());

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 更新当前使用中activity的个数
        if(RunStatus.counStartAcitivty > 0)
            RunStatus.counStartAcitivty--;
        // The decrement above is floored at zero, so the counter never goes negative.
        MyLog.i(TAG,"onStop counStartAcitivty="+RunStatus.counStartAcitivty);
    }

    @Override
    protected void onDestroy() {
        // Cancels the toast and dismisses every dialog still showing before leaving
        // MainApplication's list; dismissing a progress dialog here also fires
        // progerssDialogDismissCb.
        super.onDestroy();
        if(mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        if(dialogDownLod != null && dialogDownLod.isShowing())
            dialogDownLod.dismiss();
        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if(progressDrawableAlertDialog != null && progressDrawableAlertDialog.isShowing())
            progressDrawableAlertDialog.dismiss();
        MainApplication.getInstance().removeActivity(this);
    }

    /**
     * Replaces the single callback shared by both progress dialogs; passing null stops
     * notifications.
     */
    public void setProgressDialogDismissCb(ProgressDialogDismissCb cb) {
        this.progerssDialogDismissCb = cb;
    }

    /**
     * dialog消失回调
     */
    public interface ProgressDialogDismissCb {
        /**
         * Called from either progress dialog's dismiss listener, whether the dismissal came from
         * code, a user cancel or onDestroy.
         */
        void doDismiss();
    }

    /**
     * 按参数设置是否可取消、点击外部是否取消
     * @param strDialog
     */
    public void showWaitingCustomDialog(String strDialog,boolean isCancel, boolean isCancelDown) {
        // Cancel flags are applied even when the dialog is already showing, but the text and
        // show() only happen when it is not, so a showing dialog takes new flags and keeps its old
        // text.
        progressDrawableAlertDialog.setCancelable(isCancel);
        progressDrawableAlertDialog.setCanceledOnTouchOutside(isCancelDown);
        if (progressDrawableAlertDialog != null && !progressDrawableAlertDialog.isShowing()) {
            MyLog.i("测试","strDialog = "+strDialog);
            progressDrawableAlertDialog.setRefreshingTv(strDialog);
            progressDrawableAlertDialog.show();
        }
    }

    //标准 cancel and ontouch cancel
    public void showWaitingDialog() {
        progressDrawableAlertDialog.setCancelable(true);
        progressDrawableAlertDialog.setCanceledOnTouchOutside(true);
        if (progressDrawableAlertDialog != null && !progressDrawableAlertDialog.isShowing()) {
            progressDrawableAlertDialog.setRefreshingTv(getString(R.string.wait));
            progressDrawableAlertDialog.show();
        }
    }

    /**
     * Same steps as showWaitingCustomDialog without the log line.
     */
    public void showWaitingStrDialog(String strDialog,boolean isCancel, boolean isCancelDown) {
        progressDrawableAlertDialog.setCancelable(isCancel);
        progressDrawableAlertDialog.setCanceledOnTouchOutside(isCancelDown);
        if (progressDrawableAlertDialog != null && !progressDrawableAlertDialog.isShowing()) {
            progressDrawableAlertDialog.setRefreshingTv(strDialog);
            progressDrawableAlertDialog.show();
        }
    }

    /**
     * Neither back nor an outside touch closes this one; only a dismiss call does.
     */
    public void showWaitingDialogCannotCancel() {
        //不能取消任何取消或者返回
        progressDrawableAlertDialog.setCancelable(false);
        progressDrawableAlertDialog.setCanceledOnTouchOutside(false);
        if (progressDrawableAlertDialog != null && !progressDrawableAlertDialog.isShowing()) {
            progressDrawableAlertDialog.setRefreshingTv(getString(R.string.wait));
            progressDrawableAlertDialog.show();
        }
    }

    /**
     * Unlike the other variants the text is set before the showing check, so an already visible
     * dialog switches to the new text.
     */
    public void showWaitingDialogCannotCancel(String wait) {
        //不能取消任何取消或者返回
        progressDrawableAlertDialog.setCancelable(false);
        progressDrawableAlertDialog.setCanceledOnTouchOutside(false);
        progressDrawableAlertDialog.setRefreshingTv(wait);
        if (progressDrawableAlertDialog != null && !progressDrawableAlertDialog.isShowing()) {
            progressDrawableAlertDialog.show();
        }
    }


    /**
     * Dismisses only when the dialog is showing and the activity is neither destroyed nor
     * finishing; otherwise it does nothing.
     */
    public void dismissWaitingDialog() {
        if (progressDrawableAlertDialog != null
                && progressDrawableAlertDialog.isShowing()) {
            if (isValidActivity()) {
                progressDrawableAlertDialog.dismiss();
            }
        }
    }

    /**
     * Same checks and effect as dismissWaitingDialog.
     */
    public void dismissProgressDrawableDialog() {
        if (progressDrawableAlertDialog != null
                && progressDrawableAlertDialog.isShowing()) {
            if (isValidActivity()) {
                progressDrawableAlertDialog.dismiss();
            }
        }
    }


    /**
     * False once the activity is finishing or destroyed, the states in which the dismiss methods
     * leave the dialog alone.
     */
    private boolean isValidActivity() {
        if (isDestroyed() || isFinishing()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 销毁门铃推送
     * @param gwToken
     */
    public void gatReleaseDoorbell(String gwToken) {
        // Publishes to gwToken with "/request/info" and a payload built from
        // RunStatus.currentLock's device address, so currentLock must be set before calling.
        MyLog.e(TAG,"gatReleaseDoorbell(String gwToken) == "+gwToken);
        MqttManager.getInstance().noticfication(gwToken,"/request/info",MqttUtils.getgatReleaseDoorbell(RunStatus.currentLock.getDeviceAddr()));
    }

    /**
     * dialog展示分享接受通知
     */
    private void showNewShareDialog() {
        // The first listener sets hasNewShare (mqttUpdate has already set it before calling); the
        // second opens ShareReqlistActivity.
        MyLog.i(TAG, "showNewShareDialog"+"-----this==>"+toString());
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.new_share_info), getString(R.string.known), getString(R.string.string_goto), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                RunStatus.userInfo.hasNewShare = true;
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(BaseActivity.this, ShareReqlistActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }


    /**
     * 显示用户名已经在别的App登录
     */
    private void showLogoutDialog() {
        // The single button logs out of the Tuya SDK; success calls MainApplication.logout(false)
        // and finishes, an error shows the SDK message as a toast and calls
        // MainApplication.logout(true).
        MyLog.i(TAG, "showLogoutDialog" +"显示");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.logout_tip), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                    @Override
                    public void onSuccess() {
                        MainApplication.getInstance().logout(false);
                        finish();
                    }
                    @Override
                    public void onError(String errorCode, String error) {
                        MyLog.e(TAG,"TuyaHomeSdk.getUserInstance().logout error:"+error);
                        showToast(BaseActivity.this,error);
                        MainApplication.getInstance().logout(true);
                    }
                });
            }
        });
        // Not cancellable, so the button is the only way out of this dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The message uses the first label in delSnArraylist; the button deletes local data for addr
     * only when type is positive and addr non-empty, then always calls dataSynchronized.
     */
    private void showShareCancle(final String addr, final int type) {
        String name = getString(R.string.str_dev);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.shared_cancle, ((delSnArraylist != null && delSnArraylist.size() > 0) ? delSnArraylist.get(0) : name)), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // type comes from the matched device in mqttUpdate; with type 0 or an empty addr
                // only the resync runs.
                if (type > 0 && addr.length() > 0)
                    deleteLockAlbumNotes(addr, type);
                dataSynchronized();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 显示紧急更新数据
     */
    private void showAppUpdateData() {
        // Same message source as showShareCancle, but the button only resynchronizes and deletes
        // nothing.
        String name = getString(R.string.str_dev);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.app_update_data, ((delSnArraylist != null && delSnArraylist.size() > 0) ? delSnArraylist.get(0) : name)), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                dataSynchronized();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * 管理员账号删除，相关数据都会被删除
     */
    private void showAppUpdateDataAdministrator(String userAccount) {
        // The message argument is userAccount followed by R.string.app_logout_account and a comma;
        // the button deletes local media of every lock getLockSn returns for that account, then
        // resynchronizes.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.app_update_data_account, userAccount + getString(R.string.app_logout_account) + ","), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // getLockSn always returns a list, possibly empty, so no media is deleted when
                // nothing matches.
                ArrayList<UserDevice> deleteLocks = getLockSn(userAccount); // 管理员分享的门锁
                for (int i = 0; deleteLocks != null && i < deleteLocks.size(); i++) {
                    deleteMedia(deleteLocks.get(i).getAddr());
                }
                dataSynchronized();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns an empty list for a null adminSn; otherwise it scans RunStatus.userInfo.devices,
     * which must be non-null here.
     */
    private ArrayList<UserDevice> getLockSn(String adminSn) {
        ArrayList<UserDevice> lockSns = new ArrayList<>();
        if (adminSn != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                // Every type-2 device whose share owner matches is returned.
                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK && adminSn.equals(RunStatus.userInfo.devices.get(i).getShareOwner())) {
                    lockSns.add(RunStatus.userInfo.devices.get(i));
                }
            }
        }
        return lockSns;
    }

    /**
     * 删除门锁相关数据共用
     *
     * @param addr
     * @param type
     */
    private void deleteLockAlbumNotes(String addr, int type) {
        // For a TYPE_LOCK address only that device's media is removed; any other type is treated
        // as a gateway and the media of every device bound to it is removed, while nothing is
        // deleted for the gateway address itself.
        MyLog.i(TAG, "类型：" + type + " 地址：" + addr);
        if (type != ConstantValue.TYPE_LOCK) {
            // 如果删除的是wgGw则要删除门锁相关的内容
            ArrayList<UserDevice> deleteLocks = getLockUnderGw(addr);
            for (int i = 0; deleteLocks != null && i < deleteLocks.size(); i++) {
                // 删除wifi门锁的抓拍和报警记录
                String doorSn = deleteLocks.get(i).getAddr().replace(":", "");
                String mac = deleteLocks.get(i).getAddr();
                String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + doorSn + "/";
                MyLog.i(TAG, "filePath = " + filePath);
                // Tuya media and message records are deleted only when the folder deletion reports
                // success; on failure they are kept and only a log line is written.
                if (Utils.deleteDirectory(filePath)) {
                    MyLog.i(TAG, "删除本地相册记录成功 = " + doorSn);
                    Utils.deleteTuyaMedia(BaseActivity.this,doorSn);
                    Utils.deleteMsgRecord(BaseActivity.this, mac);
                } else {
                    MyLog.i(TAG, "删除本地相册记录失败 = " + doorSn);
                }
            }
        } else {
            deleteMedia(addr);
        }
    }

    /**
     * Same per-address deletion as the loop body in deleteLockAlbumNotes, for a single address.
     */
    private void deleteMedia(String addr) {
        // 删除wifi门锁的抓拍和报警记录
        String doorSn = addr.replace(":", "");
        String mac = addr;
        String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + doorSn + "/";
        MyLog.i(TAG, "filePath = " + filePath);
        if (Utils.deleteDirectory(filePath)) {
            MyLog.i(TAG, "删除本地相册记录成功 = " + doorSn);
            Utils.deleteTuyaMedia(BaseActivity.this,doorSn);
            Utils.deleteMsgRecord(BaseActivity.this, mac);
        } else {
            MyLog.i(TAG, "删除本地相册记录失败 = " + doorSn);
        }
    }

    /**
     * Returns null for a null gwSn, otherwise the devices, possibly none, whose bound gateway
     * equals gwSn; devices with no bound gateway are skipped.
     */
    private ArrayList<UserDevice> getLockUnderGw(String gwSn) {
        if (gwSn == null)
            return null;
        ArrayList<UserDevice> lockSns = new ArrayList<>();
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null && RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gwSn))
                lockSns.add(RunStatus.userInfo.devices.get(i));
        }
        return lockSns;
    }


    /**
     * Walks MainApplication's activity list from the top, finishing and removing each activity
     * until the top is a MainFragmentActivity or the list is empty, then starts
     * MainFragmentActivity.
     */
    private void dataSynchronized() {
        while (MainApplication.getInstance().getTopActivity() != null && !(MainApplication.getInstance().getTopActivity() instanceof MainFragmentActivity)) {
            Activity topActivity = MainApplication.getInstance().getTopActivity();
            if (topActivity != null)
                topActivity.finish();
            // Removing explicitly lets getTopActivity move to the next entry without waiting for
            // the finished activity's own onDestroy.
            MainApplication.getInstance().removeActivity(MainApplication.getInstance().getTopActivity());
        }
        MainFragmentActivity.startThisActivity(BaseActivity.this, null, true, -1, false);
        // If the top after the start is still not a MainFragmentActivity, this activity finishes
        // itself as well.
        if (!(MainApplication.getInstance().getTopActivity() instanceof MainFragmentActivity))
            finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down outside the focused input (as Utils.isShouldHideInput decides), the
        // keyboard is hidden and, when that succeeds, the touch is consumed so the tapped view
        // gets no click.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (Utils.isShouldHideInput(v, ev)) {
                if (Utils.hideInputMethod(this, v)) {
                    return true; //隐藏键盘时，其他控件不响应点击事件
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Resources getResources() {
        // Every call resets the configuration to defaults, font scale included, so text does not
        // follow the system font-size setting; getString and the toasts go through this too.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Disconnects and request timeouts need no handling in this activity.
     */
    @Override
    public void mqttDisconnect() {

    }

    @Override
    public void mqttUpdate(String pushTopic, String message) {
        // Topics are tested in a fixed order: share messages, login notifications, then unbind and
        // data-update topics built from the user's email or account; malformed JSON is printed and
        // otherwise ignored.
        MyLog.w(TAG,"mqttUpdate==>jsonString:"+message+"topic = "+pushTopic);
        if (pushTopic.equals(MqttUtils.getShareMsgTopic())) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(message);
                if (jsonObject.has("event")) {
                    // hasNewShare is set even when the dialog is suppressed because BackService is
                    // running.
                    if ("share_confirm".equals(jsonObject.getString("event"))) {
                        RunStatus.userInfo.hasNewShare = true;
                        if (!BackService.getIsBackRunning()) {
                            showNewShareDialog();
                        }
                    } else if ("user_logoff".equals(jsonObject.getString("event"))) {
                        // A user_logoff event without a "user" field is ignored.
                        if (jsonObject.has("user")) {
                            String userAccount = jsonObject.getString("user");
                            if (!BackService.getIsBackRunning()) {
                                showAppUpdateDataAdministrator(userAccount);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (MqttUtils.getAppLogoutNotifyTopic().equals(pushTopic)) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(message);
                if (jsonObject.has("action") &&
                        "login".equals(jsonObject.getString("action"))) {
                    String token = null;
                    if (jsonObject.has("token")) {
                        token = jsonObject.getString("token");
                    }
                    MyLog.i(TAG, "登录token = " + token + "---RunStatus.userInfo.loginToken = " + RunStatus.userInfo.loginToken);
                    if (token != null) {
                        // compareTo returns 0 only for identical strings, so any token differing
                        // from the stored loginToken is treated as a login elsewhere; a push with
                        // no token changes nothing.
                        int result = RunStatus.userInfo.loginToken.compareTo(token);//我的token和服务器的token做比较
                        MyLog.i(TAG, "result = " + result);
                        if (0 != result) {
                            if (!BackService.getIsBackRunning()) {
                                showLogoutDialog();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ((RunStatus.userInfo.email != null && RunStatus.userInfo.email.length() > 0 && !"null".equals(RunStatus.userInfo.email)
                && pushTopic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.email))) ||
                (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !"null".equals(RunStatus.userInfo.account)
                        && pushTopic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.account)))) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(message);
                if (jsonObject.has("action") &&
                        "unbind".equals(jsonObject.getString("action"))) {
                    if (jsonObject.has("sn")) {
                        String sn = jsonObject.getString("sn");
                        if (delSnArraylist == null)
                            delSnArraylist = new ArrayList<>();
                        // Cleared per message, so the dialog shows labels from this push only.
                        delSnArraylist.clear();
                        boolean isContainSn = false;
                        int type = 0;
                        // Every device whose address equals sn adds a label and type ends as the
                        // last match's type; a gateway "Hall" at "AA:BB" gives my_gw + "(Hall
                        // AA:BB)", a lock "Front" gives "Front(AA:BB)".
                        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                            if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                                type = RunStatus.userInfo.devices.get(i).getType();
                                if (type == ConstantValue.TYPE_GW)
                                    delSnArraylist.add(getString(R.string.my_gw) + "(" + RunStatus.userInfo.devices.get(i).getName() + " " + RunStatus.userInfo.devices.get(i).getAddr() + ")");
                                else
                                    delSnArraylist.add(RunStatus.userInfo.devices.get(i).getName() + "(" + RunStatus.userInfo.devices.get(i).getAddr() + ")");
                                isContainSn = true;
                            }
                        }
                        // The dialog appears only when some device matched and BackService is not
                        // running.
                        if (!BackService.getIsBackRunning() && isContainSn) {
                            showShareCancle(sn, type);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ((RunStatus.userInfo.email != null && RunStatus.userInfo.email.length() > 0 && !"null".equals(RunStatus.userInfo.email)
                && pushTopic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.email))) ||
                (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !"null".equals(RunStatus.userInfo.account)
                        && pushTopic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.account)))) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(message);
                if (jsonObject.has("action") &&
                        "data_change".equals(jsonObject.getString("action"))) {
                    if (jsonObject.has("sn")) {
                        String sn = jsonObject.getString("sn");
                        if (delSnArraylist == null)
                            delSnArraylist = new ArrayList<>();
                        delSnArraylist.clear();
                        boolean isContainSn = false;
                        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                            if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW)
                                    delSnArraylist.add(getString(R.string.my_gw) + "(" + RunStatus.userInfo.devices.get(i).getName() + " " + RunStatus.userInfo.devices.get(i).getAddr() + ")");
                                else
                                    delSnArraylist.add(RunStatus.userInfo.devices.get(i).getName() + "(" + RunStatus.userInfo.devices.get(i).getAddr() + ")");
                                isContainSn = true;
                            }
                        }
                        // As for unbind, no dialog appears unless a device matched and BackService
                        // is not running.
                        if (!BackService.getIsBackRunning() && isContainSn) {
                            showAppUpdateData();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request timeouts are ignored here.
     */
    @Override
    public void mqttRequestTimeout(String topic) {

    }
}
