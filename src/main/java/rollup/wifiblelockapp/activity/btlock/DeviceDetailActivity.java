/*
 * Drives the detail screen for one lock, chosen by its index in RunStatus.userInfo.devices and
 * copied into RunStatus.currentLock, offering unlock and lock, photo and video requests,
 * activation, a grid of user-management entries and deletion of the lock. A request goes over
 * Bluetooth when instance reports BLE_STATUS_READY_SEND_DATA; otherwise, when the lock is online
 * and a gateway index is known, it goes as an MQTT request through that gateway, whose replies
 * arrive in mqttUpdate. Bluetooth replies arrive in handlerBackMsg, and both reply paths, the HTTP
 * worker threads and the Timer tasks post codes to MyHandler, which does the view updates on the
 * main thread. mqttOverTimer marks an open wait for a reply, gwUnlock marks a gateway unlock that
 * may still move to Bluetooth, and isGwNoticeLock tracks the hand-over of the lock's Bluetooth
 * link between the gateway and the phone. initData must run before initView, because the views
 * read the current lock that initData fills.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.MediaRecordsActivity;
import rollup.wifiblelockapp.activity.MsgActivity;
import rollup.wifiblelockapp.activity.OfflinePsdActivity;
import rollup.wifiblelockapp.adpter.UserManageAdp;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.service.BackService;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.view.BatteryLevelView;
import rollup.wifiblelockapphjjd.R;

/*详情*/
public class DeviceDetailActivity extends BlueBaseActivity implements View.OnClickListener {
    /**
     * Assigned once in the static initializer further down and used as the log tag by the activity
     * and its handler.
     */
    private static final String TAG;
    /*BatteryLevelView*/
    private BatteryLevelView batteryView = null;
    /*开关锁图片*/
    protected ImageView unLockVIv = null;
    /*返回*/
    private Button backBtn = null;
    /*设置*/
    private Button settingsBtn = null;
    /*拍照*/
    private Button picBtn = null;
    /*录像*/
    private Button videoBtn = null;
    /*蓝牙和wifi状态*/
    protected View statusView = null;
    /*设备连接状态*/
    protected TextView statusTv = null;
    /*标题*/
    private TextView titleTv = null;
    /*提醒布局*/
    protected RelativeLayout tipRl = null;
    /*知道了引导激活*/
    protected Button knowBtn = null;
    /*锁操作记录布局*/
    private LinearLayout lockRecordLt = null;
    /*提醒内容*/
    protected TextView tipTv = null;
    /**
     * Second line of the tip box; updateTip fills it only in the not-activated case, and otherwise
     * the box is hidden or left to the OnCustomUpdateTip hook.
     */
    protected TextView tipTv2 = null;
    /**
     * Text of the lock tip, set once by lockTip from the lock's feature bits.
     */
    private TextView lockTpcTv = null;
    /*拍照动画*/
    private ImageView picImage = null;
    /*消息记录容器*/
    private RelativeLayout msgRl = null;
    /*多选项容器*/
    private LinearLayout itemListLl = null;
    /*更多设置*/
    private TextView moreSetTv = null;
    /*锁操作记录*/
    private TextView lockRecordTv = null;
    /*更多设置容器*/
    private RelativeLayout moreSetRl = null;
    /*锁操作记录容器*/
    private RelativeLayout lockRecordRl = null;
    /*蓝牙相关布局*/
    private RelativeLayout contentBlRl = null;
    /*连接蓝牙*/
    private ImageView image = null;
    /*连接蓝牙内容*/
    private TextView connectBtTv = null;
    /**
     * Shown in place of the Bluetooth image while no connection is being made; isLockConnectBt,
     * LockConnectBt and updateLockView swap these two views.
     */
    private TextView imageTv = null;
    /*更多设置图片*/
    private View moreView = null;
    /*锁记录图片*/
    private View lockRecordView = null;
    /*更多设置箭头*/
    private View moreArrawView = null;
    /*锁记录箭头*/
    private View lockRecordArrawView = null;
    /*自定义了解按钮事件*/
    private OnIKnowBtnClick onIKnowBtnClick = null;
    /*自定义更新提示*/
    private OnCustomUpdateTip onCustomUpdateTip = null;
    /*启动设置页*/
    private static final int REQUEST_SETTINGS = 1000;
    /*启动激活页*/
    private static final int REQUEST_ACTIVE = 1001;
    /*启动蓝牙授权页面*/
    private static final int REQEST_CODE_SET_BLE = 1002;
    /*锁操作超时*/
    private static final int LOCK_OVERTIME = 75;

    /**
     * Extra keys read in onCreate; startThisActivity writes the same literal strings, so a rename
     * must change both places.
     */
    private static final String KEY_LOCK_POS = "lock_pos";
    private static final String KEY_GW_POS = "gw_pos";


    /********************************handler 类的使用*********开始********************/
    private static final int MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC = 1;
    /**
     * Message codes for MyHandler. Worker threads, Timer tasks and the Bluetooth and MQTT
     * callbacks post these so that all view work runs in handleMessage, and a code only has to be
     * unique among these constants.
     */
    private static final int MSG_HTTP_UNBIND_FAIL = 2;
    private static final int MSG_DELETE_LOCK_FROM_RUBY_SUC = 3;
    private static final int MSG_DELETE_LOCK_FROM_RUBY_FAIL = 4;
    private static final int MSG_UPDATE_LOCK = 5;
    private static final int MSG_UNLOCK_SUC = 6;
    private static final int MSG_LOCK_SUC = 7;
    private static final int MSG_UNLOCK_FAIL = 8;
    private static final int MSG_LOCK_FAIL = 9;
    private static final int MSG_SYSN_TIME_SUC = 10;
    private static final int MSG_ERROR_TOKEN = 11;
    private static final int MSG_DEV_NOT_ACTIVE = 12;
    private static final int MSG_TAKE_PIC_SUC = 13;
    private static final int MSG_TAKE_PIC_FAIL = 14;
    private static final int MSG_TAKE_VIDEO_SUC = 15;
    private static final int MSG_TAKE_VIDEO_FAIL = 16;
    private static final int MSG_GET_ACTIVE_SUC = 17;
    private static final int MSG_GET_ACTIVE_FAIL = 18;
    private static final int MSG_MQTT_TIMEOUT = 19;
    private static final int MSG_RECONNECT_BT = 20;
    private static final int MSG_STOP_TAKE_PIC_ANIM = 21;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 22;
    private static final int MSG_SHARE_DEVICE_LIST_FAIL = 23;
    private static final int MSG_MQTT_SEND_REQUEST_TIME = 24;
    private static final int MSG_PSD_SEND_MQTT_REQUEST_ERROR = 25;
    private static final int MSG_DELETE_REVERT = 26;
    private static final int MSG_GW_UNLOCKING = 27;
    private static final int MSG_GET_EMPTY_TUYA = 28;
    private static final int MSG_RECONNECTION_BT = 30;
    private static final int MSG_STARTcOUNTDOWN = 31;

    /**
     * Created in initData; until then mySendMessage and mySendEmptyMessage drop every message, and
     * onDestroy clears its queue.
     */
    private MyHandler myHandler = null;

    /**
     * Static and holding the activity only through a WeakReference, so queued or delayed messages
     * do not keep a finished activity alive; each case reads activityRef.get() again after the
     * null check at the top.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DeviceDetailActivity> activityRef = null;

        public MyHandler(DeviceDetailActivity detailActivity) {
            this.activityRef = new WeakReference<DeviceDetailActivity>(detailActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A collected activity has no views left to update, so the message is dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Posted by getSharedUser once the share list has been read into shareUsers;
                // deletion goes on through deleteDev, so the users to notify are known before the
                // unbind request is sent.
                case MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC:
                    activityRef.get().deleteDev();
                    break;
                case MSG_HTTP_UNBIND_FAIL:
                    // arg1 carries the server code, and 0 shows nothing. Code 25 is handled as
                    // though the delete had succeeded and goes on to MSG_SHARE_DEVICE_DELETE_SUC;
                    // any other code is shown as an HTTP error text. The gateway path posts code 5
                    // here for device_noexist.
                    if (msg.arg1 != 0) {
                        if (msg.arg1 == 25) {
                            sendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
                        } else {
                            activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                        }
                    }
                    break;
                // Order matters here: deleteMedia and notifyShareUers both read
                // devices.get(lockPos), so they must run before the entry at lockPos is removed,
                // and removal is by index, so lockPos must still point at this lock.
                case MSG_DELETE_LOCK_FROM_RUBY_SUC:
                    activityRef.get().dismissWaitingDialog();
                    /*删除媒体资料记录*/
                    activityRef.get().deleteMedia();
                    /*通知分享的用户设备已经删除*/
                    activityRef.get().notifyShareUers();
                    /*移除锁*/
                    RunStatus.userInfo.devices.remove(activityRef.get().lockPos);
                    activityRef.get().finish();
                    break;
                case MSG_DELETE_LOCK_FROM_RUBY_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    // The low byte decides which text is shown. Example: arg1 0xff gives errorCode
                    // 0xff and a Bluetooth error text; arg1 -2, posted by unbindToRuby for an
                    // empty or unparsable reply, gives errorCode 0xfe and so the HTTP error text
                    // for -2; any arg1 whose low byte is 0xff, such as 0x1ff, also takes the
                    // Bluetooth branch.
                    int errorCode = msg.arg1&0xff;
                    if(errorCode==0xff||msg.arg1==0xff) {
                        /*显示蓝牙错误码*/
                        activityRef.get().showToastTime(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(),errorCode), 2);
                    } else {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    break;
                case MSG_UPDATE_LOCK:
                    // Runs on every link change, heartbeat and disconnect; refreshUserManageDate
                    // then reloads the grid so its icons and text colours follow the new Bluetooth
                    // state.
                    activityRef.get().updateLockView();
                    /*必须在更新状态后再更新电量显示*/
                    activityRef.get().updateBatteryView();
                    /*更新用户管理*/
                    activityRef.get().refreshUserManageDate();
                    break;
                // An unlock reply from Bluetooth, or a gateway success passed on by
                // unlockSucNotifyIfMqttReq: the wait ends, unlockStatusReset starts the 8-second
                // window that isUnlockStatus reports, and the icon shows unlocked.
                case MSG_UNLOCK_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().stopMqttoverTimer();
                    MyLog.i(TAG, "开锁成功");
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_suc));
                    /*开锁状态重置*/
                    activityRef.get().unlockStatusReset();
                    /*更新开锁图标*/
                    activityRef.get().updateUnlockIv(true, true);

                    /*有网关且蓝牙已连接时发送蓝牙开锁推送通知*/
                    if (activityRef.get().gwPos != -1
                            && activityRef.get().instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA
                            && (RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0
                            && (RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0
                            ) {
                        // A push is sent only when a gateway is known, the link to the lock is
                        // Bluetooth and neither FEATURE_TUYA_WBRU nor FEATURE_TUYA_T31 is set. The
                        // account is preferred over the email; either one that is empty or equal
                        // to the string "null" counts as missing, and when both are missing
                        // userEmail stays null and is formatted into the text as it is.
                        String userEmail = null;
                        String account = null;
                        if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0
                                && !RunStatus.userInfo.account.equals("null")) {
                            MyLog.i(TAG, "account = " + RunStatus.userInfo.account);
                            account = RunStatus.userInfo.account;
                            userEmail = Utils.maskAccount(account);

                        } else if (RunStatus.userInfo.email != null && RunStatus.userInfo.email.length() > 0
                                && !RunStatus.userInfo.email.equals("null")) {
                            MyLog.i(TAG, "email = " + RunStatus.userInfo.email);
                            account = RunStatus.userInfo.email;
                            userEmail = Utils.maskAccount(account);
                        }
                        // Push type 3 with the lock address; sendNoticeOutHttp posts it on its own
                        // thread and only logs the reply.
                        activityRef.get().sendNoticeOutHttp(RunStatus.currentLock.getDeviceAddr(), 3, activityRef.get().getString(R.string.bt_unlocking_recommendation, userEmail));
                    }
                    break;
                case MSG_LOCK_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // arg1 -1 comes from the unlockStatusReset timer when the 8-second unlocked
                    // window ends: the icon goes back to locked without a toast and without
                    // touching any wait. Any other arg1 marks a real lock reply.
                    if (msg.arg1 != -1) {
                        activityRef.get().stopMqttoverTimer();
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.lock_suc));
                    }
                    activityRef.get().updateUnlockIv(true, false);
                    break;
                case MSG_UNLOCK_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().stopMqttoverTimer();
                    // A nonzero arg1 is a status byte from Bluetooth or an errcode from a gateway
                    // reply and is shown as a Bluetooth error text; 0 gives the plain failure
                    // text.
                    if (msg.arg1 != 0) {
                        /*显示蓝牙错误码*/
                        activityRef.get().showToastTime(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1), 2);
                    } else {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_fail));
                    }
                    // A failed unlock still resets the icon to the locked image, while
                    // MSG_LOCK_FAIL leaves the icon as it is.
                    activityRef.get().updateUnlockIv(true, false);
                    break;
                case MSG_LOCK_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().stopMqttoverTimer();
                    if (msg.arg1 != 0) {
                        /*显示蓝牙错误码*/
                        activityRef.get().showToastTime(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1), 2);
                    } else {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.lock_fail));
                    }
                    break;
                case MSG_SYSN_TIME_SUC:
                    // Also posted when the time sync fails with a code other than 0xff, 0x87 or
                    // 0x85, so those failures clear the not-activated state as well; the tip box
                    // is left as it is until the next updateTip call.
                    activityRef.get().isNotActiveStatus = false;
                    sendEmptyMessage(MSG_UPDATE_LOCK);
                    break;
                case MSG_ERROR_TOKEN:
                    if (msg.arg1 != 0) {
                        /*显示蓝牙错误码*/
                        activityRef.get().showToastTime(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1), 2);
                    }
                    break;
                case MSG_DEV_NOT_ACTIVE:
                    // Set before updateTip, because updateTip reads isNotActiveStatus to show the
                    // activation prompt and give knowBtn the goto_active label.
                    activityRef.get().isNotActiveStatus = true;
                    /*更新ITEM*/
                    activityRef.get().updateTip();
                    sendEmptyMessage(MSG_UPDATE_LOCK);
                    break;
                // Photo and video replies share one outcome: both stop the photo animation, which
                // also re-arms the photo button through picBL.
                case MSG_TAKE_PIC_SUC:
                case MSG_TAKE_VIDEO_SUC:
                    sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.req_suc));
                    break;
                case MSG_TAKE_PIC_FAIL:
                case MSG_TAKE_VIDEO_FAIL:
                    sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.req_fail));
                    break;
                // Reply to the activation-status query sent from knowBtn. handlerBackMsg stores
                // activeStatus and barcode before posting this, so both are current here;
                // activeStatus 1 gets the has_actived text, and any other value opens
                // ActivieDevActivity with the barcode, whose result comes back under
                // REQUEST_ACTIVE.
                case MSG_GET_ACTIVE_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    if (activityRef.get().activeStatus == 1) {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.has_actived));
                    } else {
                        if (activityRef.get().barcode == null || activityRef.get().barcode.length() <= 0) {
                            activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.no_barcode));
                        } else {
                            Intent intent = new Intent(activityRef.get(), ActivieDevActivity.class);
                            intent.putExtra("barcode", activityRef.get().barcode);
                            activityRef.get().startActivityForResult(intent, REQUEST_ACTIVE);
                        }
                    }
                    break;
                // arg1 is the status byte, already masked to 0..255 in handlerBackMsg.
                case MSG_GET_ACTIVE_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    int error = msg.arg1;
                    activityRef.get().showToastTime(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1), 2);
                    break;
                // When the timeout fires with Bluetooth already ready and a gateway unlock still
                // pending, the gateway request is abandoned in favour of a Bluetooth unlock
                // instead of reporting a timeout. If pd
                // is not showing, the wait came from a photo request, so the photo animation is
                // stopped instead.
                case MSG_MQTT_TIMEOUT:
                    if (activityRef.get().instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA || !activityRef.get().gwUnlock) {
                        activityRef.get().gwUnlock = false;
                        if (activityRef.get().pd.isShowing()) {
                            activityRef.get().pd.dismiss();
                        } else {
                            sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                            MyLog.e(TAG, "MSG_MQTT_TIMEOUT ==> " + "MSG_lOCK_OVERTIME" + " ==  " + "停止超时");
                        }
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.time_out));
                    } else {
                        /*蓝牙已连接则改用蓝牙开锁*/
                        activityRef.get().cancelGwUnblanking();
                    }
                    break;
                case MSG_RECONNECT_BT:
                    // Connects only when the adapter exists and is on, the lock address is known
                    // and the link is fully down, so a repeat of this message while connecting
                    // does nothing; the view refresh is posted in every case.
                    if (activityRef.get().mBluetoothAdapter != null && activityRef.get().mBluetoothAdapter.isEnabled()
                            && RunStatus.currentLock != null && RunStatus.currentLock.getDeviceAddr() != null && activityRef.get().instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
                        activityRef.get().instance.connect(RunStatus.currentLock.getDeviceAddr());
                    }
                    sendEmptyMessage(MSG_UPDATE_LOCK);
                    break;
                case MSG_STOP_TAKE_PIC_ANIM:
                    // Only a running animation is stopped, so a second stop message does nothing.
                    // picBL goes back to true so the photo button accepts a new tap, and picState
                    // 2 is recorded on the current lock.
                    if (activityRef.get().takePicAnimationDrawable.isRunning()) {
                        activityRef.get().takePicAnimationDrawable.stop();
                        activityRef.get().picBL = true;
                        activityRef.get().picImage.setVisibility(View.GONE);
                        activityRef.get().picBtn.setVisibility(View.VISIBLE);
                        RunStatus.currentLock.setPicState(2);
                        MyLog.e(TAG, "takePicAnimationDrawable.stop()==>停止");
                    }
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC:
                    // The device list refresh and the MQTT heartbeat call run on a new thread;
                    // only the dialog, the toast and finish go back to the main thread through
                    // runOnUiThread.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                            MqttManager.getInstance().getHeart();
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef.get().pd.isShowing()) {
                                        activityRef.get().pd.dismiss();
                                    }
                                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                                    activityRef.get().finish();
                                }
                            });
                        }
                    }.start();
                    break;
                case MSG_SHARE_DEVICE_LIST_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // arg1 is a server code, or -2 for an empty or unparsable reply; 0 means the
                    // reply had no code, and a generic failure text is shown.
                    if (msg.arg1 != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    } else {
                        activityRef.get().showToast(activityRef.get(), com.tuya.sdk.log.R.string.fail);
                    }
                    break;
                case MSG_MQTT_SEND_REQUEST_TIME:
                    // Single retry of the info query that onStart schedules 2 seconds after a
                    // failed send; its own result is not checked, and getBatteryLevel and onStop
                    // remove this message while it is still queued.
                    if (activityRef.get().gwPos >= 0) {
                        MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(activityRef.get().gwPos).getToken(), "/request/info", MqttUtils.getContentQueryWifiInfo(RunStatus.currentLock.getDeviceAddr()));
                    }
                    break;
                case MSG_PSD_SEND_MQTT_REQUEST_ERROR:
                    // A failed MQTT send is reported only while Bluetooth is not ready; when
                    // Bluetooth is ready the request can still be served over Bluetooth, so pd,
                    // gwUnlock and the wait are left alone.
                    if (activityRef.get().instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                        if (activityRef.get().pd.isShowing()) {
                            activityRef.get().pd.dismiss();
                        }
                        activityRef.get().gwUnlock = false;
                        if (msg.arg1 != 0) {
                            /*显示App错误码*/
                            activityRef.get().showToast(activityRef.get(), ErrorCode.getAppErrorString(activityRef.get(), msg.arg1));
                        } else {
                            activityRef.get().showToast(activityRef.get(), com.tuya.sdk.log.R.string.fail);
                        }
                    }

                    break;
                case MSG_GW_UNLOCKING:
                    // Handled 1 second after unlock() sent the cancel request. removeMessages
                    // drops any other queued copies of this code, so one accepted tap sends one
                    // unlock; a positive return value is an error code and is routed to
                    // MSG_PSD_SEND_MQTT_REQUEST_ERROR.
                    if (activityRef.get().gwPos >= 0) {
                        removeMessages(MSG_GW_UNLOCKING);
                        int unLockResult = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(activityRef.get().gwPos).getToken(), "/request/lock", MqttUtils.getContentUnlock(RunStatus.currentLock.getDeviceAddr(), activityRef.get().account));
                        MyLog.e(TAG, "正在执行网关开锁 = " + RunStatus.currentLock.getDeviceAddr());
                        if (unLockResult > 0) {
                            Message message = new Message();
                            message.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
                            message.arg1 = unLockResult;
                            activityRef.get().mySendMessage(message);
                        }
                    }
                    break;
                // Posted 3 seconds after LockConnectBt closed a link to another address; calling
                // LockConnectBt again then finds the link down and starts a fresh connect.
                case MSG_RECONNECTION_BT:
                    removeMessages(MSG_RECONNECTION_BT);
                    activityRef.get().LockConnectBt();
                    break;
                // Fired by the keep-alive timer 10 seconds after startCountdown; it repeats the
                // conn_ble notice and re-arms the timer, so the notice goes out every 10 seconds
                // until cancelCountdown runs. noticeGwConnectLock itself sends nothing once the
                // phone's link is no longer fully down.
                case MSG_STARTcOUNTDOWN:
                    activityRef.get().noticeGwConnectLock(RunStatus.currentLock.getDeviceAddr(), "conn_ble", 0);
                    activityRef.get().startCountdown();
                    break;

                default:
                    break;
            }
        }
    }

    /********************************handler 类的使用*********结束********************/

    private String barcode = null;
    /**
     * Activation status byte from the last activation reply; 1 is handled as already activated.
     */
    private int activeStatus = 0;
    /**
     * True while a photo request may be sent. A tap sets it false, and only the stop of a running
     * photo animation sets it back; onDestroy stores picState into the device list while it is
     * false.
     */
    private boolean picBL = true;
    /**
     * Name sent with gateway lock, unlock and cancel requests: the user's account, or the email
     * when the account is null, empty or the string "null".
     */
    private String account = null;

    /**
     * Frame animation shown in place of the photo button while a photo request is pending.
     */
    private AnimationDrawable takePicAnimationDrawable = null;

    /**
     * Static, so the 8-second guard in checkCanUnlock spans all instances of this activity:
     * leaving and reopening the page within 8 seconds still blocks a new lock or unlock.
     */
    private static long lastOptTimestamps = 0L;
    /**
     * Connection animation currently running on the Bluetooth image; startAnim replaces it and
     * stopAnim clears it.
     */
    private AnimationDrawable btConAnimDrawabel = null;

    /**
     * Set by a time-sync reply with code 0x85 and cleared by a successful sync or an OK result
     * under REQUEST_ACTIVE; updateTip and the more-settings extra read it.
     */
    private boolean isNotActiveStatus = false;
    /**
     * Set in unbindCheck before an owner's delete starts and consumed in onBackPressed, which then
     * refreshes the device list on a worker thread.
     */
    protected volatile boolean lockDeleted = false;
    /*删除设备时记录当前锁的共享用户*/
    private ArrayList<String> shareUsers = null;

    /**
     * Messages read from the database for this lock's address; msgUnread replaces the list on each
     * call.
     */
    private ArrayList<MsgBean> msgBeans = new ArrayList<>();
    /**
     * Indexes into RunStatus.userInfo.devices for this lock and for its gateway, -1 when absent.
     * Lookups use them directly, so they must match the list as it stands; onStart checks lockPos
     * against the list size again.
     */
    protected int lockPos = -1;
    protected int gwPos = -1;
    /**
     * The one help, Bluetooth or unbind dialog on screen; each show method dismisses the previous
     * one first.
     */
    private Dialog dialog = null;
    /**
     * Non-null while the 8-second unlocked window runs; isUnlockStatus reports this, and
     * updateLockView uses it to keep the unlocked icon across refreshes.
     */
    protected Timer unlockRestTimer;
    /**
     * Non-null while a lock, unlock, photo or video request waits for its reply. mqttUpdate reads
     * lock_msg, ble_msg and action replies only while it is set, and stopMqttoverTimer, the
     * dismissal of pd and the timer's own run clear it.
     */
    private Timer mqttOverTimer;

    /**
     * True while an unlock has been sent, or is about to be sent, through the gateway. When
     * Bluetooth becomes ready during that wait, cancelGwUnblanking cancels the gateway unlock and
     * repeats it over Bluetooth.
     */
    private volatile boolean gwUnlock = false;

    /**
     * True until a time sync succeeds; onStart asks for power again only while it is true, and a
     * sync failure other than 0xff, 0x87 or 0x85 sets it back to true.
     */
    private volatile boolean isPower = true;

    /**
     * True between onStart and onStop; Bluetooth service discovery only syncs time and takes over
     * a gateway unlock while the page is visible.
     */
    private volatile boolean visiblePage = false;
    /**
     * Gateway Bluetooth hand-over state: 1 after the gateway confirms conn_ble, 2 after a tap on
     * the Bluetooth row asked it to release the lock so the phone can connect, 0 after any other
     * confirmed release and in onDestroy.
     */
    private volatile int isGwNoticeLock = 0;

    /**
     * One-shot Timer that startCountdown re-creates every 10 seconds while the conn_ble notice is
     * being repeated.
     */
    private Timer keepAlivekLockTimer;

    /**
     * Null when the system has no Bluetooth adapter; LockConnectBt and MSG_RECONNECT_BT check it.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Created here only to register a stop-time listener in onStart, which tells the gateway to
     * release the lock's Bluetooth link.
     */
    private BackService backService = null;

    static {
        // TAG is final and set in this static initializer before any instance exists.
        TAG = "DeviceDetailActivity";
    }

    /**
     * gwPos is the gateway's index in the same device list, or -1 when the lock has no gateway;
     * the extra names match KEY_LOCK_POS and KEY_GW_POS.
     */
    public static void startThisActivity(Activity activity, int lockPos, int gwPos) {
        Intent intent = new Intent(activity, DeviceDetailActivity.class);
        intent.putExtra("lock_pos", lockPos);
        intent.putExtra("gw_pos", gwPos);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "---onCreate");
        setContentView(R.layout.activity_device_detail);
        // Missing extras default to -1, which the next check turns into an immediate finish.
        lockPos = getIntent().getIntExtra(KEY_LOCK_POS, -1);
        gwPos = getIntent().getIntExtra(KEY_GW_POS, -1);
        MyLog.i(TAG, "onCreate----lockPos=" + lockPos);
        // An index past the end of the device list finishes the page before any view is bound.
        if (lockPos < 0 || (RunStatus.userInfo.devices != null && RunStatus.userInfo.devices.size() <= lockPos)) {
            /*非正常锁*/
            finish();
            return;
        }
        // initData must come first: initView reads RunStatus.currentLock, which initCurrentLock
        // fills, and relies on the handler created there.
        initData();
        initView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyLog.i(TAG, TAG + "=====>onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, TAG + "=====>onResume");
        // Refreshed on every return to the page, so the red dot follows the database after another
        // screen has changed it.
        msgUnread();
    }

    private void initData() {
        /*初始化当前锁信息*/
        initCurrentLock();
        // The account field wins; only when it is null, "null" or empty does the email stand in.
        account = RunStatus.userInfo.account;
        if (account == null || account.equals("null") || account.equals("") || account.length() <= 0) {
            account = RunStatus.userInfo.email;
        }
        // Built here so that every later post through mySendMessage has a target; the handler is
        // tied to the thread running onCreate, the main thread, so its cases may touch views.
        myHandler = new MyHandler(this);
        // getAdapter may return null on hardware without Bluetooth; LockConnectBt then shows
        // not_support_bl.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        /*activity初始化时不显示蓝牙中断提示*/
        setNeedShowDisConnectToast(false);
        // Filled by getSharedUser during an owner's delete and read by notifyShareUers.
        shareUsers = new ArrayList<>();
        backService = new BackService();
    }

    private void msgUnread() {
        // The red dot turns visible at the first message whose unread field is 0; with no
        // messages, or none at 0, it stays invisible. Example: unread values 1, 1, 0 end visible
        // at the third entry.
        msgBeans = DBUtils.getMsg(DeviceDetailActivity.this, RunStatus.currentLock.getDeviceAddr());
        /*如果有未读消息*/
        if (msgBeans != null && msgBeans.size() > 0) {
            for (int i = 0; i < msgBeans.size(); i++) {
                if (msgBeans.get(i).unread == 0) {
                    redUnreadView.setVisibility(View.VISIBLE);
                    break;
                } else {
                    redUnreadView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            redUnreadView.setVisibility(View.INVISIBLE);
        }
    }

    /*用户管理*/
    private ImageView manage1Image;
    /**
     * Six grid slots: 1 to 3 live on the page inflated as view1, 4 to 6 on view2; displayControl
     * and hideControl address them by position 0 to 5.
     */
    private TextView manage1Tv;
    private RelativeLayout manage1Rl;
    private ImageView manage2Image;
    private TextView manage2Tv;
    private RelativeLayout manage2Rl;
    private ImageView manage3Image;
    private TextView manage3Tv;
    private RelativeLayout manage3Rl;
    private ImageView manage4Image;
    private TextView manage4Tv;
    private RelativeLayout manage4Rl;
    private ImageView manage5Image;
    private TextView manage5Tv;
    private RelativeLayout manage5Rl;
    private ImageView manage6Image;
    private TextView manage6Tv;
    private RelativeLayout manage6Rl;
    /*离线密码*/
    private RelativeLayout offlinePsdRl = null;
    /*媒体*/
    private RelativeLayout mediaRl = null;
    /*离线密码文字*/
    private TextView offlinePsdTv = null;
    /*离线密码ICON*/
    private View offlinePsdView = null;
    /*未读消息红点*/
    private View redUnreadView = null;


    /**
     * Binds all views, sets the tips, restores a pending photo animation, shows or hides rows by
     * the lock's feature bits, wires the click handlers and builds the user-management grid. The
     * view state set here is only a start; onStart posts MSG_UPDATE_LOCK, which applies the real
     * link state.
     */
    private void initView() {
        batteryView = (BatteryLevelView) findViewById(R.id.view_battery);
        backBtn = (Button) findViewById(R.id.btn_back);
        unLockVIv = (ImageView) findViewById(R.id.iv_unlock);
        offlinePsdTv = (TextView) findViewById(R.id.tv_offline_psd);
        offlinePsdView = (View) findViewById(R.id.view_offline_psd);
        redUnreadView = (View) findViewById(R.id.view_red_unread);
        offlinePsdRl = (RelativeLayout) findViewById(R.id.rl_offline_psd);
        mediaRl = (RelativeLayout) findViewById(R.id.rl_meida);
        settingsBtn = (Button) findViewById(R.id.btn_setttings);
        picBtn = (Button) findViewById(R.id.btn_take_pic);
        videoBtn = (Button) findViewById(R.id.btn_take_video);
        statusView = findViewById(R.id.view_status);
        statusTv = (TextView) findViewById(R.id.tv_status);
        titleTv = (TextView) findViewById(R.id.tv_title);
        tipRl = (RelativeLayout) findViewById(R.id.rl_know);
        knowBtn = (Button) findViewById(R.id.btn_know);
        lockRecordLt = (LinearLayout) findViewById(R.id.lt_lock_record);
        tipTv = (TextView) findViewById(R.id.tv_tip);
        tipTv2 = (TextView) findViewById(R.id.tv_tip_2);
        lockTpcTv = (TextView) findViewById(R.id.tv_lock_tpc);
        picImage = (ImageView) findViewById(R.id.image_take_pic);
        itemListLl = (LinearLayout) findViewById(R.id.lt_list);
        msgRl = (RelativeLayout) findViewById(R.id.rl_message_record);
        moreSetTv = (TextView) findViewById(R.id.tv_more_set);
        lockRecordTv = (TextView) findViewById(R.id.tv_lock_record);
        moreSetRl = (RelativeLayout) findViewById(R.id.rl_more_set);
        lockRecordRl = (RelativeLayout) findViewById(R.id.rl_lock_record);
        contentBlRl = (RelativeLayout) findViewById(R.id.rl_content_bl);
        image = (ImageView) findViewById(R.id.image);
        connectBtTv = (TextView) findViewById(R.id.tv_connect_bt);
        imageTv = (TextView) findViewById(R.id.tv_image);
        moreView = findViewById(R.id.view_more_set);
        lockRecordView = findViewById(R.id.view_lock_record);
        moreArrawView = findViewById(R.id.v_more_set_arraw);
        lockRecordArrawView = findViewById(R.id.v_lock_record_arraw);
        // The Bluetooth row starts in its disconnected look until updateLockView runs.
        connectBtTv.setText(R.string.click_connect_bluetooth);

        /*用户管理*/
        manageVp = findViewById(R.id.vp_manage);

        /*初始显示为未连接蓝牙*/
        image.setVisibility(View.INVISIBLE);
        imageTv.setVisibility(View.VISIBLE);


        /*设置锁提示*/
        lockTip();
        /*设置更新tip*/
        updateTip();
        // onStart sets the title again from the same device entry.
        titleTv.setText(RunStatus.userInfo.devices.get(lockPos).getName());
        // Animation used by the photo button; its frames come from R.drawable.device_iv_unlock.
        takePicAnimationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.device_iv_unlock);
        picImage.setImageDrawable(takePicAnimationDrawable);
        // picState is copied from the device entry by initCurrentLock, so a photo still pending
        // when the page was last left resumes its animation, provided the lock is online or
        // Bluetooth is ready.
        if (RunStatus.currentLock.getPicState() == 1 && !takePicAnimationDrawable.isRunning() && (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 || instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA)) {
            startTakePicAnim();
        }

        // Locks with FEATURE_L10_MV hide the lock-record row; UserManageResource hides the whole
        // user-management block for the same bit.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_L10_MV) == 0) {
            showBlLockRecordItmes(true);
        } else {
            showBlLockRecordItmes(false);
        }
        /*是否支持离线密码*/
        if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_OFFLINE_PSD) == 0)) {
            // A lock without FEATURE_OFFLINE_PSD hides the offline-password row; showOfflinePsd is
            // protected, so the row can be switched again from outside this method.
            showOfflinePsd(false);
        }
        /*拍照录像模块都不支持则隐藏*/
        if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) == 0) &&
                ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) == 0) &&
                ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) &&
                ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0)) {
            // Reached only when none of the four media bits is set; any one of them keeps the
            // media row.
            mediaRl.setVisibility(View.GONE);
        } else {
            mediaRl.setVisibility(View.VISIBLE);
        }
        /*设置开锁图片尺寸*/
        setImageWH();
        updateBatteryView();
        unLockVIv.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        offlinePsdRl.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);
        picBtn.setOnClickListener(this);
        videoBtn.setOnClickListener(this);
        knowBtn.setOnClickListener(this);
        lockRecordRl.setOnClickListener(this);
        mediaRl.setOnClickListener(this);
        msgRl.setOnClickListener(this);
        moreSetRl.setOnClickListener(this);
        contentBlRl.setOnClickListener(this);
        // A long press unlocks through unlock(), while a plain tap reaches the R.id.iv_unlock case
        // in onClick, which sends a lock command.
        unLockVIv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                unlock();
                return true;
            }
        });
        // Any dismissal of pd, by a reply or by the user, ends the open wait through the listener
        // set here.
        setOnDlgDismissListener();
        /*用户管理*/
        userManageDate();
    }

    /*用户管理*/
    private UserManageAdp userManageAdp = null;
    /**
     * Pager holding one or two pages of grid slots; userManageDate sets its adapter.
     */
    private ViewPager manageVp;
    private ArrayList<String> userManageArr = null;
    private List<View> viewList = null;
    private LayoutInflater lfrom = null;
    private View view1 = null;
    private View view2 = null;
    private RadioButton manage1Rbtn = null;
    private RadioButton manage2Rbtn = null;
    private RelativeLayout manageRl = null;
    private RelativeLayout manageBtnRl = null;


    /**
     * Builds the grid: inflates both pages, fills userManageItems and the slots, then gives the
     * pager one page for up to 3 items, or two pages with the indicator for more. Example: a lock
     * with 4 management features gets view1 with slots 1 to 3 and view2 with slot 4, the remaining
     * slots hidden by hideControl.
     */
    private void userManageDate() {
        /*初始化页面*/
        userManageInitView();
        /*用户管理数据*/
        UserManageResource();
        if(viewList!=null){
            viewList.clear();
            viewList =null;
        }
        viewList = new ArrayList<>();
        if (userManageItems != null && userManageItems.length > 3) {
            manageBtnRl.setVisibility(View.VISIBLE);
            viewList.add(view1);
            viewList.add(view2);
        } else {
            viewList.add(view1);
            manageBtnRl.setVisibility(View.GONE);
        }

        userManageAdp = new UserManageAdp(viewList);
        manageVp.setAdapter(userManageAdp);
        /*用户管理点击事件*/
        userManageClick();
    }

    /*刷新用户数据*/
    protected void refreshUserManageDate() {
        // Refills userManageItems and the existing slots for the current Bluetooth state; the page
        // list is not rebuilt, so the page count stays as userManageDate chose it.
        UserManageResource();
        if (userManageAdp != null) {
            userManageAdp.notifyDataSetChanged();
        }
    }
    /*初始化view*/
    private void userManageInitView() {
        // Each call inflates fresh page views and rebinds every slot field to them; the two
        // indicator buttons and the grid containers come from the activity layout instead.
        lfrom = getLayoutInflater();
        lfrom = LayoutInflater.from(this);
        view1 = lfrom.inflate(R.layout.item_user_manages_one, null);
        view2 = lfrom.inflate(R.layout.item_user_manages_two, null);

        manage1Rl = view1.findViewById(R.id.rl_manage_1);
        manage1Image = view1.findViewById(R.id.image_manage_1);
        manage1Tv = view1.findViewById(R.id.tv_manage_1);
        manage2Rl = view1.findViewById(R.id.rl_manage_2);
        manage2Image = view1.findViewById(R.id.image_manage_2);
        manage2Tv = view1.findViewById(R.id.tv_manage_2);
        manage3Rl = view1.findViewById(R.id.rl_manage_3);
        manage3Image = view1.findViewById(R.id.image_manage_3);
        manage3Tv = view1.findViewById(R.id.tv_manage_3);

        manage4Rl = view2.findViewById(R.id.rl_manage_4);
        manage4Image = view2.findViewById(R.id.image_manage_4);
        manage4Tv = view2.findViewById(R.id.tv_manage_4);
        manage5Rl = view2.findViewById(R.id.rl_manage_5);
        manage5Image = view2.findViewById(R.id.image_manage_5);
        manage5Tv = view2.findViewById(R.id.tv_manage_5);
        manage6Rl = view2.findViewById(R.id.rl_manage_6);
        manage6Image = view2.findViewById(R.id.image_manage_6);
        manage6Tv = view2.findViewById(R.id.tv_manage_6);

        manage1Rbtn = findViewById(R.id.rbtn_manage_1);
        manage2Rbtn = findViewById(R.id.rbtn_manage_2);
        manageRl = findViewById(R.id.rl_manage);
        manageBtnRl = findViewById(R.id.rl_manage_btn);

    }
    /*点击事件*/
    private void userManageClick() {
        // One click handler serves all six slots; onClick maps each slot to a row of
        // userManageItems.
        manage1Rl.setOnClickListener(this);
        manage2Rl.setOnClickListener(this);
        manage3Rl.setOnClickListener(this);
        manage4Rl.setOnClickListener(this);
        manage5Rl.setOnClickListener(this);
        manage6Rl.setOnClickListener(this);
        manageVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                MyLog.e(TAG, "onPageScrolled---");
            }

            @Override
            public void onPageSelected(int position) {
                MyLog.e(TAG, "onPageSelected--- position = " + position);
                // Only pages 0 and 1 exist, so the indicator swaps its two backgrounds between the
                // two radio buttons.
                if (position == 0) {
                    manage1Rbtn.setBackground(getDrawable(R.mipmap.sliding_selection));
                    manage2Rbtn.setBackground(getDrawable(R.mipmap.sliding_not_selected));
                } else if (position == 1) {
                    manage1Rbtn.setBackground(getDrawable(R.mipmap.sliding_not_selected));
                    manage2Rbtn.setBackground(getDrawable(R.mipmap.sliding_selection));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                MyLog.e(TAG, "onPageScrollStateChanged---");
            }
        });
    }

    /**
     * Rows of {icon, label, feature bit}, one for each management feature the lock has, in
     * manageFeatureBits order; null until the first build.
     */
    private int[][] userManageItems = null;
    /**
     * Fixed order of the six management masks; getNumberArrays counts the same six masks to size
     * the rows, so both must change together.
     */
    private int[] manageFeatureBits = null;

    /**
     * Each row of userManageItems is {icon, label, feature bit}, and the slot order follows the
     * manageFeatureBits array: password, face, fingerprint, finger vein, iris, card. When
     * Bluetooth is not ready, the dis_ icon variants are used. If no bit is set, the previous rows
     * stay in place.
     */
    private void UserManageResource() {
        /*数据量*/
        int UserManageResourceNumber = getNumberArrays();

        /*有资源数据*/
        if (UserManageResourceNumber > 0) {
            if(userManageItems!=null){
                userManageItems.clone();
                userManageItems = null;
            }
            // The row count equals the number of set bits counted by getNumberArrays, so p never
            // exceeds it. The length > p checks only guard against that count diverging from the
            // manageFeatureBits list.
            userManageItems = new int[UserManageResourceNumber][3];
            /* 管理项目: 密码, 人脸, 指纹, 指静脉, 虹膜, 卡片 */
            manageFeatureBits = new int[]{
                    ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK,
                    ConstantValue.FEATURE_FACE_MASK,
                    ConstantValue.FEATURE_FP_MASK,
                    ConstantValue.FEATURE_VEIN_MASK,
                    ConstantValue.FEATURE_IRIS_MASK,
                    ConstantValue.FEATURE_CARD_MASK

            };

            // p is the next free row. Example: a lock with only FEATURE_FP_MASK and
            // FEATURE_CARD_MASK gets a two-row array; the password, face, vein and iris passes
            // skip, fingerprint fills row 0 and card fills row 1, so p ends at 2.
            int p = 0;//有数据的控件数量
            for (int i = 0; i < manageFeatureBits.length; i++) {
                // The switch goes by mask value, so the order of the cases in the source has no
                // effect; the row order comes from the loop over manageFeatureBits.
                switch (manageFeatureBits[i]) {
                    case ConstantValue.FEATURE_IRIS_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {
                            MyLog.e(TAG, "该锁有虹膜功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.lris_icon, R.string.iris, ConstantValue.FEATURE_IRIS_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_lris_icon, R.string.iris, ConstantValue.FEATURE_IRIS_MASK};
                                }
                                p++;
                            }
                        }
                        break;
                    case ConstantValue.FEATURE_FACE_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {
                            MyLog.e(TAG, "该锁有人脸功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.face_icons, R.string.face, ConstantValue.FEATURE_FACE_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_face_icons, R.string.face, ConstantValue.FEATURE_FACE_MASK};
                                }
                                p++;
                            }
                        }
                        break;
                    case ConstantValue.FEATURE_FP_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {//该锁有指纹功能
                            MyLog.e(TAG, "该锁有指纹功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.fingerprint_icon, R.string.fingerprint, ConstantValue.FEATURE_FP_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_fingerprint_icon, R.string.fingerprint, ConstantValue.FEATURE_FP_MASK};
                                }
                                p++;
                            }
                        }

                        break;
                    case ConstantValue.FEATURE_VEIN_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {//该锁有指静脉功能
                            MyLog.e(TAG, "该锁有指静脉功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.finger_vein_icon, R.string.finger_vein, ConstantValue.FEATURE_VEIN_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_finger_vein_icon, R.string.finger_vein, ConstantValue.FEATURE_VEIN_MASK};
                                }
                                p++;
                            }
                        }
                        break;
                    case ConstantValue.FEATURE_CARD_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {//该锁有卡片功能
                            MyLog.e(TAG, "该锁有开片功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.card_icon, R.string.card, ConstantValue.FEATURE_CARD_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_card_icon, R.string.card, ConstantValue.FEATURE_CARD_MASK};
                                }
                                p++;
                            }
                        }

                        break;
                    case ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK:
                        if (lockHasFeature(manageFeatureBits[i])) {//该锁有密码功能
                            MyLog.e(TAG, "该锁有密码功能");
                            if (userManageItems.length > p) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    userManageItems[p] = new int[]{R.mipmap.password_icon, R.string.password, ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK};
                                } else {
                                    userManageItems[p] = new int[]{R.mipmap.dis_password_icon, R.string.password, ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK};
                                }
                                p++;
                            }
                        }

                        break;

                }
            }
        }



        // Checked on every call, including the case with no management bit where userManageItems
        // is left as it was; FEATURE_L10_MV locks hide the whole grid and skip filling slots.
        if((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_L10_MV) != 0){
            manageRl.setVisibility(View.GONE);
        }else{
            manageRl.setVisibility(View.VISIBLE);
            /*数据填充组持控件*/
            userManageScreen();
        }

    }

    /*该锁是否支持该功能***********/
    private boolean lockHasFeature(int featureBit) {
        // Any overlap counts: a mask with several bits matches when the lock has just one of them.
        if ((featureBit & RunStatus.currentLock.getFeature()) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /*该锁总计有多少功能**************/
    private int getNumberArrays() {
        // Sizes the userManageItems array, so the count must match the rows UserManageResource
        // fills. Example: a feature word with only the face and iris bits among the six gives 2.
        int Number = 0;
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK) != 0) {
            Number = Number + 1;
        }
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_FACE_MASK) != 0) {
            Number = Number + 1;
        }
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
            Number = Number + 1;
        }
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
            Number = Number + 1;
        }
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_IRIS_MASK) != 0) {
            Number = Number + 1;
        }
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_CARD_MASK) != 0) {
            Number = Number + 1;
        }
        return Number;
    }

    /*显示用户管理图标和文字**********/
    private void displayControl(int iconRes, int nameRes, int position) {
        // Positions outside 0 to 5 match no case and change nothing; the text colour follows the
        // Bluetooth state through setTextColor.
        switch (position) {
            case 0:
                manage1Rl.setVisibility(View.VISIBLE);
                manage1Image.setBackgroundResource(iconRes);
                manage1Tv.setText(nameRes);
                setTextColor(manage1Tv);
                break;
            case 1:
                manage2Rl.setVisibility(View.VISIBLE);
                manage2Image.setBackgroundResource(iconRes);
                manage2Tv.setText(nameRes);
                setTextColor(manage2Tv);
                break;
            case 2:
                manage3Rl.setVisibility(View.VISIBLE);
                manage3Image.setBackgroundResource(iconRes);
                manage3Tv.setText(nameRes);
                setTextColor(manage3Tv);
                break;
            case 3:
                manage4Rl.setVisibility(View.VISIBLE);
                manage4Image.setBackgroundResource(iconRes);
                manage4Tv.setText(nameRes);
                setTextColor(manage4Tv);
                break;
            case 4:
                manage5Rl.setVisibility(View.VISIBLE);
                manage5Image.setBackgroundResource(iconRes);
                manage5Tv.setText(nameRes);
                setTextColor(manage5Tv);
                break;
            case 5:
                manage6Rl.setVisibility(View.VISIBLE);
                manage6Image.setBackgroundResource(iconRes);
                manage6Tv.setText(nameRes);
                setTextColor(manage6Tv);
                break;
        }

    }

    /*根据是否连接蓝牙来修改字体颜色**********/
    private void setTextColor(TextView textView) {
        // Ready Bluetooth gives the title colour and any other state the unselected tab colour,
        // matching the dis_ icons chosen for the same state.
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            textView.setTextColor(getResources().getColor(R.color.text_color_title));
        } else {
            textView.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
        }
    }

    /*隐藏未使用的控件************/
    private void hideControl(int size) {
        // No case breaks, so entering at size n falls through and hides every slot after n.
        // Example: size 2 hides slots 3, 4, 5 and 6; size 6 matches no case and hides nothing.
        switch (size) {
            case 1:
                manage2Rl.setVisibility(View.INVISIBLE);
            case 2:
                manage3Rl.setVisibility(View.INVISIBLE);
            case 3:
                manage4Rl.setVisibility(View.INVISIBLE);
            case 4:
                manage5Rl.setVisibility(View.INVISIBLE);
            case 5:
                manage6Rl.setVisibility(View.INVISIBLE);
        }
    }

    /*用户管理组装******************/
    private void userManageScreen() {
        // Fills the first length slots in row order, then hides the rest; a slot hidden by an
        // earlier build is made visible again by displayControl.
        if (userManageItems != null) {
            int length = userManageItems.length;
            for (int i = 0; i < length; i++) {
                displayControl(userManageItems[i][0], userManageItems[i][1], i);
            }
            hideControl(length);
        }
    }

    /*用户管理点击事件********************/
    private void userManageOnClick(int featureBit) {
        // Every management screen needs a ready Bluetooth link; otherwise only the connect-first
        // toast is shown. Finger vein reuses FingerPrintConfigActivity with the isVein extra.
        switch (featureBit) {
            case ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK:
                MyLog.e(TAG, "密码管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(DeviceDetailActivity.this, PsdConfigActivity.class));
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
            case ConstantValue.FEATURE_FACE_MASK:
                MyLog.e(TAG, "人脸管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(DeviceDetailActivity.this, FaceConfigActivity.class));
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
            case ConstantValue.FEATURE_FP_MASK:
                MyLog.e(TAG, "指纹管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(DeviceDetailActivity.this, FingerPrintConfigActivity.class));
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
            case ConstantValue.FEATURE_VEIN_MASK:
                MyLog.e(TAG, "指静脉管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(DeviceDetailActivity.this, FingerPrintConfigActivity.class);
                    intent.putExtra("isVein", true);
                    startActivity(intent);
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
            case ConstantValue.FEATURE_IRIS_MASK:
                MyLog.e(TAG, "虹膜管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(DeviceDetailActivity.this, IrisConfigActivity.class));
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
            case ConstantValue.FEATURE_CARD_MASK:
                MyLog.e(TAG, "卡片管理");
                /***********需要先连接蓝牙****************/
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(DeviceDetailActivity.this, IcConfigActivity.class));
                } else {
                    showToast(this, R.string.connect_bt_first_tip);
                }
                break;
        }

    }


    /*8秒内不能重复操作***************/
    protected boolean checkCanUnlock() {
        // Returns false within 8000 ms of the last accepted operation, and only an accepted call
        // moves the stamp. Example: accepted at 10000 ms, a call at 17000 ms is refused and the
        // stamp stays 10000, so a call at 18000 ms is accepted.
        long curTimestamps = System.currentTimeMillis();
        if ((curTimestamps - lastOptTimestamps) < 8000) {
            return false;
        }
        lastOptTimestamps = curTimestamps;
        return true;
    }

    /*开锁操作**************/
    protected void unlock() {
        // The guard is consumed even when neither path below can send, so a press with no link
        // still blocks the next 8 seconds.
        if (!checkCanUnlock()) {
            return;
        }

        // Bluetooth has priority over the gateway whenever it is ready.
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            pd.show();
            btUnlock();
        } else if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
            // gwUnlock is set before anything is sent so that a Bluetooth link finishing during
            // the wait can take the unlock over. The steps run in this order: open the 75-second
            // wait, cancel any gateway unlock still running, then send the new unlock through
            // MSG_GW_UNLOCKING.
            gwUnlock = true;
            pd.show();
            pd.setMessage(getString(R.string.request));
            /*锁操作超时*/
            startMqttOverTimer(LOCK_OVERTIME);

            /*如果正在执行网关开锁取消执行网关开锁**************/
            cancelGwUnlocking();

            if (myHandler != null) {
                // The unlock is sent 1 second after the cancel; the handler checks gwPos, so
                // without a gateway index no request is sent and the wait ends through the
                // timeout.
                myHandler.sendEmptyMessageDelayed(MSG_GW_UNLOCKING, 1000);
            }
        }
    }

    /*蓝牙开锁*/
    private void btUnlock() {
        MyLog.e(TAG, "蓝牙开锁地址：" + RunStatus.currentLock.getDeviceAddr());
        // The same 75-second wait guards the Bluetooth unlock; the reply in handlerBackMsg ends it
        // through MSG_UNLOCK_SUC or MSG_UNLOCK_FAIL.
        startMqttOverTimer(LOCK_OVERTIME);
        // Cleared so that gateway events and the timeout do not hand this unlock to Bluetooth a
        // second time.
        gwUnlock = false;
        // The request is built from the lock's token held as UserIMEI and placed in listBytes
        // before sendMessage() is called.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentUnlock(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
    }

    /**
     * Width becomes the full screen width and height half the screen height divided by hRatio.
     * Example: a 1080 by 2340 screen with hRatio 2 gives 1080 by 585.
     */
    private void setImageWH(RelativeLayout relativeLayout, int wRatio, int hRatio) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int w = point.x;
        int h = point.y / 2;
        int min = (w < h ? w : h) / wRatio;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h / hRatio;
        relativeLayout.setLayoutParams(layoutParams);
    }

    /*设置开锁图片尺寸*******************/
    private void setImageWH() {
        // Sizes the lock image as a square within the upper half of the screen. Example: 1080 by
        // 2340 pixels gives h 1170 and min 1080; margin is 1080 / 5 * 2 = 432, the side is 1080 -
        // 432 = 648, each side margin is 216, and since h exceeds w the top padding is (1170 -
        // 1080) / 2 = 45.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        MyLog.i(TAG, "w = " + w);
        MyLog.i(TAG, "h = " + h);
        h = h / 2;
        int min = w < h ? w : h;
        int margin = 0;
        int paddingTop = 0;
        // Integer division runs first: min 1083 gives 216 * 2 = 432, not 433.
        margin = min / 5 * 2;
        // When w exceeds h, margin takes w - h whenever that is larger than the two fifths of min
        // computed above.
        if (w > h) {
            margin = (w - h) > margin ? (w - h) : margin;
        } else {
            paddingTop = (h - w) / 2;
        }
        margin = margin > 0 ? margin : 0;
        w = min - margin;
        h = (int) ((float) w / 1);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) unLockVIv.getLayoutParams();
        layoutParams.leftMargin = layoutParams.rightMargin = margin / 2;
        layoutParams.topMargin = paddingTop;
        layoutParams.width = w;
        layoutParams.height = h;
        unLockVIv.setLayoutParams(layoutParams);
    }

    /*更新电量显示*/
    private void setBattery(int percent) {
        batteryView.setPower(percent);
    }

    protected void getBatteryLevel(int battery) {
        if (myHandler != null) {
            // A battery reading shows the info query got through, so a queued retry of it is
            // dropped.
            myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        // Stored on the current lock first, because updateBatteryView reads the value from there.
        RunStatus.currentLock.setBattery(battery);
        updateBatteryView();
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        MyLog.e(TAG, "---onServiceDiscover");
        // Ignored while the page is not visible. getPower sends the time sync whose reply carries
        // the battery, and a pending gateway unlock moves to Bluetooth.
        if (visiblePage) {
            MyLog.e(TAG, "蓝牙已连接且准备就绪");
            getPower();
            //取消网关开锁改用蓝牙开锁
            cancelGwUnblanking();
        }
    }

    /*取消网关开锁并改用蓝牙开锁*/
    private void cancelGwUnblanking() {
        MyLog.e(TAG, "蓝牙已连接且准备就绪 gwUnlock = " + gwUnlock);
        // Nothing happens unless an unlock is still pending through the gateway and the page is
        // visible; the gateway is told to cancel before the Bluetooth unlock goes out, so one
        // unlock is not sent twice.
        if (gwUnlock && visiblePage) {
            MyLog.e(TAG, "执行蓝牙开锁 gwUnlock = " + gwUnlock);
            cancelGwUnlocking();
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                btUnlock();
            }
        }
    }

    /*如果正在执行网关开锁取消执行网关开锁*/
    private void cancelGwUnlocking() {
        // Without a gateway index nothing is sent. The cancel goes to the same lock topic as the
        // unlock, with the same account; a positive return is an error code and goes to
        // MSG_PSD_SEND_MQTT_REQUEST_ERROR, which reports it only while Bluetooth is not ready.
        if (gwPos >= 0) {
            int gwMQTTErrorId = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/lock",
                    MqttUtils.getContentCancelLock(RunStatus.currentLock.getDeviceAddr(), account));
            MyLog.e(TAG, "正在取消执行网关开锁");
            if (gwMQTTErrorId > 0) {
                if (myHandler != null) {
                    Message gwUnlock = new Message();
                    gwUnlock.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
                    gwUnlock.arg1 = gwMQTTErrorId;
                    mySendMessage(gwUnlock);
                }
            }
        }
    }

    /*获取蓝牙电量*/
    private void getPower() {
        MyLog.e(TAG, "BT - 获取设备电量");
        // The time-sync command doubles as the battery query: its FUNC_SYN_TIME reply carries the
        // level in data[1], read in handlerBackMsg.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetTime(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        MyLog.i(TAG, "---onDisconnect");
        // Without a current lock there is nothing to redraw.
        if (RunStatus.currentLock == null) {
            return;
        }
        // Posted rather than run directly, so the view work happens in MyHandler.
        mySendEmptyMessage(MSG_UPDATE_LOCK);
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        MyLog.i(TAG, "---handlerBackMsg");

        // Dispatches the last Bluetooth reply by its data type. data[0] is the status, 0 for
        // success; for FUNC_BT_LOCK_OPT, data[1] is 0 for an unlock reply and nonzero for a lock
        // reply. Example: 0,0 posts MSG_UNLOCK_SUC, 0,1 posts MSG_LOCK_SUC, 5,0 posts
        // MSG_UNLOCK_FAIL with arg1 5, and a one-byte reply is only logged.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        MyLog.i(TAG, "蓝牙 == dataType = " + dataType);
        if (ConstantValue.FUNC_BT_LOCK_OPT == dataType) {
            if (data[0] == 0) {
                /*开关锁成功*/
                if (data.length > 1 && data[1] == 0) {
                    MyLog.i(TAG, "开锁返回");
                    mySendEmptyMessage(MSG_UNLOCK_SUC);
                } else if (data.length > 1) {
                    MyLog.i(TAG, "关锁返回");
                    mySendEmptyMessage(MSG_LOCK_SUC);
                } else {
                    MyLog.e(TAG, "锁操作返回参数错误");
                }
            } else {
                MyLog.i(TAG, "蓝牙开关锁 == dataType = " + dataType + "  data[1] = " + (data.length > 1 ? String.valueOf(data[1]) : "") + " data[0] = " + data[0]);
                /*开关锁失败*/
                if (data.length > 1 && data[1] == 0) {
                    Message message = new Message();
                    message.what = MSG_UNLOCK_FAIL;
                    message.arg1 = data[0];
                    mySendMessage(message);
                } else if (data.length > 1) {
                    Message message = new Message();
                    message.what = MSG_LOCK_FAIL;
                    message.arg1 = data[0];
                    mySendMessage(message);
                } else {
                    MyLog.e(TAG, "锁操作返回参数错误！！！！！！");
                }
            }
        } else if (ConstantValue.FUNC_SYN_TIME == dataType) {
            if (data[0] == 0) {
                // A successful sync means the battery no longer needs asking, so onStart skips
                // getPower until this becomes true again.
                isPower = false;
                MyLog.i(TAG, "同步时间成功");
                if (data.length > 1) {
                    MyLog.i(TAG, "蓝牙状态获取的设备电量：" + data[1]);
                    getBatteryLevel(data[1]);
                }
                mySendEmptyMessage(MSG_SYSN_TIME_SUC);
            } else {
                MyLog.i(TAG, "同步时间失败:" + (data[0] & 0xff));
                // Status codes are masked to 0..255: 0xff and 0x87 post MSG_ERROR_TOKEN with the
                // code, 0x85 marks the device as not activated, and any other failure still counts
                // as synced for the view while isPower stays true, so the next onStart asks again.
                if ((data[0] & 0xff) == 0xff || (data[0] & 0xff) == 0x87) {
                    Message errMessage = new Message();
                    errMessage.what = MSG_ERROR_TOKEN;
                    errMessage.arg1 = data[0] & 0xff;
                    mySendMessage(errMessage);
                } else if ((data[0] & 0xff) == 0x85) {
                    /*设备未激活*/
                    MyLog.i(TAG, "设备未激活");
                    mySendEmptyMessage(MSG_DEV_NOT_ACTIVE);
                } else {
                    isPower = true;
                    mySendEmptyMessage(MSG_SYSN_TIME_SUC);
                }
            }
        } else if (ConstantValue.FUNC_TAKE_PIC == dataType) {
            if (data[0] == 0) {
                MyLog.i(TAG, "请求拍照成功");
                mySendEmptyMessage(MSG_TAKE_PIC_SUC);
            } else {
                MyLog.e(TAG, "请求拍照失败");
                mySendEmptyMessage(MSG_TAKE_PIC_FAIL);
            }
        } else if (ConstantValue.FUNC_TAKE_VIDEO == dataType) {
            if (data[0] == 0) {
                MyLog.i(TAG, "请求录像成功");
                mySendEmptyMessage(MSG_TAKE_VIDEO_SUC);
            } else {
                MyLog.e(TAG, "请求录像失败");
                mySendEmptyMessage(MSG_TAKE_VIDEO_FAIL);
            }
        } else if (ConstantValue.FUNC_GET_ACTIVATION == dataType) {
            if (data[0] == 0) {
                // data[1] is the activation status, and bytes 2 to 16 hold the barcode as
                // single-byte characters up to the first zero. Example: bytes 'A', 'B', 0 give
                // "AB"; with no zero the barcode is 15 characters long.
                activeStatus = data[1] & 0xff;
                MyLog.i(TAG, "设备激活状态：" + activeStatus);
                StringBuffer sbf = new StringBuffer();
                for (int i = 2; i < 17; i++) {
                    if (data[i] == 0) {
                        break;
                    }
                    sbf.append((char) data[i]);
                }
                barcode = sbf.toString();
                mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
            } else {
                Message errMessage = new Message();
                errMessage.what = MSG_GET_ACTIVE_FAIL;
                errMessage.arg1 = data[0] & 0xff;
                mySendMessage(errMessage);
            }
        }
    }

    /**
     * Drops the Bluetooth link through instance.clear(); called on back, on destroy, when the
     * adapter is switched off and before reconnecting to another address.
     */
    private void closeBt() {
        /*断开蓝牙*/
        instance.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.i(TAG, "---onStart----");

        // The stop-time callback cancels the keep-alive countdown before sending disconn_ble, so a
        // later timer tick does not send conn_ble again.
        if (backService != null) {
            backService.setOnStopTimeListener(new BackService.stopTime() {
                @Override
                public void onStopTime() {
                    MyLog.i(TAG, "onStopTime -- app进入后台");
                    /*app进入后台时通知网关断开锁的蓝牙*/
                    cancelCountdown();
                    noticeGwConnectLock(RunStatus.currentLock.getDeviceAddr(), "disconn_ble", 0);
                }
            });
        }

        // Re-arms the lock-record row, which a tap disables until the page is shown again.
        isLockRecord = true;
        visiblePage = true;
        // The device list is global and may have changed while another screen was in front, so
        // lockPos is checked again before any lookup.
        if (lockPos < 0) {
            /*非正常锁*/
            finish();
            return;
        } else if (lockPos >= RunStatus.userInfo.devices.size()) {
            MyLog.e(TAG, "lockPos=" + lockPos + ", RunStatus.userInfo.devices.size()=" + RunStatus.userInfo.devices.size());
            /*非正常锁*/
            finish();
            return;
        }

        /*锁在线时通过网关查询锁信息*/
        if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 && gwPos >= 0) {
            // While the lock is online through a gateway, an info query asks for its state; a
            // positive return means the send failed, and it is retried once after 2 seconds
            // through MSG_MQTT_SEND_REQUEST_TIME.
            int gwMQTTErrorId = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/info", MqttUtils.getContentQueryWifiInfo(RunStatus.currentLock.getDeviceAddr()));
            if (gwMQTTErrorId > 0) {
                if (myHandler != null) {
                    myHandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
                }
            }
        }
        titleTv.setText(RunStatus.userInfo.devices.get(lockPos).getName());
        // This message runs after onStart returns, on the same thread, so it overrides the offline
        // icon that updateUnlockIv(false, false) sets a few lines below.
        mySendEmptyMessage(MSG_UPDATE_LOCK);
        /*蓝牙未连接时通知网关连接锁的蓝牙*/
        if (RunStatus.currentLock != null && instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            // With the phone's link down, the gateway is asked to connect to the lock, and the
            // countdown repeats that request every 10 seconds.
            noticeGwConnectLock(RunStatus.currentLock.getDeviceAddr(), "conn_ble", 0);
            startCountdown();
        }
        updateUnlockIv(false, false);
        if (instance != null) {
            // The failure listener is set here and removed in onStop, so the help dialog only
            // appears while the page is visible.
            instance.setOnConnectionFailed(new BluetoothLeClass.OnConnectionFailed() {
                @Override
                public void OnConnectionFailed() {
                    MyLog.e(TAG, "触发蓝牙连接处理133错误,弹出需要关闭蓝牙重新启动");
                    showBtHelpDialog();
                }
            });
            // Only a ready link to this lock's own address triggers the sync, and only while
            // isPower still asks for it.
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA && RunStatus.currentLock.getDeviceAddr().equals(instance.getBleDeviceAddress()) && isPower) {
                getPower();
            }
        }
        /*获取未读消息*/
        msgUnread();
    }

    private void startCountdown() {
        // Cancelling first means each call leaves a single pending keep-alive timer.
        cancelCountdown();
        // Both indexes must still be inside the device list; otherwise no timer is started and the
        // repeat chain stops.
        if (gwPos >= 0 && RunStatus.userInfo.devices.size() > gwPos && lockPos >= 0 && RunStatus.userInfo.devices.size() > lockPos) {
            keepAlivekLockTimer = new Timer();
            // The Timer thread only posts MSG_STARTcOUNTDOWN; the MQTT notice and the next timer
            // are made in MyHandler.
            keepAlivekLockTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MyLog.i(TAG, "10秒后通知锁");
                    mySendEmptyMessage(MSG_STARTcOUNTDOWN);
                }
            }, 10000);
        }
    }

    /*取消倒计时**********/
    private void cancelCountdown() {
        // The field is cleared after cancelling, so startCountdown always creates a new Timer.
        if (keepAlivekLockTimer != null) {
            keepAlivekLockTimer.cancel();
            keepAlivekLockTimer = null;
        }
    }

    /*通知网关连接或断开锁的蓝牙**********/
    private void noticeGwConnectLock(String sn, String mode, int err) {
        MyLog.i(TAG, "通知网关去连接锁 sn = " + sn + " mode = " + mode + " gwPos = " + gwPos);
        // The notice, connect or disconnect alike, is sent only when both indexes are valid, the
        // lock is online through the gateway and the phone's own link is fully down; err is passed
        // into the payload unchanged.
        if (gwPos >= 0 && RunStatus.userInfo.devices.size() > gwPos && lockPos >= 0 && RunStatus.userInfo.devices.size() > lockPos &&
                RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 && instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/info", MqttUtils.getgatReleaseConnOrDisconnBle(sn, mode, err));
        }
    }

    @Override
    protected void onStop() {
        MyLog.i(TAG, "---onStop");
        // From here on, service discovery and cancelGwUnblanking do nothing.
        visiblePage = false;
        // Paired with the listener set in onStart.
        instance.setOnConnectionFailed(null);
        if (myHandler != null) {
            myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLog.i(TAG, TAG + "=====>onDestroy");
        if (backService != null) {
            backService.setOnStopTimeListener(null);
        }
        // Teardown runs in this order: the unlock window timer, the phone's Bluetooth link, the
        // keep-alive timer and gateway release notice, the dialog, then the queued handler
        // messages.
        unlockRestTimerCancel();
        isLockRecord = true;
        closeBt();
        /*通知网关断开锁的蓝牙*/
        MyLog.e(TAG, "关闭网关连接锁的蓝牙");
        cancelCountdown();
        noticeGwConnectLock(RunStatus.currentLock.getDeviceAddr(), "disconn_ble", 0);
        isGwNoticeLock = 0;
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }

        if (takePicAnimationDrawable != null && takePicAnimationDrawable.isRunning()) {
            picBtn.setVisibility(View.VISIBLE);
            picImage.setVisibility(View.GONE);
            takePicAnimationDrawable.stop();
            takePicAnimationDrawable = null;
        }
        stopAnim();

        if (mqttOverTimer != null) {
            stopMqttoverTimer();
            pd.setMessage(getString(R.string.wait));
            if (pd.isShowing()) {
                pd.dismiss();
            }
            MyLog.e(TAG, "onDestroy ===> overtime.cancel() ==>结束超时操作");
        }

        // While a photo request has been sent and not answered, the current lock's picState is
        // written back to the device entry, and initCurrentLock copies it again on the next visit.
        if (!picBL) {//拍照按钮
            RunStatus.userInfo.devices.get(lockPos).setPicState(RunStatus.currentLock.getPicState());
        }

        if (shareUsers != null && shareUsers.size() > 0) {
            shareUsers.clear();
            shareUsers = null;
        }
        if (viewList != null) {
            viewList.clear();
            viewList = null;
        }
        super.onDestroy();
    }

    @Override
    public void blClosed() {
        MyLog.i(TAG, "---blClosed");
        // Only acts when the phone has an adapter; the link is dropped and the view redrawn.
        if (mBluetoothAdapter != null) {
            closeBt();
            mySendEmptyMessage(MSG_UPDATE_LOCK);
        }
    }


    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
    }

    @Override
    public void requestPermissionsFail() {
        // A refused permission request closes the page.
        super.requestPermissionsFail();
        MyLog.w(TAG, "requestPermissionsFail, FINSIH ACTIVITY");
        finish();
    }

    protected void updateBatteryView() {
        // Hidden when there is no current lock or the stored value is below -1; otherwise shown
        // only while Bluetooth is ready or the lock is online through the gateway.
        if (RunStatus.currentLock == null || RunStatus.currentLock.getBattery() < -1) {
            batteryView.setVisibility(View.INVISIBLE);
        } else {
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA || RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
                batteryView.setVisibility(View.VISIBLE);
                setBattery(RunStatus.currentLock.getBattery());
            } else {
                batteryView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showPicBtn(boolean isShow, boolean isOnline) {
        if (isShow) {
            // A running photo animation takes the button's place; isOnline only picks the online
            // or offline icon.
            if (takePicAnimationDrawable.isRunning()) {
                picBtn.setVisibility(View.GONE);
                picImage.setVisibility(View.VISIBLE);
            } else {
                picBtn.setVisibility(View.VISIBLE);
            }
            if (isOnline) {
                picBtn.setBackgroundResource(R.mipmap.icon_take_pic);
            } else {
                picBtn.setBackgroundResource(R.mipmap.icon_take_pic_offile);
            }
        } else {
            picBtn.setVisibility(View.GONE);
            picImage.setVisibility(View.GONE);
        }
    }

    private void showVideoBtn(boolean isShow, boolean isOnline) {
        if (isShow) {
            videoBtn.setVisibility(View.VISIBLE);
            if (isOnline) {
                videoBtn.setBackgroundResource(R.mipmap.icon_video);
            } else {
                videoBtn.setBackgroundResource(R.mipmap.icon_video_offline);
            }
        } else {
            videoBtn.setVisibility(View.GONE);
        }
    }

    protected void updateMeidaBtn() {
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA || RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
            // Photo and video buttons appear only for locks the user owns that also have the
            // matching feature bit; the link state only chooses online or offline icons, so the
            // same checks appear twice with true and false.
            if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0) && !isSharedDevFromOther()) {
                showPicBtn(true, true);
            } else {
                showPicBtn(false, true);
            }
            if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0) && !isSharedDevFromOther()) {
                showVideoBtn(true, true);
            } else {
                showVideoBtn(false, true);
            }
        } else {
            if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0) && !isSharedDevFromOther()) {
                showPicBtn(true, false);
            } else {
                showPicBtn(false, false);
            }
            if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0) && !isSharedDevFromOther()) {
                showVideoBtn(true, false);
            } else {
                showVideoBtn(false, false);
            }
        }
    }

    private void showBlLockRecordItmes(boolean isShow) {
        if (isShow) {
            lockRecordRl.setVisibility(View.VISIBLE);
        } else {
            lockRecordRl.setVisibility(View.GONE);
        }
    }

    protected void showOfflinePsd(boolean isShow) {
        if (isShow) {
            offlinePsdRl.setVisibility(View.VISIBLE);
        } else {
            offlinePsdRl.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles only the lock-record row; the more-settings row is enabled whatever isEnable is.
     */
    private void setActivationClickEnable(boolean isEnable) {
        if (isEnable) {
            lockRecordRl.setClickable(true);
            lockRecordTv.setTextColor(getResources().getColor(R.color.black));
            lockRecordView.setBackgroundResource(R.mipmap.device_dynamics);
            lockRecordArrawView.setBackgroundResource(R.mipmap.arraw);
        } else {
            lockRecordRl.setClickable(false);
            lockRecordTv.setTextColor(getResources().getColor(R.color.dis_text_color));
            lockRecordView.setBackgroundResource(R.mipmap.device_dynamics_dis);
            lockRecordArrawView.setBackgroundResource(R.mipmap.arraw_dis);
        }
        moreSetRl.setClickable(true);
        moreSetTv.setTextColor(getResources().getColor(R.color.black));
        moreView.setBackgroundResource(R.mipmap.ic_more_set);
        moreArrawView.setBackgroundResource(R.mipmap.arraw);
    }


    protected void setOfflinePsdClickEnable(boolean isEnable) {
        if (isEnable) {
            offlinePsdRl.setClickable(true);
            offlinePsdTv.setTextColor(getResources().getColor(R.color.black));
            offlinePsdView.setBackgroundResource(R.mipmap.offline_psd_lock);
        } else {
            offlinePsdRl.setClickable(false);
            offlinePsdTv.setTextColor(getResources().getColor(R.color.dis_text_color));
            offlinePsdView.setBackgroundResource(R.mipmap.offline_psd_lock_dis);
        }
    }

    /**
     * Both the more-settings and lock-record rows follow this flag; updateLockView passes true
     * only while Bluetooth is ready.
     */
    protected void setBtItemsClickEnable(boolean isEnable) {
        if (isEnable) {
            moreSetRl.setClickable(true);
            moreSetTv.setTextColor(getResources().getColor(R.color.black));
            moreView.setBackgroundResource(R.mipmap.ic_more_set);
            moreArrawView.setBackgroundResource(R.mipmap.arraw);

            lockRecordRl.setClickable(true);
            lockRecordTv.setTextColor(getResources().getColor(R.color.black));
            lockRecordView.setBackgroundResource(R.mipmap.device_dynamics);
            lockRecordArrawView.setBackgroundResource(R.mipmap.arraw);
        } else {
            moreSetRl.setClickable(false);
            moreSetTv.setTextColor(getResources().getColor(R.color.dis_text_color));
            moreView.setBackgroundResource(R.mipmap.ic_more_set_dis);
            moreArrawView.setBackgroundResource(R.mipmap.arraw_dis);

            lockRecordRl.setClickable(false);
            lockRecordTv.setTextColor(getResources().getColor(R.color.dis_text_color));
            lockRecordView.setBackgroundResource(R.mipmap.device_dynamics_dis);
            lockRecordArrawView.setBackgroundResource(R.mipmap.arraw_dis);
        }

    }

    /**
     * online false draws the offline icon and hides the status dot and text whatever unlockStatus
     * says; online true picks the locked or unlocked image.
     */
    protected void updateUnlockIv(boolean online, boolean unlockStatus) {
        if (online) {
            if (!unlockStatus) {
                unLockVIv.setImageResource(R.mipmap.lock);
            } else {
                unLockVIv.setImageResource(R.mipmap.unlock);
            }
        } else {
            unLockVIv.setImageResource(R.mipmap.lock_offline);
            statusView.setVisibility(View.INVISIBLE);
            statusTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The unlocked display lasts while unlockRestTimer exists, which unlockStatusReset sets up for
     * 8 seconds after an unlock success.
     */
    protected boolean isUnlockStatus() {
        return unlockRestTimer != null;
    }

    /*更新锁状态显示*/
    protected void updateLockView() {
        // Three states, checked in order: Bluetooth ready, lock online through the gateway,
        // neither. Only the Bluetooth state enables the Bluetooth-only rows.
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            statusView.setVisibility(View.VISIBLE);
            statusTv.setVisibility(View.VISIBLE);
            imageTv.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            stopAnimIfNotOneshot();
            image.setBackground(getDrawable(R.mipmap.bt_connect_complete_36));
            statusView.setBackground(getDrawable(R.mipmap.bt_connect));
            statusTv.setText(R.string.online);
            connectBtTv.setText(R.string.has_connected);
            if (isUnlockStatus()) {
                updateUnlockIv(true, true);
            } else {
                updateUnlockIv(true, false);
            }
            setBtItemsClickEnable(true);
        } else if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
            statusView.setVisibility(View.VISIBLE);
            statusTv.setVisibility(View.VISIBLE);

            // While the gateway keeps the lock online, the phone may still be connecting;
            // isLockConnectBt shows the connecting animation or the tap prompt.
            isLockConnectBt();

            if (isUnlockStatus()) {
                updateUnlockIv(true, true);
            } else {
                updateUnlockIv(true, false);
            }
            statusView.setBackground(getDrawable(R.mipmap.wifi_connect));
            statusTv.setText(R.string.online);
            setBtItemsClickEnable(false);
        } else {
            isLockConnectBt();
            setBtItemsClickEnable(false);
            // With neither link, the offline icon is drawn unless the current lock's status is 3;
            // the status was copied from isOnline in initCurrentLock.
            if (isNotConnectBtAndNoGwOnline() && RunStatus.currentLock.getStatus() != 3) {
                updateUnlockIv(false, false);
            }
        }
        // Media buttons are refreshed in every state, after the link state above is settled.
        updateMeidaBtn();
    }

    /**
     * Reads through getUserDevice, so lockPos must be a valid index.
     */
    protected boolean isNotConnectBtAndNoGwOnline() {
        /*蓝牙未连接并且网关不在线*/
        return instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA && getUserDevice(lockPos).getIsOnline() != 1;
    }

    protected UserDevice getUserDevice(int lockPos) {
        return RunStatus.userInfo.devices.get(lockPos);
    }

    /*是否正在连接蓝牙*/
    protected void isLockConnectBt() {
        // Connecting and connected-but-not-ready both show the animated image; any other state
        // stops the animation and shows the tap prompt.
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_CONNECTING || instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_CONNECTED) {
            statusView.setVisibility(View.VISIBLE);
            statusTv.setVisibility(View.VISIBLE);
            connectBtTv.setText(R.string.bt_info_connect);
            imageTv.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            image.setBackground(getDrawable(R.drawable.bt_connect));
            /*启动蓝牙连接动画*/
            startAnim(image, false);
        } else {
            stopAnim();
            connectBtTv.setText(R.string.click_connect_bluetooth);
            image.setVisibility(View.INVISIBLE);
            imageTv.setVisibility(View.VISIBLE);
        }
    }

    /*设置锁提示*/
    private void lockTip() {
        // know_info needs both FEATURE_TUYA_T31 and FEATURE_TUYA_WBRU; a lock with only one of
        // them gets know_info2.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0 && (RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            lockTpcTv.setText(R.string.know_info);

        } else {
            lockTpcTv.setText(getString(R.string.know_info2));
        }
    }

    protected void updateTip() {
        // The not-activated tip wins; otherwise an installed OnCustomUpdateTip decides, and
        // without one the tip box is hidden.
        if (isNotActiveStatus) {
            tipRl.setVisibility(View.VISIBLE);
            tipTv.setText(getString(R.string.device_not_activated_please));
            tipTv2.setText(getString(R.string.device_not_activated_timely));
            knowBtn.setText(getString(R.string.goto_active));
        } else {
            if (onCustomUpdateTip != null) {
                onCustomUpdateTip.customUpdateTip();
            } else {
                tipRl.setVisibility(View.GONE);
            }
        }
    }

    private void showBtHelpDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        // Shown when instance reports a failed connection; the dialog cannot be closed by touch
        // outside or back, only by its button.
        dialog = DialogUtils.get1ButtonDialog(DeviceDetailActivity.this, getString(R.string.tip), getString(R.string.ble_connect_fall_tips), getString(R.string.known), null);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    private void showBtDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        // The right button opens the system Bluetooth settings through the BLUETOOTH_SETTINGS
        // action, and a failure to start it is only printed. The result comes back with
        // REQEST_CODE_SET_BLE, which onActivityResult passes to the base class.
        dialog = DialogUtils.get2ButtonDialog(DeviceDetailActivity.this, getString(R.string.tip), getString(R.string.open_BL), getString(R.string.cancel), getString(R.string.setting_bl), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.setAction("android.settings.BLUETOOTH_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivityForResult(intent, REQEST_CODE_SET_BLE);
                } catch (ActivityNotFoundException ee) {
                    ee.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    protected boolean isSharedDevFromOther() {
        // Owner check by user id: a lock whose master user id differs from the logged-in user
        // counts as shared, which hides photo and video and changes the unbind dialog.
        return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() != RunStatus.userInfo.id;
    }

    /*是否是从共享的网关*/
    private boolean isWithSharedGw() {
        // A missing gateway counts as not shared; otherwise the gateway's owner decides.
        if (gwPos == -1) {
            return false;
        } else if (RunStatus.userInfo.devices.get(gwPos).getMasterUserId() != RunStatus.userInfo.id)
            return true;
        else {
            return false;
        }
    }

    /*初始化当前锁信息*/
    private void initCurrentLock() {
        // Copies the entry at lockPos into the global current lock, which requests and parsers in
        // this class read afterwards.
        if (RunStatus.userInfo.devices == null) {
            MyLog.w(TAG, "RunStatus.userInfo.devices==NULL finish!!");
            finish();
            return;
        }
        RunStatus.currentLock.setUserIMEI(RunStatus.userInfo.devices.get(lockPos).getToken());
        RunStatus.currentLock.setDeviceAddr(RunStatus.userInfo.devices.get(lockPos).getAddr());
        RunStatus.currentLock.setDeviceName(RunStatus.userInfo.devices.get(lockPos).getName());
        RunStatus.currentLock.setFeature(RunStatus.userInfo.devices.get(lockPos).getFeature());
        RunStatus.currentLock.setPicState(RunStatus.userInfo.devices.get(lockPos).getPicState());
        // The status field takes the isOnline value of the entry.
        RunStatus.currentLock.setStatus(RunStatus.userInfo.devices.get(lockPos).getIsOnline());
        // -1 until a reading arrives from a time-sync reply or a gateway query.
        RunStatus.currentLock.setBattery(-1);
    }

    /**
     * Removes a share for account on a worker thread with type "false". Success is only logged; a
     * failure reply with a code, or an empty reply as -2, goes to MSG_HTTP_UNBIND_FAIL, and a
     * parse error is only printed.
     */
    private void deleteSharedDevFromOther(final String devAddr, final String account) {
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> parmas = new HashMap<>();
                parmas.put("type", "false");
                parmas.put("device", devAddr);
                parmas.put("user", account);
                String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/delete_share", parmas, "UTF-8");
                try {
                    if (str != null && str.length() > 0) {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            if ("success".contentEquals(jsonObject.getString("status"))) {
                                MyLog.i(TAG, "删除分享设备成功：res=" + str);
                            } else {
                                if (jsonObject.has("code")) {
                                    int errcode = Integer.valueOf(jsonObject.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_HTTP_UNBIND_FAIL;
                                    msg.arg1 = errcode;
                                    mySendMessage(msg);
                                    MyLog.i(TAG, "删除分享设备失败：res=" + str);
                                }
                            }
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_HTTP_UNBIND_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                        MyLog.i(TAG, "删除分享设备失败：res=" + str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void deleteDev() {
        // The unbind needs the network; without it only a toast is shown and the delete stops.
        if (Utils.IsHaveInternet(this)) {
            pd.show();
            /*不显示蓝牙断开提示*/
            setNeedShowDisConnectToast(false);
            unbindToRuby();
        } else {
            showToast(this, getString(R.string.net_unavailable));
        }
    }

    /**
     * Entry to deletion. A user of a shared lock only gets a notice and leaves. For the owner the
     * chain runs: getSharedUser collects the share users, MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC calls
     * deleteDev, and unbindToRuby posts MSG_DELETE_LOCK_FROM_RUBY_SUC, which removes media,
     * notifies the users and drops the entry.
     */
    protected void unbindCheck() {
        String content = getString(R.string.get_lock_fail);
        if (isSharedDevFromOther()) {
            content = getString(R.string.shared_dev_rest_tip);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = DialogUtils.get1ButtonDialog(DeviceDetailActivity.this, getString(R.string.tip), content, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
            /*如果是共享设备则返回主界面*/
                if (isSharedDevFromOther()) {
                    finish();
                } else {
                /*解绑前先查询共享用户 为下一步的通知做准备*/
                    lockDeleted = true;
                    getSharedUser(RunStatus.userInfo.devices.get(lockPos).getAddr());
                }
            }
        });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    /**
     * This runs off the main thread. An empty or unparsable reply reports -2, and a failure reply
     * reports the server's code.
     */
    private void unbindToRuby() {
        // Waiting dialog that cannot be cancelled; the handling of MSG_DELETE_LOCK_FROM_RUBY_SUC
        // and MSG_DELETE_LOCK_FROM_RUBY_FAIL dismisses it.
        showWaitingStrDialog(getString(R.string.wait), false, false);
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> parmas = new HashMap<>();
                parmas.put("device", RunStatus.currentLock.getDeviceAddr());
                String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/unbind", parmas, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {

                            String status = jsonObject.getString("status");
                            // Only the exact string success counts; the device address is the only
                            // parameter of the request.
                            if ("success".equals(status)) {
                                mySendEmptyMessage(MSG_DELETE_LOCK_FROM_RUBY_SUC);
                            } else {
                                if (jsonObject.has("code")) {
                                    int errcode = Integer.valueOf(jsonObject.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_DELETE_LOCK_FROM_RUBY_FAIL;
                                    msg.arg1 = errcode;
                                    mySendMessage(msg);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_DELETE_LOCK_FROM_RUBY_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_DELETE_LOCK_FROM_RUBY_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * seconds is multiplied by 1000 for Timer.schedule, so LOCK_OVERTIME 75 gives a 75000 ms wait.
     */
    private void startMqttOverTimer(long seconds) {
        // Any earlier wait is cancelled first, so one request's timeout does not fire during
        // another.
        stopMqttoverTimer();
        mqttOverTimer = new Timer();
        mqttOverTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                /*超时通知*/
                mySendEmptyMessage(MSG_MQTT_TIMEOUT);
                // The Timer thread clears the field right after posting, so checks of
                // mqttOverTimer see the wait as over even before MSG_MQTT_TIMEOUT is handled.
                mqttOverTimer = null;
            }
        }, seconds * 1000);
    }

    protected void unlockSucNotifyIfMqttReq() {
        // Reports a gateway unlock success only while its wait is open and Bluetooth is not ready;
        // once Bluetooth is ready the unlock answer is expected from handlerBackMsg.
        if (myHandler != null && mqttOverTimer != null && instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            mySendEmptyMessage(MSG_UNLOCK_SUC);
        }
    }

    private void stopMqttoverTimer() {
        // The pd text is reset to wait only when a timer was actually running.
        if (mqttOverTimer != null) {
            mqttOverTimer.cancel();
            mqttOverTimer = null;
            if (pd != null) {
                pd.setMessage(getString(R.string.wait));
            }
        }
    }

    /**
     * Protected hooks: without them knowBtn does nothing outside the activation case, and
     * updateTip hides the tip box.
     */
    protected void setOnIKnowBtnClick(OnIKnowBtnClick onIKnowBtnClick) {
        this.onIKnowBtnClick = onIKnowBtnClick;
    }

    protected void setOnCustomUpdateTip(OnCustomUpdateTip onCustomUpdateTip) {
        this.onCustomUpdateTip = onCustomUpdateTip;
    }

    @Override
    public void onBackPressed() {
        // The link is closed on back whether or not a delete happened.
        closeBt();
        // After an owner's delete, the device list is refreshed from the server on a worker thread
        // and RunStatus.notifyDataChange is called; the flag is cleared first, so a second back
        // press does not repeat it.
        if (lockDeleted) {
            lockDeleted = false;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    MyLog.i(TAG, "家庭被清除执行删除服务器操作");
                    HttpsUtils.updateRunStatusUserInfoDevices(DeviceDetailActivity.this);
                    MqttManager.getInstance().getHeart();
                    RunStatus.notifyDataChange();
                }
            }.start();
        }
        super.onBackPressed();

    }

    private void startTakePicAnim() {
        picBtn.setVisibility(View.GONE);
        picImage.setVisibility(View.VISIBLE);
        // picState 1 on the current lock marks a pending photo; onDestroy stores it into the
        // device entry while picBL is false.
        RunStatus.currentLock.setPicState(1);
        takePicAnimationDrawable.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /*点击返回*/
            case R.id.btn_back:
                finish();
                break;
            /*设置*/
            case R.id.btn_setttings:
                Intent intent = new Intent(DeviceDetailActivity.this, LockSettingsActivity.class);
                intent.putExtra("device", RunStatus.currentLock);
                intent.putExtra("position", lockPos);
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;
            /*知道了*/
            case R.id.btn_know:
                // The button's mode is taken from its text: only the goto_active label set by
                // updateTip sends the activation query, otherwise the OnIKnowBtnClick hook runs.
                if (knowBtn.getText().equals(getString(R.string.goto_active))) {
                    if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                        pd.show();
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
                        sendMessage();
                    } else {
                        showToast(this, R.string.connect_bt_first_tip);
                    }
                } else if (onIKnowBtnClick != null) {
                    onIKnowBtnClick.iKnowBtnClick();
                }
                break;
            /*拍照*/
            case R.id.btn_take_pic:
                if (picBL) {
                    // Cleared before sending, so repeated taps send nothing until the animation
                    // stop sets it back. Over Bluetooth no wait is opened and the reply comes
                    // through handlerBackMsg; over the gateway the 75-second wait guards the
                    // action reply.
                    picBL = false;
                    if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentTakePic(RunStatus.currentLock.getUserIMEI()));
                        sendMessage();
                    } else {
                        /*蓝牙未连接则通过网关*/
                        if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 && gwPos >= 0) {
                            startMqttOverTimer(LOCK_OVERTIME);
                            int unLockResult = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/action", MqttUtils.getContentTakePic(RunStatus.currentLock.getDeviceAddr()));
                            if (unLockResult > 0) {
                                Message gwUnlock = new Message();
                                gwUnlock.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
                                gwUnlock.arg1 = unLockResult;
                                mySendMessage(gwUnlock);
                            }
                        }
                    }


                    // The animation starts only while some link exists; it stops on a reply, a
                    // timeout, or an MQTT disconnect or request timeout with Bluetooth down.
                    if (!takePicAnimationDrawable.isRunning() && (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 || instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA)) {
                        startTakePicAnim();
                    }
                }
                break;
            /*录像*/
            case R.id.btn_take_video:
                // Video has no animation; pd stays up until a reply, the timeout or a send error
                // ends it.
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentTakeVideo(RunStatus.currentLock.getUserIMEI()));
                    sendMessage();
                } else {
                    /*蓝牙未连接则通过网关*/
                    if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
                        pd.show();
                        if (gwPos >= 0) {
                            startMqttOverTimer(LOCK_OVERTIME);
                            int unLockResult = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/action", MqttUtils.getContentTakeVideo(RunStatus.currentLock.getDeviceAddr()));
                            if (unLockResult > 0) {
                                Message gwUnlock = new Message();
                                gwUnlock.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
                                gwUnlock.arg1 = unLockResult;
                                mySendMessage(gwUnlock);
                            }
                        }
                    }
                }
                break;
            /*锁操作记录*/
            case R.id.rl_lock_record:
                // Blocks a double tap from opening two record screens; onStart and onDestroy set
                // it back to true.
                if (isLockRecord) {
                    isLockRecord = false;
                    RecordActivity.startThisActivity(this, RunStatus.currentLock);
                }
                break;
            /*更多设置*/
            case R.id.rl_more_set:
                Intent btLockSeetingsActivity = new Intent(this, BtLockSeetingsActivity.class);
                btLockSeetingsActivity.putExtra("device", RunStatus.currentLock);
                btLockSeetingsActivity.putExtra("position", lockPos);
                btLockSeetingsActivity.putExtra("isActiveStatus", isNotActiveStatus);
                // Started under REQUEST_ACTIVE, so an OK result from this settings screen also
                // clears the not-activated state in onActivityResult.
                startActivityForResult(btLockSeetingsActivity, REQUEST_ACTIVE);
                break;
            /*离线密码*/
            case R.id.rl_offline_psd:
                Intent offlinePsdActivity = new Intent(this, OfflinePsdActivity.class);
                offlinePsdActivity.putExtra("device", RunStatus.currentLock);
                startActivity(offlinePsdActivity);
                break;
            /*媒体*/
            case R.id.rl_meida:
                Intent mediaRecordsActivity = new Intent(this, MediaRecordsActivity.class);
                startActivity(mediaRecordsActivity);
                break;
            /*消息记录*/
            case R.id.rl_message_record:
                Intent msgActivity = new Intent(this, MsgActivity.class);
                msgActivity.putExtra("device", RunStatus.currentLock);
                startActivity(msgActivity);
                break;
            /*内容*/
            case R.id.rl_content_bl:
                /*网关已连接锁的蓝牙时先通知网关断开，再由app连接*/
                cancelCountdown();
                // When the gateway holds the lock's Bluetooth link (state 1), the app first asks
                // it to release; the disconn_ble success in mqttUpdate sees state 2 and calls
                // LockConnectBt. In any other state the app connects at once.
                if (isGwNoticeLock == 1) {
                    isGwNoticeLock = 2;
                    MyLog.e(TAG, "app主动连接蓝牙需要关闭网关连接锁的蓝牙");
                    noticeGwConnectLock(RunStatus.currentLock.getDeviceAddr(), "disconn_ble", 0);
                } else {
                    LockConnectBt();
                }
                break;
            /*开关锁*/
            case R.id.iv_unlock:
                /*8秒内不能重复操作*/
                if (!checkCanUnlock()) {
                    return;
                }
                /*锁功能低4位为0则不处理*/
                if ((RunStatus.userInfo.devices.get(lockPos).getFeature() & ConstantValue.FEATURE_LOCK_TYPE_MASK) == 0) {
                    return;
                }
                // A plain tap sends a lock command after the same 8-second guard that unlock()
                // uses; unlike unlock(), the gateway path here needs gwPos.
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentLock(RunStatus.currentLock.getUserIMEI()));
                    sendMessage();
                } else if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 && gwPos >= 0) {
                    pd.show();
                    pd.setMessage(getString(R.string.request));
                    startMqttOverTimer(LOCK_OVERTIME);
                    // Lock requests use their own payload on the same /request/lock topic as
                    // unlock and cancel.
                    int gwMQTTErrorId = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/lock", MqttUtils.getContentLock(RunStatus.currentLock.getDeviceAddr(), account));
                    // A lock request is not an unlock, so it must never be switched to a
                    // Bluetooth unlock.
                    gwUnlock = false;
                    if (gwMQTTErrorId > 0) {
                        if (myHandler != null) {
                            Message gwUnlock = new Message();
                            gwUnlock.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
                            gwUnlock.arg1 = gwMQTTErrorId;
                            mySendMessage(gwUnlock);
                        }
                    }
                }
                break;
            /* 用户管理******************/
            case R.id.rl_manage_1:
                // Slot n reads row n-1 of userManageItems and passes its feature bit on.
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[0][2]);
                }
                break;
            case R.id.rl_manage_2:
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[1][2]);
                }
                break;
            case R.id.rl_manage_3:
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[2][2]);
                }
                break;
            case R.id.rl_manage_4:
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[3][2]);
                }
                break;
            case R.id.rl_manage_5:
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[4][2]);
                }
                break;
            case R.id.rl_manage_6:
                if (userManageItems.length > 0) {
                    userManageOnClick(userManageItems[5][2]);
                }
                break;
        }
    }

    private void LockConnectBt() {
        // With the link down: no adapter shows not_support_bl, a switched-off adapter offers the
        // settings dialog, and otherwise the connecting animation starts and, once permissions are
        // granted and the link is still down, MSG_RECONNECT_BT connects.
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            if (mBluetoothAdapter == null) {
                statusTv.setText(R.string.not_support_bl);
            } else if (!mBluetoothAdapter.isEnabled()) {
                showBtDialog();
            } else {
                connectBtTv.setText(R.string.bt_info_connect);
                imageTv.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setBackground(getDrawable(R.drawable.bt_connect));
                startAnim(image, false);
                if (requestPermissions(permissionsBLE) && instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
                    mySendEmptyMessage(MSG_RECONNECT_BT);
                }
            }
        } else {
            // In any other state, a link to a different address is closed and retried after 3
            // seconds; a link already open to this lock is left alone.
            if (!Objects.equals(instance.getBleDeviceAddress(), RunStatus.currentLock.getDeviceAddr())) {
                MyLog.i(TAG, "重新连接蓝牙，地址 = " + RunStatus.currentLock.getDeviceAddr());
                //已连接其他设备则先断开，3秒后重连当前锁
                closeBt();
                if (myHandler != null) {
                    myHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_BT, 3 * 1000);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "---onActivityResult");
        // REQUEST_SETTINGS refreshes the tip whatever the result, REQUEST_ACTIVE clears the
        // not-activated state only on RESULT_OK, and other codes go to the base class.
        if (requestCode == REQUEST_SETTINGS) {
            updateTip();
        } else if (requestCode == REQUEST_ACTIVE) {
            if (resultCode == Activity.RESULT_OK) {
                isNotActiveStatus = false;
                updateTip();
                setActivationClickEnable(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * False from a tap on the lock-record row until onStart, so the record screen opens once per
     * visit.
     */
    private volatile boolean isLockRecord = true;

    /**
     * True when any entry of locklist has sn equal to the current lock address and status online.
     * A missing or empty list, a missing sn or a parse error gives false. Example: locklist
     * holding the address once as offline and once as online gives true, since a match never
     * resets the flag.
     */
    private boolean parseLockIsOnline(String jsonStr) {
        boolean onlineStatus = false;
        if (jsonStr != null && jsonStr.length() > 0) {
            try {
                JSONArray jsonArray;
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("locklist")) {
                    jsonArray = jsonObject.getJSONArray("locklist");
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        return onlineStatus;
                    }
                } else {
                    return onlineStatus;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        if (jsonObject.has("sn")) {
                            String sn = jsonObject.getString("sn");
                            if (RunStatus.currentLock.getDeviceAddr().equals(sn)) {
                                if (jsonObject.has("status") && "online".equals(jsonObject.getString("status"))) {
                                    onlineStatus = true;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return onlineStatus;
    }

    private void parseLockIsBattery(String jsonStr) {
        MyLog.w(TAG, "网关下获取设备电量 JSON=" + jsonStr);
        if (jsonStr != null && jsonStr.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Only a reply for this lock's address updates the battery; replies for other
                // locks on the gateway are ignored.
                if (jsonObject.has("sn") && jsonObject.getString("sn").equals(RunStatus.userInfo.devices.get(lockPos).getAddr())) {
                    if (jsonObject.has("battery")) {
                        getBatteryLevel(jsonObject.getInt("battery"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseUnlockResult(String jsonStr) {
        String type;
        String subType;
        String status;
        if (jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Acts only on lock_msg replies for the current lock; status is read with
                // getString, so a reply without it throws and is only printed.
                if (jsonObject.has("sn") && jsonObject.getString("sn").equals(RunStatus.currentLock.getDeviceAddr()) && jsonObject.has("type") && "lock_msg".equals(jsonObject.getString("type"))) {
                    if (jsonObject.has("sub_type")) {
                        subType = jsonObject.getString("sub_type");
                        status = jsonObject.getString("status");
                        // open and close share the same four statuses: success, failure,
                        // waiting_connect and waiting_response; the waiting ones only change the
                        // pd text.
                        if ("open".equals(subType)) {
                            if ("success".equals(status)) {
                                // gwUnlock is cleared before the success is posted, so a Bluetooth
                                // link finishing now does not unlock again.
                                gwUnlock = false;
                                unlockSucNotifyIfMqttReq();
                            } else if ("failure".equals(status)) {
                                // A gateway failure is dropped while Bluetooth is ready, leaving
                                // the request to the Bluetooth path; otherwise errcode, or 0
                                // without it, becomes arg1.
                                if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    gwUnlock = false;
                                    if(myHandler!=null) {
                                        MyLog.e(TAG, "网关开锁失败");
                                        Message msg = new Message();
                                        msg.what = MSG_UNLOCK_FAIL;
                                        msg.arg1 = 0;
                                        if (jsonObject.has("errcode")) {
                                            msg.arg1 = jsonObject.getInt("errcode");
                                        }
                                        mySendMessage(msg);
                                    }
                                }
                            } else if ("waiting_connect".equals(status)) {
                                //网关收到开锁请求，正等待连接ble
                                pd.setMessage(getString(R.string.connect));
                            } else if ("waiting_response".equals(status)) {
                                //ble已经连接，等待ble回应
                                pd.setMessage(getString(R.string.response));
                            }
                        } else {
                            if ("close".equals(subType)) {
                                if ("success".equals(status)) {
                                    if (myHandler != null) {
                                        mySendEmptyMessage(MSG_LOCK_SUC);
                                    }
                                } else if ("failure".equals(status)) {
                                    if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                        gwUnlock = false;
                                        if (myHandler != null) {
                                            Message msg = new Message();
                                            msg.what = MSG_LOCK_FAIL;
                                            msg.arg1 = 0;
                                            if (jsonObject.has("errcode")) {
                                                msg.arg1 = jsonObject.getInt("errcode");
                                            }
                                            mySendMessage(msg);
                                        }
                                    }
                                } else if ("waiting_connect".equals(status)) {
                                    //网关收到关锁请求，正等待连接ble
                                    pd.setMessage(getString(R.string.connect));
                                } else if ("waiting_response".equals(status)) {
                                    //ble已经连接，等待ble回应
                                    pd.setMessage(getString(R.string.response));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void mqttUpdate(String topic, String jsonStr) {
        MyLog.e(TAG, "mqttUpdate==>jsonString:" + jsonStr);
        super.mqttUpdate(topic, jsonStr);
        if (topic == null) {
            return;
        }
        // Info replies on topics that contain the current lock's token are skipped. Among the
        // rest, mode heartbeat redraws, query carries the battery, and conn_ble and disconn_ble
        // successes drive isGwNoticeLock.
        if (topic.contains("/respons/info") && !topic.contains(RunStatus.currentLock.getUserIMEI())) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("mode") && "heartbeat".equals(jsonObject.getString("mode"))) {
                    /*网关在线离线通知*/
                    mySendEmptyMessage(MSG_UPDATE_LOCK);
                } else if (jsonObject.has("mode") && "query".equals(jsonObject.getString("mode"))) {
                    /*网关返回锁电量*/
                    parseLockIsBattery(jsonStr);
                } else if (jsonObject.has("mode") && "conn_ble".equals(jsonObject.getString("mode"))) {
                    if ("success".equals(jsonObject.getString("status"))) {
                        isGwNoticeLock = 1;
                        MyLog.e(TAG, "通知网关打开连接锁的蓝牙成功");
                    }
                } else if (jsonObject.has("mode") && "disconn_ble".equals(jsonObject.getString("mode"))) {
                    if ("success".equals(jsonObject.getString("status"))) {
                        MyLog.e(TAG, "通知网关关闭连接锁的蓝牙成功");
                        // State 2 means the app asked for this release in order to connect itself,
                        // so it connects now; any other confirmed release resets the state to 0.
                        if (isGwNoticeLock == 2) {
                            LockConnectBt();
                        } else {
                            isGwNoticeLock = 0;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (topic.contains("/device/urc")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // lwt_msg redraws even without an open wait; all other urc messages are read only
                // while a request waits.
                if (jsonObject.has("type") && "lwt_msg".equals(jsonObject.getString("type"))) {
                    mySendEmptyMessage(MSG_UPDATE_LOCK);
                } else {
                    if (mqttOverTimer != null) {
                        if (jsonObject.has("type") && "lock_msg".equals(jsonObject.getString("type"))) {
                            parseUnlockResult(jsonStr);
                        } else if (jsonObject.has("type") && "ble_msg".equals(jsonObject.getString("type"))
                                && "connect_failure".equals(jsonObject.getString("status"))) {
                            // Three ble_msg statuses end the wait in the same way while Bluetooth
                            // is not ready, each with its own message; with Bluetooth ready each
                            // hands a pending unlock to Bluetooth instead.
                            MyLog.e(TAG, "网关开锁返回---connect_failure");
                            /*本地蓝牙未连接*/
                            if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                MyLog.e(TAG, "蓝牙未连接，网关正常执行开锁返回---connect_failure");
                                stopMqttoverTimer();
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                showToast(this, getString(R.string.fail_connect));
                                gwUnlock = false;
                            } else {
                                /*蓝牙已连接则改用蓝牙开锁*/
                                cancelGwUnblanking();
                            }

                        } else if (jsonObject.has("type") && "ble_msg".equals(jsonObject.getString("type"))
                                && "device_busy".equals(jsonObject.getString("status"))) {
                            MyLog.e(TAG, "网关开锁返回---device_busy");
                            /*本地蓝牙未连接*/
                            if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                MyLog.e(TAG, "蓝牙未连接，网关正常执行开锁返回---device_busy");
                                stopMqttoverTimer();
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                showToast(this, getString(R.string.device_fail_connect));
                                gwUnlock = false;
                            } else {
                                /*蓝牙已连接则改用蓝牙开锁*/
                                cancelGwUnblanking();
                            }
                        } else if (jsonObject.has("type") && "ble_msg".equals(jsonObject.getString("type"))
                                && "device_noexist".equals(jsonObject.getString("status"))) {
                            MyLog.e(TAG, "网关开锁返回---device_noexist");
                            /*本地蓝牙未连接*/
                            if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                stopMqttoverTimer();
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                gwUnlock = false;
                                Message msg = new Message();
                                msg.what = MSG_HTTP_UNBIND_FAIL;
                                // Code 5 is shown through MSG_HTTP_UNBIND_FAIL as the HTTP error
                                // text for 5.
                                msg.arg1 = 5;
                                mySendMessage(msg);
                            } else {
                                /*蓝牙已连接则改用蓝牙开锁*/
                                cancelGwUnblanking();
                            }
                        } else {
                            MyLog.w(TAG, "jsonString:" + jsonStr);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (topic.contains("/respons/action")) {
            // Action replies count only while a wait is open; a reply for another lock leaves the
            // wait running.
            if (mqttOverTimer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("cmd")) {
                        String type = jsonObject.getString("cmd");
                        String sn;
                        String status;
                        if ("photo".equals(type)) {
                            sn = jsonObject.getString("sn");
                            status = jsonObject.getString("status");
                            if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
                                // The wait ends before the outcome is posted, so the timeout
                                // cannot fire after a reply. connect_failure and device_busy stop
                                // the animation with their own texts, and other non-success
                                // statuses post the failure message.
                                stopMqttoverTimer();
                                if ("success".equals(status)) {
                                    mySendEmptyMessage(MSG_TAKE_PIC_SUC);
                                } else if ("connect_failure".equals(status)) {
                                    mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                                    showToast(this, getString(R.string.fail_connect));
                                } else if ("device_busy".equals(status)) {
                                    mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                                    showToast(this, getString(R.string.device_fail_connect));
                                } else {
                                    mySendEmptyMessage(MSG_TAKE_PIC_FAIL);
                                }
                            }
                        } else if ("video".equals(type)) {
                            sn = jsonObject.getString("sn");
                            status = jsonObject.getString("status");
                            if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
                                stopMqttoverTimer();
                                if ("success".equals(status)) {
                                    mySendEmptyMessage(MSG_TAKE_VIDEO_SUC);
                                } else if ("connect_failure".equals(status)) {
                                    mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                                    showToast(this, getString(R.string.fail_connect));
                                } else if ("device_busy".equals(status)) {
                                    mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
                                    showToast(this, getString(R.string.device_fail_connect));
                                } else {
                                    mySendEmptyMessage(MSG_TAKE_VIDEO_FAIL);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void mqttDisconnect() {
        // A lost MQTT connection ends any open wait and redraws; the photo animation is stopped
        // only when Bluetooth is fully down, since a Bluetooth reply can still end it.
        stopMqttoverTimer();
        mySendEmptyMessage(MSG_UPDATE_LOCK);
        /*蓝牙未连接时停止拍照动画*/
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
        }
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + topic);
        // Stops the local wait, so MSG_MQTT_TIMEOUT does not also fire for this request.
        stopMqttoverTimer();
        /*蓝牙未连接时停止拍照动画*/
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
        }
    }

    /*动画开始*/
    private void startAnim(ImageView imageView, boolean isOneShot) {
        // The image's background must be an AnimationDrawable, or the cast throws; both callers
        // set R.drawable.bt_connect just before.
        if (btConAnimDrawabel != null) {
            btConAnimDrawabel.stop();
            btConAnimDrawabel = null;
        }
        btConAnimDrawabel = (AnimationDrawable) imageView.getBackground();
        btConAnimDrawabel.setOneShot(isOneShot);
        btConAnimDrawabel.start();
    }

    /*动画停止*/
    private void stopAnim() {
        // A finished one-shot animation is no longer running, so it stays referenced until
        // startAnim replaces it.
        if (btConAnimDrawabel != null && btConAnimDrawabel.isRunning()) {
            btConAnimDrawabel.stop();
            btConAnimDrawabel = null;
        }
    }

    /*非一次动画才能停止*/
    private void stopAnimIfNotOneshot() {
        // Only repeating animations are stopped here; a one-shot animation is left to play to its
        // end.
        if (btConAnimDrawabel != null && !btConAnimDrawabel.isOneShot()) {
            stopAnim();
        }
    }

    private void unlockRestTimerCancel() {
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
            unlockRestTimer = null;
        }
    }

    /*8秒后重置开锁状态*/
    protected void unlockStatusReset() {
        // The 8-second guard restarts from the unlock success, not from the tap.
        lastOptTimestamps = System.currentTimeMillis();
        unlockRestTimer = new Timer();
        // After 8 seconds the Timer thread clears the window and posts MSG_LOCK_SUC with arg1 -1,
        // which only redraws the locked icon.
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimerCancel();
                Message msg = new Message();
                msg.what = MSG_LOCK_SUC;
                msg.arg1 = -1;
                mySendMessage(msg);
            }
        }, 8 * 1000);
    }

    /*获取当前锁的共享用户*****************/
    private void getSharedUser(final String addr) {
        // The worker fills the same list through users; notifyShareUers reads it after
        // MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC leads to the unbind.
        shareUsers.clear();
        final ArrayList<String> users = shareUsers;
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> parmas = new HashMap<String, String>();
                // type true lists the user's shared devices; each entry whose sn equals addr
                // contributes its user, and the list is read under the key deivcelist exactly as
                // written.
                parmas.put("type", String.valueOf(true));
                String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/share_devicelist", parmas, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        // A reply without status throws and is reported as -2.
                        String sataus = jsonObject.getString("status");
                        if ("success".equals(sataus)) {
                            JSONArray deviceList = jsonObject.getJSONArray("deivcelist");
                            if (deviceList != null && deviceList.length() > 0) {
                                for (int i = 0; i < deviceList.length(); i++) {
                                    JSONObject obj = deviceList.getJSONObject(i);
                                    if (obj.has("sn")) {
                                        String sn = obj.getString("sn");
                                        if (sn.equals(addr)) {
                                            users.add(obj.getString("user"));
                                        }
                                    }
                                }
                                MyLog.i(TAG, "获取分享设备列表为：" + "deivceList=" + deviceList);
                            } else {
                                MyLog.i(TAG, "获取分享设备列表为空：" + "deivceList=" + deviceList);
                            }
                            // Posted on success even with an empty list, so deletion goes on with
                            // no one to notify.
                            mySendEmptyMessage(MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC);
                        } else {
                            if (jsonObject.has("code")) {
                                int errcode = Integer.valueOf(jsonObject.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                                msg.arg1 = errcode;
                                mySendMessage(msg);
                            } else {
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_FAIL);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "获取分享设备列表失败：" + "res=" + str);
                }
            }
        }.start();
    }

    /*通知共享用户锁已删除***********/
    private void notifyShareUers() {
        // One notification per collected user, built from the lock address; it must run before the
        // entry at lockPos is removed.
        for (int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)), MqttUtils.getContentUnbind(RunStatus.userInfo.devices.get(lockPos).getAddr()));
        }
    }

    /*删除媒体资料***************/
    private void deleteMedia() {
        // The media folder is named by the lock address without colons. Example: AA:BB:CC:DD:EE:FF
        // gives AABBCCDDEEFF under the storage directory and TUYA_MEDIA_DIR.
        String account = RunStatus.userInfo.devices.get(lockPos).getAddr().replace(":", "");
        String lockAddr = RunStatus.userInfo.devices.get(lockPos).getAddr();
        String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + account + "/";
        MyLog.i(TAG, "filePath = " + filePath);
        // Media and message records are cleared only when the folder delete reports true.
        if (Utils.deleteDirectory(filePath)) {
            MyLog.i(TAG, "删除本地相册记录成功 = " + account);
            /*清除记录*/
            Utils.deleteTuyaMedia(this, account);
            /*清除消息记录*/
            Utils.deleteMsgRecord(this, lockAddr);
        } else {
            MyLog.i(TAG, "删除本地相册记录失败 = " + account);
        }
    }


    /*发送推送通知**********/
    private void sendNoticeOutHttp(final String add, final int type, final String content) {
        MyLog.i(TAG, "发送http通知消息推送 add = " + add + " type = " + String.valueOf(type) + " content = " + content);
        final HashMap<String, String> parmas = new HashMap<String, String>();
        // Nothing is sent when the address is null or type is 0 or below; content is optional, and
        // the reply is only logged.
        if (add != null && type > 0) {
            parmas.put("device", add);
            /*推送类型*/
            parmas.put("type", String.valueOf(type));
            if (content != null) {
                /*推送内容*/
                parmas.put("content", content);
            }
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/push", parmas, "UTF-8");
                    MyLog.e(TAG, "PATH_PUSH==>" + str);
                }
            }.start();
        }
    }

    /*清除涂鸦网关相关*******************/
    protected void deleteTuyaBeans() {
        // Works on a copy and writes it back at the end, replacing the global list's contents.
        List<TuyaHjjdDevBean> tuyaHjjdDevBeans = new ArrayList<>(RunStatus.userInfo.tuyaHjjdDevBeans);

        // With a gateway, the beans of every device bound to that gateway's address are removed,
        // then the gateway's own bean; without one, only the lock's bean goes. Example: gateway G
        // with locks L1 and L2 bound to it removes the beans for L1, L2 and G.
        if (gwPos >= 0 && getUserDevice(gwPos).getAddr() != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (getUserDevice(gwPos).getAddr().equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())) {
                    for (int j = 0; j < tuyaHjjdDevBeans.size(); j++) {
                        if (tuyaHjjdDevBeans.get(j).sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                            tuyaHjjdDevBeans.remove(j);
                            // Stepping back after a removal keeps the index on the element that
                            // moved into the freed slot; without it, two matching beans in a row
                            // would leave the second one behind.
                            j--;
                        }
                    }
                }
            }
            for (int i = 0; i < tuyaHjjdDevBeans.size(); i++) {
                if (tuyaHjjdDevBeans.get(i).sn.equals(getUserDevice(gwPos).getAddr())) {
                    tuyaHjjdDevBeans.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < tuyaHjjdDevBeans.size(); i++) {
                if (tuyaHjjdDevBeans.get(i).sn.equals(getUserDevice(lockPos).getAddr())) {
                    tuyaHjjdDevBeans.remove(i);
                    i--;
                }

            }
        }
        RunStatus.userInfo.tuyaHjjdDevBeans.clear();
        RunStatus.userInfo.tuyaHjjdDevBeans.addAll(tuyaHjjdDevBeans);
    }

    /**
     * Hook for knowBtn when it is not in the activation state; set through setOnIKnowBtnClick.
     */
    public interface OnIKnowBtnClick {
        void iKnowBtnClick();
    }

    /**
     * Hook that replaces the default hiding of the tip box when the device is activated.
     */
    public interface OnCustomUpdateTip {
        void customUpdateTip();
    }

    /**
     * Messages are dropped, not queued, while no handler exists.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }
    private void mySendEmptyMessage(int msg) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(msg);
        }
    }

    private void setOnDlgDismissListener() {
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal of pd during a wait cancels the timeout and resets the text, so
                // replies that arrive later are ignored by mqttUpdate.
                if (mqttOverTimer != null) {
                    stopMqttoverTimer();
                    pd.setMessage(getString(R.string.wait));
                }
            }
        });
    }

}
