/*
 * Settings screen for a Bluetooth lock that shows or hides option rows according to the lock's
 * feature bits and whether the BLE link is ready to send data. Tapping a row either opens a
 * sub-screen or sends a request to the lock, which is built from BlueProfile content and sent
 * through the base class. The base class calls handlerBackMsg with each reply, and the parsed
 * result goes to MyHandler as a message code. MyHandler then dismisses the progress dialog, shows
 * a toast or opens the next screen on the thread that created it. Lock-body replies are also saved
 * to SpUtils so LockBodySettingsActivity can read them.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 蓝牙锁设置界面
 */

public class BtLockSeetingsActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = BtLockSeetingsActivity.class.getSimpleName();
    private RelativeLayout psdRl = null;
    private TextView psdTv = null;
    private View psdView = null;

    private RelativeLayout cardRl = null;
    private TextView cardTv = null;
    private View cardView = null;

    private RelativeLayout fpRl = null;
    private TextView fpTv = null;
    private View fpView = null;

    private RelativeLayout faceRl = null;
    private TextView faceTv = null;
    private View faceView = null;

    private RelativeLayout irisRl = null;
    private TextView irisTv = null;
    private View irisView = null;

    private RelativeLayout veinRl = null;
    private TextView veinTv = null;
    private View veinView = null;

    private RelativeLayout kbRl = null;
    private TextView kbTv = null;
    private View kbView = null;

    private RelativeLayout lockBodyRl = null;
    private TextView lockBodyTv = null;
    private View lockBodyView = null;

    private RelativeLayout wifiSettingsRl = null;
    private TextView wifiSettingsTv = null;
    private View wifiArrawView = null;

    private RelativeLayout sycnTimeRl = null;
    private TextView sycnTimeTv = null;
    private View sycnTimeView = null;

    private RelativeLayout activeRl = null;
    private TextView activeTv = null;
    private View activeView = null;


    private Button backbtn = null;
    private LockDevice lockDevice = null;
    /**
     * Row index of this lock from the caller; it is overwritten in onCreate with a default of 0
     * and only forwarded to WifiSettingsActivity.
     */
    private int position = -1;
    private String gw = null;

    /**
     * Caller's flag from the intent; when true the activation row is shown regardless of the
     * lock's feature mask.
     */
    private boolean isActiveStatus = false;

    /**
     * Set only when the user taps time sync, so a FUNC_SYN_TIME reply arriving at any other time
     * is ignored; volatile so a write on one thread is seen on another.
     */
    private volatile boolean isTimeSync = false;
    /**
     * Gates opening LockBodySettingsActivity: onStart sets it true and the first successful
     * settings reply clears it, so later replies only refresh stored values.
     */
    private volatile boolean isLockSetting = true;
    /**
     * Becomes true when the activation screen returns RESULT_OK; both back paths then pass
     * RESULT_OK on to this screen's caller.
     */
    private volatile boolean activeStatusBl = false;

    /**
     * Request code that onActivityResult matches to tell the activation screen's result apart from
     * the results of other screens.
     */
    private static final int REQUEST_ACTIVE = 0x3E9;

    /**
     * Codes that handlerBackMsg posts to MyHandler; each one selects a case in handleMessage.
     */
    private static final int MSG_SYSN_TIME_SUC = 0x01;
    private static final int MSG_SYSN_TIME_FAIL = 0x02;
    private static final int MSG_GET_ACTIVE_SUC = 0x03;
    private static final int MSG_GET_ACTIVE_FAIL = 0x04;
    private static final int MSG_UPDATE_VIEW = 0x05;
    private static final int MSG_LOCK_BODY_SETTING = 0x06;


    /**
     * Value of data[1] from the activation reply; 0x01 means already activated, and any other
     * value leads to the barcode check.
     */
    private int activeStatus;
    /**
     * Text read from bytes 2..16 of the activation reply, up to the first zero byte; it is empty
     * when byte 2 is zero.
     */
    private String barcode;

    /**
     * Created in onCreate on the UI thread, so the Handler binds to that thread's Looper and every
     * posted message runs there.
     */
    private MyHandler myHandler = null;


    /**
     * Reads the device, position and activation flag from the intent before building views and
     * listeners, because updateView in onStart needs lockDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_lock_seetings);

        lockDevice = getIntent().getParcelableExtra("device");
        position = getIntent().getIntExtra("position", 0);
        isActiveStatus = getIntent().getBooleanExtra("isActiveStatus", false);

        myHandler = new MyHandler(this);
        initView();
        setListerner();
    }

    /**
     * Binds every row, label and arrow view; it must run before setListerner and updateView, which
     * use these fields.
     */
    private void initView() {
        psdRl = findViewById(R.id.rl_psd);
        psdTv = findViewById(R.id.tv_psd);
        psdView = findViewById(R.id.view_psd);

        cardRl = findViewById(R.id.rl_card);
        cardTv = findViewById(R.id.tv_card);
        cardView = findViewById(R.id.view_card);

        fpRl = findViewById(R.id.rl_fp);
        fpTv = findViewById(R.id.tv_fp);
        fpView = findViewById(R.id.view_fp);

        faceRl = findViewById(R.id.rl_face);
        faceTv = findViewById(R.id.tv_face);
        faceView = findViewById(R.id.view_face);

        irisRl = findViewById(R.id.rl_iris);
        irisTv = findViewById(R.id.tv_iris);
        irisView = findViewById(R.id.view_iris);

        veinRl = findViewById(R.id.rl_vein);
        veinTv = findViewById(R.id.tv_vein);
        veinView = findViewById(R.id.view_vein);


        kbRl = findViewById(R.id.rl_kb);
        kbTv = findViewById(R.id.tv_kb);
        kbView = findViewById(R.id.view_kb);

        lockBodyRl = findViewById(R.id.rl_lock_body);
        lockBodyTv = findViewById(R.id.tv_lock_body);
        lockBodyView = findViewById(R.id.view_lock_body);

        wifiSettingsRl = findViewById(R.id.rl_wifi_setting);
        wifiSettingsTv = findViewById(R.id.tv_wifi_setting);
        wifiArrawView = findViewById(R.id.view_wifi_arraw);

        sycnTimeRl = findViewById(R.id.rl_sycn_time);
        sycnTimeTv = findViewById(R.id.tv_sycn_time);
        sycnTimeView = findViewById(R.id.view_sycn_time);

        activeRl = findViewById(R.id.rl_active);
        activeTv = findViewById(R.id.tv_active);
        activeView = findViewById(R.id.view_active);

        backbtn = findViewById(R.id.btn_back);

    }

    /**
     * Re-arms the lock-body gate and refreshes the rows each time the screen becomes visible
     * again, for example after a sub-screen closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isLockSetting = true;
        updateView();
    }

    /**
     * Shows or hides rows from the feature mask, but only while the BLE status is
     * BLE_STATUS_READY_SEND_DATA; in any other state the rows keep their layout defaults or their
     * last state. The gateway lookup at the end runs in every case.
     */
    private void updateView() {
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            sycnTimeRl.setVisibility(View.VISIBLE);
            sycnTimeRl.setClickable(true);
            sycnTimeTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.black));
            sycnTimeView.setBackgroundResource(R.mipmap.arraw);

            // The keyboard row appears only when the FEATURE_BT_KB bit is set.
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_BT_KB) == 0) {
                kbRl.setVisibility(View.GONE);
            } else {
                kbRl.setVisibility(View.VISIBLE);
                kbRl.setClickable(true);
                kbTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.black));
                kbView.setBackgroundResource(R.mipmap.arraw);
            }

            // The Wi-Fi row stays hidden unless at least one of the three bits FEATURE_WIFI,
            // FEATURE_TUYA_T31 or FEATURE_TUYA_WBRU is set.
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_WIFI) == 0 && (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0 && (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) {//WIFI
                wifiSettingsRl.setVisibility(View.GONE);
            } else {
                // A lock shared by another user never shows the network row, even when it has the
                // feature bits.
                if (isSharedDev()) {
                    wifiSettingsRl.setVisibility(View.GONE);
                } else {
                    wifiSettingsRl.setVisibility(View.VISIBLE);
                    wifiSettingsRl.setClickable(true);
                    wifiSettingsTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.black));
                    wifiArrawView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            // For example, with isActiveStatus false and a feature mask of 0x8001, the AND gives
            // 0x8000, which is not zero, so the row is shown; with 0x0001 it is hidden.
            if (isActiveStatus) {
                activeRl.setVisibility(View.VISIBLE);
            } else {
                MyLog.i(TAG, "是否有激活功能 = " + (lockDevice.getFeature() & 0x8000));
                if ((lockDevice.getFeature() & 0x8000) != 0) {
                    activeRl.setVisibility(View.VISIBLE);

                } else {
                    activeRl.setVisibility(View.GONE);

                }
            }
            //是否锁体设置
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_L10_MV) != 0) {
                // A lock with the FEATURE_L10_MV bit hides the lock-body row, and every other lock
                // shows it.
                lockBodyRl.setVisibility(View.GONE);
            } else {
                lockBodyRl.setVisibility(View.VISIBLE);
                lockBodyRl.setClickable(true);
                lockBodyTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.black));
                lockBodyView.setBackgroundResource(R.mipmap.arraw);
            }

        }
        // Refreshes gw from the user's device list so networkWay passes the current bound gateway
        // serial.
        isbGwDevice(lockDevice.getDeviceAddr());

    }

    private void setListerner() {
        psdRl.setOnClickListener(this);
        cardRl.setOnClickListener(this);
        fpRl.setOnClickListener(this);
        faceRl.setOnClickListener(this);
        irisRl.setOnClickListener(this);
        veinRl.setOnClickListener(this);
        kbRl.setOnClickListener(this);
        lockBodyRl.setOnClickListener(this);
        sycnTimeRl.setOnClickListener(this);
        wifiSettingsRl.setOnClickListener(this);
        activeRl.setOnClickListener(this);
        backbtn.setOnClickListener(this);
    }

    /**
     * Finds the first user device whose address matches this lock and returns true when its master
     * user id differs from the logged-in user's id. It returns false when the ids match or no
     * device matches.
     */
    private boolean isSharedDev() {
        for (UserDevice userDevice : RunStatus.userInfo.devices) {
            if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())) {
                if (userDevice.getMasterUserId() != RunStatus.userInfo.id) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Scans the whole list without stopping, so when addresses repeat the last match sets gw. When
     * nothing matches, gw keeps its previous value, which starts as null.
     */
    private void isbGwDevice(String devAddr) {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (devAddr.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                gw = RunStatus.userInfo.devices.get(i).getBoundGwSn();
            }
        }
    }

    /**
     * Returns tuyaHomeId of the first tuyaHjjdDevBeans entry whose sn equals the address. A null
     * address, a null list or no match gives 0, which networkWay treats as no home.
     */
    private long getTuyaDevIdAndHomeId(String devAddr) {
        if (devAddr != null) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans != null) {
                for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                    if (devAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                        return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The credential rows open only while the link is ready to send data. The time, lock-body and
     * activation rows send a request to the lock and show the progress dialog, which the reply's
     * handler message dismisses.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_psd:
                /**
                 * 密码设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(this, PsdConfigActivity.class));
                }
                break;
            case R.id.rl_card:
                /**
                 * IC卡设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(this, IcConfigActivity.class));
                }
                break;
            case R.id.rl_fp:
                /**
                 * 指纹设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(this, FingerPrintConfigActivity.class));
                }
                break;
            case R.id.rl_face:
                /**
                 * 人脸设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(this, FaceConfigActivity.class));
                }
                break;
            case R.id.rl_iris:
                /**
                 * 虹膜设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    startActivity(new Intent(this, IrisConfigActivity.class));
                }
                break;
            case R.id.rl_vein:
                /**
                 * 静脉设置
                 */
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    // The vein row reuses the fingerprint screen, and the isVein extra switches
                    // its mode.
                    Intent intent = new Intent(this, FingerPrintConfigActivity.class);
                    intent.putExtra("isVein", true);
                    startActivity(intent);
                }
                break;
            case R.id.rl_sycn_time:
                /**
                 * 同步时间
                 */
                isTimeSync = true;
                // From here on the reply is handled in handlerBackMsg under FUNC_SYN_TIME, and it
                // is used only while isTimeSync is true.
                pd.show();
                // The time command carries the current lock's user IMEI; requestData frames it
                // into listBytes, which the inherited sendMessage then sends.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetTime(RunStatus.currentLock.getUserIMEI()));
                sendMessage();
                break;
            case R.id.rl_lock_body:
                /**
                 * 锁体设置
                 */
                pd.show();
                // Asks for all lock-body parameters; a successful reply stores them and, the first
                // time after onStart, opens LockBodySettingsActivity.
                byte[] bytes = BlueProfile.getInstance().contentGetLockSettings(RunStatus.currentLock.getUserIMEI());
                listBytes = BlueProfile.getInstance().requestData(bytes);
                sendMessage();
                break;
            case R.id.rl_wifi_setting:
                /**
                 * 网关设置
                 */
                if (Utils.IsHaveInternet(this)) {
                    // Locks with a Tuya WBRU or T31 bit use the gateway or direct network flows,
                    // and every other lock with this row uses the Wi-Fi settings screen. Without
                    // internet a toast is shown and nothing opens.
                    if (((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) || ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0)) {
                        /**
                         * 网关（或者屏）配网模式界面
                         */
                        networkWay();

                    } else {//wifi锁配网
                        Intent intent = new Intent(BtLockSeetingsActivity.this, WifiSettingsActivity.class);
                        intent.putExtra("device", lockDevice);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }

                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.rl_active:
                /**
                 * 激活
                 */
                pd.show();
                // The reply arrives as FUNC_GET_ACTIVATION and leads to either an "already
                // activated" toast, the activation screen or a "no barcode" toast.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
                sendMessage();
                break;

            case R.id.btn_back:
                // Passes on a successful activation so the caller can refresh; otherwise the
                // result code is left unset.
                if (activeStatusBl) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    /**
     * Locks with FEATURE_DIRECTLY_CONFIGURING open the direct network screen, and all others open
     * the gateway mode screen. Both receive gw, and the first boolean is true only when
     * getTuyaDevIdAndHomeId finds a positive home id.
     */
    private void networkWay() {
        if (((lockDevice.getFeature() & ConstantValue.FEATURE_DIRECTLY_CONFIGURING) != 0)) {
            if(getTuyaDevIdAndHomeId(lockDevice.getDeviceAddr()) > 0){
               DeviceDistributionNetworkActivity.startThisActivity(this, lockDevice, gw,true,false);
            } else {
                DeviceDistributionNetworkActivity.startThisActivity(this, lockDevice, gw,false,false);
            }
        } else {
            if(getTuyaDevIdAndHomeId(lockDevice.getDeviceAddr()) > 0){
                DeviceGwNetworkModeActivity.startThisActivity(this, lockDevice, gw,true,false);
            } else {
                DeviceGwNetworkModeActivity.startThisActivity(this, lockDevice, gw,false,false);
            }

        }

    }

    /**
     * Runs after the base class has stored the reply body in data; data[0] is the status, where
     * 0x00 means success and any other value is an error code that is shown through ErrorCode.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // The reply type decides which parser runs, and replies of other types are ignored here.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS == dataType) {
            MyLog.i(TAG, "获取所有锁体相关设置返回");
            // Each field after the status is optional: a shorter reply stores a fixed default for
            // every field it lacks. For example, a 3-byte reply stores bytes 1 and 2 and defaults
            // the rest, such as auto lock 0 and sound level 2.
            if (data[0] == 0x00) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                //密码多重
                if (data.length > 1) {
                    SpUtils.setPsdMulti(this, data[1]);
                } else {
                    SpUtils.setPsdMulti(this, 0);
                }

                //倾斜舌开状态自动释放
                if (data.length > 2) {
                    SpUtils.setInclinedTongueRelease(this, data[2]);
                } else {
                    SpUtils.setInclinedTongueRelease(this, 4);
                }

                //自动上锁时间
                if (data.length > 6) {
                    // Bytes 3..6 form a little-endian auto-lock time. Each byte is masked to its
                    // own position to undo sign extension, so bytes 0x2C,0x01,0x00,0x00 give 0x2C
                    // + 0x0100 = 300.
                    int second = (0x000000FF & (data[3])) + ((data[4] << 8) & 0x0000FFFF)
                            + ((data[5] << 16) & 0x00FFFFFF) + ((data[6] << 24) & 0xFFFFFFFF);
                    MyLog.i(TAG, "自动上锁时间：" + second);
                    SpUtils.setAutoLock(this, second);
                } else {
                    SpUtils.setAutoLock(this, 0);
                }

                // From here most fields are masked with 0xFF so byte values of 0x80 and above stay
                // positive. Bytes 1, 2 and 13..19 are passed unmasked, so such values arrive
                // negative.
                if (data.length > 7) {
                    SpUtils.setBodySensor(this, data[7]&0xFF);
                } else {
                    SpUtils.setBodySensor(this, 1);
                }

                //声音等级
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_FENGMING) != 0) {//蜂鸣
                    // The same byte 8 goes to the buzzer level when FEATURE_FENGMING is set and to
                    // the general sound level otherwise. Both default to 2.
                    if (data.length > 8) {
                        SpUtils.setSountLevelBuzzer(this, data[8]&0xFF);
                    } else {
                        SpUtils.setSountLevelBuzzer(this, 2);
                    }
                } else {//声音等级
                    if (data.length > 8) {
                        SpUtils.setSountLevel(this, data[8]&0xFF);
                    } else {
                        SpUtils.setSountLevel(this, 2);
                    }
                }



                //人脸
                if (data.length > 9) {
                    SpUtils.setFace(this, data[9]&0xFF);
                } else {
                    SpUtils.setFace(this, 1);
                }

                if (data.length > 10) {
                    SpUtils.setSelfFiringLock(this, data[10]&0xFF);
                } else {
                    SpUtils.setSelfFiringLock(this, 0);
                }

                //关门转向
                if (data.length > 11) {
                    SpUtils.setMotorRotationDirection(this, data[11]&0xFF);
                } else {
                    SpUtils.setMotorRotationDirection(this, 0);
                }

                if (data.length > 12) {
                    SpUtils.setInclinedTongueReset(this, data[12]&0xFF);
                } else {
                    SpUtils.setInclinedTongueReset(this, 4);
                }

                //省电模式
                if (data.length > 13) {
                    SpUtils.setPowerMode(this, data[13]);
                } else {
                    SpUtils.setPowerMode(this, 0);
                }

                //门铃动作
                if (data.length > 14) {
                    SpUtils.setActionAfterDoorbell(this, data[14]);
                } else {
                    SpUtils.setActionAfterDoorbell(this, 0);
                }

                //状态
                if (data.length > 15) {
                    SpUtils.setPickStatus(this, data[15]);
                } else {
                    SpUtils.setPickStatus(this, 0);
                }

                //语言
                if (data.length > 16) {
                    SpUtils.setLanguage(this, data[16]);
                } else {
                    SpUtils.setLanguage(this, 0);
                }

                //常态开
                if (data.length > 17) {
                    SpUtils.setKeepOpen(this, data[17]);
                } else {
                    SpUtils.setKeepOpen(this, 0);
                }
                //电机扭力
                if (data.length > 18) {
                    SpUtils.setMotorTorque(this, data[18]);
                } else {
                    SpUtils.setMotorTorque(this, 0);
                }
                //触屏设置
                if (data.length > 19) {
                    SpUtils.setTouching(this, data[19]);
                }else{
                    SpUtils.setTouching(this, 0);
                }
                // LockBodySettingsActivity is started only after every field has been written, so
                // it reads the fresh values.
                if (isLockSetting) {
                    isLockSetting = false;
                    mySendEmptyMessage(MSG_LOCK_BODY_SETTING);
                }

            } else {
                // A failed settings read uses the same message code as a failed activation query,
                // which dismisses the dialog and shows the error text for the status byte.
                Message message = new Message();
                message.what = MSG_GET_ACTIVE_FAIL;
                message.arg1 = data[0] & 0x000000FF;
                mySendMessage(message);
            }
        } else if (ConstantValue.FUNC_SYN_TIME == dataType) {
            // Only replies to a user-started sync are answered. The flag is cleared after one
            // reply, success or failure.
            if (isTimeSync) {
                if (data[0] == 0x00) {
                    MyLog.i(TAG, "同步时间成功");
                    mySendEmptyMessage(MSG_SYSN_TIME_SUC);
                } else {
                    Message message = new Message();
                    message.what = MSG_SYSN_TIME_FAIL;
                    message.arg1 = data[0] & 0x000000FF;
                    mySendMessage(message);
                }
                isTimeSync = false;
            }
        } else if (ConstantValue.FUNC_GET_ACTIVATION == dataType) {
            if (data[0] == 0x00) {
                // data[1] is read as unsigned, so 0x01 means activated.
                activeStatus = (0x000000FF & (data[1]));
                StringBuffer stringBuffer = new StringBuffer();
                // Reads at most 15 bytes as single-byte characters and stops at the first zero, so
                // the bytes 'A','B',0 give "AB".
                for (int i = 2; i < 17; i++) {
                    if (data[i] != 0x00) {
                        stringBuffer.append((char) data[i]);
                    } else {
                        break;
                    }
                }
                // An empty barcode makes MyHandler show the "no barcode" toast instead of opening
                // the activation screen.
                barcode = stringBuffer.toString();
                mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_GET_ACTIVE_FAIL;
                message.arg1 = data[0] & 0x000000FF;
                mySendMessage(message);
            }
        }

    }

    /**
     * Closing Bluetooth, connecting and disconnecting all post MSG_UPDATE_VIEW so updateView runs
     * on the UI thread.
     */
    @Override
    public void blClosed() {
        super.blClosed();
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    @Override
    public void onConnect(BluetoothGatt gatt) {
        super.onConnect(gatt);
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    /**
     * The system back key follows the same rule as the back button: RESULT_OK only after a
     * successful activation.
     */
    @Override
    public void onBackPressed() {
        MyLog.i(TAG, "onBackPressed");
        if (activeStatusBl) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * Dropping queued messages stops replies that are still queued from updating views or opening
     * screens after destroy. The flags go back to their starting values.
     */
    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        isTimeSync = false;
        isLockSetting = true;
        super.onDestroy();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        // Copies the current lock's status into the local device object before the rows are
        // redrawn.
        lockDevice.setStatus(RunStatus.currentLock.getStatus());
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    /**
     * Only REQUEST_ACTIVE is handled here, and only RESULT_OK sets the flag; other request codes
     * go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult");
        if (requestCode == REQUEST_ACTIVE) {
            if (resultCode == RESULT_OK) {
                activeStatusBl = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both helpers do nothing when the handler is null, so callbacks that arrive before onCreate
     * sets it are dropped.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    //handler防止内存泄漏
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued; each
         * message first checks that the activity is still there.
         */
        private WeakReference<BtLockSeetingsActivity> activityRef = null;

        public MyHandler(BtLockSeetingsActivity activity) {
            activityRef = new WeakReference<BtLockSeetingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A collected activity means the screen is gone, so the message is dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SYSN_TIME_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.syn_time_suc));
                    break;
                case MSG_SYSN_TIME_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // Error code 1 from the time command has its own message, and any other code
                    // is shown through ErrorCode's BLE text.
                    if (1 == msg.arg1) {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.syn_time_fail));
                    } else {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    break;
                case MSG_GET_ACTIVE_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_GET_ACTIVE_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // Code 0x01 means already activated, so only a toast is shown; any other code
                    // tries the barcode flow.
                    if (activityRef.get().activeStatus == 0x01) {//0:未激活 1：激活
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.has_actived));
                    } else {
                        if (activityRef.get().barcode != null && activityRef.get().barcode.length() > 0) {
                            // Clears the flag before opening the activation screen, so only that
                            // screen's RESULT_OK can set it again.
                            activityRef.get().activeStatusBl = false;
                            Intent intent = new Intent(activityRef.get(), ActivieDevActivity.class);
                            intent.putExtra("barcode", activityRef.get().barcode);
                            activityRef.get().startActivityForResult(intent, REQUEST_ACTIVE);
                        } else {
                            activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.no_barcode));
                        }
                    }
                    break;
                case MSG_UPDATE_VIEW:
                    activityRef.get().updateView();
                    break;

                case MSG_LOCK_BODY_SETTING:
                    // Opened from the settings reply; the extras carry the device and the reply
                    // length.
                    Intent intent = new Intent(activityRef.get(), LockBodySettingsActivity.class);
                    intent.putExtra("device", activityRef.get().lockDevice);
                    // The reply length tells the next screen how many parameter bytes the lock
                    // actually sent, so it can tell those fields apart from the stored defaults.
                    intent.putExtra("dataLength", activityRef.get().data.length);

                    activityRef.get().startActivity(intent);
                    break;
            }

        }
    }
}
