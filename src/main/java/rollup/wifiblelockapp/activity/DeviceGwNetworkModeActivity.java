/*
 * Lets the user put a lock into Wi-Fi pairing mode by hotspot, by QR code (on locks with the T31
 * feature bit) or by EZ direct connection (on other locks), then opens the matching Tuya config
 * screen once the lock reports that the mode has started. A button press sets the mode flags and
 * calls distribution(). That step either resolves the Tuya home through the bound gateway or
 * reuses, looks up or creates a home, and it ends in startNetwork(), which writes the mode command
 * over Bluetooth. Lock replies arrive in handlerBackMsg(), while worker threads, SDK callbacks and
 * a Timer post to MyHandler, which runs every follow-up step on the main thread. The flags
 * familyBl, networkBl, isEmptyTuYaDeviceId and isShowTuYa, plus the failure counter countTime, are
 * shared across these paths.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * The fields listBytes and data, and the methods sendMessage(), handlerBackMsg() and the
 * waiting-dialog helpers, come from BlueBaseActivity; this class only fills and reads them.
 */
public class DeviceGwNetworkModeActivity extends BlueBaseActivity implements View.OnClickListener {
    public static final String TAG = DeviceGwNetworkModeActivity.class.getSimpleName();
    private ImageView animationView = null;
    private TextView selectBy1Tv;
    private TextView selectBy2Tv = null;
    private RelativeLayout rl = null;
    private Button backBtn = null;
    private RelativeLayout distrNetworkRl = null;  //热点配网
    private RelativeLayout wifiConnectionRl = null; //wifi直连配网
    private ImageView wifiConnectionImage = null;
    private TextView wifiConnectionTv = null;
    private TextView choiceTv = null;
    private RelativeLayout viewHelpRl = null;  //查看帮助
    private LockDevice lockDevice;
    private String gw = null;
    private DeviceGwNetworkModeActivity.MyHandler myHandler = null;
    /**
     * Starts true so that a mode-started reply arriving before any button press is ignored. Each
     * press sets it false, and the first matching reply sets it true again, so each press yields
     * at most one MSG_TUYA_AP_START_SUC.
     */
    private boolean hasReceiveSuc = true;

    private static final int MSG_TUYA_AP_START_SUC = 1;  //配网模式启动成功
    private static final int MSG_TUYA_AP_START_FAIL = 2;  //配网模式启动失败
    private static final int MSG_GET_VERSION_TIMEOUT = 3; //启动配网超时
    private static final int MSG_GET_VERSION_FAIL = 4; //创建家庭或获取分享用户失败
    private static final int MSG_GET_EMPTY_TUYA = 5; ///空涂鸦
    private static final int REQ_CODE_AP = 1000; //热点配网
    private static final int REQ_CODE_EZ = 1001; //EZ配网
    private static final int REQ_CODE_QR = 1002; //二维码配网
    /**
     * True only after this screen has created a fresh home; false when an existing home is reused.
     * It is passed to the config screen as the "gwTuyaDeviceNo" extra.
     */
    private boolean gwTuyaDeviceNo = false;
    /**
     * Holds one of the REQ_CODE_* values once a button is pressed; while it is still 0,
     * startNetwork() sends nothing.
     */
    private int hotspotWifi = 0;
    private Timer timeoutTimer = null;
    private boolean isApMode;
    private boolean isQRMode;
    /**
     * Written from Tuya SDK callbacks and from the thread in deleteTuyaFamily(), and read on the
     * main thread, hence volatile.
     */
    private volatile boolean familyBl = false;  //已创建涂鸦家庭
    /**
     * Read from the intent. When it is true and no gateway is bound, the home id is looked up in
     * the cached device list instead of a new home being created.
     */
    private boolean networkBl = false;
    /**
     * Set on a worker thread after the server's Tuya extra info has been cleared. Leaving the
     * screen after that clears Bluetooth, notifies share users and returns to the main screen.
     */
    private boolean isEmptyTuYaDeviceId = false;  //已清除涂鸦扩展信息
    private boolean startByBind = false;  //从绑定流程启动
    private Dialog dialog = null;
    private static final int MSG_TUYA_SET_GATEWAY_BINDING = 27; //通知设备是有网关绑定
    private static final int MSG_TUYA_GET_GATEWAY_BINDING = 28; //查询网关的涂鸦家庭
    private static final int MSG_ONDISCONNECT = 29;
    /**
     * Set once a pairing attempt starts and cleared in onDestroy(); onDisconnect() reports a lost
     * link only while it is set.
     */
    private volatile boolean onfiringBt = false;
    /**
     * Failure counter shared by timeout, start failure, home failure and disconnect. At 0 or 1 it
     * shows a toast and increments; at 2 it shows the timeout dialog. So the first two failures
     * toast (0→1, 1→2) and the third opens the dialog, and only that dialog's OK resets the
     * counter to 0.
     */
    private int countTime = 0;
    /**
     * Set true only when the gateway's stored home has a non-positive id. Once the extra info is
     * cleared, MSG_GET_EMPTY_TUYA then restarts startNetwork().
     */
    private volatile boolean isShowTuYa = false;

    /**
     * The extra keys must match those read in onCreate(). A null or empty gw means no gateway is
     * bound.
     */
    public static void startThisActivity(Activity activity, LockDevice lockDevice, String gw, boolean networkBl, boolean startByBind) {
        Intent intent = new Intent(activity, DeviceGwNetworkModeActivity.class);
        intent.putExtra("device", lockDevice);
        intent.putExtra("gw", gw);
        intent.putExtra("networkBl", networkBl);
        intent.putExtra("startByBind", startByBind);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gw_network_mode);
        // The device extra must be present: initView() dereferences lockDevice right away.
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        startByBind = getIntent().getBooleanExtra("startByBind", false);
        initView();
        // The handler is built on the main thread, so handleMessage runs there. Anything posted
        // before this line is dropped, because mySendEmptyMessage() checks for null.
        myHandler = new DeviceGwNetworkModeActivity.MyHandler(this);
        setNeedShowDisConnectToast(false);
    }

    private void initView() {
        animationView = findViewById(R.id.view_animation);
        selectBy1Tv = findViewById(R.id.tv_select_by_1);
        selectBy2Tv = findViewById(R.id.tv_select_by_2);
        rl = findViewById(R.id.rl);
        distrNetworkRl = findViewById(R.id.rl_distr_network);
        wifiConnectionRl = findViewById(R.id.rl_wifi_connection);
        backBtn = findViewById(R.id.btn_back);
        wifiConnectionImage = findViewById(R.id.image_wifi_connection);
        wifiConnectionTv = findViewById(R.id.tv_wifi_connection);
        choiceTv = findViewById(R.id.tv_choice);
        viewHelpRl = findViewById(R.id.rl_view_help);
        // On T31 locks the second row becomes QR-code pairing with its own icon; otherwise the row
        // keeps the layout icon and the EZ label. Both branches show the row.
        if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) { //支持二维码配网
            wifiConnectionRl.setVisibility(View.VISIBLE);
            wifiConnectionImage.setBackground(getDrawable(R.mipmap.qr_code));
            wifiConnectionTv.setText(getString(R.string.gw_network_mode_qr_code));
            selectBy2Tv.setText(getString(R.string.select_by, getString(R.string.gw_network_mode_qr_code)));
        } else { //S8之前的依然是EZ配网
            wifiConnectionRl.setVisibility(View.VISIBLE);
            selectBy2Tv.setText(getString(R.string.select_by, getString(R.string.gw_network_mode_connection)));
        }
        selectBy1Tv.setText(getString(R.string.select_by, getString(R.string.gw_network_mode_network)));
        distrNetworkRl.setOnClickListener(this);
        wifiConnectionRl.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        viewHelpRl.setOnClickListener(this);
    }

    private void distribution() {
        // Only locks with the WBRU or T31 feature bit start a pairing attempt here.
        if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            onfiringBt = true;
            // Thirty seconds covers resolving the home and the command acknowledgement; a
            // successful acknowledgement in handlerBackMsg() replaces this with a 20 s timer.
            setTimeoutTimer(30000);
            MyLog.i(TAG, "设备配网 networkBl = " + networkBl + " familyBl = " + familyBl);
            MyLog.i(TAG, "设备配网 gw = " + gw + "lockDevice = " + lockDevice.getDeviceAddr());
            // With a bound gateway, T31 locks are first told about the binding over Bluetooth.
            // Their zero acknowledgement (FUNC_SET_NOTIFICATION_BINDING) then posts
            // MSG_TUYA_GET_GATEWAY_BINDING, the message other locks get at once.
            if (gw != null && gw.length() > 0) {  //有绑定网关
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) { //通知设备有网关绑定
                    MyLog.i(TAG, "s9通知有网关绑定 T31模块需要通知设备有网关绑定");
                    mySendEmptyMessage(MSG_TUYA_SET_GATEWAY_BINDING);
                } else {
                    MyLog.i(TAG, "绑定网关 L10-MV");
                    mySendEmptyMessage(MSG_TUYA_GET_GATEWAY_BINDING);
                }
            } else {  //没有绑定网关
                // A home created earlier on this screen (familyBl) is reused as is. With only
                // networkBl, the home id comes from the cached device list, and 0 is stored when
                // the lock is not listed. With neither, a home is created first and startNetwork()
                // runs from its callback.
                if (familyBl || networkBl) {
                    if (!familyBl) {
                        RunStatus.currentHomeId = resetTuyaDeviceId(lockDevice.getDeviceAddr());
                    }
                    startNetwork();
                } else {
                    createTuyaHome();
                }
            }
        }
    }

    private void startNetwork() {
        // The AP and QR codes send the same AP-mode command; the two are told apart only later, by
        // the hotspotWifi extra chosen from isQRMode.
        switch (hotspotWifi) {
            case REQ_CODE_AP:
            case REQ_CODE_QR:
                startTuyaApConfig();
                break;
            case REQ_CODE_EZ: //wifi直连配网
                startTuyaEZConfig();
                break;
        }
    }

    private void createTuyaHome() {
        // The home is named by the current time in yyMMddHHmmss form (12 digits), with zero
        // coordinates, an empty location name and no rooms. A failure clears the flags and counts
        // as a start failure through MSG_GET_VERSION_FAIL.
        TuyaHomeSdk.getHomeManagerInstance().createHome(
                Utils.getCurrentTime("yyMMddHHmmss"), 0, 0,
                "", new ArrayList<String>(), new ITuyaHomeResultCallback() {

                    @Override
                    public void onSuccess(HomeBean homeBean) {
                        MyLog.i(TAG, "创建家庭成功 hotspotWifi = " + hotspotWifi);
                        RunStatus.currentHomeId = homeBean.getHomeId();
                        familyBl = true;
                        gwTuyaDeviceNo = true;
                        startNetwork();
                    }

                    @Override
                    public void onError(String errorCode, String error) {
                        familyBl = false;
                        gwTuyaDeviceNo = false;
                        MyLog.i(TAG, "创建家庭失败 errorCode = " + errorCode + " errorMsg = " + error);
                        mySendEmptyMessage(MSG_GET_VERSION_FAIL);
                    }
                });
    }

    private void startTuyaApConfig() {
        // listBytes is filled with the framed AP-mode request for the user's IMEI before
        // sendMessage() is called. The lock answers first with FUNC_SET_TUYA_SETWIFI_MODE and then
        // with FUNC_SET_TUYA_SETWIFI_MODE_RESULT.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentRequestTuyaApMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    private void startTuyaEZConfig() {
        // Same two steps as the AP path, but with the EZ-mode request; its result reply is
        // expected with data[1] == 0.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentRequestTuyaEzMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    private void deleteTuyaFamily(long HomeId) {
        // Dismisses the home off the main thread. Both outcomes clear familyBl, so a later attempt
        // resolves or creates a home again even if dismissal failed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                TuyaHomeSdk.newHomeInstance(HomeId).dismissHome(new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        MyLog.e(TAG, "tuya删除家庭失败");
                        familyBl = false;
                    }

                    @Override
                    public void onSuccess() {
                        MyLog.i(TAG, "tuya 删除家庭成功");
                        familyBl = false;
                    }
                });
            }
        }.start();
    }

    /**
     * Posts the device id to the share-user list on a worker thread; the MQTT notices carry the
     * lock's address even when deviceId is the gateway.
     */
    private void getIsGwOrLockShare(String deviceId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("device", deviceId);
                String result = HttpsUtils.sendPostResquest(DeviceGwNetworkModeActivity.this, "/iot/share_userlist", bundle, "UTF-8");
                MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + result);
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        // Each listed user is told here, also when the screen has closed
                        // meanwhile (leaving asks for the list just before finish()). A
                        // non-success status or bad JSON tells no one, while an empty or null
                        // response counts as a failed request.
                        if ("success".equals(status)) {
                            JSONArray jsonArray = jsonObject.getJSONArray("userlist");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + jsonArray.getString(i));
                                    MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(jsonArray.getString(i)),
                                            MqttUtils.getContentAppUpdateData(lockDevice.getDeviceAddr()));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    mySendEmptyMessage(MSG_GET_VERSION_FAIL);
                }
            }
        }.start();
    }

    /**
     * Any dialog already showing is dismissed first, so only one is on screen. The OK action
     * dismisses a home created here, clears Bluetooth when started from binding, and finishes the
     * screen.
     */
    private void showNewShareDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(DeviceGwNetworkModeActivity.this, getString(R.string.tip), getString(R.string.is_network_out),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (familyBl) {
                            deleteTuyaFamily(RunStatus.currentHomeId);
                        }
                        if (startByBind) {
                            BluetoothLeClass.getInstance().clear();
                        }
                        // After the extra info has been cleared, share users are told and the main
                        // screen is opened before this screen finishes.
                        if (isEmptyTuYaDeviceId) {
                            BluetoothLeClass.getInstance().clear();
                            notifyShareUers();
                            MainFragmentActivity.startThisActivity(DeviceGwNetworkModeActivity.this, null, false, -1, false);
                        }
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Reached on the third counted failure. OK resets countTime, opens help problem 5 and closes
     * this screen.
     */
    private void showTimerDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(DeviceGwNetworkModeActivity.this, getString(R.string.network_startup_timeout), getString(R.string.time_out_solution),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        countTime = 0;
                        Intent intent = new Intent(DeviceGwNetworkModeActivity.this, CommonProblemActivity.class);
                        intent.putExtra("showProblem", ConstantValue.PROBLEM_5);
                        startActivity(intent);
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Scans every entry of the cached device list. It returns true at the first entry whose sn
     * matches and whose tuyaDevId is non-empty, so an earlier match with an empty id does not stop
     * the scan.
     */
    private boolean isDeviceID(String deviceId) {
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (deviceId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                MyLog.i(TAG, "tuyaDevId = " + RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId);
                if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId != null && RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same leave-confirmation dialog as the back button.
        showNewShareDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                showNewShareDialog();
                break;
            case R.id.rl_view_help:
                Intent helpIntent = new Intent(DeviceGwNetworkModeActivity.this, CommonProblemActivity.class);
                helpIntent.putExtra("showProblem", ConstantValue.PROBLEM_5);
                startActivity(helpIntent);
                break;
            case R.id.rl_distr_network:
                // The waiting dialog appears before the network check. Without a network it is
                // dismissed at once; otherwise it stays up until a result, failure, timeout or
                // disconnect message dismisses it.
                showWaitingStrDialog(getString(R.string.wait), false, false);
                if (Utils.IsHaveInternet(this)) {
                    // These flags pick the reply check in handlerBackMsg() and the config screen
                    // opened on success. Clearing hasReceiveSuc arms exactly one success message
                    // for this press.
                    isApMode = true;
                    isQRMode = false;
                    hasReceiveSuc = false;
                    hotspotWifi = REQ_CODE_AP;
                    MyLog.i(TAG, "进入热点配网");
                    distribution();
                } else {
                    dismissWaitingDialog();
                    //断网，请检查当前网络
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.rl_wifi_connection:
                showWaitingStrDialog(getString(R.string.wait), false, false);
                if (Utils.IsHaveInternet(this)) {
                    hasReceiveSuc = false;
                    // QR pairing reuses the AP flags, with isQRMode set. The EZ branch leaves
                    // isQRMode untouched, but it is read only when isApMode is true.
                    if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {  //二维码配网
                        MyLog.i(TAG, "进入二维码配网");
                        isApMode = true;
                        isQRMode = true;
                        hotspotWifi = REQ_CODE_QR;
                    } else { //S8之前的依然是EZ配网
                        isApMode = false;
                        hotspotWifi = REQ_CODE_EZ;
                        MyLog.i(TAG, "进入WiFi直连配网");
                    }
                    distribution();
                } else {
                    dismissWaitingDialog();
                    //断网，请检查当前网络
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
        }
    }

    /**
     * Any running timer is cancelled first, so only one timeout is pending. The one-shot task runs
     * on the Timer's own thread, so it only posts a message.
     */
    private void setTimeoutTimer(long delay) {
        setTimeoutTimerStop();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);
            }
        }, delay);
    }

    private void setTimeoutTimerStop() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Dispatches on the type of the lock's latest reply; data holds that reply's payload
        // bytes.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT == type) { //配网模式启动结果
            // AP and QR attempts accept {1, 1}; EZ attempts accept {1, 0}. For example, with
            // isApMode true, a payload of {1, 0} is ignored and the 20 s timer later reports a
            // timeout.
            if ((data.length >= 2 && data[0] == 1 && data[1] == 1 && isApMode) || (data[0] == 1 && data[1] == 0 && !isApMode)) {
                if (!hasReceiveSuc) {
                    mySendEmptyMessage(MSG_TUYA_AP_START_SUC);
                    hasReceiveSuc = true;
                }
            }
        } else if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE == type) { //配网模式命令应答
            MyLog.e(TAG, "FUNC_SET_TUYA_SETWIFI_MODE = " + type + "data[0] = " + data[0]);
            // A zero status means the lock accepted the command, so the timer is re-armed for 20 s
            // to wait for the result reply; any other status counts as a start failure.
            if (data[0] == 0) { //接受指令成功
                MyLog.e(TAG, "FUNC_SET_TUYA_SETWIFI_MODE suc !!!!!");
                setTimeoutTimer(20000);
            } else {
                mySendEmptyMessage(MSG_TUYA_AP_START_FAIL);
            }
        } else if (ConstantValue.FUNC_SET_NOTIFICATION_BINDING == type) {
            if (data.length > 0) {
                // The byte is masked to 0..255, so only an exact zero counts as success; an empty
                // payload is a failure too.
                int i = data[0] & 0xff;
                if (i == 0) {
                    MyLog.e(TAG, "FUNC_SET_NOTIFICATION_BINDING = " + type + " data[0] = " + data[0]);
                    mySendEmptyMessage(MSG_TUYA_GET_GATEWAY_BINDING);
                } else {
                    mySendEmptyMessage(MSG_TUYA_AP_START_FAIL);
                }
            } else {
                mySendEmptyMessage(MSG_TUYA_AP_START_FAIL);
            }
        }
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        MyLog.i(TAG, "蓝牙断开连接");
        // Only a disconnect during an attempt is reported. The timer is stopped first so the same
        // attempt cannot also report a timeout.
        if (onfiringBt) {
            setTimeoutTimerStop();
            if (!isFinishing()) {
                mySendEmptyMessage(MSG_ONDISCONNECT);
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        // Clearing onfiringBt keeps a late disconnect from posting. Removing handler messages and
        // stopping the timer drop pending and scheduled results.
        onfiringBt = false;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        setTimeoutTimerStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the tuyaHomeId of the first cached entry whose sn equals deviceId. It returns 0 for
     * a null or empty id, a null list or no match, and callers treat any value <= 0 as "no home".
     */
    private long getTuyaHome(String deviceId) {
        if (deviceId != null && deviceId.length() > 0) {
            for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                if (deviceId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                    return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                }
            }
        }
        return 0;
    }

    private void emptyTuya(String deviceId, long homeId) {
        // Posts an empty tuya_device with the given home id. Only a "success" status posts
        // MSG_GET_EMPTY_TUYA; any other result posts nothing.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("type", "tuya");
                bundle.put("device", deviceId);
                bundle.put("tuya_device", "");
                bundle.put("tuya_home_id", homeId + "");
                String result = HttpsUtils.sendPostResquest(DeviceGwNetworkModeActivity.this, "/iot/extra_info_set", bundle, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_SET " + result);
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if ("success".equals(status)) {
                                mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    private void deleteExtraInfo(String deviceId) {
        // Asks the server to clear the lock's or gateway's Tuya extra info. Only a "success"
        // status continues, through MSG_GET_EMPTY_TUYA; otherwise the running timer is left to
        // report the attempt.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("type", "tuya");
                bundle.put("device", deviceId);
                String result = HttpsUtils.sendPostResquest(DeviceGwNetworkModeActivity.this, "/iot/extra_info_clean", bundle, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_SET " + result);
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");
                            if ("success".equals(status)) {
                                mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    private void notifyShareUers() {
        // Share users are looked up by the gateway when one is bound, otherwise by the lock
        // itself.
        if (gw != null && gw.length() > 0) {
            getIsGwOrLockShare(gw);
        } else {
            getIsGwOrLockShare(lockDevice.getDeviceAddr());
        }
    }

    private long resetTuyaDeviceId(String deviceId) {
        // Same lookup as getTuyaHome(), used in the no-gateway path. It returns 0L when the lock
        // is not listed, and the caller stores that value unchanged.
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (deviceId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0l;
    }

    private void mySendMessage(Message msg) {
        // Messages are dropped while the handler is null, that is, before onCreate() has built it.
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
     * The weak reference keeps queued messages from holding a destroyed screen; if the screen has
     * been collected, the message is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DeviceGwNetworkModeActivity> activityRef = null;

        public MyHandler(DeviceGwNetworkModeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_VERSION_TIMEOUT:
                    // Drops any duplicate timeout still queued, so one expiry is counted once.
                    removeMessages(MSG_GET_VERSION_TIMEOUT);
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setTimeoutTimerStop();
                    if (activityRef.get().countTime >= 2) {
                        activityRef.get().showTimerDialog();
                    } else {
                        activityRef.get().countTime++;
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.start_wifi_cfg_time));
                    }
                    MyLog.e(TAG, "启动配网超时");
                    break;
                case MSG_TUYA_AP_START_SUC:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setTimeoutTimerStop();
                    // If pairing was requested and the lock already has a Tuya device id, its
                    // extra info is cleared in the background while the config screen opens at
                    // once. With isShowTuYa false, the later MSG_GET_EMPTY_TUYA does not start the
                    // network again.
                    if (activityRef.get().networkBl && activityRef.get().isDeviceID(activityRef.get().lockDevice.getDeviceAddr())) {  //已有涂鸦设备ID，清除扩展信息
                        activityRef.get().isShowTuYa = false;
                        activityRef.get().deleteExtraInfo(activityRef.get().lockDevice.getDeviceAddr());
                    } else {
                        activityRef.get().isEmptyTuYaDeviceId = false;
                    }
                    MyLog.i(TAG, "启动配网成功 isApMode = " + activityRef.get().isApMode);
                    Intent configIntent;
                    // The config screen follows the chosen mode, and the hotspotWifi extra tells
                    // the AP screen whether it is doing hotspot or QR pairing.
                    if (activityRef.get().isApMode) {
                        configIntent = new Intent(activityRef.get(), DeviceConfigTuyaAPActivity.class);
                        if (activityRef.get().isQRMode) {
                            configIntent.putExtra("hotspotWifi", REQ_CODE_QR);
                        } else {
                            configIntent.putExtra("hotspotWifi", REQ_CODE_AP);
                        }
                    } else {
                        configIntent = new Intent(activityRef.get(), DeviceConfigTuyaEZActivity.class);
                        configIntent.putExtra("hotspotWifi", REQ_CODE_EZ);
                    }
                    configIntent.putExtra("device", activityRef.get().lockDevice);
                    configIntent.putExtra("gw", activityRef.get().gw);
                    configIntent.putExtra("gwTuyaDeviceNo", activityRef.get().gwTuyaDeviceNo);
                    configIntent.putExtra("networkBl", activityRef.get().networkBl);
                    activityRef.get().startActivity(configIntent);
                    break;
                case MSG_TUYA_AP_START_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setTimeoutTimerStop();
                    // A home created on this screen is dismissed on failure.
                    if (activityRef.get().familyBl) {
                        activityRef.get().deleteTuyaFamily(RunStatus.currentHomeId);
                    }
                    if (activityRef.get().countTime >= 2) {
                        activityRef.get().showTimerDialog();
                    } else {
                        activityRef.get().countTime++;
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.start_wifi_cfg_fail));
                    }
                    MyLog.e(TAG, "启动配网失败");
                    break;
                // Posted when home creation fails or when the share-user request returns nothing.
                case MSG_GET_VERSION_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().setTimeoutTimerStop();
                    if (activityRef.get().countTime >= 2) {
                        activityRef.get().showTimerDialog();
                    } else {
                        activityRef.get().countTime++;
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.start_wifi_cfg_fail));
                    }
                    break;
                case MSG_GET_EMPTY_TUYA:
                    // Share users are notified right away. The user-info refresh and the MQTT
                    // heartbeat run on a worker thread, and the network restart hops back to the
                    // UI thread.
                    activityRef.get().notifyShareUers();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            activityRef.get().isEmptyTuYaDeviceId = true;
                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                            MqttManager.getInstance().getHeart();
                            // True only when the gateway's home was found empty, so pairing
                            // resumes, this time marked as reusing an existing home.
                            if (activityRef.get().isShowTuYa) {
                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityRef.get().isShowTuYa = false;
                                        activityRef.get().gwTuyaDeviceNo = false;
                                        activityRef.get().startNetwork();
                                    }
                                });
                            }
                        }
                    }.start();
                    break;
                case MSG_TUYA_SET_GATEWAY_BINDING:
                    // The lock's answer comes back in handlerBackMsg() as
                    // FUNC_SET_NOTIFICATION_BINDING.
                    activityRef.get().listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentNotificationGwBinding(activityRef.get().lockDevice.getUserIMEI(), (byte) 0));
                    activityRef.get().sendMessage();
                    break;
                case MSG_TUYA_GET_GATEWAY_BINDING:
                    long tuyaHome = activityRef.get().getTuyaHome(activityRef.get().gw);
                    MyLog.i(TAG, "homeid = " + tuyaHome);
                    // No stored home for the gateway: a home is created unless one already exists
                    // from this screen or networkBl is set, in which case pairing starts directly.
                    if (tuyaHome <= 0) { //网关下没有涂鸦设备
                        MyLog.i(TAG, "网关下没有涂鸦设备 familyBl = " + activityRef.get().familyBl + " homeid=" + tuyaHome);
                        if (!activityRef.get().familyBl && !activityRef.get().networkBl) {
                            activityRef.get().createTuyaHome();
                        } else {
                            activityRef.get().startNetwork();
                        }
                    } else {
                        // The home id is stored before the detail query, so startNetwork() and a
                        // later dismissal both use it. A non-positive id in the reply leads to
                        // clearing the extra info and restarting after MSG_GET_EMPTY_TUYA.
                        RunStatus.currentHomeId = tuyaHome;
                        TuyaHomeSdk.newHomeInstance(RunStatus.currentHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                            @Override
                            public void onSuccess(HomeBean bean) {
                                MyLog.i(TAG, " HomeBean bean.getHomeId() = " + bean.getHomeId()
                                        + " bean.getDeviceList" + bean.getDeviceList());
                                MyLog.i(TAG, "查询当前房间信息成功 hotspotWifi = " + activityRef.get().hotspotWifi);
                                if (bean.getHomeId() > 0) { //家庭存在
                                    activityRef.get().gwTuyaDeviceNo = false;
                                    activityRef.get().startNetwork();
                                } else { //走空涂鸦设备的回调
                                    activityRef.get().isShowTuYa = true;
                                    if (activityRef.get().gw != null && activityRef.get().gw.length() > 0) {
                                        activityRef.get().deleteExtraInfo(activityRef.get().gw);
                                    } else {
                                        activityRef.get().deleteExtraInfo(activityRef.get().lockDevice.getDeviceAddr());
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorCode, String error) {
                                MyLog.i(TAG, "查询当前房间信息失败 errorCode = " + errorCode + " errorMsg = " + error);
                                // This is the handler's own sendEmptyMessage, so a failed home
                                // query is counted like any other start failure.
                                sendEmptyMessage(MSG_TUYA_AP_START_FAIL);
                            }
                        });
                    }
                    break;
                case MSG_ONDISCONNECT:
                    // The timer was already stopped in onDisconnect(), so this only closes the
                    // wait dialog and counts the failure.
                    activityRef.get().dismissWaitingDialog();
                    if (activityRef.get().countTime >= 2) {
                        activityRef.get().showTimerDialog();
                    } else {
                        activityRef.get().countTime++;
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.start_wifi_cfg_fail));
                    }
                    break;
            }
        }
    }
}
