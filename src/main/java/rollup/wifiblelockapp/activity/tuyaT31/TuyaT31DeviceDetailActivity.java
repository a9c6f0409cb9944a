/*
 * Extends the Bluetooth lock detail screen with a cloud camera path for locks that carry the T31
 * feature bit. On create it looks up the lock's address in RunStatus.userInfo.tuyaHjjdDevBeans to
 * get a cloud device id and home id, loads the home detail, and registers a device listener. When
 * the device is online and neither Bluetooth nor a gateway reaches the lock, it wakes the device
 * and opens a P2P session, so unlocking can go through the cloud. Timer tasks, worker threads and
 * SDK callbacks post message codes to MyHandler, which updates the views. The flags isTuyaAwack
 * and isTuyaAwacking, p2pConnected and the timers are shared by all these paths and drive
 * updateLockView; onStop releases the session and onDestroy tears down the handler, listener and
 * P2P object.
 */
package rollup.wifiblelockapp.activity.tuyaT31;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.activity.OfflinePsdActivity;
import rollup.wifiblelockapp.activity.TuyaCloudMediasActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaTempPsdActivity;
import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Fields used here but not declared here, such as lockPos, gwPos, pd, instance, statusView and the
 * tip views, come from DeviceDetailActivity or its parents.
 */
public class TuyaT31DeviceDetailActivity extends DeviceDetailActivity {
    private static String TAG = "TuyaT31DeviceDetailActivity";
    /**
     * Cloud home id of the matched bean, filled by initTuya; it stays 0 when no bean matches,
     * networkWay treats only values above 0 as having a network, and MSG_GET_EMPTY_TUYA resets it
     * to 0.
     */
    private long tuyaHomeId;

    /**
     * Keys for the doorbell call fields carried in the launch intent and in saved state; the call
     * is replayed only when the message id is non-empty, the timestamp is above 0 and the type is
     * non-null.
     */
    private static String KEY_IS_APP_RESTART = "is_app_restart";
    private static String KEY_MSG_CALL_ID = "tuya_call_message_id";
    private static String KEY_MSG_CALL_TS = "tuya_msg_call_ts";
    private static String KEY_MSG_CALL_TYPE = "tuya_msg_call_type";
    private String tuyaCallMsgId;
    private long tuyaCallTs;
    private String tuyaCallType;
    private boolean isAppRestart;

    /**
     * Bundle key for the error text of MSG_UNLOCK_FAIL; when it is absent the handler shows the
     * unlock timeout message instead.
     */
    private static String KEY_MSG_ERROR = "msg_error";
    private static final String KEY_LOCK_POS = "lock_pos";
    private static final String KEY_GW_POS = "gw_pos";

    private RelativeLayout remoteVideoRl = null;
    private View remoteVideoView = null;
    private TextView remoteVideoTv = null;

    private Animation rotateAnimation = null;

    /**
     * Both flags are written only through updateAwackStatus; updateLockView checks isTuyaAwack
     * first, so an awake device is never drawn as waking.
     */
    private boolean isTuyaAwack = false;//是否在线，即是否可以接收控制命令
    /**
     * True while a wireless wake request is pending, under the WAKE_TIME_OUT timer started by
     * tuyaWakeup.
     */
    private boolean isTuyaAwacking = false;
    private MyHandler myHandler = null;
    /**
     * Non-null while a cloud unlock waits for confirmation; a lone dp "10" report cancels it and
     * posts success, and its expiry posts failure.
     */
    private Timer tuyaUnlockTimer = null;
    /**
     * Set on a successful P2P connect and cleared on session loss or release; setConnectTuya skips
     * connecting while it is true.
     */
    private boolean p2pConnected = false;
    private ITuyaIPCDoorbell tuyaIPCDoorbell = null;
    private ITuyaDevice tuyaDevice;
    private ITuyaSmartCameraP2P mCameraP2P;
    private Timer tuyaReleaseWakeTimer = null;
    private Timer wakeupTimeoutTimer = null;
    /**
     * Both values are in seconds and are multiplied by 1000 when scheduled, so the session hold
     * lasts 60000 ms and a wake attempt gives up after 15000 ms.
     */
    private final int WAKE_RELASE_TIME = 60;// 连接保持时间
    private final int WAKE_TIME_OUT = 15;// 唤醒超时时间
    private String tuyaDeviceId = null;
    /**
     * Camera rotation angle; -1 means unknown, in which case initAngleIfneed fetches it from the
     * cloud; it is passed on to the camera screen.
     */
    private int tuyaAngle = -1;
    /**
     * Counts failed unlock sends; tuyaOptlock allows exactly one automatic retry before reporting
     * the error.
     */
    private int retryCount = 0;
    private boolean hasNet = false;

    /**
     * Message codes handled by MyHandler, which is how timers, worker threads and SDK callbacks
     * reach the views.
     */
    private static final int MSG_UPDATE_LOCK = 1;
    private static final int MSG_TUYA_P2P_CONNECT_RETRY = 2;
    private static final int MSG_UNLOCK_SUC = 3;
    private static final int MSG_UNLOCK_FAIL = 4;
    private static final int MSG_TUYA_DEVICE_INIT_OK = 5;
    private static final int MSG_TUYA_DEVICE_INIT_ERROR = 6;
    private static final int MSG_TUYA_RETRY_UNLOCK = 7;
    private static final int MSG_START_DOORBELL_CALL_ACTIVITY = 8;
    private static final int MSG_ERROR_DEVICE_NOT_EXIST = 9;
    private final static int MSG_GET_EMPTY_TUYA = 10;

    /**
     * Launches this screen with the lock and gateway positions plus the doorbell call fields; a
     * doorbell call is replayed only when its id, timestamp and type are all present.
     */
    public static void startThisActivity(Activity context, int lockPos, int gwPos, String tuyaCallMsgId, String tuyaCallType, long tuyaCallTs, boolean isAppRestart) {
        Intent intent = new Intent(context, TuyaT31DeviceDetailActivity.class);
        intent.putExtra(KEY_LOCK_POS, lockPos);
        intent.putExtra(KEY_GW_POS, gwPos);
        intent.putExtra(KEY_MSG_CALL_ID, tuyaCallMsgId);
        intent.putExtra(KEY_MSG_CALL_TS, tuyaCallTs);
        intent.putExtra(KEY_MSG_CALL_TYPE, tuyaCallType);
        intent.putExtra(KEY_IS_APP_RESTART, isAppRestart);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.i(TAG, "----onSaveInstanceState");
        // Keeps the call fields and the rotation angle across recreation of the activity.
        outState.putString(KEY_MSG_CALL_ID, tuyaCallMsgId);
        outState.putLong(KEY_MSG_CALL_TS, tuyaCallTs);
        outState.putString(KEY_MSG_CALL_TYPE, tuyaCallType);
        outState.putBoolean(KEY_IS_APP_RESTART, isAppRestart);
        outState.putInt("tuyaAngle", tuyaAngle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "-----onCreate");
        // Bitwise check of the lock's feature mask; a result of 0 means the lock is not a T31
        // model, so the screen closes before any views or cloud state are set up.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0) {
            MyLog.e(TAG, "RunStatus.currentLock.getFeature() error");
            finish();
            return;
        }
        if (savedInstanceState != null) {
            tuyaCallMsgId = savedInstanceState.getString("KEY_MSG_CALL_ID");
            tuyaCallTs = savedInstanceState.getLong("KEY_MSG_CALL_TS");
            tuyaCallType = savedInstanceState.getString("KEY_MSG_CALL_TYPE");
            isAppRestart = savedInstanceState.getBoolean("KEY_IS_APP_RESTART");
            tuyaAngle = savedInstanceState.getInt("tuyaAngle");
            MyLog.i(TAG, "savedInstanceState --- tuyaAngle = " + tuyaAngle);
        }
        // The call fields are read from the launching intent on every create; missing extras give
        // null, 0 and false.
        tuyaCallMsgId = getIntent().getStringExtra(KEY_MSG_CALL_ID);
        tuyaCallTs = getIntent().getLongExtra(KEY_MSG_CALL_TS, 0);
        tuyaCallType = getIntent().getStringExtra(KEY_MSG_CALL_TYPE);
        isAppRestart = getIntent().getBooleanExtra(KEY_IS_APP_RESTART, false);
        // The handler must exist before initTuya, because its cloud callbacks post through
        // mySendEmptyMessage, which does nothing while myHandler is null.
        initData();
        initView();
        initTuya(getUserDevice(lockPos).getAddr());
        MyLog.e(TAG, "tuyaCallMsgId = " + tuyaCallMsgId
                + " tuyaCallTs = " + tuyaCallTs
                + " tuyaCallType = " + tuyaCallType);
        // The call replay is posted 1000 ms later through the handler, so it is dropped if
        // onDestroy clears pending messages first.
        if (tuyaCallMsgId != null && tuyaCallMsgId.length() > 0 && tuyaCallTs > 0 && tuyaCallType != null) {
            myHandler.sendEmptyMessageDelayed(MSG_START_DOORBELL_CALL_ACTIVITY,1000);
        }

        // Only with storage permission and only for the lock's master user: the media folder named
        // by the cloud device id is passed together with a folder named by the lock address with
        // colons removed, for example "AA:BB:CC" becomes "AABBCC".
        if (hasAllPermissions(this, permissionsStorage)) {
            if (lockPos > -1 && getUserDevice(lockPos).getMasterUserId() == RunStatus.userInfo.id) {
                if (tuyaDeviceId != null) {
                    String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + tuyaDeviceId + "/";
                    String addr = getUserDevice(lockPos).getAddr().replace(":", "");
                    String newPath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + addr + "/";
                    MyLog.i(TAG, "filePath = " + filePath);
                    MyLog.i(TAG, "newPath = " + newPath);
                    Utils.isDocumentExist(filePath, newPath);
                }
            }
        }
    }

    private void initData() {
        // MyHandler holds the activity weakly; most background paths check this field for null
        // before posting.
        myHandler = new MyHandler(this);
    }

    private void initView() {
        remoteVideoRl = findViewById(R.id.rl_tuya_video);
        remoteVideoView = findViewById(R.id.view_tuya_video);
        remoteVideoTv = findViewById(R.id.tv_faraway);
        // The remote video row is shown for T31 locks, and its clicks are handled in this class's
        // onClick.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            remoteVideoRl.setVisibility(View.VISIBLE);
        } else {
            remoteVideoRl.setVisibility(View.GONE);
        }
        remoteVideoRl.setOnClickListener(this);
    }

    private boolean isAdmin() {
        // lockPos indexes RunStatus.userInfo.devices directly; the current user is admin when
        // their id equals the lock's master user id.
        return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() == RunStatus.userInfo.id;
    }

    /**
     * With no cloud device id, installs a custom tip that asks the user to configure the network
     * and routes its button to networkWay; with an id, both hooks are cleared. updateTip then
     * redraws the tip either way.
     */
    private void customUpdateTip() {
        if (tuyaDeviceId == null || tuyaDeviceId.length() <= 0) {
            setOnCustomUpdateTip(new OnCustomUpdateTip() {
                @Override
                public void customUpdateTip() {
                    tipRl.setVisibility(View.VISIBLE);
                    tipTv.setText(getString(R.string.network_go_to));
                    tipTv2.setText(getString(R.string.please_connect_network));
                    knowBtn.setText(getString(R.string.distribution_network));
                    setOnIKnowBtnClick(new OnIKnowBtnClick() {
                        @Override
                        public void iKnowBtnClick() {
                            networkWay();
                        }
                    });
                }
            });
        } else {
            setOnIKnowBtnClick(null);
            setOnCustomUpdateTip(null);
        }
        updateTip();
    }

    /**
     * Only the admin may configure Wi-Fi, and only while the Bluetooth link is ready to send data;
     * otherwise a toast explains why nothing happens.
     */
    private void networkWay() {
        if (!isAdmin()) {
            showToast(this, R.string.cannot_set_wifi);
        } else {
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                String gwAddr = null;
                if (gwPos >= 0) {
                    gwAddr = getUserDevice(gwPos).getAddr();
                }
                // A known home id is published as RunStatus.currentHomeId and sets hasNet, which
                // tells the setup screens that the device already has a cloud home.
                if (tuyaHomeId > 0) {
                    RunStatus.currentHomeId = tuyaHomeId;
                    hasNet = true;
                } else {
                    hasNet = false;
                }
                // Locks with the direct-configuring feature bit go to the direct distribution
                // screen; all others go to the gateway network mode screen, with the gateway
                // address when gwPos is set.
                if ((getUserDevice(TuyaT31DeviceDetailActivity.this.lockPos).getFeature()
                        & ConstantValue.FEATURE_DIRECTLY_CONFIGURING) != 0
                        && lockPos >= 0) {
                    DeviceDistributionNetworkActivity.startThisActivity(this, RunStatus.currentLock, gwAddr, hasNet, false);
                } else {
                    DeviceGwNetworkModeActivity.startThisActivity(this, RunStatus.currentLock, gwAddr, hasNet, false);
                }
            } else {
                showToast(TuyaT31DeviceDetailActivity.this, R.string.connect_bt_first_tip);
            }
        }
    }

    /**
     * Swaps the icon and text colour and sets the row's enabled state, so a disabled row no longer
     * delivers clicks to onClick.
     */
    private void setRemoteVideoEnable(boolean isEnable) {
        if (isEnable) {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record);
            remoteVideoTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.black));
        } else {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record_dis);
            remoteVideoTv.setTextColor(getResources().getColor(R.color.dis_text_color));
        }
        remoteVideoRl.setEnabled(isEnable);
    }

    /**
     * Restarts the 60 s hold timer; when it expires the task clears the field and releases the P2P
     * session from the timer thread.
     */
    private void startReleaseWakeTimer() {
        if (tuyaReleaseWakeTimer != null)
            stopReleaseWakeTimer();

        tuyaReleaseWakeTimer = new Timer();
        tuyaReleaseWakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tuyaReleaseWakeTimer = null;
                tuyaReleaseWakeup();
            }
        }, WAKE_RELASE_TIME * 1000);
    }

    private void stopReleaseWakeTimer() {
        if (tuyaReleaseWakeTimer != null) {
            tuyaReleaseWakeTimer.cancel();
            tuyaReleaseWakeTimer = null;
        }
    }

    /**
     * The row is enabled whenever a cloud device id exists, except when neither Bluetooth nor a
     * gateway reaches the lock and the status is not 3, the value this class sets when the cloud
     * reports the device online.
     */
    private void updateRemoteVideoItem() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            if (isNotConnectBtAndNoGwOnline() && RunStatus.currentLock.getStatus() != 3) {
                setRemoteVideoEnable(false);
            } else {
                setRemoteVideoEnable(true);
            }
        } else {
            setRemoteVideoEnable(false);
        }
    }

    /**
     * Linear scan of the beans by serial number; returns 0 when the address or the list is null or
     * when no bean matches.
     */
    private long getTuyaHomeid(String addr) {
        int i = 0;
        while (addr != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()) {
            if (addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
            i++;
        }
        return 0L;
    }

    /**
     * Same scan as getTuyaHomeid, but fills both tuyaDeviceId and tuyaHomeId from the first
     * matching bean.
     */
    private void initTuya(String addr) {
        int i = 0;
        while (addr != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()) {
            if (addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                tuyaDeviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                break;
            }
            i++;
        }

        // Without a device id nothing is initialised and the SDK objects stay null. Otherwise the
        // waiting dialog cannot be cancelled and stays until the success path, onError, or the
        // cleanup reply dismisses it.
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            tuyaIPCDoorbell = TuyaIPCSdk.getDoorbell();
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);

            showWaitingDialogCannotCancel();
            TuyaHomeSdk.newHomeInstance(tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    // Results are ignored after onDestroy has cleared the handler or while another
                    // screen is on top.
                    if (myHandler != null
                            && MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()) {
                        List<DeviceBean> deviceList = bean.getDeviceList();
                        // A home with id <= 0 or no device list is treated as an unbound device.
                        // The server record is cleaned under the gateway address if there is one,
                        // otherwise under the lock address. The waiting dialog stays until
                        // the cleanup's reply dismisses it.
                        if (bean.getHomeId() <= 0 || deviceList == null) {

                            if (gwPos >= 0 && getUserDevice(gwPos).getAddr() != null
                                    && getUserDevice(gwPos).getAddr().length() > 0) {
                                deleteExtraInfo(getUserDevice(gwPos).getAddr());
                            } else {
                                deleteExtraInfo(getUserDevice(lockPos).getAddr());
                            }
                            return;
                        }
                        // For a bound home: fetch the angle if needed, listen for device reports,
                        // then find this device in the home's list. Online sets status 3 and
                        // starts the wake; offline clears both wake flags; either case posts a
                        // view refresh.
                        dismissWaitingDialog();
                        initAngleIfneed();
                        tuyaDevice.registerDevListener(iDevListener);
                        for (DeviceBean deviceBean : deviceList) {
                            MyLog.i(TAG, TAG + "\t\ttuyaDevId-->deviceBean.devId--->" + deviceBean.devId);
                            MyLog.i(TAG, TAG + "\t\ttuyaDevId-->tuyaDeviceId--->" + tuyaDeviceId);
                            if (deviceBean.devId.equals(tuyaDeviceId)) {
                                if (deviceBean.getIsOnline()) { //设备在线
                                    RunStatus.currentLock.setStatus(3);
                                    tuyaKeepWakeup();
                                } else { //设备离线
                                    updateAwackStatus(false, false);
                                    MyLog.i(TAG, "isTuyaAwack = false;");
                                }
                                mySendEmptyMessage(MSG_UPDATE_LOCK);
                            }
                        }
                    }
                }

                @Override
                public void onError(String errorCode, String error) {
                    // PERMISSION_DENIED gets the same server cleanup as an unbound home; error
                    // code "103" only shows a network toast and keeps the screen open; any other
                    // error shows the SDK's message and closes the screen.
                    dismissWaitingDialog();
                    MyLog.i(TAG, "errorCode = " + errorCode + " errorMsg = " + error);
                    if (errorCode.equals("PERMISSION_DENIED")) {
                        if (gwPos >= 0 && getUserDevice(gwPos).getAddr() != null
                                && getUserDevice(gwPos).getAddr().length() > 0) {
                            deleteExtraInfo(getUserDevice(gwPos).getAddr());
                        } else {
                            deleteExtraInfo(getUserDevice(lockPos).getAddr());
                        }
                    } else if (errorCode.equals(String.valueOf(103))) {
                        showToast(TuyaT31DeviceDetailActivity.this, getString(R.string.net_unavailable));
                    } else {
                        showToast(TuyaT31DeviceDetailActivity.this, error);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Reports for any device id other than tuyaDeviceId are ignored, except in
     * onNetworkStatusChanged, which does not check the id.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------devId=" + devId + "------dpStr=" + dpStr);
            if (devId.equals(tuyaDeviceId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // Dp "149" is applied only when it is the sole key or its value is true, and
                    // only when it differs from the current state. For example {"149":false}
                    // clears the awake flag, while {"149":false,"45":80} leaves it alone.
                    if (jsonObject.has("149")) {// 保持连接状态
                        boolean isAwack = jsonObject.getBoolean("149");
                        if (jsonObject.length() == 1 || isAwack) {
                            if (isAwack != isTuyaAwack) {
                                // Waking up starts the P2P connect and marks the device awake,
                                // which also cancels the wake timeout; going to sleep keeps any
                                // pending waking state.
                                if (isAwack) {
                                    setConnectTuya();
                                    updateAwackStatus(isAwack, false);
                                } else {
                                    updateAwackStatus(isAwack, isTuyaAwacking);
                                }
                                if (myHandler != null) {
                                    mySendEmptyMessage(MSG_UPDATE_LOCK);
                                }
                            }
                        }
                    }
                    // A report holding only dp "10" confirms a cloud unlock, but only while an
                    // unlock timer is pending. The field is read once into a local, so the timer
                    // task clearing it at the same moment cannot cause a null dereference.
                    if (jsonObject.length() == 1 && jsonObject.has("10")) {// 开锁回调
                        Timer unlockTimer = tuyaUnlockTimer;
                        if (unlockTimer != null) {
                            unlockTimer.cancel();
                            tuyaUnlockTimer = null;
                            if (myHandler != null) {
                                mySendEmptyMessage(MSG_UNLOCK_SUC);
                            }
                        }
                    }

                    // Dp "45" carries the battery state, which getBatteryLevel turns into the
                    // level shown by updateBatteryView.
                    if (jsonObject.has("45")) {// 电量状态
                        int batterySate = jsonObject.getInt("45");
                        getBatteryLevel(batterySate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRemoved(String devId) {
            MyLog.i(TAG, "设备移除回调 devId = " + devId);
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
            if (devId.equals(tuyaDeviceId)) {
                // Online maps to status 3; offline falls back to the lock record's own online
                // value and clears both wake flags.
                if (online) {//设备在线
                    RunStatus.currentLock.setStatus(3);
                } else {//设备离线
                    RunStatus.currentLock.setStatus(getUserDevice(lockPos).getIsOnline());
                    updateAwackStatus(false, false);
                }
                if (myHandler != null) {
                    mySendEmptyMessage(MSG_UPDATE_LOCK);
                }
            }
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);
            // Any network loss sets the lock status to 0, whatever the device id; a network gain
            // changes nothing here.
            if (!status) {
                RunStatus.currentLock.setStatus(0);
                if (myHandler != null) {
                    mySendEmptyMessage(MSG_UPDATE_LOCK);
                }
            }
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId);
        }
    };

    /**
     * The only writer of both wake flags. Becoming awake cancels the wake timeout, so a late
     * expiry cannot reset the flags afterwards.
     */
    private void updateAwackStatus(boolean isTuyaAwack, boolean isTuyaAwacking) {
        this.isTuyaAwack = isTuyaAwack;
        this.isTuyaAwacking = isTuyaAwacking;
        if (isTuyaAwack && wakeupTimeoutTimer != null) {
            wakeupTimeoutTimer.cancel();
            wakeupTimeoutTimer = null;
        }
    }

    /**
     * Runs only when neither Bluetooth nor a gateway reaches the lock, a device id exists, this
     * screen is on top, and the device is neither awake nor waking. Retry messages come back here,
     * so a reconnect happens only after both flags have been cleared.
     */
    private void tuyaKeepWakeup() { //状态同步，唤醒
        if (isNotConnectBtAndNoGwOnline()) {
            if ((tuyaDeviceId != null
                    && tuyaDeviceId.length() > 0)
                    && MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()) {
                if (!isTuyaAwack && !isTuyaAwacking) {
                    // Devices that are not low-power, or a missing camera instance, count as awake
                    // at once; low-power devices go through tuyaWakeup and wait for dp "149".
                    ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                    if (cameraInstance != null) {
                        if (!cameraInstance.isLowPowerDevice(tuyaDeviceId)) {
                            // 长连接设备，一直保持唤醒状态
                            updateAwackStatus(true, isTuyaAwacking);
                        } else {
                            // 低功耗设备，需要先唤醒
                            MyLog.i(TAG, "tuya低功耗ipc设备");
                            tuyaWakeup();
                        }
                    } else {
                        updateAwackStatus(true, isTuyaAwacking);
                    }
                    // The P2P object is created once per screen and destroyed in onDestroy; its
                    // listener treats any non-zero session status as a lost session and posts a
                    // reconnect retry.
                    if (mCameraP2P == null && cameraInstance != null) {
                        mCameraP2P = cameraInstance.createCameraP2P(tuyaDeviceId);
                        AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
                            @Override
                            public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
                                super.onSessionStatusChanged(camera, sessionId, sessionStatus);
                                if (sessionStatus != 0) {
                                    p2pConnected = false;
                                    if (myHandler != null) {
                                        mySendEmptyMessage(MSG_TUYA_P2P_CONNECT_RETRY);
                                    }
                                }
                            }
                        };
                        if (mCameraP2P != null) {
                            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
                        }
                    }
                    setConnectTuya();
                }
            }
        }
    }

    /**
     * Skips the connect when there is no P2P object, a connect is already in flight, or a session
     * is already up, so repeated calls from retries and dp reports do not stack connects.
     */
    private void setConnectTuya() { //连接p2p，保持唤醒
        if (mCameraP2P != null && !mCameraP2P.isConnecting() && !p2pConnected) {
            mCameraP2P.connect(tuyaDeviceId, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    p2pConnected = true;
                    // A connect that finishes after another screen has come on top is released at
                    // once, so the session is not held in the background.
                    if (!MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()) {
                        tuyaReleaseWakeup();
                    } else {
                        updateAwackStatus(true, false);
                        if (myHandler != null) {
                            mySendEmptyMessage(MSG_UPDATE_LOCK);
                        }
                    }
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    // A failed connect posts a retry, which reconnects only if the wake flags have
                    // been cleared by then.
                    if (myHandler != null) {
                        mySendEmptyMessage(MSG_TUYA_P2P_CONNECT_RETRY);
                    }
                }
            });
        }
    }

    private void tuyaReleaseWakeup() {
        if (mCameraP2P != null) {
            // The listener is removed before disconnecting, so a session change caused by the
            // disconnect cannot post a reconnect retry; the flags are cleared at once rather than
            // in the disconnect callback.
            mCameraP2P.removeOnP2PCameraListener();
            p2pConnected = false;
            updateAwackStatus(false, false);
            mCameraP2P.disconnect(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    MyLog.e(TAG, "tuya p2p release fail, errcode=" + i2);
                }
            });
        }
    }

    /**
     * Marks the device as waking while keeping the awake flag, sends the wireless wake and
     * restarts the 15000 ms timeout. If no dp "149" true arrives in time, the timer clears both
     * flags and refreshes the view.
     */
    private void tuyaWakeup() {
        if (tuyaIPCDoorbell != null) {
            MyLog.i(TAG, "tuyaWakeup");
            updateAwackStatus(isTuyaAwack, true);
            tuyaIPCDoorbell.wirelessWake(tuyaDeviceId);
            if (wakeupTimeoutTimer != null) {
                wakeupTimeoutTimer.cancel();
                wakeupTimeoutTimer = null;
            }
            wakeupTimeoutTimer = new Timer();
            wakeupTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateAwackStatus(false, false);
                    if (myHandler != null) {
                        mySendEmptyMessage(MSG_UPDATE_LOCK);
                    }
                    wakeupTimeoutTimer = null;
                }
            }, WAKE_TIME_OUT * 1000);
        }
    }

    @Override
    protected void unlock() {
        if (isNotConnectBtAndNoGwOnline() && isTuyaAwack) {
            if (!checkCanUnlock()) {
                return;
            }
            pd.show();
            tuyaOptlock(true);
        } else {
            super.unlock();
        }
    }

    /**
     * The timeout is armed before the command is sent, so a command that never gets a dp "10"
     * reply still ends in MSG_UNLOCK_FAIL after TUYA_UNLOCK_TIMEOUT seconds times 1000.
     */
    private void tuyaOptlock(boolean isOptlock) {
        // Cancelling the previous timer keeps a retry from leaving two timeouts running.
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
        }
        tuyaUnlockTimer = new Timer();
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tuyaUnlockTimer = null;
                if (myHandler != null) {
                    mySendEmptyMessage(MSG_UNLOCK_FAIL);
                }
            }
        }, ConstantValue.TUYA_UNLOCK_TIMEOUT * 1000);

        // onSuccess here only means the command was sent and resets retryCount; the unlock counts
        // as done only when dp "10" arrives in iDevListener.
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId)
                .remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "tuya开锁命令发送失败 code = " + code + " error = " + error + " retrycount=" + retryCount);
                // Trace: the first error moves retryCount from 0 to 1 and retries after 1000 ms,
                // which re-arms the timeout; a second error resets it to 0 and reports.
                // DEVICE_NOT_EXIST is only logged, so the timeout ends that attempt.
                if (retryCount < 1) {
                    if (myHandler != null) {
                        retryCount++;
                        myHandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1 * 1000);
                    }
                    return;
                } else {
                    retryCount = 0;
                }
                if ("DEVICE_NOT_EXIST".equals(code)) {
                    MyLog.e(TAG, "tuya开锁命令发送失败,DEVICE_NOT_EXIST");
                } else {
                    if (myHandler != null) {
                        Message message = new Message();
                        message.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_MSG_ERROR, error);
                        message.setData(bundle);
                        mySendMessage(message);
                    }
                }
            }

            @Override
            public void onSuccess() {
                retryCount = 0;
                MyLog.i(TAG, "tuya开锁命令发送成功");
            }
        });
    }

    @Override
    protected void updateLockView() {
        // The rotation is cancelled before redrawing, so only the waking state below restarts it.
        updateRemoteVideoItem();
        if (rotateAnimation != null && rotateAnimation.hasStarted()) {
            rotateAnimation.cancel();
        }
        // The cloud layout applies only when neither Bluetooth nor a gateway reaches the lock and
        // the cloud has marked it online with status 3; every other case uses the parent's
        // Bluetooth layout.
        if (isNotConnectBtAndNoGwOnline() && RunStatus.currentLock.getStatus() == 3) {
            statusView.setVisibility(View.VISIBLE);
            statusTv.setVisibility(View.VISIBLE);
            setBtItemsClickEnable(false);
            // Awake shows the unlock icon and the online state, waking shows a spinning connecting
            // icon, and otherwise the sleep state is shown.
            if (isTuyaAwack) {
                if (isUnlockStatus()) {
                    updateUnlockIv(true, true);
                } else {
                    updateUnlockIv(true, false);
                }
                statusView.setBackground(getDrawable(R.mipmap.tuya_wifi_connect));
                statusTv.setText(R.string.online);
            } else if (isTuyaAwacking) {
                if (rotateAnimation == null) {
                    rotateAnimation = AnimationUtils.loadAnimation(this, (R.anim.rotate_anim));
                    LinearInterpolator interpolator = new LinearInterpolator();  //设置匀速旋转
                    rotateAnimation.setInterpolator(interpolator);
                }
                updateUnlockIv(false, false);
                statusView.setBackground(getDrawable(R.mipmap.bl_connecting));
                statusTv.setText(R.string.awacking);
                statusView.startAnimation(rotateAnimation);
            } else {
                // In the sleep state the unlock icon is disabled only when Bluetooth is
                // disconnected or the lock record is offline.
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT
                        || RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 0) {
                    updateUnlockIv(false, false);
                }
                statusView.setBackground(getDrawable(R.mipmap.bl_disconnect));
                statusTv.setText(R.string.has_sleep);
            }
            isLockConnectBt();
        } else {
            super.updateLockView();
            updateOfflinePsdItem();
        }
    }

    private void updateOfflinePsdItem() {
        // Locks with the temporary password feature need a cloud device id for the offline
        // password row; locks without it always get the row enabled.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TEMPORARY_PASSWORD) != 0) {
            if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
                setOfflinePsdClickEnable(true);
            } else {
                setOfflinePsdClickEnable(false);
            }
        } else {
            setOfflinePsdClickEnable(true);
        }
    }

    /**
     * Finds the bean for this lock's address and copies its angle. When the angle is -1 it fetches
     * the angle from the cloud, stores it on the server, and returns after that first bean.
     */
    private void initAngleIfneed() {
        int i = 0;
        while (RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(getUserDevice(lockPos).getAddr())) {
                tuyaAngle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                String deviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                String tuyaDeviceId  = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                long tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                MyLog.i(TAG, "摄像头旋转角度: " + tuyaAngle);
                if (tuyaAngle == -1) {// 需要获取旋转角度
                    showWaitingDialogCannotCancel();
                    Map<String, Object> uiParams = new HashMap<>();
                    uiParams.put("devId", tuyaDeviceId);
                    // The request takes the bean's cloud device id as devId; a reply without an
                    // "angle" field, or an error, posts MSG_TUYA_DEVICE_INIT_ERROR, which closes
                    // the dialog and shows a failure toast.
                    TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.rotate.get",
                            "1.0", uiParams, String.class, new ITuyaDataCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    MyLog.w(TAG, "tuya.m.device.lock.media.rotate.get=" + result);
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        if (jsonObject.has("angle")) {
                                            tuyaAngle = jsonObject.getInt("angle");
                                            //提交到服务器
                                            if (myHandler != null) {
                                                // The angle is posted to /iot/extra_info_set with
                                                // the lock serial and home id on a worker thread;
                                                // the extra info is then refreshed and
                                                // MSG_TUYA_DEVICE_INIT_OK dismisses the waiting
                                                // dialog.
                                                HashMap<String, String> map = new HashMap<>();
                                                map.put("type","tuya");
                                                map.put("device",deviceId);
                                                map.put("tuya_home_id",""+tuyaHomeId);
                                                map.put("tuya_rotation_angle",""+tuyaAngle);
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        super.run();
                                                        String json = HttpsUtils.sendPostResquest(TuyaT31DeviceDetailActivity.this, "/iot/extra_info_set", map, "UTF-8");
                                                        HttpsUtils.updateExtraInfo(TuyaT31DeviceDetailActivity.this);
                                                        MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + json);
                                                        mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
                                                    }
                                                }.start();
                                            }
                                        } else {
                                            MyLog.e(TAG, "获取视频旋转角度失败，没有旋转角度字段");
                                            if (myHandler != null) {
                                                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String errorCode, String errorMessage) {
                                    MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + errorCode);
                                    if (myHandler != null) {
                                        mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
                                    }
                                }
                            });
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Posts /iot/extra_info_clean for the given serial on a worker thread. Only a reply whose
     * "status" is "success" posts MSG_GET_EMPTY_TUYA to forget the binding; a null, empty,
     * unparsable or other reply only dismisses the dialog through MSG_TUYA_DEVICE_INIT_OK.
     */
    private void deleteExtraInfo(final String id) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "tuya");
                map.put("device", id);

                String json = HttpsUtils.sendPostResquest(TuyaT31DeviceDetailActivity.this, "/iot/extra_info_clean", map, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_CLEAN " + json);
                try {
                    if (json != null && json.length() > 0) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("status")) {
                            if ("success".equals(jsonObject.getString("status"))) {
                                mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.i(TAG, TAG + "=====>onStart");
        // The wake is attempted when a device id exists or no home is found for the lock address.
        // tuyaKeepWakeup itself needs a device id, so with none it changes nothing; the other
        // branch only refreshes the video and password rows.
        if ((tuyaDeviceId != null
                && tuyaDeviceId.length() > 0)
                || getTuyaHomeid(getUserDevice(lockPos).getAddr()) == 0) {
            tuyaKeepWakeup();
        } else {
            updateRemoteVideoItem();
            updateOfflinePsdItem();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, TAG + "=====>onResume");
        // The tip is rebuilt on every resume from the current tuyaDeviceId.
        customUpdateTip();
    }

    @Override
    protected void onPause() {
        MyLog.i(TAG, TAG + "=====>onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, TAG + "=====>onStop");
        // The P2P session is released whenever the screen stops; onStart calls tuyaKeepWakeup
        // again when the screen returns.
        tuyaReleaseWakeup();
    }

    @Override
    protected void onDestroy() {
        MyLog.i(TAG, TAG + "=====>onDestroy");
        dismissWaitingDialog();
        if (wakeupTimeoutTimer != null) {
            wakeupTimeoutTimer.cancel();
            wakeupTimeoutTimer = null;
        }
        // After the handler is nulled, mySendMessage and mySendEmptyMessage become no-ops, so late
        // timer, thread and SDK callbacks cannot touch the destroyed views.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
        // destroyP2P is called once, and the field is nulled so no later path uses the destroyed
        // object.
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
            mCameraP2P = null;
        }
        if (rotateAnimation != null && rotateAnimation.hasStarted()) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_meida) {
            TuyaCloudMediasActivity.startThisActivity(TuyaT31DeviceDetailActivity.this, tuyaDeviceId);
        } else if (v.getId() == R.id.rl_tuya_video) {
            // Opening the camera needs internet; isSmartConfig is true when the lock record's
            // online value is 1, and the gateway token is passed only when gwPos is set. The awake
            // state and angle go along to the camera screen.
            if (Utils.IsHaveInternet(TuyaT31DeviceDetailActivity.this)) {
                boolean isSmartConfig = false;
                if (getUserDevice(TuyaT31DeviceDetailActivity.this.lockPos).getIsOnline() == 1) {
                    isSmartConfig = true;
                }
                String gwToken = null;
                if (gwPos >= 0) {
                    gwToken = getUserDevice(gwPos).getToken();
                }
                TuyaCameraT31Activity.startThisActivity(TuyaT31DeviceDetailActivity.this, tuyaDeviceId, isSmartConfig, gwToken, RunStatus.currentLock, isTuyaAwack, tuyaAngle);
            } else {
                showToast(TuyaT31DeviceDetailActivity.this, getString(R.string.net_unavailable));
            }
        } else if (v.getId() == R.id.iv_unlock) {
            // In cloud mode, tapping the unlock icon while the device is asleep starts a wake and
            // redraws the view at once, so the waking state shows right away.
            if (isNotConnectBtAndNoGwOnline() && !isTuyaAwack && RunStatus.currentLock.getStatus() == 3) {
                tuyaKeepWakeup();
                updateLockView();
            }
        } else if (v.getId() == R.id.rl_offline_psd) {
            // Locks with the temporary password feature open the cloud temporary password screen,
            // and only with a device id; others open the local offline password screen with the
            // current lock.
            if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TEMPORARY_PASSWORD) != 0) {
                if (tuyaDeviceId != null) {
                    TuyaTempPsdActivity.startThisActivity(this, tuyaDeviceId);
                }
            } else {
                Intent intent = new Intent(TuyaT31DeviceDetailActivity.this, OfflinePsdActivity.class);
                intent.putExtra("device", RunStatus.currentLock);
                startActivity(intent);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * These wrappers let timers, threads and callbacks post without checking the handler
     * themselves; they do nothing once onDestroy has cleared it.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgId) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(msgId);
        }
    }

    /**
     * Holds the activity through a weak reference, so queued messages do not keep a destroyed
     * screen alive; it runs on the main looper because it is created in onCreate.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TuyaT31DeviceDetailActivity> activityRef = null;

        public MyHandler(TuyaT31DeviceDetailActivity activity) {
            activityRef = new WeakReference<TuyaT31DeviceDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A collected activity drops the message; each case below reads the reference again.
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case MSG_UPDATE_LOCK:
                    activityRef.get().updateLockView();
                    activityRef.get().updateBatteryView();
                    activityRef.get().refreshUserManageDate();
                    break;
                case MSG_TUYA_P2P_CONNECT_RETRY:
                    activityRef.get().tuyaKeepWakeup();
                    break;
                case MSG_UNLOCK_SUC:
                    // A confirmed unlock closes the progress dialog, resets the unlock status and
                    // shows the unlocked icon.
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_suc));
                    activityRef.get().unlockStatusReset();
                    activityRef.get().updateUnlockIv(true, true);
                    break;
                case MSG_UNLOCK_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // Errors from the unlock command carry their text in the bundle; a timer
                    // expiry sends an empty message, which shows the overtime text.
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.getString(KEY_MSG_ERROR) != null) {
                        String error = bundle.getString(KEY_MSG_ERROR);
                        activityRef.get().showToast(activityRef.get(), error);
                    } else {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_overtime));
                    }
                    activityRef.get().updateUnlockIv(true, false);
                    break;
                case MSG_TUYA_DEVICE_INIT_OK:
                    activityRef.get().dismissWaitingDialog();
                    break;
                case MSG_TUYA_DEVICE_INIT_ERROR:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.init_fail));
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    // Second and last send attempt; the retryCount set in tuyaOptlock makes a
                    // further error report the failure instead of retrying.
                    activityRef.get().tuyaOptlock(true);
                    break;
                case MSG_START_DOORBELL_CALL_ACTIVITY:
                    MyLog.e(TAG, "MSG_START_DOORBELL_CALL_ACTIVITY");
                    // The receive status is reset before the stored call fields are handed to the
                    // doorbell manager to build the call model.
                    CameraDoorbellManager.getInstance().resetReceiveStatus();
                    TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance()
                            .generateCallModel(activityRef.get().tuyaDeviceId, activityRef.get().tuyaCallType,
                                    activityRef.get().tuyaCallMsgId, activityRef.get().tuyaCallTs);
                    break;
                case MSG_ERROR_DEVICE_NOT_EXIST:
                    MyLog.e(TAG, "tuya开锁命令发送失败,DEVICE_NOT_EXIST");
                    break;
                case MSG_GET_EMPTY_TUYA:
                    // The server binding is gone, so the lock is marked deleted, the local beans
                    // are removed, and the ids are forgotten. The tip, video row and password row
                    // then show the unbound state, and the waiting dialog from initTuya is
                    // dismissed.
                    activityRef.get().lockDeleted = true;
                    activityRef.get().deleteTuyaBeans();
                    activityRef.get().tuyaDeviceId = null;
                    activityRef.get().tuyaHomeId = 0L;
                    activityRef.get().customUpdateTip();
                    activityRef.get().updateRemoteVideoItem();
                    activityRef.get().updateOfflinePsdItem();
                    activityRef.get().dismissWaitingDialog();
                    break;
            }
        }
    }
}
