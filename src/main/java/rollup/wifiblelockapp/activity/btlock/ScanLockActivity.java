/*
 * Scans for nearby Bluetooth LE locks, lists the ones whose manufacturer data has 1 in its second
 * byte, and on a tap either opens BindActivity for the lock or first unbinds it from this account.
 * onStart registers a broadcast receiver and starts a 15-second refresh round. A Timer then posts
 * MSG_STOP_REFRESH to Myhandler, which also turns scan results, list refreshes and network replies
 * into UI changes on the main looper. Found devices are collected in devices, one per address, and
 * shown through MyAdp. For a lock the user already owns, a background thread fetches its share
 * users, startUnbindPro removes it from its recorded Tuya home if any, the server unbind follows,
 * share users are notified over MQTT, and BindActivity is opened.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bluetooth.BlueGattAttributes;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 扫描附近的蓝牙锁
 */
public class ScanLockActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = ScanLockActivity.class.getSimpleName();
    /**
     * Handler message codes. Background threads and the refresh Timer send these so that the view
     * changes they trigger run in Myhandler on the main looper rather than on their own thread.
     */
    private static final int MSG_STOP_SCAN = 2;
    private static final int MSG_START_SCAN = 3;
    private static final int MSG_UPDATE_LIST = 4;
    private static final int MSG_STOP_REFRESH = 5;
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 6;//获取共享设备列表成功
    private static final int MSG_DELETE_LOCK_SUC = 8;//  解绑锁
    private static final int MSG_DELETE_LOCK_FAIL = 9;//  解绑锁
    private static final int MSG_SCANNING_TIMEOUT = 10;//扫描锁超时

    /**
     * Request codes for startActivityForResult; only REQEST_CODE_BIND is checked in
     * onActivityResult, the other two results go to the base class.
     */
    private static final int REQEST_CODE_SET_BLE = 1001;
    private static final int REQEST_CODE_SET_POS = 1002;
    private static final int REQEST_CODE_BIND = 1003;
    /**
     * Length of one refresh round: startFreshing schedules MSG_STOP_REFRESH SCAN_TIME_SEC * 1000 =
     * 15000 ms after it posts the scan start.
     */
    private static final int SCAN_TIME_SEC = 15;//扫描的时间15秒

    private ListView listView = null;
    private TextView infoTV = null;
    private TextView warning = null;

    private Button backBtn = null;
    private Button retryBtn = null;//重试按钮
    private Button freshBtn = null;//刷新按钮
    private ImageView view = null;
    private RelativeLayout scanTipsRl = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while an LE scan is running; startScan returns early when it is set, and stopScan only
     * touches the UI and the scanner when it is set.
     */
    private boolean isScanning = false;
    /**
     * Locks found in the current round, in discovery order; emptied by each startFreshing and set
     * to null in onDestroy, which is why readers check for null.
     */
    private ArrayList<UserDevice> devices = null;
    private MyAdp adp = null;
    private Myhandler myhandler = null;
    /**
     * Timer for the pending end of the current round; replaced on each startFreshing and cancelled
     * and cleared by stopFreshing.
     */
    private Timer stopRefreshTimer = null;
    /**
     * True from a started round until stopFreshing; a second startFreshing returns at once while
     * it is set, so scan and timer are not restarted mid-round.
     */
    private boolean isFreshing = false;
    /**
     * LE scan callback for API 21 and above, built in onCreate; stays null on older devices, where
     * mLeScanCallback is used instead.
     */
    private ScanCallback scanCallback21 = null;
    private Receiver receiver = null;
    private Dialog posDialog = null;
    private Dialog setBtDialog = null;
    private AnimationsContainer.FramesSequenceAnimation animation = null;
    /**
     * Value of the gwAddr extra, passed on unchanged to BindActivity and BindTipsActivity.
     */
    private String gwAddr = null;
    /**
     * Users the tapped lock is shared with; filled by getSharedUser's thread and read by
     * notifyShareUers after the unbind succeeds.
     */
    private ArrayList<String> shareUsers = null;
    /**
     * Address of the tapped lock; it is the key for the Tuya lookup, the server unbind request and
     * the MQTT unbind notice.
     */
    private String sn = null;
    private int position = -1;
    /**
     * Device entry handed to BindActivity once the unbind chain succeeds.
     */
    private UserDevice unbindDevice = null;
    /**
     * Dialog built by showScanningDialog; cancelled in onDestroy if still showing.
     */
    private Dialog dialog = null;

    private RelativeLayout viewRl = null;
    private RelativeLayout scanTimeoutPromptRl = null;

    /**
     * Presses of retry or refresh since the timeout prompt was last hidden; the fourth press shows
     * the prompt instead of scanning.
     */
    private int count = 0;//点击次数
    /**
     * True while the scan-timeout prompt is shown; the next retry or refresh press hides it and
     * resets count before counting itself.
     */
    private boolean isScannLock = false;//是否扫描锁的标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanlock);
        gwAddr = getIntent().getStringExtra("gwAddr");
        listView = (ListView) findViewById(R.id.listview_lock);
        infoTV = (TextView) findViewById(R.id.tv_result);
        warning = (TextView) findViewById(R.id.tv_warning);
        backBtn = (Button) findViewById(R.id.btn_back);
        retryBtn = (Button) findViewById(R.id.btn_retry);
        view = (ImageView) findViewById(R.id.view);
        freshBtn = (Button) findViewById(R.id.btn_fresh);
        viewRl = (RelativeLayout) findViewById(R.id.rl_view);
        scanTimeoutPromptRl = (RelativeLayout) findViewById(R.id.rl_scan_timeout_prompt);
        scanTipsRl = (RelativeLayout) findViewById(R.id.rl_scan_tips);
        shareUsers = new ArrayList<>();
        // Both buttons stay hidden until stopScan picks the one that fits the result of the round.
        freshBtn.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.lock_find_anim, 10).createProgressDialogAnim(view);
        }
        backBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        freshBtn.setOnClickListener(this);
        scanTipsRl.setOnClickListener(this);
        // The API 21 callback is created only where BluetoothLeScanner exists; startScan and
        // stopScan branch on the same level, so they always pair it with the matching API.
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback21 = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Devices without an advertised name are dropped, since the name prefix test
                    // below needs a name.
                    if (result.getDevice().getName() == null) {
                        return;
                    }
                    if (result.getDevice().getName().startsWith(ConstantValue.BLE_LOCK_NAME) || result.getDevice().getName().startsWith(ConstantValue.BLE_LOCK_NAME_1)) {
                        MyLog.i(TAG, "发现设备：" + result.getDevice().getAddress());
                        // The manufacturer data read under this id must be longer than two bytes
                        // and hold 1 at index 1; a three-byte record with 1 at index 1 is added,
                        // one with 0 there or a two-byte record is not.
                        byte[] data = result.getScanRecord().getManufacturerSpecificData(32896);
                        MyLog.i(TAG, "getManufacturerSpecificData:" + Utils.bytesToHexString(data));
                        if (data != null && data.length > 2) {
                            MyLog.i(TAG, "设备" + result.getDevice().getAddress() + "绑定状态：" + data[1]);
                            if (data[1] == 1) {
                                findEm1906Device(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        devices = new ArrayList<>();
        adp = new MyAdp();
        listView.setAdapter(adp);
        listView.setOnItemClickListener(this);

        // The handler is created here on the main thread, so its messages run on the main looper;
        // it holds the activity only weakly.
        myhandler = new Myhandler(this);
        // Registered in onStart and unregistered in onStop.
        receiver = new Receiver();
    }

    private void startAnimal() {
        // Starting is skipped while the animation runs, so repeated scan starts do not restart it.
        if (!animation.isRunning()) {
            animation.start();
        }
    }

    /**
     * Stops the search animation and leaves a final image: search_ok when at least one lock was
     * found, not_find_dev when the list is empty or null.
     */
    private void stopAnimal() {

        if (animation.isRunning()) {
            animation.stop();
        }
        if (devices != null && devices.size() > 0) {
            view.setImageResource(R.mipmap.search_ok);
        } else {
            view.setImageResource(R.mipmap.not_find_dev);
        }
    }

    /**
     * Begins one timed scan round. It checks screen, Bluetooth support, Bluetooth state and
     * location, then posts MSG_START_SCAN and arms a Timer that posts MSG_STOP_REFRESH after 15 s.
     * On a failed check it returns before isFreshing is set, so a later call, such as the one from
     * the STATE_ON broadcast, can start the round.
     */
    private void startFreshing(boolean clearList) {
        if (isFreshing) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off no round starts and isFreshing stays false.
        if (!pm.isScreenOn()) return;
        // The list is emptied here, before any check, so every call starts from an empty list
        // whatever clearList is.
        if (devices != null) {
            devices.clear();
        }
        dismissWaitingDialog();
        boolean initSuccess = true;
        // The adapter is looked up once; after a successful initBluetooth it is reused by later
        // rounds.
        if (mBluetoothAdapter == null) {
            initSuccess = initBluetooth();
        }
        if (!initSuccess) {
            return;
        }

        // Bluetooth and the location setting must both be on; otherwise a dialog points to the
        // matching settings screen and neither scan nor timer is started.
        if (!mBluetoothAdapter.isEnabled()) {
            showBtDialog();
            return;
        } else if (!isLocationEnabled()) {
            showPosDialog();
            return;
        }
        infoTV.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);

        isFreshing = true;
        if (clearList) {
            if (devices != null) {
                devices.clear();
            }
        }
        // A timer left from an earlier round is cancelled so it cannot end this round early.
        if (stopRefreshTimer != null) {
            stopRefreshTimer.cancel();
        }
        // The scan itself starts in the handler; going through a message lets stopFreshing drop a
        // start that has not run yet.
        mySendEmptyMessage(MSG_START_SCAN);
        // The local timer is captured so the task cancels its own Timer even if stopRefreshTimer
        // has been replaced by then; the task runs on the Timer thread, hence the message instead
        // of a direct call.
        final Timer timer = new Timer();
        stopRefreshTimer = timer;
        stopRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_STOP_REFRESH);
                timer.cancel();
            }
        }, SCAN_TIME_SEC * 1000);
    }

    /**
     * Ends the current round: stops the scan and the timer and clears isFreshing. The queued
     * MSG_START_SCAN is removed before the isFreshing check, so it is dropped even when no round
     * is marked active.
     */
    private void stopFreshing() {
        myhandler.removeMessages(MSG_START_SCAN);
        if (!isFreshing) {
            return;
        }
        stopScan();
        if (stopRefreshTimer != null) {
            stopRefreshTimer.cancel();
            stopRefreshTimer = null;
        }
        isFreshing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BindActivity's result is handled here: RESULT_OK closes this screen as well; any
        // other request code goes to the base class.
        if (requestCode == REQEST_CODE_BIND) {
            if (resultCode == RESULT_OK) {
                finish();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isLocationEnabled() {
        // From API 19 the LOCATION_MODE setting is read and any mode other than OFF counts as
        // enabled, with a missing setting counting as disabled; below 19 an enabled location means
        // a non-empty allowed-providers list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void openLocation() {
        // Opens the system location settings; startFreshing runs again from onStart when the user
        // returns.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQEST_CODE_SET_POS);
    }

    /**
     * Shows the Bluetooth hint in infoTV and a two-button dialog whose confirm button opens
     * Bluetooth settings; the dialog is built once, reused, and not shown a second time while
     * visible.
     */
    private void showBtDialog() {
        showInfo(R.string.open_BL);
        if (setBtDialog == null) {
            setBtDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.open_BL),
                    getString(R.string.cancel), getString(R.string.setting_bl), null, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            openSetting();
                        }
                    });
        }
        if (!setBtDialog.isShowing())
            setBtDialog.show();
    }

    /**
     * Same pattern as showBtDialog for the location setting, with its own lazily built dialog
     * whose confirm button calls openLocation.
     */
    private void showPosDialog() {
        showInfo(R.string.open_pos);
        if (posDialog == null) {
            posDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.open_pos),
                    getString(R.string.cancel), getString(R.string.setting_bl), null, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            openLocation();
                        }
                    });
        }
        if (!posDialog.isShowing())
            posDialog.show();
    }

    @Override
    protected void onStart() {
        // The receiver is registered before the first round so Bluetooth state changes during the
        // scan are seen; onStop undoes both, keeping registerReceiver and unregisterReceiver
        // paired.
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
        startFreshing(true);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        stopFreshing();
        // Queued scan, stop, list and refresh messages are dropped so none runs while the screen
        // is hidden; share-list and unbind replies stay queued.
        if (myhandler != null) {
            myhandler.removeMessages(MSG_START_SCAN);
            myhandler.removeMessages(MSG_STOP_SCAN);
            myhandler.removeMessages(MSG_UPDATE_LIST);
            myhandler.removeMessages(MSG_STOP_REFRESH);

        }
        stopAnimal();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // All handler messages are removed so no queued reply touches the destroyed activity; then
        // dialogs are dismissed and both lists released.
        super.onDestroy();
        dismissWaitingDialog();
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
        }
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.cancel();
                dialog = null;
            }

        }
        if (setBtDialog != null) {
            if (setBtDialog.isShowing()) {
                setBtDialog.dismiss();
            }
            setBtDialog = null;
        }
        if (posDialog != null) {
            if (posDialog.isShowing()) {
                posDialog.dismiss();
            }
            posDialog = null;
        }
        if (devices != null) {
            devices.clear();
            devices = null;
        }
        if (shareUsers != null) {
            shareUsers.clear();
            shareUsers = null;
        }

    }

    /**
     * Callback for scans below API 21; it passes every reported device to findEm1906Device without
     * the name and manufacturer-data checks that scanCallback21 applies.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            findEm1906Device(device, rssi);
        }
    };

    /**
     * Does its work only while a scan runs: posts the result layout to the UI thread, cancels
     * classic discovery if it is active, and stops the LE scan through the same API branch
     * startScan used. isScanning is cleared in every case.
     */
    private void stopScan() {
        if (isScanning) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAnimal();
                    // With at least one lock the list and the refresh button are shown; with none,
                    // the warning text and the retry button.
                    if (devices.size() > 0) {
                        retryBtn.setVisibility(View.GONE);
                        warning.setVisibility(View.GONE);
                        freshBtn.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        infoTV.setVisibility(View.VISIBLE);
                        infoTV.setText(getString(R.string.search_result));
                    } else {
                        listView.setVisibility(View.GONE);
                        infoTV.setVisibility(View.GONE);
                        warning.setVisibility(View.VISIBLE);
                        retryBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // getBluetoothLeScanner returns null when Bluetooth is off, so the stop call
                    // is skipped in that case.
                    if (scanner != null)
                        scanner.stopScan(scanCallback21);
                } else {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
        isScanning = false;
    }

    private void startScan() {
        // Needs an adapter and no scan already running; the layout is switched to its scanning
        // state before isScanning is set.
        if (mBluetoothAdapter == null || isScanning) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retryBtn.setVisibility(View.GONE);
                infoTV.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                warning.setVisibility(View.GONE);
                startAnimal();
            }
        });
        isScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Low-latency mode gives the fastest discovery during the short 15 s round.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            ArrayList<ScanFilter> filter = null;

            // From API 26 the scan is filtered to devices advertising the BL_SERVICE UUID; on 21
            // to 25 the filter stays null, so every device reaches scanCallback21, which still
            // applies its name and manufacturer-data checks.
            if (Build.VERSION.SDK_INT >= 26) {
                filter = new ArrayList<>();
                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                String str = BlueGattAttributes.BL_SERVICE;
                filterBuilder.setServiceUuid(ParcelUuid.fromString(str));
                filter.add(filterBuilder.build());
            }
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filter, settings, scanCallback21);
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Adds a device unless its address is already listed, so a lock advertising many times in one
     * round gives one row; seeing the same address three times yields one entry. New entries carry
     * only the address and TYPE_LOCK, and the adapter refresh goes through MSG_UPDATE_LIST so it
     * runs on the handler's looper.
     */
    private void findEm1906Device(final BluetoothDevice device, int rssi) {
        boolean isFind = false;
        for (int i = 0; devices != null && i < devices.size(); i++) {
            if (devices.get(i).getAddr().equals(device.getAddress())) {
                isFind = true;
                break;
            }
        }
        if (!isFind) {
            MyLog.i(TAG, "加入设备：" + device.getAddress() + "  " + device.getName());
            UserDevice ble = new UserDevice();
            if (ble.getAddr() == null || ble.getAddr().trim().equals("")) {
                ble.setAddr(device.getAddress());
            }
            // devices is set to null in onDestroy; if it is null here a new list is made before
            // adding.
            if (devices == null) {
                devices = new ArrayList<>();
            }
            devices.add(devices.size(), ble);
            ble.setType(ConstantValue.TYPE_LOCK);
            mySendEmptyMessage(MSG_UPDATE_LIST);
        }


    }

    /**
     * Replaces the list with a single message in infoTV; used for missing Bluetooth support and
     * the Bluetooth and location hints.
     */
    private void showInfo(int id) {
        listView.setVisibility(View.GONE);
        warning.setVisibility(View.GONE);
        infoTV.setText(id);
        infoTV.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false and shows a message when the device lacks BLE or has no adapter; on success
     * mBluetoothAdapter is set for all later rounds.
     */
    private boolean initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showInfo(R.string.not_support_BLE);
            return false;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showInfo(R.string.not_support_bl);
            return false;
        }
        return true;
    }

    /**
     * Opens the system Bluetooth settings; a missing settings activity or other exception is
     * caught and only logged. Turning Bluetooth on there sends STATE_ON, which starts a new round.
     */
    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivityForResult(intent, REQEST_CODE_SET_BLE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyShareUers() {
        // Sends one MQTT unbind notice per share user to that user's unbind topic, with the lock
        // address sn as content; an empty or null list sends nothing.
        for (int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)), MqttUtils.getContentUnbind(sn));
        }
    }

    /**
     * 连接对应的锁设备
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stops scanning and records the tapped lock, then picks a path: a lock the user owns (not
        // shared to them) is first unbound through getSharedUser and the handler chain; any other
        // lock opens BindActivity in bind mode right away and this screen finishes.
        stopFreshing();
        // The tapped row is kept so the handler can open it when the unbind succeeds.
        this.position = position;
        unbindDevice = devices.get(position);
        sn = devices.get(position).getAddr();
        MyLog.i(TAG, "连接锁地址 = " + sn);
        if (isDeviceLock(sn)) {
            MyLog.i(TAG, "连接的锁是已绑定的锁" + "MasterUserId = " + devices.get(position).getMasterUserId() + " sn = " + sn);
            // The waiting dialog stays up until MSG_DELETE_LOCK_SUC or MSG_DELETE_LOCK_FAIL
            // dismisses it.
            showWaitingStrDialog(getString(R.string.update_data), true, true);
            getSharedUser(devices.get(position).getAddr());
        } else {
            Intent intent = new Intent(this, BindActivity.class);
            intent.putExtra("gwAddr", gwAddr);
            intent.putExtra("device", devices.get(position));
            intent.putExtra("isBindMode", true);
            startActivityForResult(intent, REQEST_CODE_BIND);
            finish();
        }
    }

    //判断连接的锁设备是否连接过
    private boolean isDeviceLock(String sn) {
        // Returns true only if sn matches an address in RunStatus.userInfo.devices whose share
        // owner is empty, meaning a lock owned by this user; a null sn returns false without
        // looking.
        int i = 0;
        for (i = 0; sn != null && i < RunStatus.userInfo.devices.size(); i++) {
            if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr()) && RunStatus.userInfo.devices.get(i).getShareOwner().length() <= 0) {
                MyLog.i(TAG, "连接的锁是已绑定的锁并且不是分享的锁");
                return true;

            }
        }
        MyLog.i(TAG, "连接的锁不是已绑定的锁");
        return false;
    }

    //判断tuya上是否有此锁  获取此锁的tuyahomeid
    private long getTuyaHomeid(String sn) {
        // Linear search of tuyaHjjdDevBeans for an entry with this sn; returns its Tuya home id,
        // or 0 when sn is null or empty, the list is null, or nothing matches.
        int i = 0;
        for (i = 0; sn != null && sn.length() > 0 && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * List adapter over devices; each method treats a null list as zero rows.
     */
    private class MyAdp extends BaseAdapter {
        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return devices != null ? devices.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return devices != null ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused; the ViewHolder keeps the two child views so a
            // reused row skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanLockActivity.this).inflate(R.layout.item_ble_device, null);
                holder = new ViewHolder();
                holder.addrTV = (TextView) convertView.findViewById(R.id.tv_addr);
                holder.icon = convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (devices != null && position < devices.size()) {
                // Entries from findEm1906Device are all TYPE_LOCK and show the lock icon; any
                // other type gets the gateway icon.
                if (devices.get(position).getType() == ConstantValue.TYPE_LOCK) {
                    holder.icon.setBackgroundResource(R.mipmap.icon_off_lock);
                } else {
                    holder.icon.setBackgroundResource(R.mipmap.icon_off_gw);
                }
                holder.addrTV.setText(devices.get(position).getAddr());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView addrTV;
            View icon;

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Retry counts presses: presses one to three each start a new round; the fourth sets
            // count to 4 and shows the timeout prompt instead; the fifth hides the prompt, resets
            // count to 0 and then raises it to 1, so it scans again.
            case R.id.btn_retry:
                MyLog.e(TAG, "isScannLock = " + isScannLock);
                if (isScannLock == true) {
                    MyLog.e(TAG, "scanTimeoutPromptRl = isScannLock = " + isScannLock);
                    scanTimeoutPromptRl.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    warning.setVisibility(View.VISIBLE);
                    infoTV.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    isScannLock = false;
                    count = 0;
                }
                count++;
                MyLog.e(TAG, "count = " + count);
                if (count > 3) {
                    view.setVisibility(View.GONE);
                    warning.setVisibility(View.GONE);
                    infoTV.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    scanTimeoutPromptRl.setVisibility(View.VISIBLE);
                    MyLog.e(TAG, "scanTimeoutPromptRl显示");
                    isScannLock = true;
                } else {
                    startFreshing(true);
                }
                break;
            // Refresh follows the same count rule as retry and also shows the retry button along
            // with the prompt; startFreshing empties the list either way.
            case R.id.btn_fresh:
                if (isScannLock == true) {
                    scanTimeoutPromptRl.setVisibility(View.GONE);
                    retryBtn.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    warning.setVisibility(View.VISIBLE);
                    infoTV.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    isScannLock = false;
                    count = 0;
                }
                count++;
                if (count > 3) {
                    view.setVisibility(View.GONE);
                    warning.setVisibility(View.GONE);
                    infoTV.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    retryBtn.setVisibility(View.VISIBLE);
                    scanTimeoutPromptRl.setVisibility(View.VISIBLE);
                    isScannLock = true;
                } else {
                    startFreshing(false);
                }
                break;
            // The tips row leaves for BindTipsActivity with the same gwAddr and closes this
            // screen.
            case R.id.rl_scan_tips:
                Intent intent = new Intent(this, BindTipsActivity.class);
                intent.putExtra("gwAddr", gwAddr);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * On a new thread posts to /iot/share_devicelist and collects the user of each entry whose sn
     * equals deviceAddr. A success status, even with an empty list, sends
     * MSG_SHARE_DEVICE_LIST_SUC, which starts the unbind; any other result sends
     * MSG_DELETE_LOCK_FAIL with the server code or -2.
     */
    private void getSharedUser(final String deviceAddr) {
        // The list is cleared on the calling thread and the thread fills that same list; the
        // handler reads it only after the success message, which is sent once the loop has
        // finished.
        shareUsers.clear();
        final ArrayList<String> users = shareUsers;
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(true));
                String str = HttpsUtils.sendPostResquest(ScanLockActivity.this, "/iot/share_devicelist", params, "UTF-8");
                MyLog.i(TAG, "PATH_SHARE_DEICE_LIST str-->" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if ("success".equals(jsonObject.getString("status"))) {
                            JSONArray deivceList = jsonObject.getJSONArray("deivcelist");
                            if (deivceList != null && deivceList.length() > 0) {
                                for (int i = 0; i < deivceList.length(); i++) {
                                    JSONObject simplObject = deivceList.getJSONObject(i);
                                    String sn = null;
                                    if (simplObject.has("sn")) {
                                        sn = simplObject.getString("sn");
                                    }
                                    // Entries without an sn, or for another lock, are skipped;
                                    // only matching entries must carry a user field, or the JSON
                                    // error path is taken.
                                    if (sn != null && sn.equals(deviceAddr)) {
                                        String userPhone = simplObject.getString("user");
                                        users.add(userPhone);
                                    }
                                }
                                MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deivceList);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            } else {
                                MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deivceList);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            }
                        } else {//code状态码
                            if (jsonObject.has("code")) {
                                // A non-success status with a code passes that code to the
                                // handler, which turns it into text through ErrorCode; without a
                                // code, -2 is used.
                                int code = Integer.valueOf(jsonObject.getString("code"));
                                Message message = new Message();
                                message.what = MSG_DELETE_LOCK_FAIL;
                                message.arg1 = code;
                                mySendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = MSG_DELETE_LOCK_FAIL;
                                message.arg1 = -2;
                                mySendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Message message = new Message();
                        message.what = MSG_DELETE_LOCK_FAIL;
                        message.arg1 = -2;
                        mySendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.what = MSG_DELETE_LOCK_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
                }
            }
        }.start();
    }

    //解绑已绑定的锁：锁在tuya家庭中时先从tuya移除，否则直接从后台解绑
    private void startUnbindPro() {
        // Runs on the main thread from MSG_SHARE_DEVICE_LIST_SUC, after shareUsers is filled; a
        // home id of 0 means no recorded Tuya home, so the Tuya step is skipped.
        long tuyaHomeid = getTuyaHomeid(sn);
        if (tuyaHomeid > 0) {
            unbindDevFromTuyaAndDelete(tuyaHomeid, false, sn);
        } else {
            unbindToRuby();
        }
    }

    /**
     * Counts the recorded Tuya devices in the given home, finds the Tuya device id and index for
     * sn, drops that entry from RunStatus, then either dismisses the whole home or removes just
     * the device. Every Tuya outcome goes on to unbindToRuby except a device-removal error with an
     * unlisted code.
     */
    private void unbindDevFromTuyaAndDelete(final long tyuaHomeid, boolean isUnbind, String sn) {

        int deviceNum = 0;
        String devId = null;
        int position = -1;
        // 查询tuyahomeid有多少设备 和 要删除设备的deviceid
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == tyuaHomeid) {
                deviceNum++;
            }
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(sn)) {
                devId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                position = i;
            }
        }
        //将此锁从列表中删除
        if (position >= 0) {
            // The local entry is removed before the Tuya call, whatever that call's outcome.
            RunStatus.userInfo.tuyaHjjdDevBeans.remove(position);
        }
        // 该家庭设备数不超过2时直接解散tuya家庭，否则只从家庭中移除设备
        if (deviceNum <= 2) {
            TuyaHomeSdk.newHomeInstance(tyuaHomeid).dismissHome(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    MyLog.i(TAG, "直接移除tuya家庭失败 homeId = " + tyuaHomeid + " code= " + errorCode + " error = " + errorMsg);

                    unbindToRuby();

                }

                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "直接移除tuya家庭成功 homeId = " + tyuaHomeid);

                    unbindToRuby();
                }
            });
        } else { // 从此家庭中移除设备
            if (devId != null) { // tuya有该锁就移除
                TuyaHomeSdk.newDeviceInstance(devId).removeDevice(new IResultCallback() {
                    @Override
                    public void onError(String code, String msg) {
                        MyLog.i(TAG, "从tuya家庭移除设备失败 homeId = " + tyuaHomeid + " errorCode= " + code + " errorMsg = " + msg);
                        //将设备从tuya家庭移除失败
                        if (code.equals("11002") || code.equals("PERMISSION_DENIED")) {

                            unbindToRuby();
                        } else {

                            mySendEmptyMessage(MSG_DELETE_LOCK_FAIL);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        //将设备从tuya家庭移除成功
                        MyLog.i(TAG, "从tuya家庭移除设备成功 homeId = " + tyuaHomeid);

                        unbindToRuby();
                    }
                });
            } else { // tuya没有此锁直接解绑就可以
                // No Tuya device id was found for sn in the list, so only the server unbind is
                // done.
                unbindToRuby();
            }
        }

    }

    /**
     * On a new thread posts the address sn as device to /iot/unbind. A success status, or code 5,
     * sends MSG_DELETE_LOCK_SUC; any other code goes out with MSG_DELETE_LOCK_FAIL, and a missing
     * code, unparsable JSON or an empty reply use -2. The field sn is read when the thread runs,
     * so it must still hold the tapped lock's address.
     */
    private void unbindToRuby() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<>();

                params.put("device", sn);

                String str = HttpsUtils.sendPostResquest(ScanLockActivity.this, "/iot/unbind", params, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject returnObject = new JSONObject(str);

                        if (returnObject.has("status")) {
                            if ("success".equals(returnObject.getString("status"))) {
                                mySendEmptyMessage(MSG_DELETE_LOCK_SUC);
                            } else if (returnObject.has("code")) {
                                int code = Integer.valueOf(returnObject.getString("code"));

                                // 错误码5也按解绑成功处理
                                if (code == 5) {
                                    mySendEmptyMessage(MSG_DELETE_LOCK_SUC);
                                } else {


                                    Message message = new Message();
                                    message.what = MSG_DELETE_LOCK_FAIL;
                                    message.arg1 = code;
                                    mySendMessage(message);
                                }
                            } else {
                                Message message = new Message();
                                message.what = MSG_DELETE_LOCK_FAIL;
                                message.arg1 = -2;
                                mySendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = MSG_DELETE_LOCK_FAIL;
                        message.arg1 = -2;
                        mySendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.what = MSG_DELETE_LOCK_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                }
            }
        }.start();
    }


    /**
     * Runs on the looper of the thread that created it, the main thread in onCreate, and reaches
     * the activity through a WeakReference so queued messages do not keep a finished activity
     * alive; each message is ignored once the reference is cleared.
     */
    private static class Myhandler extends Handler {
        private WeakReference<ScanLockActivity> activityRef = null;

        public Myhandler(ScanLockActivity act) {
            activityRef = new WeakReference<ScanLockActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_START_SCAN:
                    // Resets the title and hides refresh before scanning; with no adapter nothing
                    // else happens.
                    activityRef.get().infoTV.setText(R.string.search_result);
                    activityRef.get().freshBtn.setVisibility(View.GONE);
                    if (activityRef.get().mBluetoothAdapter != null) {
                        activityRef.get().startScan();
                    }
                    break;
                case MSG_STOP_SCAN:
                    if (activityRef.get().mBluetoothAdapter != null) {
                        activityRef.get().stopScan();
                    }
                    break;
                // Sent by the refresh Timer 15 s after the round began.
                case MSG_STOP_REFRESH:
                    activityRef.get().stopFreshing();
                    break;
                case MSG_UPDATE_LIST:
                    // The first found lock switches the screen from a message in infoTV to the
                    // list.
                    if (activityRef.get().listView.getVisibility() != View.VISIBLE) {
                        activityRef.get().listView.setVisibility(View.VISIBLE);
                        activityRef.get().infoTV.setVisibility(View.GONE);
                    }
                    if (activityRef.get().adp != null) {
                        activityRef.get().adp.notifyDataSetChanged();
                    }
                    break;
                case MSG_SHARE_DEVICE_LIST_SUC://获取共享设备列表成功
                    activityRef.get().startUnbindPro();
                    break;
                case MSG_DELETE_LOCK_SUC:  // 移除锁 成功

                    // Last step of the unbind chain: share users are notified before the waiting
                    // dialog closes and BindActivity opens in bind mode, after which this screen
                    // finishes.
                    activityRef.get().notifyShareUers();
                    activityRef.get().dismissWaitingDialog();

                    Intent intent = new Intent(activityRef.get(), BindActivity.class);
                    intent.putExtra("gwAddr", activityRef.get().gwAddr);
                    // The row tapped in onItemClick was kept for this reply.
                    intent.putExtra("device", activityRef.get().unbindDevice);
                    intent.putExtra("isBindMode", true);
                    activityRef.get().startActivityForResult(intent, REQEST_CODE_BIND);
                    activityRef.get().finish();


                    break;
                case MSG_DELETE_LOCK_FAIL: // 移除锁 失败
                    activityRef.get().dismissWaitingDialog();
                    // An empty message, as sent after a Tuya removal error, has arg1 0 and shows
                    // the Tuya error; any nonzero arg1, such as a server code or -2, is turned
                    // into text by ErrorCode.
                    int code = msg.arg1;
                    if (code != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), code));
                    } else {
                        activityRef.get().showToast(activityRef.get(), R.string.error_tuya);
                    }
                    break;
                case MSG_SCANNING_TIMEOUT:
                    activityRef.get().showScanningDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used from background threads and callbacks; the message runs later on the handler's looper,
     * and nothing is sent when myhandler is null.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(what);
        }
    }

    /**
     * Handles the discovery and adapter-state broadcasts registered in onStart. Classic discovery
     * results go through findEm1906Device and a finished discovery stops the scan. Bluetooth
     * turning off ends the round; turning on starts a new round with an empty list, which is how
     * scanning resumes after the user enables Bluetooth from the dialog.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Log.i(TAG, "ACTION_DISCOVERY_STARTED");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing RSSI extra reads as 0; the value is passed on but not stored.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    ScanLockActivity.this.findEm1906Device(device, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
                    ScanLockActivity.this.stopScan();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ScanLockActivity.this.stopFreshing();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            ScanLockActivity.this.startFreshing(true);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception while handling a broadcast is caught and logged here, so it does
                // not leave onReceive.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new one-button dialog on every call and makes it non-cancelable, so back presses
     * and taps outside do not close it; the latest one is kept in dialog for onDestroy.
     */
    private void showScanningDialog() {

        dialog = DialogUtils.get1ButtonDialog(ScanLockActivity.this, getString(R.string.tip), getString(R.string.scanning_lock)
                , getString(R.string.ok), null);
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }


}
