/*
 * Adds cloud video, doorbell-call and offline-password features to the lock detail screen, for
 * locks whose feature flags include FEATURE_TUYA_WBRU. On creation it looks up the lock's address
 * in RunStatus.userInfo.tuyaHjjdDevBeans to get a Tuya device id and home id, creates an
 * ITuyaDevice and loads the home. A valid home leads to loading the video rotation angle and
 * checking for a recent remote-video request. An empty or denied home clears the server-side
 * binding on a background thread. Background threads and SDK callbacks report back through
 * MyHandler messages, which dismiss the waiting dialog, show errors or reset the binding state. A
 * device listener, registered in onStart and removed in onStop, reacts to single-key dp "63"
 * updates by opening TuyaCameraPanelActivity and to dp "50" updates by reporting an unlock.
 */
package rollup.wifiblelockapp.activity.tuyawbru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.activity.OfflinePsdActivity;
import rollup.wifiblelockapp.activity.TuyaCloudMediasActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaTempPsdActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaWbruDeviceDetailActivity extends DeviceDetailActivity {

    /**
     * Instance field rather than a constant, so MyHandler reads it through the weak reference when
     * logging.
     */
    private String TAG = TuyaWbruDeviceDetailActivity.class.getSimpleName();
    /**
     * Remote video row. It is shown when the lock has the feature bit, and setRemoteVideoEnable
     * turns it on or off.
     */
    private RelativeLayout remoteVideoRl = null;
    private View remoteVideoView = null;
    private TextView remoteVideoTv = null;

    private MyHandler myHandler = null;
    /**
     * Null or empty means the lock has no cloud binding. The video row, the offline password row
     * and the tip all test this before enabling anything.
     */
    private String tuyaDeviceId = null;//缓存当前设备的tuya的devid
    /**
     * Zero means no home. A positive value is copied into RunStatus.currentHomeId before network
     * configuration starts.
     */
    private long tuyaHomeId = 0;//当前设备涂鸦devid对应的homeid;
    /**
     * Kept across recreation through onSaveInstanceState. initAngleIfneed overwrites it from the
     * stored bean and fetches it from the cloud when it is -1. It is passed unchanged to
     * TuyaCameraActivity.
     */
    private int tuyaAngle = -1;//-1表示后台没数据
    /**
     * Created at most once per activity instance in initTuya, listened to between onStart and
     * onStop, and released in onDestroy.
     */
    private ITuyaDevice tuyaDevice;


    private static final String KEY_LOCK_POS = "lock_pos";
    private static final String KEY_GW_POS = "gw_pos";
    /**
     * Set only in networkWay: true when a positive home id exists. It is forwarded to the network
     * configuration screens.
     */
    private boolean hasNet = false;
    private boolean isStartByPush = false;
    /**
     * Volatile because SDK callbacks read and set it. onStart and onResume clear it, so another
     * call can open after the user returns here.
     */
    private volatile boolean isDoorbellCall = false; //是否已经在涂鸦的呼叫的界面

    private static final String KEY_START_BY_PUSH = "check_doorbell";
    /**
     * Countdown in seconds handed to the call panel: 60 for a short dp "63" value, 180 for a long
     * one ending in "01". Otherwise it keeps its previous value, which starts at 0.
     */
    private int videoTime = 0;
    /**
     * The code treats these three as millisecond timestamps from the cloud: it subtracts them from
     * System.currentTimeMillis() and divides by 1000.
     */
    private long videoRequestRealtime = 0;
    private long enforceLockUp = 0;
    private long remoteNoDpKey = 0;

    /**
     * What codes MyHandler.handleMessage switches on. Background work posts them through
     * mySendEmptyMessage.
     */
    private static final int MSG_TUYA_DEVICE_INIT_OK = 1;
    private static final int MSG_TUYA_DEVICE_INIT_ERROR = 2;
    private static final int MSG_GET_EMPTY_TUYA = 3;
    private static final int MSG_ERROR_DEVICE_NOT_EXIST = 9;

    /**
     * Entry point for other screens. The lock and gateway positions and the push flag travel as
     * intent extras under the three KEY_ constants.
     */
    public static void startThisActivity(Activity activity, int lockPos, int gwPos,
                                         boolean isStartByPush) {
        Intent intent = new Intent(activity, TuyaWbruDeviceDetailActivity.class);
        intent.putExtra(KEY_LOCK_POS, lockPos);
        intent.putExtra(KEY_GW_POS, gwPos);
        intent.putExtra(KEY_START_BY_PUSH, isStartByPush);
        activity.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.i(TAG, "----onSaveInstanceState");
        outState.putInt("tuyaAngle", tuyaAngle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e("Tuya: TuyaDevice ", "----onCreate " + TAG);
        // Without the feature bit the screen finishes at once. No handler or device is created,
        // and onDestroy copes with both being null.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) {
            MyLog.e(TAG, "RunStatus.currentLock.getFeature() error");
            finish();
            return;
        }

        // The restored angle covers the time before initAngleIfneed reloads it from the stored
        // bean.
        if (savedInstanceState != null) {
            tuyaAngle = savedInstanceState.getInt("tuyaAngle");
        }

        // initData must run before initTuya, because initTuya's callbacks post through
        // mySendEmptyMessage, which drops messages while the handler is null.
        initData();
        initView();
        initTuya(getUserDevice(lockPos).getAddr());

        if (hasAllPermissions(this, permissionsStorage)) {
            if (lockPos > -1 &&
                    getUserDevice(lockPos).getMasterUserId() == RunStatus.userInfo.id) {
                if (tuyaDeviceId != null) {
                    String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + tuyaDeviceId + "/";
                    // Media stored under the Tuya device id and under the lock address without
                    // colons, for example "AA:BB:CC" becomes "AABBCC". Only the lock's master user
                    // gets this step, and only when the storage permission is granted.
                    String newSn = getUserDevice(lockPos).getAddr().replace(":", "");
                    String newPath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + newSn + "/";
                    MyLog.i(TAG, "filePath = " + filePath);
                    MyLog.i(TAG, "newPath = " + newPath);
                    Utils.isDocumentExist(filePath, newPath);
                }
            }
        }
    }

    private void initData() {
        // Defaults to false when the extra is missing.
        isStartByPush = getIntent().getBooleanExtra(KEY_START_BY_PUSH, false);
        // The handler holds only a weak reference, so messages that are still pending do not keep
        // a finished activity alive.
        myHandler = new MyHandler(this);
    }

    private void initView() {
        remoteVideoRl = findViewById(R.id.rl_tuya_video);
        remoteVideoView = findViewById(R.id.view_tuya_video);
        remoteVideoTv = findViewById(R.id.tv_faraway);
        // onCreate has already finished the screen when this bit is clear, so on that path the row
        // ends up visible.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            remoteVideoRl.setVisibility(View.VISIBLE);
        } else {
            remoteVideoRl.setVisibility(View.GONE);
        }

        // Clicks on the row go to this class's onClick, under the rl_tuya_video branch.
        remoteVideoRl.setOnClickListener(this);
        showOfflinePsd(true);
    }

    @Override
    protected void updateLockView() {
        super.updateLockView();
        updateRemoteVideoItem();
        updateOfflinePsdItem();
    }

    private boolean isAdmin() {
        // Indexes the device list with lockPos directly, so lockPos must be a valid index here.
        return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() == RunStatus.userInfo.id;
    }


    /**
     * Asks the cloud for the last video-request, remote-no-dp-key and enforce-lock-up times. The
     * call screen opens only if a video request came within the last 60 seconds and neither of the
     * other two events is newer. A key missing from the reply leaves the previous value, which
     * starts at 0.
     */
    private void checkDoorbellCall() {
        Map<String, Object> map = new HashMap<>();
        map.put("devId", tuyaDeviceId);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.dp.upload.time.get",
                "1.0", map, String.class, new ITuyaDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        MyLog.w(TAG, "tuya.m.device.lock.dp.upload.time.get=" + result);
                        // A null handler means onDestroy already ran, so a late reply is ignored.
                        if (myHandler != null) {
                            JSONObject object = null;
                            try {
                                object = new JSONObject(result);
                                if (object.has("videoRequestRealtime")) {
                                    videoRequestRealtime = object.getLong("videoRequestRealtime");
                                    MyLog.i(TAG, "videoRequestRealtime=" + videoRequestRealtime);
                                }

                                if (object.has("remoteNoDpKey")) {
                                    remoteNoDpKey = object.getLong("remoteNoDpKey");
                                    MyLog.i(TAG, "remoteNoDpKey=" + remoteNoDpKey);
                                }
                                if (object.has("enforceLockUp")) {
                                    enforceLockUp = object.getLong("enforceLockUp");
                                    MyLog.i(TAG, "enforceLockUp=" + enforceLockUp);
                                }

                                // Example: a request 30 s ago gives 30000/1000 = 30 and goes on;
                                // one 61 s ago gives 61 > 60 and stops. A request time of 0 gives
                                // a huge gap and also stops.
                                if (((System.currentTimeMillis() - videoRequestRealtime) / 1000) > 60) {
                                    return;
                                }
                                // A remote-no-dp-key or enforce-lock-up event newer than the
                                // request supersedes it, so no call is opened.
                                if (remoteNoDpKey > videoRequestRealtime) {
                                    return;

                                }
                                if (enforceLockUp > videoRequestRealtime) {
                                    return;
                                }

                                // The timestamps only show that a request happened; the device's
                                // current dp "63" decides the countdown.
                                checkIfCloudDevDpsHas63();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "tuya.m.device.lock.dp.upload.time.get===errorCode:" + errorCode + "===errorMessage:" + errorMessage);
                    }
                });
    }


    /**
     * Reads the device's cloud dps and, when dp "63" starts with "00000101", derives videoTime
     * from its length and ending. It then opens the call with the time left, dt = videoTime minus
     * the seconds since the request, but only if 0 < dt ≤ videoTime. Example: "0000010101" gives
     * 180; 40 s elapsed gives dt = 140, so the panel opens with 140. "00000101" gives 60; 70 s
     * elapsed gives dt = -10, so nothing opens.
     */
    private void checkIfCloudDevDpsHas63() {
        TuyaHomeSdk.getDataInstance().queryDev(tuyaDeviceId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                MyLog.i(TAG, "qureCloudDev result=" + result.toString());
                // Same destroyed-activity guard as in checkDoorbellCall.
                if (myHandler != null) {
                    Map<String, Object> dps = result.getDps();

                    if (dps.containsKey("63")) {
                        String dp63 = (String) dps.get("63");
                        if (dp63 != null && dp63.startsWith("00000101")) {
                            if (dp63.length() >= 10) {
                                String firstClose = dp63.substring(dp63.length() - 2);
                                if (firstClose.equals("01")) {
                                    videoTime = 180;
                                }
                            } else {
                                videoTime = 60;
                            }

                            long time = System.currentTimeMillis() - videoRequestRealtime;
                            int t = (int) time / 1000;
                            int dt = videoTime - t;

                            MyLog.i(TAG, "需要弹窗，倒计时时间：" + dt);
                            if (dt <= videoTime && dt > 0) {
                                MyLog.i(TAG, "查询云端最新dp数据 弹出视频 " + isDoorbellCall);
                                startDoorbellCall(dt);
                            }


                        }
                    }
                }
            }

            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "qureCloudDev errorCode:" + code + "==errorMessage:" + error);
            }
        });
    }


    /**
     * With a cloud id, both custom tip hooks are cleared so the base tip applies. Without one, the
     * tip asks the user to set up the network and its button runs networkWay. Either way,
     * updateTip then redraws the tip.
     */
    private void customUpdateTip() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            setOnIKnowBtnClick(null);
            setOnCustomUpdateTip(null);
        } else {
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
                            // Runs when the tip button is pressed, so the admin and Bluetooth
                            // checks reflect the state at press time.
                            networkWay();
                        }
                    });
                }
            });
        }
        updateTip();
    }

    /**
     * Three outcomes. A non-master user gets a toast. A Bluetooth link in
     * BLE_STATUS_READY_SEND_DATA opens a configuration screen. Any other link state gets a toast
     * asking for Bluetooth first.
     */
    private void networkWay() {
        if (!isAdmin()) {
            showToast(TuyaWbruDeviceDetailActivity.this, R.string.cannot_set_wifi);
        } else if (instance.getBleStatus()
                == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            String gwSn = null;
            // The gateway address stays null when no gateway is paired (gwPos is negative).
            if (gwPos >= 0) {
                gwSn = getUserDevice(gwPos).getAddr();
            }
            // A known home is published as the current home, and the next screen is told one
            // exists.
            if (tuyaHomeId > 0) {
                RunStatus.currentHomeId = tuyaHomeId;
                hasNet = true;
            } else {
                hasNet = false;
            }
            // Locks with the direct-configuring feature use the direct distribution screen; all
            // others go through gateway network mode.
            if ((getUserDevice(lockPos).getFeature()
                    & ConstantValue.FEATURE_DIRECTLY_CONFIGURING) != 0
                    && lockPos >= 0) {
                DeviceDistributionNetworkActivity.startThisActivity(
                        TuyaWbruDeviceDetailActivity.this,
                        RunStatus.currentLock, gwSn, hasNet, false);
            } else {
                DeviceGwNetworkModeActivity.startThisActivity(TuyaWbruDeviceDetailActivity.this,
                        RunStatus.currentLock, gwSn, hasNet, false);
            }
        } else {
            showToast(TuyaWbruDeviceDetailActivity.this,
                    R.string.connect_bt_first_tip);
        }
    }

    /**
     * Swaps the icon and the text colour. It also disables the row itself, and a disabled view
     * does not deliver clicks, so onClick is not reached.
     */
    private void setRemoteVideoEnable(boolean enable) {
        if (enable) {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record);
            remoteVideoTv.setTextColor(getResources()
                    .getColor(com.sch.rfview.R.color.black));
        } else {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record_dis);
            remoteVideoTv.setTextColor(getResources().getColor(R.color.dis_text_color));
        }
        remoteVideoRl.setEnabled(enable);
    }

    /**
     * Without the temporary-password feature, the cloud temp-password screen is used, so the row
     * needs a cloud id. With the feature, the local offline password screen is used and the row is
     * always enabled. This matches the branches in onClick.
     */
    private void updateOfflinePsdItem() {
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TEMPORARY_PASSWORD) == 0) {
            if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
                setOfflinePsdClickEnable(true);
            } else {
                setOfflinePsdClickEnable(false);
            }
            MyLog.i(TAG, "涂鸦离线密码");
        } else {
            setOfflinePsdClickEnable(true);
            MyLog.i(TAG, "公司离线密码");
        }
    }

    /**
     * Enabled only when a cloud id exists and isNotConnectBtAndNoGwOnline returns false.
     */
    private void updateRemoteVideoItem() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            if (isNotConnectBtAndNoGwOnline()) {
                setRemoteVideoEnable(false);
            } else {
                setRemoteVideoEnable(true);
            }
        } else {
            setRemoteVideoEnable(false);
        }
    }


    /**
     * Linear search by address; the first match wins. A null address, a null list or no match all
     * return 0, the same value as a stored home id of 0.
     */
    private long getTuyaHomeid(String sn) {
        for (int i = 0;
             sn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null
                     && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); ++i) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }

        return 0;
    }

    /**
     * Uses the same first-match search to fill the device id and home id. With no match the id
     * stays null, SDK setup is skipped and the cloud features stay disabled. The tuyaDevice null
     * check limits setup to one per activity instance.
     */
    private void initTuya(String sn) {
        for (int i = 0;
             sn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null
                     && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); ++i) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                tuyaDeviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                break;
            }
        }
        MyLog.i(TAG, "tuyaDeviceId = " + tuyaDeviceId + " tuyaHomeId = " + tuyaHomeId);
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            if (tuyaDevice == null) {
                showWaitingDialogCannotCancel();
                tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
                // The waiting dialog cannot be cancelled. It is dismissed here on success with a
                // valid home, or in onError. When the home comes back empty, it stays until
                // MSG_GET_EMPTY_TUYA after the server cleanup. If that cleanup fails,
                // MSG_TUYA_DEVICE_INIT_OK dismisses it.
                TuyaHomeSdk.newHomeInstance(tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                    @Override
                    public void onSuccess(HomeBean bean) {
                        MyLog.i(TAG, " HomeBean bean.getHomeId() = " + bean.getHomeId()
                                + " bean.getDeviceList" + bean.getDeviceList());
                        // A home counts as valid only with a positive id and a non-null device
                        // list. Only then are the angle and the pending doorbell request loaded.
                        if (bean.getHomeId() > 0 && bean.getDeviceList() != null) {
                            dismissWaitingDialog();
                            initAngleIfneed();
                            checkDoorbellCall();
                        } else {
                            // The binding to clear is keyed by the gateway address when the
                            // gateway has a non-empty one, and by the lock address otherwise.
                            if (gwPos >= 0 && getUserDevice(gwPos).getAddr() != null &&
                                    getUserDevice(gwPos).getAddr().length() > 0) {
                                deleteExtraInfo(getUserDevice(gwPos).getAddr());
                            } else {
                                deleteExtraInfo(getUserDevice(lockPos).getAddr());
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        MyLog.i(TAG, "errorCode = " + errorCode + " errorMsg = " + errorMsg);
                        dismissWaitingDialog();
                        // PERMISSION_DENIED gets the same binding cleanup as an empty home. Code
                        // "103" shows the network-unavailable message and keeps the screen. Any
                        // other code shows the SDK message and closes the screen.
                        if (errorCode.equals("PERMISSION_DENIED")) {
                            if (gwPos >= 0 && getUserDevice(gwPos).getAddr() != null &&
                                    getUserDevice(gwPos).getAddr().length() > 0) {
                                deleteExtraInfo(getUserDevice(gwPos).getAddr());
                            } else {
                                deleteExtraInfo(getUserDevice(lockPos).getAddr());
                            }
                        } else if (errorCode.equals(String.valueOf(103))) {
                            showToast(TuyaWbruDeviceDetailActivity.this, getString(R.string.net_unavailable));
                        } else {
                            showToast(TuyaWbruDeviceDetailActivity.this, errorMsg);
                            finish();
                        }
                    }
                });
            }
        }


    }

    /**
     * Posts the cleanup on a new thread, keeping network I/O off the main thread. A JSON reply
     * with status "success" sends MSG_GET_EMPTY_TUYA. A null or empty reply, a parse failure or
     * any other status sends MSG_TUYA_DEVICE_INIT_OK, which only dismisses the dialog.
     */
    private void deleteExtraInfo(String sn) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> param = new HashMap<>();
                param.put("type", "tuya");
                param.put("device", sn);
                String jsonParent = HttpsUtils.sendPostResquest(
                        TuyaWbruDeviceDetailActivity.this,
                        "/iot/extra_info_clean", param, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_CLEAN " + jsonParent);
                if (jsonParent != null && jsonParent.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(jsonParent);
                        if (object.has("status") &&
                                "success".equals(object.getString("status"))) {
                            mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
            }
        }.start();
    }

    /**
     * Opens the call only when the camera SDK instance is available.
     */
    private void startRemoveReqCamera(int dp63Time) {
        if (TuyaIPCSdk.getCameraInstance() != null) {
            MyLog.i(TAG, "获取远程开门请求dp的触发 弹出视频 " + isDoorbellCall);
            startDoorbellCall(dp63Time);
        }
    }


    /**
     * The flag lets the panel open at most once until onStart or onResume clears it, even when the
     * cloud check and a live dp update both fire. The countdown seconds travel in the "dp63Time"
     * extra.
     */
    private void startDoorbellCall(int dp63Time) {
        if (!isDoorbellCall) {
            isDoorbellCall = true;
            MyLog.i(TAG, "startDoorbellCall = " + isDoorbellCall);
            Intent intent = new Intent(TuyaWbruDeviceDetailActivity.this, TuyaCameraPanelActivity.class);
            intent.putExtra("intent_devId", tuyaDeviceId);
            intent.putExtra("dp63Time", dp63Time);
            startActivity(intent);
        }
    }

    /**
     * Builds {"63":"<s>"} by concatenation, so s must contain no quote or backslash. tuyaDevice
     * must already exist.
     */
    private void setTuyaPublish63Dp(String s) {
        final String dps = "{\"63\":\"" + s + "\"}";
        tuyaDevice.publishDps(dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, dps + "发送失败");
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG, dps + "发送成功");
            }
        });
    }


    /**
     * Finds the bean whose address matches the lock and copies its stored angle. When that is -1,
     * it fetches the angle from the cloud, saves it to the server through /iot/extra_info_set,
     * then refreshes the extra info and dismisses the dialog with MSG_TUYA_DEVICE_INIT_OK. A reply
     * without "angle", or a request error, sends MSG_TUYA_DEVICE_INIT_ERROR.
     */
    private void initAngleIfneed() {
        /**
         * 计算出要的视频旋转角度和设备id，从后台获取，保存到服务器保存，不需要每次进来都去重新获取
         */
        for (int j = 0;
             RunStatus.userInfo.tuyaHjjdDevBeans != null
                     && j < RunStatus.userInfo.tuyaHjjdDevBeans.size(); ++j) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(j).sn
                    .equals(getUserDevice(lockPos).getAddr())) {
                tuyaAngle = RunStatus.userInfo.tuyaHjjdDevBeans.get(j).angle;
                // Copied into locals so the anonymous callback and thread can capture them.
                String sn =
                        RunStatus.userInfo.tuyaHjjdDevBeans.get(j).sn;
                String tuyaDevId =
                        RunStatus.userInfo.tuyaHjjdDevBeans.get(j).tuyaDevId;
                long tuyaHomeIdTmp =
                        RunStatus.userInfo.tuyaHjjdDevBeans.get(j).tuyaHomeId;
                if (tuyaAngle == -1) {//待获取
                    showWaitingDialogCannotCancel();
                    Map<String, Object> map = new HashMap<>();
                    map.put("devId", tuyaDevId);
                    TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.rotate.get",
                            "1.0", map, String.class, new ITuyaDataCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    MyLog.e(TAG, "查询tuya旋转角度 === tuya.m.device.lock.media.rotate.get=" + result);
                                    try {
                                        JSONObject resultObject = new JSONObject(result);
                                        if (resultObject.has("angle")) {
                                            tuyaAngle = resultObject.getInt("angle");
                                            // Skips the save when the activity was destroyed while
                                            // the request was in flight.
                                            if (myHandler != null) {
                                                final HashMap<String, String> param = new HashMap<>();
                                                param.put("type", "tuya");
                                                param.put("device", sn);
                                                param.put("tuya_home_id", tuyaHomeIdTmp + "");
                                                param.put("tuya_rotation_angle", tuyaAngle + "");
                                                //需要更新angle
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        super.run();
                                                        String jsonParent = HttpsUtils.sendPostResquest(
                                                                TuyaWbruDeviceDetailActivity.this,
                                                                "/iot/extra_info_set", param, "UTF-8");
                                                        // Runs after the set request whatever its reply,
                                                        // then the dialog is dismissed.
                                                        HttpsUtils.updateExtraInfo(TuyaWbruDeviceDetailActivity.this);
                                                        MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + jsonParent);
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
                                public void onError(String code, String error) {
                                    MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + code);
                                    if (myHandler != null) {
                                        mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
                                    }
                                }
                            });
                    // Stops after the first match that needs fetching, so at most one request
                    // starts.
                    return;
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        MyLog.e("Tuya: TuyaDevice ", "----onStart " + TAG);
        isDoorbellCall = false;
        MyLog.i(TAG, "onStart isDoorbellCall = " + isDoorbellCall);
        if (tuyaDeviceId == null || tuyaDeviceId.length() <= 0) {
            if (getTuyaHomeid(getUserDevice(lockPos).getAddr()) != 0) {
                updateRemoteVideoItem();
                updateOfflinePsdItem();
            }
        }

        if (tuyaDevice != null) {
            tuyaDevice.registerDevListener(iDevListener);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, "---onResume");
        // The tip is rebuilt on every return, because the binding may have changed on another
        // screen.
        customUpdateTip();
        isDoorbellCall = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        MyLog.i(TAG, "-----onStop");
        MyLog.e("Tuya: TuyaDevice ", "----onStop " + TAG);
        // Unregisters before the base onStop, so no dp update arrives while the screen is stopped.
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Drops pending messages and nulls the handler. Callbacks that test myHandler, and
        // mySendEmptyMessage, then do nothing after destruction.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }

        if (tuyaDevice != null) {
            tuyaDevice.onDestroy();
            tuyaDevice = null;
        }
        MyLog.i(TAG, "onDestroy isDoorbellCall = " + isDoorbellCall);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Cloud media opens with the current id, which may be null.
        if (v.getId() == R.id.rl_meida) {
            TuyaCloudMediasActivity.startThisActivity(this, tuyaDeviceId);
        } else if (v.getId() == R.id.rl_tuya_video) {
            // Video needs internet. It passes whether the lock reports online (getIsOnline() ==
            // 1), the gateway token when a gateway exists, and the angle, which may still be -1.
            if (Utils.IsHaveInternet(TuyaWbruDeviceDetailActivity.this)) {
                boolean isOnline = getUserDevice(lockPos).getIsOnline() == 1;
                String gwToken = null;
                if (gwPos >= 0) {
                    gwToken = getUserDevice(gwPos).getToken();
                }
                TuyaCameraActivity.startThisActivity(TuyaWbruDeviceDetailActivity.this,
                        tuyaDeviceId, isOnline, gwToken,
                        RunStatus.currentLock, false, tuyaAngle);
            } else {
                showToast(TuyaWbruDeviceDetailActivity.this, getString(R.string.net_unavailable));
            }
        } else if (v.getId() == R.id.iv_unlock) {
            // 此处不处理开锁按钮
        } else if (v.getId() == R.id.rl_offline_psd) {
            // The branches match updateOfflinePsdItem. The cloud temp-password screen also
            // requires a non-null id.
            if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TEMPORARY_PASSWORD) == 0) {
                if (tuyaDeviceId != null) {
                    TuyaTempPsdActivity.startThisActivity(TuyaWbruDeviceDetailActivity.this,
                            tuyaDeviceId);
                }
            } else {
                Intent i = new Intent(TuyaWbruDeviceDetailActivity.this,
                        OfflinePsdActivity.class);
                i.putExtra("device", RunStatus.currentLock);
                startActivity(i);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Static class with a weak reference, so queued messages do not hold the activity. It returns
     * early once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TuyaWbruDeviceDetailActivity> wf = null;

        public MyHandler(TuyaWbruDeviceDetailActivity act) {
            wf = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null) return;
            switch (msg.what) {
                case MSG_GET_EMPTY_TUYA:
                    // The ids are cleared before the tip and rows refresh, because those methods
                    // read tuyaDeviceId to pick the unbound state.
                    wf.get().lockDeleted = true;
                    wf.get().deleteTuyaBeans();
                    wf.get().tuyaDeviceId = null;
                    wf.get().tuyaHomeId = 0;
                    wf.get().customUpdateTip();
                    wf.get().updateRemoteVideoItem();
                    wf.get().updateOfflinePsdItem();
                    wf.get().dismissWaitingDialog();
                    break;
                case MSG_TUYA_DEVICE_INIT_ERROR:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.init_fail));
                    break;
                case MSG_TUYA_DEVICE_INIT_OK:
                    wf.get().dismissWaitingDialog();
                    break;
                case MSG_ERROR_DEVICE_NOT_EXIST:
                    MyLog.e(wf.get().TAG, "tuya开锁命令发送失败,DEVICE_NOT_EXIST");
                    // Hands over to the base unbind check when the device no longer exists in the
                    // cloud.
                    wf.get().unbindCheck();
                    break;
            }
        }
    }


    /**
     * Both senders drop the message when the handler is null, either before initData or after
     * onDestroy.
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

    /**
     * Handles dp updates for this device only, and only payloads with exactly one key: "63" or
     * "50". Payloads with more keys are ignored.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            MyLog.i(TAG, "onDpUpdate------devId=" + devId + "------dpStr=" + dpStr);

            if (devId.equals(tuyaDeviceId)) {
                JSONObject object = null;
                try {
                    object = new JSONObject(dpStr);
                    // Unlike the cloud check, the full videoTime is passed and no elapsed time is
                    // subtracted. Example: "0000010101" gives 180 and opens the panel with 180. A
                    // value of 10 or more characters not ending in "01" keeps the old videoTime,
                    // so when that is still 0 nothing opens.
                    if (object.length() == 1 && object.has("63")) {
                        String tuyaHJJD = object.getString("63");
                        if (tuyaHJJD != null && tuyaHJJD.startsWith("00000101")) {
                            if (tuyaHJJD.length() >= 10) {
                                String thirdClose = tuyaHJJD.substring(tuyaHJJD.length() - 2);
                                if (thirdClose.equals("01")) {
                                    MyLog.e(TAG, "成功");
                                    videoTime = 180;
                                }
                            } else {
                                videoTime = 60;
                            }
                            MyLog.i(TAG, "TUYA_WBRU=" + tuyaHJJD);

                            if (videoTime > 0) {
                                startRemoveReqCamera(videoTime);
                            }
                        } else if (tuyaHJJD.equals("00640101")) {

                        } else {

                        }
                    }
                    // A single-key dp "50" update is passed to the base unlock notification.
                    if (object.length() == 1 && object.has("50")) {
                        MyLog.i(TAG, "开锁返回 " + dpStr);
                        unlockSucNotifyIfMqttReq();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // The remaining callbacks only log.
        @Override
        public void onRemoved(String devId) {
            MyLog.i(TAG, "设备移除回调 devId = " + devId);
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId);

        }
    };
}
