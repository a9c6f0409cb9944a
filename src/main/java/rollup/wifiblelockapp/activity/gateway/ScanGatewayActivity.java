/*
 * Finds a Wi-Fi gateway over Bluetooth LE, hands it Wi-Fi credentials through BlufiClient, then
 * binds and names it on the server. A scan window of six seconds runs until a device name starts
 * with ConstantValue.WIFI_DEV_PREFIX. A gateway this user already owns ends the screen, unless the
 * "isUpdateWifi" extra asks only for new Wi-Fi. Otherwise the GATT link opens, the phone's own 2.4
 * GHz scan fills a list, and the chosen SSID is sent in two configure passes. Device status and a
 * matching MQTT "/device/urc" message then lead to /iot/bind, /iot/rename and a device refresh.
 * Timers, GATT and network threads reach the UI only through Myhandler or runOnUiThread, and they
 * share mDevice, isScanning, isFreshing, isTestWifi and wifiSetScu.
 */
package rollup.wifiblelockapp.activity.gateway;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * One activity runs the whole flow in three panels: scanRl for the search, wifiRl for the network
 * list and settingRl for progress. Only one is meant to show at a time, and each stage switches
 * them by hand.
 */
public class ScanGatewayActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The MSG_ codes are the what values that Myhandler.handleMessage dispatches on. Timer
     * threads, GATT callbacks, the MQTT callback and HTTP threads all post them, so that UI work
     * and follow-up steps run on the main thread.
     */
    private final static int MSG_STOP_SCAN = 2;
    /**
     * The value is in seconds. startFreshing multiplies it by 1000, so the scan window closes
     * after 6000 ms.
     */
    private final static int SCAN_TIME_SEC = 6;
    private final static int MSG_START_SCAN = 3;
    private final static int MSG_UPDATE_LIST = 4;
    private final static int MSG_STOP_REFRESH = 5;
    private final static int MSG_BIND_FAIL = 6;
    private final static int MSG_UPDATE_WIFI_SUC = 7;
    private final static int MSG_SEND_BIND_TO_RUBY = 8;
    private final static int MSG_SET_WIFI_FAIL = 9;
    private final static int MSG_WIFI_REIGST_FAIL = 10;
    private final static int MSG_HAS_BINDED = 11;
    private final static int MSG_SHOW_WIFI = 12;
    private final static int MSG_BIND_GW_SUC = 13;
    private final static int MSG_MODIFY_SUC = 14;
    /**
     * The value is in seconds. setWifi schedules the configure timeout at 20 * 1000 = 20000 ms,
     * and onPostConfigureParams cancels that timeout when the device answers.
     */
    private static final int WIFI_SET_TIME_OUT = 20;

    /**
     * These two request codes tag the settings screens that openSetting and openLocation start for
     * a result.
     */
    private static final int REQEST_CODE_SET_BLE = 1001;
    private static final int REQEST_CODE_SET_POS = 1002;

    private static final String TAG = "ScanGatewayActivity";

    private Button backBtn = null;
    private RelativeLayout scanRl = null;
    private TextView infoTV = null;
    private Button retryBtn = null;
    private ImageView scanView = null;

    private RelativeLayout wifiRl = null;
    private ListView listView = null;
    private Button inputWifiBtn = null;

    private RelativeLayout settingRl = null;
    private ImageView settingView = null;
    private TextView step1Tv = null;
    private TextView step2Tv = null;
    private TextView step3Tv = null;
    private RelativeLayout scanTimeoutPromptRl =null;
    private RelativeLayout scanTipsRl = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The flag is true from startScan until stopScan. It also means that receiver is registered,
     * so onStop, stopScan and the STATE_ON branch test it before they call unregisterReceiver. It
     * is volatile because scan callbacks and the receiver can read it off the main thread.
     */
    private volatile boolean isScanning = false;
    private Myhandler myhandler = null;
    private WifiListAdapter wifiListAdapter;
    private Timer stopRefreshTimer = null;
    /**
     * The flag marks an open scan window. It is set by startFreshing, and it is cleared by
     * stopFreshing and by the adapter-off branch in Receiver.
     */
    private boolean isFreshing = false;
    private ScanCallback scanCallback21 = null;
    private Receiver receiver = null;// 扫描蓝牙广播接受器

    /**
     * initBl holds the last result of initBluetooth. reInit refreshes it only while
     * mBluetoothAdapter is still null, so a device without BLE support keeps failing without a
     * second check.
     */
    private boolean isInitOk = false;
    private boolean initBl = false;
    private Dialog posDialog = null;
    private Dialog setBtDialog = null;

    /**
     * Only one BlufiClient is kept at a time. connect closes the previous one before it builds the
     * next.
     */
    private BlufiClient mBlufiClient;
    /**
     * The matched gateway is kept here. Once it is set, onStart stops rebuilding and rescanning,
     * stopScan skips the no-result prompt, and mqttUpdate and the HTTP calls use its address.
     */
    private BluetoothDevice mDevice = null;
    /**
     * When true, the flow stops after the gateway confirms station mode on the chosen SSID. In
     * that mode the already-bound check in findGatewayDevice is skipped and no server binding
     * happens.
     */
    private boolean isUpdateWifi = false;
    /**
     * The flag toggles on each successful configure: true means the next success belongs to the
     * first pass, false means it belongs to the second pass with the real password.
     */
    private boolean isTestWifi = true;
    /**
     * This is the one-shot timeout for a configure call. A new one is made per setWifi call, and
     * it is cleared either by onPostConfigureParams or by its own task.
     */
    private Timer setWifiTimer = null;
    /**
     * GattCallback writes this field on a Bluetooth thread and onDestroy reads it on the main
     * thread, hence volatile. It chooses between a polite close request and an outright close.
     */
    private volatile boolean mConnected;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_gateway);
        // The extra is read once here, before any scan, because findGatewayDevice, onItemClick and
        // onDeviceStatusResponse all branch on it.
        isUpdateWifi = getIntent().getBooleanExtra("isUpdateWifi", false);
        initView();
    }

    /**
     * Builds the scan callback, the handler, the Wi-Fi list and the Wi-Fi scan receiver. onStart
     * calls it again on each start while no gateway has been found, so these objects are replaced
     * each time and wifiRecver is registered again.
     */
    private void setDateView() {
        // On API 21 and later, BluetoothLeScanner reports through scanCallback21. Older systems
        // use mLeScanCallback through startLeScan.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            scanCallback21 = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Each LE result, like each legacy LE callback and each classic ACTION_FOUND
                    // broadcast, goes to findGatewayDevice. The name filtering therefore lives in
                    // one place.
                    findGatewayDevice(result.getDevice(), result.getRssi());
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        // The handler is created on the main thread, so it uses the main looper. Every message it
        // handles runs on the UI thread.
        myhandler = new Myhandler(this);

        mWifiList = new ArrayList<ScanResult>();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        receiver = new Receiver();

        initBroadcastReceiver();
    }

    /**
     * Binds the three panels and shows only the search panel. Both frame animations are built once
     * and then reused; the later code only starts and stops them.
     */
    private void initView() {
        scanRl = (RelativeLayout) findViewById(R.id.rl_search);
        infoTV = (TextView) findViewById(R.id.tv_result);
        backBtn = (Button) findViewById(R.id.btn_back);
        retryBtn = (Button) findViewById(R.id.btn_retry);
        scanView = (ImageView) findViewById(R.id.view);
        retryBtn.setVisibility(View.GONE);
        scanRl.setVisibility(View.VISIBLE);

        wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
        listView = (ListView) findViewById(R.id.listeview);
        inputWifiBtn = (Button) findViewById(R.id.btn_input_wifi);
        wifiRl.setVisibility(View.GONE);

        settingRl = (RelativeLayout) findViewById(R.id.rl_setting);
        settingView = (ImageView) findViewById(R.id.view2);
        step1Tv = (TextView) findViewById(R.id.tv2);
        step2Tv = (TextView) findViewById(R.id.tv3);
        step3Tv = (TextView) findViewById(R.id.tv4);

        scanTimeoutPromptRl =(RelativeLayout) findViewById(R.id.rl_scan_timeout_prompt);
        scanTipsRl = (RelativeLayout) findViewById(R.id.rl_scan_tips);

        settingRl.setVisibility(View.GONE);
        if(animation==null) {
            animation = AnimationsContainer.getInstance(R.array.gw_scan_anim, 10).createProgressDialogAnim(settingView);
        }
        if(animationPro == null){
            animationPro = AnimationsContainer.getInstance(R.array.lock_find_anim, 10).createProgressDialogAnim(scanView);
        }
        backBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        inputWifiBtn.setOnClickListener(this);
        scanTipsRl.setOnClickListener(this);
        // The adapter starts empty. Only wifiRecver fills it, after searchWifi triggers a system
        // Wi-Fi scan.
        wifiListAdapter = new WifiListAdapter();
        listView.setAdapter(wifiListAdapter);
        listView.setOnItemClickListener(this);


    }

    private void startFreshing() {
        // The isFreshing guard keeps one scan window at a time. The timer posts MSG_STOP_REFRESH
        // after SCAN_TIME_SEC * 1000 = 6000 ms and clears its own field on the main thread.
        if (!isFreshing) {
            isFreshing = true;
            // A timer from an earlier window may still be pending. Cancelling it keeps it from
            // closing this new window early.
            if (stopRefreshTimer != null) {
                stopRefreshTimer.cancel();
            }
            // The start goes through the handler, so startScan and the animation run on the main
            // thread even when startFreshing is called from the receiver.
            mySendEmptyMessage(MSG_START_SCAN);
            final Timer timer = new Timer();
            stopRefreshTimer = timer;
            stopRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mySendEmptyMessage(MSG_STOP_REFRESH);
                    // Cancelling the Timer after its single run ends the Timer's background
                    // thread.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check clears the field only if no newer timer has been
                            // stored since. A window restarted in the meantime keeps its own
                            // timer.
                            if (stopRefreshTimer == timer) {
                                stopRefreshTimer = null;
                            }
                        }
                    });
                }
            }, SCAN_TIME_SEC * 1000);
        }
    }

    private void stopFreshing() {
        // A queued MSG_START_SCAN is removed first, so a start posted just before this call cannot
        // reopen the scan after the stop.
        myhandler.removeMessages(MSG_START_SCAN);
        MyLog.i(TAG, "isFreshing = "+isFreshing);
        // Nothing else is done unless a window is open, so a second call only repeats the message
        // removal.
        if (isFreshing) {
            stopScan();
            if (stopRefreshTimer != null) {
                stopRefreshTimer.cancel();
                stopRefreshTimer = null;
            }
            isFreshing = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On KitKat and later, the result comes from Settings.Secure.LOCATION_MODE, and a missing
     * setting counts as off. Earlier versions count location as on when the allowed-providers
     * string is non-empty. reInit requires a true result before it scans.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void openLocation() {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQEST_CODE_SET_POS);
    }

    /**
     * The dialog is built once and then reused. The cancel button has no listener, and the other
     * button opens Bluetooth settings through openSetting. showInfo hides the device list and
     * shows the prompt text as well.
     */
    private void showBtDialog() {
        showInfo(R.string.open_BL);
        if (setBtDialog == null) {
            setBtDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                    getString(R.string.open_BL),
                    getString(R.string.cancel),
                    getString(R.string.setting_bl), null, new DialogUtils.DialogButtonClickListener() {

                        @Override
                        public void onClick() {
                            openSetting();
                        }
                    });
        }
        if (setBtDialog != null && !setBtDialog.isShowing()) {
            setBtDialog.show();
        }
    }

    /**
     * This works like showBtDialog, for location. The second button opens the location source
     * settings through openLocation.
     */
    private void showPosDialog() {
        showInfo(R.string.open_pos);
        if (posDialog == null) {
            posDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                    getString(R.string.open_pos),
                    getString(R.string.cancel),
                    getString(R.string.setting_bl), null, new DialogUtils.DialogButtonClickListener() {

                        @Override
                        public void onClick() {
                            // 打开定位
                            openLocation();
                        }

                    });
        }
        if (!posDialog.isShowing()) {
            posDialog.show();
        }
    }

    /**
     * Both callbacks are attached before connect, so no early connection or BlufiClient event
     * arrives unheard. Any older client is closed first, so two GATT links to the gateway are
     * never left open by this method.
     */
    private void connect() {
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
        mBlufiClient = new BlufiClient(getApplicationContext(), mDevice);
        mBlufiClient.setGattCallback(new GattCallback());
        mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
        mBlufiClient.connect();

    }

    /**
     * The method only asks the device to close. The actual teardown arrives as STATE_DISCONNECTED
     * in GattCallback, which closes the gatt there.
     */
    private void disconnectGatt() {
        if (mBlufiClient != null) {
            mBlufiClient.requestCloseConnection();
        }
    }

    /**
     * The checks run only while the screen is on, in this order: get the adapter, make sure
     * Bluetooth is on, make sure location is on, then open a scan window. A failed step shows its
     * own prompt or dialog and stops there. isInitOk becomes true only when every step passes.
     */
    private void reInit() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            isInitOk = false;
            dismissWaitingDialog();
            // The adapter is looked up only once. After that, initBl keeps the first result, so a
            // device without BLE never reaches the enable and location checks.
            if (mBluetoothAdapter == null)
                initBl = initBluetooth();
            if (initBl) {
                if (blEnabled()) {
                    if (isLocationEnabled()) {
                        isInitOk = true;
                        infoTV.setVisibility(View.GONE);
                        retryBtn.setVisibility(View.GONE);
                        startFreshing();
                    } else {
                        showPosDialog();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check depends on mDevice. While no gateway is known, every start, including a return
        // from the settings screens, rebuilds state and rescans. After a match, returning to this
        // screen leaves the GATT and Wi-Fi flow alone.
        if (mDevice == null) {
            setDateView();
            reInit();
        }
    }

    @Override
    protected void onStop() {
        // stopFreshing runs stopScan only while a window is open. The check below catches a scan
        // whose window was already closed, such as after the adapter-off branch, and unregisters
        // its receiver.
        stopFreshing();
        if (isScanning) {
            unregisterReceiver(receiver);
            isScanning = false;
        }
        // Only the scan-related messages are removed. Configure timeouts, bind and rename messages
        // stay queued, so provisioning can finish while the activity is stopped.
        if (myhandler != null) {
            myhandler.removeMessages(MSG_START_SCAN);
            myhandler.removeMessages(MSG_STOP_SCAN);
            myhandler.removeMessages(MSG_UPDATE_LIST);
            myhandler.removeMessages(MSG_STOP_REFRESH);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: the scan first, then wifiRecver and the configure timer, then the
        // handler. Once myhandler is null, mySendEmptyMessage and mySendMessage from late timers
        // or callbacks do nothing.
        dismissWaitingDialog();
        stopFreshing();
        if (wifiRecver != null) {
            unregisterReceiver(wifiRecver);
        }
        if (setWifiTimer != null) {
            setWifiTimer.cancel();
            setWifiTimer = null;
        }
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        if (animationPro != null && animationPro.isRunning()) {
            animationPro.stop();
        }
        isInitOk = false;
        if (setBtDialog != null) {
            if(setBtDialog.isShowing()){
                setBtDialog.dismiss();
            }
            setBtDialog = null;
        }
        if (posDialog != null) {
            if(posDialog.isShowing()){
                posDialog.dismiss();
            }
            posDialog = null;
        }
        // A live GATT link is asked to close, and the client then reports the disconnect through
        // GattCallback. A pending connection is closed outright.
        if (mConnected) {
            disconnectGatt();
        } else if (mBlufiClient != null) {
            mBlufiClient.close();
        }
        // The shared dialog field may hold either the timeout dialog or the bind-success dialog.
        // Both are dismissed here so the window does not outlive the activity.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        if (stopRefreshTimer != null) {
            stopRefreshTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The method acts only while isScanning is true, and it clears the flag in every case. The UI
     * runnable reads mDevice later, on the main thread. When stopFreshing came from a match,
     * findGatewayDevice had already set mDevice, so the "check gateway near" toast and the retry
     * button are skipped. A timeout with no match shows them.
     */
    private void stopScan() {
        MyLog.i(TAG, "stopScan --- isScanning = "+isScanning);
        if (mBluetoothAdapter != null) {
            if (isScanning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.i(TAG, "mDevice = " + (mDevice != null));
                        if (mDevice == null) {
                            showToast(ScanGatewayActivity.this, getString(R.string.check_gw_near));
                            showInfo(R.string.no_search_result);
                            retryBtn.setVisibility(View.VISIBLE);
                            MyLog.i(TAG, "显示重试按钮");
                        }
                    }
                });
                // Classic discovery and the LE scan are both stopped. The broadcast receiver is
                // unregistered between them, matching its registration in startScan.
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                unregisterReceiver(receiver);

                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback21);
                } else {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
        isScanning = false;
    }

    /**
     * The receiver is registered first and isScanning set, then the LE scan starts with no filter
     * in low-latency mode. Every advertiser is reported, and findGatewayDevice picks out gateways
     * by name prefix.
     */
    private void startScan() {
        showInfo(R.string.search_result);
        if (mBluetoothAdapter != null) {
            if (!isScanning) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        retryBtn.setVisibility(View.GONE);
                        infoTV.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                    }
                });
                isScanning = true;
                // Besides the discovery broadcasts, the filter listens for ACTION_STATE_CHANGED,
                // so Bluetooth being turned off or on during the scan reaches Receiver.
                IntentFilter action = new IntentFilter();
                action.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                action.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                action.addAction(BluetoothDevice.ACTION_FOUND);
                action.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(receiver, action);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, scanCallback21);
                } else {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    /**
     * A device counts as a gateway only when its name is non-null and starts with WIFI_DEV_PREFIX.
     * The method can run on a scanner thread. A second matching result that arrives before the
     * scan stops runs connect again, and the first client is closed.
     */
    private void findGatewayDevice(final BluetoothDevice device, int rssi) {
        MyLog.i(TAG, "扫描到蓝牙设备：" + device.getAddress() + "  " + device.getName() + "  rssi=" + rssi);
        if (device.getName() != null && device.getName().startsWith(ConstantValue.WIFI_DEV_PREFIX)) {
            mDevice = device;
            stopFreshing();
            //网关是否绑定
            boolean isBind = false;
            // A gateway counts as bound only if an entry of type TYPE_GW has the same address and
            // its master user is the current user. For example, a matching gateway owned by
            // another account is not counted, and the flow goes on to connect.
            for (UserDevice userDevice : RunStatus.userInfo.devices) {
                if (userDevice.getType() == ConstantValue.TYPE_GW && userDevice.getAddr().equals(device.getAddress()) && userDevice.getMasterUserId() == RunStatus.userInfo.id) {
                    isBind = true;
                    break;
                }
            }
            // Bound and not in update mode: a toast, then finish. In update mode a gateway the
            // user owns is connected as well, so its Wi-Fi can be changed.
            if (isBind && !isUpdateWifi) {
                mySendEmptyMessage(MSG_HAS_BINDED);
            } else {
                connect();
            }
        }

    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            findGatewayDevice(device, rssi);
        }
    };

    /**
     * The list is hidden so the text takes its place. MSG_UPDATE_LIST reverses this when the list
     * should show again.
     */
    private void showInfo(int resId) {
        listView.setVisibility(View.GONE);
        infoTV.setText(resId);
        infoTV.setVisibility(View.VISIBLE);
    }

    /**
     * Both checks always run, so mBluetoothAdapter is assigned even when the BLE feature flag is
     * missing. The result is false if either check fails, and the last failing check sets the
     * message.
     */
    private boolean initBluetooth() {
        boolean flag = true;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showInfo(R.string.not_support_BLE);
            flag = false;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showInfo(R.string.not_support_bl);
            flag = false;
        }
        return flag;
    }

    /**
     * The precondition is a non-null mBluetoothAdapter. reInit and the retry button reach this
     * method only after the adapter has been obtained.
     */
    private boolean blEnabled() {
        boolean flag = true;
        if (!mBluetoothAdapter.isEnabled()) {
            showBtDialog();
            flag = false;
        }
        return flag;
    }

    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // NEW_TASK runs the settings screen in its own task. Any failure to launch is only
        // printed, so the Bluetooth dialog simply stays without effect.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivityForResult(intent, REQEST_CODE_SET_BLE);
        } catch (ActivityNotFoundException i) {
            i.printStackTrace();
        } catch (Exception i) {
            i.printStackTrace();
        }
    }


    /**
     * The handler keeps only a WeakReference to the activity, so queued or delayed messages do not
     * keep a finished activity alive. Each message checks the reference first and is dropped once
     * the activity has been collected.
     */
    private static class Myhandler extends Handler {
        private WeakReference<ScanGatewayActivity> wf;

        public Myhandler(ScanGatewayActivity activity) {
            wf = new WeakReference<ScanGatewayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf == null || wf.get() == null)
                return;
            switch (msg.what) {
                case MSG_STOP_SCAN:
                    if (wf.get().mBluetoothAdapter != null) {
                        wf.get().stopScan();
                    }
                    break;
                // The retry button is hidden and the search animation started before startScan.
                // startScan itself does nothing if a scan is already running.
                case MSG_START_SCAN:
                    if (wf.get().mBluetoothAdapter != null) {
                        wf.get().retryBtn.setVisibility(View.GONE);
                        wf.get().scanView.setVisibility(View.VISIBLE);
                        wf.get().animationPro.start();
                        wf.get().startScan();
                    }
                    break;
                case MSG_UPDATE_LIST:
                    if (wf.get().listView.getVisibility() != View.VISIBLE) {
                        wf.get().listView.setVisibility(View.VISIBLE);
                        wf.get().infoTV.setVisibility(View.GONE);
                    }
                    if (wf.get().wifiListAdapter != null)
                        wf.get().wifiListAdapter.notifyDataSetChanged();
                    break;
                // This branch handles both the six-second timer and the adapter-off branch in
                // Receiver. stopFreshing then calls stopScan, which shows the retry prompt when no
                // gateway was found.
                case MSG_STOP_REFRESH:
                    MyLog.i(TAG, "超时 -- MSG_STOP_REFRESH");
                    wf.get().stopFreshing();
                    if (wf.get().animationPro != null&& wf.get().animationPro.isRunning()) {
                        MyLog.i(TAG, "动画停止 -- animationPro");
                        wf.get().animationPro.stop();
                    }

                    break;
                // arg1 is either a server error code or a value set in this file. -1 marks an
                // empty bind response or one without "status". -2 marks unparsable JSON, a status
                // with neither token nor code, or any failed rename.
                case MSG_BIND_FAIL:
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    wf.get().finish();
                    break;
                case MSG_UPDATE_WIFI_SUC:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;
                case MSG_SHOW_WIFI:
                    wf.get().showWifiSelect();
                    break;
                case MSG_BIND_GW_SUC:
                    wf.get().showBindSucDialog();
                    break;
                // The bind request runs on a new thread because HttpsUtils.sendPostResquest
                // blocks. It posts the gateway address with force=true. A response that has
                // "status" and "token" counts as success, and modifyDeviceName then runs on this
                // same worker thread. Every other outcome posts MSG_BIND_FAIL, which shows a toast
                // and finishes.
                case MSG_SEND_BIND_TO_RUBY:
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("device", wf.get().mDevice.getAddress());
                            map.put("force", "true");
                            String result = HttpsUtils.sendPostResquest(wf.get(), "/iot/bind", map, "UTF-8");
                            MyLog.i(TAG, "BIND_DEVICE result=" + result);
                            if (result != null && result.length() > 0) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(result);
                                    if (json.has("status")) {
                                        if (json.has("token")) {
                                            wf.get().modifyDeviceName();
                                        } else if (json.has("code")) {
                                            int code = json.getInt("code");
                                            Message msg = new Message();
                                            msg.what = MSG_BIND_FAIL;
                                            msg.arg1 = code;
                                            if (wf.get().myhandler != null) {
                                                // sendMessage here belongs to this handler itself.
                                                // The myhandler check keeps messages from being
                                                // queued after onDestroy has set the field to null.
                                                sendMessage(msg);
                                            }
                                        } else {
                                            Message msg = new Message();
                                            msg.what = MSG_BIND_FAIL;
                                            msg.arg1 = -2;
                                            if (wf.get().myhandler != null) {
                                                sendMessage(msg);
                                            }
                                        }
                                    } else {
                                        Message msg = new Message();
                                        msg.what = MSG_BIND_FAIL;
                                        msg.arg1 = -1;
                                        if (wf.get().myhandler != null) {
                                            sendMessage(msg);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Message msg = new Message();
                                    msg.what = MSG_BIND_FAIL;
                                    msg.arg1 = -2;
                                    if (wf.get().myhandler != null) {
                                        sendMessage(msg);
                                    }
                                }
                            } else {
                                Message msg = new Message();
                                msg.what = MSG_BIND_FAIL;
                                msg.arg1 = -1;
                                if (wf.get().myhandler != null) {
                                    sendMessage(msg);
                                }
                            }
                        }
                    }.start();
                    break;
                // Both a configure failure or timeout and a missing registration, after 30 s, end
                // in the same non-cancelable dialog that leads to the gateway guide.
                case MSG_WIFI_REIGST_FAIL:
                case MSG_SET_WIFI_FAIL:
                    wf.get().GwNetworkTimeoutDialog();

                    break;
                case MSG_HAS_BINDED:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.has_binded_the_gw));
                    wf.get().finish();

                    break;
                // The device list refresh and the MQTT heartbeat call run off the main thread.
                // After they return, step 3 is highlighted and MSG_BIND_GW_SUC shows the success
                // dialog on the UI thread.
                case MSG_MODIFY_SUC:
                    new Thread() {
                        @Override
                        public void run() {
                            HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
                            MqttManager.getInstance().getHeart();

                            if (wf.get().myhandler != null) {
                                wf.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wf.get().step3Tv.setTextColor(wf.get().getResources().getColor(R.color.dev_active_text));
                                        sendEmptyMessage(MSG_BIND_GW_SUC);
                                    }
                                });
                            }
                        }
                    }.start();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The list mirrors what wifiRecver last put in the adapter. It is rebuilt in setDateView on
     * every start that has no gateway yet.
     */
    private List<ScanResult> mWifiList;
    private WifiManager mWifiManager;// 定义一个WifiManager对象

    /**
     * Rows recycle convertView. The icon is a lock when capabilities mention WEP, PSK or EAP, and
     * open otherwise. calculateSignalLevel(level, 5) maps RSSI to 0 through 4, and setImageLevel
     * uses that to pick the bars. For example, a strong network shows level 4.
     */
    private class WifiListAdapter extends ArrayAdapter<ScanResult> {
        private LayoutInflater inflater = null;
        private int resource;

        public WifiListAdapter() {
            super(ScanGatewayActivity.this, R.layout.item_wifi_list);
            inflater = LayoutInflater.from(ScanGatewayActivity.this);
            resource = R.layout.item_wifi_list;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }
            ScanResult item = getItem(position);
            TextView nameTV = (TextView) convertView.findViewById(R.id.wifi_name);
            ImageView signalIV = (ImageView) convertView.findViewById(R.id.wifi_signal);
            nameTV.setText(item.SSID);
            int level = WifiManager.calculateSignalLevel(item.level, 5);
            MyLog.d("wifi", "SSID = "+item.SSID+"    level = "+level);
            if (item.capabilities.contains("WEP") || item.capabilities.contains("PSK") || item.capabilities.contains("EAP")) {
                signalIV.setImageResource(R.drawable.wifi_signal_lock);
            } else {
                signalIV.setImageResource(R.drawable.wifi_signal_open);
            }
            signalIV.setImageLevel(level);
            return convertView;
        }
    }

    /**
     * The SSID is sent as UTF-8 bytes, in station mode, with the given password. A fresh 20-second
     * timer is started after configure. If onPostConfigureParams does not cancel it first,
     * MSG_SET_WIFI_FAIL opens the timeout dialog. mBlufiClient must already be connected.
     */
    private void setWifi(String ssid, String pwd) {
        BlufiConfigureParams params = new BlufiConfigureParams();
        byte[] ssidBytes;
        try {
            ssidBytes = ssid.getBytes("UTF-8");
            params.setOpMode(BlufiParameter.OP_MODE_STA);
            params.setStaSSIDBytes(ssidBytes);
            params.setStaPassword(pwd);
            mBlufiClient.configure(params);
            if (setWifiTimer != null) {
                setWifiTimer.cancel();
            }
            setWifiTimer = new Timer();
            setWifiTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mySendEmptyMessage(MSG_SET_WIFI_FAIL);
                    // The timer clears its own field from the Timer thread once it fires, so a
                    // later onPostConfigureParams finds nothing to cancel.
                    setWifiTimer = null;
                }
            }, WIFI_SET_TIME_OUT * 1000);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The security type comes from the capability string. For example, "[WPA2-PSK-CCMP][ESS]"
        // gives "3", "[WEP]" gives "2" and "[ESS]" gives "1". An empty string leaves type at its
        // previous value. The type is used only to allow an empty password for open networks.
        ScanResult result = (ScanResult) parent.getItemAtPosition(position);
        String ssid = result.SSID;
        final String s = result.capabilities;
        if (!TextUtils.isEmpty(s)) {
            if (s.contains("WPA") || s.contains("wpa")) {
                type = "3";
            } else {
                if (s.contains("WEP") || s.contains("wep")) {
                    type = "2";
                } else {
                    type = "1";
                }
            }
        }
        final EditText et = new EditText(this);
        final String wifiSSID = ssid;
        new AlertDialog.Builder(this).setTitle(R.string.input_wifi_psd).setIcon(android.R.drawable.ic_dialog_info).setView(et)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        MyLog.d(TAG, "SSID = " + wifiSSID + "  type = " + type);
                        // An empty password is refused with a toast, unless the network is open
                        // (type "1").
                        if (et.getText().length() > 0 || "1".equals(type)) {
                            // The flag is cleared before a new attempt, so a GATT error during
                            // this attempt sends the UI back to the search panel.
                            wifiSetScu = false;
                            // The picked entry's own frequency decides, so the 2.4 GHz band of a
                            // dual-band name is taken while the phone is on its 5 GHz band.
                            int freq = result.frequency;
                            if(is5GHz(freq)) {
                                showToast(ScanGatewayActivity.this, getString(R.string.not_support_5g));
                            }else {
                                // The chosen SSID and the typed password are stored for the second
                                // configure pass in onPostConfigureParams, and the SSID also for
                                // the status check in onDeviceStatusResponse.
                                wifiSsid = wifiSSID;
                                wifiPsd = et.getText().toString();
                                // 先用测试密码配置一次，回调成功后再下发真实密码
                                setWifi(wifiSSID, "testpassword1234");
                                // The list is swapped for the progress panel. In update mode the
                                // three step labels are hidden, because the server steps do not
                                // run.
                                wifiRl.setVisibility(View.GONE);
                                settingRl.setVisibility(View.VISIBLE);
                                if(isUpdateWifi){
                                    step1Tv.setVisibility(View.GONE);
                                    step2Tv.setVisibility(View.GONE);
                                    step3Tv.setVisibility(View.GONE);
                                }
                                if(!animation.isRunning())
                                    animation.start();
                                // Step 1 is highlighted and steps 2 and 3 reset to the title
                                // colour. onDeviceStatusResponse and MSG_MODIFY_SUC highlight them
                                // later.
                                step1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                                step2Tv.setTextColor(getResources().getColor(R.color.first_level_title));
                                step3Tv.setTextColor(getResources().getColor(R.color.first_level_title));
                            }
                        } else {
                            showToast(ScanGatewayActivity.this, getString(R.string.input_wifi_psd));
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Wi-Fi is switched on if needed, then a scan is requested. Results arrive only as
     * SCAN_RESULTS_AVAILABLE_ACTION in wifiRecver, which fills the list and closes the waiting
     * dialog.
     */
    private void searchWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiManager.startScan();
    }

    private AnimationsContainer.FramesSequenceAnimation animation = null;
    private AnimationsContainer.FramesSequenceAnimation animationPro = null;

    /**
     * The whole of onReceive is wrapped in try/catch, so an exception from findGatewayDevice or
     * from unregistering is only printed.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        // Fall-through is intended: TURNING_OFF is handled as OFF. TURNING_ON
                        // waits for ON, since a scan can only start once the adapter is on.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_OFF");
                        case BluetoothAdapter.STATE_OFF:
                            MyLog.i(TAG, "蓝牙状态改变：STATE_OFF");
                            // isFreshing is cleared before the stop message, so the handler's
                            // stopFreshing skips stopScan. isScanning then stays true and the
                            // receiver stays registered to hear STATE_ON. The STATE_ON branch
                            // unregisters it before startFreshing registers it again.
                            isFreshing = false;
                            mySendEmptyMessage(MSG_STOP_REFRESH);
                            showBtDialog();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            MyLog.i(TAG, "蓝牙状态改变：STATE_ON");
                            // STATE_ON closes the Bluetooth prompt and restarts scanning at once,
                            // without waiting for the user to press retry.
                            if (setBtDialog != null && setBtDialog.isShowing()) {
                                setBtDialog.dismiss();
                            }
                            if (isScanning) {
                                unregisterReceiver(receiver);
                                isScanning = false;
                            }
                            startFreshing();
                            break;
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Log.i(TAG, "ACTION_DISCOVERY_STARTED");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A broadcast without an RSSI value gives 0. The RSSI is only logged in
                    // findGatewayDevice.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    findGatewayDevice(device, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
                    stopScan();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_input_wifi:
                setRefresh();
                break;
            case R.id.btn_retry:
                MyLog.e(TAG, "isScannLock = "+isScannLock);
                if(isScannLock){
                    MyLog.e(TAG, "scanTimeoutPromptRl = isScannLock = "+isScannLock);
                    scanTimeoutPromptRl.setVisibility(View.GONE);
                    scanView.setVisibility(View.VISIBLE);
                    infoTV.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    isScannLock = false;
                    count = 0;
                }
                count++;
                MyLog.e(TAG, "count = "+count);
                if(count > 3){
                    scanView.setVisibility(View.GONE);
                    infoTV.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    scanTimeoutPromptRl.setVisibility(View.VISIBLE);
                    MyLog.e(TAG, "scanTimeoutPromptRl显示");
                    isScannLock = true;
                }else
                if (blEnabled()) {
                    startFreshing();
                }
                break;
            case R.id.rl_scan_tips:
                  /*跳转到网关绑定教程*/
                Intent intent = new Intent(this, GuideGatewayActivity.class);
                intent.putExtra("isUpdateWifi", isUpdateWifi);
                startActivity(intent);
                finish();
                break;
        }
    }


    /**
     * SSIDs that are empty after trimming and entries with a 5 GHz frequency are removed in place.
     * After each removal i is stepped back, so the entry that moved into slot i is checked too.
     * The rest is sorted by signal and copied into both mWifiList and the adapter.
     */
    private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent receiver) {
            String action = receiver.getAction();
            MyLog.d(TAG, "action =  " + action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = mWifiManager.getScanResults();
                for(int i=0;i<results.size();i++){
                    String wifiName = results.get(i).SSID.trim();
                    // Each entry is judged by its own frequency in MHz, so the 2.4 GHz band of a
                    // dual-band name stays listed.
                    int frequency = results.get(i).frequency;
                    MyLog.i(TAG, "获取的WiFi信号强度： "+frequency + " wifi名称：" + wifiName);
                    if(wifiName.equals(null) || wifiName.trim().length() <= 0) {//热点名为空的过滤
                        results.remove(i);
                        i--;
                    }else if(is5GHz(frequency)){//5G的过滤
                        results.remove(i);
                        i--;
                    }
                }
                Collections.sort(results, new Comparator<ScanResult>() {
                    //排序
                    @Override
                    public int compare(ScanResult arg0, ScanResult arg1) {
                        // The order is descending by RSSI. For example, with arg0 at -70 and arg1
                        // at -40 the result is 30, positive, so the -40 network comes first.
                        return (arg1.level - arg0.level);
                    }
                });
                MyLog.d(TAG, "wifi扫描到可用WiFi  " + results.size());
                mWifiList.clear();
                mWifiList.addAll(results);
                wifiListAdapter.clear();
                wifiListAdapter.addAll(results);
                dismissWaitingDialog();
            }
        }
    };

    /**
     * wifiRecver is registered for scan-result broadcasts. setDateView and setRefresh both call
     * this method.
     */
    private void initBroadcastReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiRecver, intent);
    }

    /**
     * GattCallback methods run on a Bluetooth thread. UI work goes through mySendEmptyMessage or
     * runOnUiThread.
     */
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            MyLog.i(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    devAddr, status, newState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    // A successful connection sets mConnected and posts MSG_SHOW_WIFI, which opens
                    // the Wi-Fi list and starts the phone's Wi-Fi scan.
                    case BluetoothProfile.STATE_CONNECTED:
                        mConnected = true;
                        mySendEmptyMessage(MSG_SHOW_WIFI);
                        break;
                    // A clean disconnect, for example after disconnectGatt, closes the gatt object
                    // here and clears mConnected.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        gatt.close();
                        mConnected = false;
                        break;
                }
            } else {
                // On a status error the gatt is always closed. The UI goes back to the search
                // panel with retry only while the Wi-Fi setup is unconfirmed. Once
                // onDeviceStatusResponse has set wifiSetScu, the progress panel stays, so the MQTT
                // and bind steps can continue.
                gatt.close();
                mConnected = false;
                if (!wifiSetScu) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifiRl.setVisibility(View.GONE);
                            settingRl.setVisibility(View.GONE);
                            scanRl.setVisibility(View.VISIBLE);
                            retryBtn.setVisibility(View.VISIBLE);
                        }
                    });


                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            MyLog.i(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MyLog.i(TAG, String.format(Locale.ENGLISH, "Set mtu complete, mtu=%d ", mtu));
            } else {
                // If the MTU request fails, BlufiClient is told to split posted data into packages
                // of at most 20 bytes.
                mBlufiClient.setPostPackageLengthLimit(20);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyLog.i(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            // A failed discovery ends the link. The disconnect then returns through
            // onConnectionStateChange.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MyLog.d(TAG, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
            UUID uuid = descriptor.getUuid();
            UUID charUUID = descriptor.getCharacteristic().getUuid();
            if (uuid.equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)
                    && charUUID.equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                String text = String.format(Locale.ENGLISH, "Set notification enable %s",
                        status == BluetoothGatt.GATT_SUCCESS ? " complete" : " failed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any failed characteristic write drops the connection, which then returns through
            // onConnectionStateChange.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }
    }

    /**
     * The flag is set only in bind mode, once the gateway reports station mode on the chosen SSID.
     * mqttUpdate needs it before it binds, and GattCallback checks it before it resets the UI.
     */
    private boolean wifiSetScu = false;


    private class BlufiCallbackMain extends BlufiCallback {

        /**
         * Each missing piece, whether service, write characteristic or notify characteristic,
         * disconnects at once. When all are present, an MTU of DEFAULT_MTU_LENGTH is requested.
         * The answer comes to onMtuChanged, and a refused request is only logged.
         */
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar,
                                   BluetoothGattCharacteristic notifyChar) {
            if (service == null) {
                MyLog.w(TAG, "Discover service failed");
                gatt.disconnect();
                return;
            }
            if (writeChar == null) {
                MyLog.w(TAG, "Get write characteristic failed");
                gatt.disconnect();
                return;
            }
            if (notifyChar == null) {
                MyLog.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();
                return;
            }
            MyLog.i(TAG, "Discover service and characteristics success");
            int mtu = ConstantValue.DEFAULT_MTU_LENGTH;
            MyLog.d(TAG, "Request MTU " + mtu);
            boolean requestMtu = gatt.requestMtu(mtu);
            if (!requestMtu) {
                MyLog.w(TAG, "Request mtu failed");
                String text = String.format(Locale.ENGLISH,"Request mtu %d failed", mtu);
                MyLog.i(TAG, text);
            }
        }

        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            if (status == STATUS_SUCCESS) {
                MyLog.i(TAG, "Negotiate security complete");
            } else {
                MyLog.i(TAG, "Negotiate security failed， code=" + status);
            }
        }

        /**
         * The pending configure timeout is cancelled first, because the device has answered. For
         * example: the first success, with isTestWifi true, flips it to false, sends the real
         * credentials through setWifi and starts a 30-second registration timeout. The second
         * success flips it back to true. Any failure posts MSG_SET_WIFI_FAIL.
         */
        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            if (setWifiTimer != null) {
                setWifiTimer.cancel();
                setWifiTimer = null;
            }
            if (status == STATUS_SUCCESS) {
                if(isTestWifi){
                    isTestWifi = !isTestWifi;
                    setWifi(wifiSsid, wifiPsd);
                    Myhandler h = myhandler;
                    if (h != null) {
                        // Any older registration timeout is removed before the new 30-second one
                        // is posted, so only the latest deadline counts.
                        if(h.hasMessages(MSG_WIFI_REIGST_FAIL)){
                            h.removeMessages(MSG_WIFI_REIGST_FAIL);
                        }
                        h.sendEmptyMessageDelayed(MSG_WIFI_REIGST_FAIL, 30*1000);
                    }
                }else {
                    isTestWifi = !isTestWifi;

                }

                MyLog.i(TAG, "Post configure params complete");
            } else {
                MyLog.i(TAG, "Post configure params failed, code=" + status);
                mySendEmptyMessage(MSG_SET_WIFI_FAIL);
            }
        }


        /**
         * A status counts only when it names the chosen SSID, or no SSID, and reports station
         * mode; anything else is ignored, and the timeouts then decide. In update mode the result
         * is a success toast and finish. In bind mode the activity subscribes to "/device/urc",
         * sets wifiSetScu, restarts the 30-second registration timeout and highlights step 2.
         */
        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            if (status == STATUS_SUCCESS) {

                String text = String.format("Receive device status response:\n%s", response.generateValidInfo());
                MyLog.i(TAG, text);
                String devWifi = response.getStaSSID();
                if(devWifi==null || devWifi.equals(wifiSsid)){
                    if (response.getOpMode() == BlufiParameter.OP_MODE_STA) {
                        if(isUpdateWifi) {
                            mySendEmptyMessage(MSG_UPDATE_WIFI_SUC);
                        }else {
                            // The subscription comes before the flag and the timeout, so the
                            // gateway's registration message can reach mqttUpdate.
                            MqttManager.getInstance().registMqttListener(null, "/device/urc");
                            wifiSetScu = true;
                            Myhandler h = myhandler;
                            if (h != null) {
                                if(h.hasMessages(MSG_WIFI_REIGST_FAIL)){
                                    h.removeMessages(MSG_WIFI_REIGST_FAIL);
                                }
                                h.sendEmptyMessageDelayed(MSG_WIFI_REIGST_FAIL, 30*1000);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    step2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                                }
                            });

                        }
                    }
                }
            } else {
                String text = String.format("Device status response error, code=" + status);
                MyLog.i(TAG, text);

            }
        }

        /**
         * Results of the gateway's own Wi-Fi scan are only logged. The list shown to the user
         * comes from the phone's scan in wifiRecver.
         */
        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            if (status == STATUS_SUCCESS) {
                StringBuilder msg = new StringBuilder();
                msg.append("Receive device scan result:\n");
                for (BlufiScanResult scanResult : results) {
                    msg.append(scanResult.toString()).append("\n");
                }
                MyLog.i(TAG, msg.toString());

            } else {
                String text = String.format("Device scan result error, code=" + status);
                MyLog.i(TAG, text);

            }
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
            if (status == STATUS_SUCCESS) {
                String text = String.format("Receive device version: %s", response.getVersionString());
                MyLog.i(TAG, text);

            } else {
                String text = String.format("Device version error, code=" + status);
                MyLog.i(TAG, text);

            }
        }

        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            // The bytes are decoded with the platform default charset for logging only. The status
            // decides between "complete" and "failed".
            String dataStr = new String(data);
            String format = "Post data %s %s";
            if (status == STATUS_SUCCESS) {
                String text = String.format(format, dataStr, "complete");
                MyLog.i(TAG, text);

            } else {
                String text = String.format(format, dataStr, "failed");
                MyLog.i(TAG, text);

            }
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            if (status == STATUS_SUCCESS) {
                String customStr = new String(data);
                String text = String.format("Receive custom data:\n%s", customStr);
                MyLog.i(TAG, text);

            } else {
                String text = String.format("Receive custom data error, code=" + status);
                MyLog.i(TAG, text);

            }
        }

        /**
         * BlufiClient errors are only logged. Recovery relies on the configure and registration
         * timeouts, or on GATT callbacks that disconnect.
         */
        @Override
        public void onError(BlufiClient client, int errCode) {
            String err = String.format(Locale.ENGLISH, "Receive error code %d", errCode);
            MyLog.e(TAG, err);

        }
    }

    /**
     * Both fields are set in onItemClick before the first pass. wifiSsid is also compared with the
     * SSID the gateway reports in its status.
     */
    private String wifiSsid = null;
    private String wifiPsd = null;

    /**
     * The value is "1", "2" or "3", set in onItemClick from the capability string. "1" lets an
     * empty password through.
     */
    private String type = null;

    /**
     * 重试次数过多后锁定扫描，显示超时提示
     */
    private boolean isScannLock =false;
    /**
     * This counts consecutive retry presses since the last unlock. It is reset only when a locked
     * prompt is dismissed.
     */
    private int count = 0;

    /**
     * Both helpers drop the message when the handler is null, which is the case after onDestroy.
     * Late callbacks and timers therefore cannot post into a destroyed screen.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgType) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(msgType);
        }
    }

    private Dialog dialog = null;

    /**
     * Any dialog held in the shared field is closed first, then a single-button dialog is shown
     * that cannot be cancelled or closed by an outside tap. Its only button opens the gateway
     * guide with the current update mode and finishes this screen.
     */
    private void GwNetworkTimeoutDialog() {
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        String title = getString(R.string.set_wifi_fail);
        String content = getString(R.string.distr_ntwork_timeout_dialog);

        dialog = DialogUtils.get1ButtonDialog(this, title,
                 content,
                getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(ScanGatewayActivity.this, GuideGatewayActivity.class);
                        intent.putExtra("isUpdateWifi", isUpdateWifi);
                        startActivity(intent);
                        finish();
                    }
                });
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    private String gwAddr = null;
    private String gwName=null;

    /**
     * The rename runs on the bind worker thread and blocks on HTTP. Example: for the address
     * "AA:BB:CC:DD:EE:FF" the colons are removed to give twelve characters, and substring(8) keeps
     * "EEFF", so the name is the my_gw string plus "-EEFF". An empty address gives an empty name.
     */
    private void modifyDeviceName() {
        Message msg = new Message();
        gwAddr = mDevice.getAddress();
        String gwName = gwAddr != null && gwAddr.length() > 0 ?
                getString(R.string.my_gw) + "-" + gwAddr.replace(":", "").substring(gwAddr.replace(":", "").length() - 4) : "";
        MyLog.i(TAG, "设备名：" + gwName);
        this.gwName = gwName;
        HashMap<String, String> map = new HashMap<>();
        map.put("device", mDevice.getAddress());
        map.put("type", "1");
        map.put("name", gwName);
        String result = HttpsUtils.sendPostResquest(this, "/iot/rename", map, "UTF-8");
        MyLog.i(TAG, "PATH_DEVICE_RENAME:" + result);
        if (result != null && result.length() > 0) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("status")) {
                    // Only a status of exactly "success" continues to MSG_MODIFY_SUC. Any other
                    // status reports its "code". If "code" is missing, getInt throws, and the
                    // catch below reports -2 instead.
                    if ("success".equals(json.getString("status"))) { // 修改完成
                        mySendEmptyMessage(MSG_MODIFY_SUC);
                    } else {
                        int code = json.getInt("code");
                        msg.what = MSG_BIND_FAIL;
                        msg.arg1 = code;
                        mySendMessage(msg);
                        MyLog.e(TAG, "修改名称失败，错误码：" + code);
                    }
                } else {
                    msg.what = MSG_BIND_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = MSG_BIND_FAIL;
                msg.arg1 = -2;
                mySendMessage(msg);
            }
        } else { // 连接服务失败
            msg.what = MSG_BIND_FAIL;
            msg.arg1 = -2;
            mySendMessage(msg);
        }
    }

    /**
     * Any showing dialog is dismissed and replaced. The first listener, paired with the "end"
     * label, just finishes. The second resets the panels, opens BindTipsActivity with gwAddr when
     * canAddLock allows it, or shows the limit toast, and then finishes either way.
     */
    private void showBindSucDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                getString(R.string.add_new_gw_suc),
                getString(R.string.end),
                getString(R.string.go_binding_lock), new DialogUtils.DialogButtonClickListener() {

                    @Override
                    public void onClick() {
                        finish();

                    }

                }, new DialogUtils.DialogButtonClickListener() {

                    @Override
                    public void onClick() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(animation.isRunning()){
                                    animation.stop();
                                }
                                settingRl.setVisibility(View.GONE);
                                scanRl.setVisibility(View.VISIBLE);
                                retryBtn.setVisibility(View.VISIBLE);
                            }
                        });


                        if (canAddLock()) {
                            Intent intent = new Intent(ScanGatewayActivity.this, BindTipsActivity.class);
                            intent.putExtra("gwAddr", gwAddr);
                            startActivity(intent);
                        } else {
                            showToast(ScanGatewayActivity.this, getString(R.string.is_max));
                        }
                        finish();

                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * The method counts devices whose master user is the current user and whose type is not
     * TYPE_GW. For example, 3 such devices plus 2 gateways give 3. The result is false once the
     * count reaches MAX_NUMBER_LOCK. A null device list allows adding.
     */
    private boolean canAddLock() {
        if (RunStatus.userInfo.devices != null) {
            int num = 0;
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id) {
                    if (RunStatus.userInfo.devices.get(i).getType() != ConstantValue.TYPE_GW) {
                        num++;
                    }
                }
            }
            if (num >= ConstantValue.MAX_NUMBER_LOCK) {
                return false;
            }
        }
        return true;
    }


    /**
     * This runs from MSG_SHOW_WIFI after the GATT link comes up. The waiting dialog stays until
     * wifiRecver receives scan results and dismisses it.
     */
    private void showWifiSelect() {
        if (!isFinishing()) {
            showWaitingDialog();
        }
        scanRl.setVisibility(View.GONE);
        settingRl.setVisibility(View.GONE);
        wifiRl.setVisibility(View.VISIBLE);
        searchWifi();
    }

    /**
     * Started from the input-Wi-Fi button: a new scan is requested, and notifyDataSetChanged
     * redraws the current list until wifiRecver replaces it. The scan receiver is registered once
     * more.
     */
    private void setRefresh() {
        if (!isFinishing()) {
            showWaitingDialog();
        }
        searchWifi();
        if (wifiListAdapter != null) {
            wifiListAdapter.notifyDataSetChanged();
        }
        initBroadcastReceiver();
    }

    @Override
    public void mqttUpdate(String topic, String s) {
        super.mqttUpdate(topic, s);
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + s);
        // Messages are ignored until a gateway with a non-empty address is known, since the
        // address is what ties a message to this gateway.
        if (mDevice == null || mDevice.getAddress() == null || mDevice.getAddress().length() == 0)
            return;
        // The topic must match "/device/urc" and the payload must contain the gateway's address.
        // Only after wifiSetScu does the registration timeout get cancelled and the bind start.
        // The hasMessages check keeps a repeated message from queueing a second bind while the
        // first is still pending.
        if (topic.contains(MqttUtils.getTopic(null, "/device/urc"))
                && s.contains(mDevice.getAddress())) {
            if(wifiSetScu){
                myhandler.removeMessages(MSG_WIFI_REIGST_FAIL);
                if(!myhandler.hasMessages(MSG_SEND_BIND_TO_RUBY))
                    mySendEmptyMessage(MSG_SEND_BIND_TO_RUBY);

            }
        }

    }

    @Override
    public void mqttDisconnect() {
        super.mqttDisconnect();
    }

    /**
     * Frequencies are in MHz, and both ends are exclusive. For example, 2437 gives false and 5180
     * gives true, while 4900 and 5900 themselves give false.
     */
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
