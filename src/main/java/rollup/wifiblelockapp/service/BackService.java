/*
 * Watches whether any activity of the app is started and reacts when the app moves between
 * background and foreground. A thread started in onCreate checks RunStatus.counStartAcitivty every
 * 500 ms and acts only when the result differs from RunStatus.isBackRunning. Going to the
 * background drops the Bluetooth LE link, detaches the MQTT callback, clears the Tuya video device
 * id and fires the static stop listener. Coming back reconnects the link if it was dropped here,
 * rechecks MQTT and opens CheckStatusActivity. A screen-on broadcast also tries the reconnect, and
 * onDestroy ends the loop and clears the login flag.
 */
package rollup.wifiblelockapp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tutk.IOTC.R;

import rollup.wifiblelockapp.activity.CheckStatusActivity;
import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.MyLog;

public class BackService extends Service {
    private String TAG = BackService.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so it is shared across service instances. stopBtConnection sets it only when it
     * drops a live link, and startBtConnection clears it, so a link that was never up is not
     * reconnected.
     */
    private static boolean needReconnectBt;
    private BluetoothLeClass instance;
    /**
     * The loop checks this flag on each pass, so after stopMonitorThread the thread ends within
     * about one 500 ms sleep.
     */
    private boolean runningMonitor = false;

    /**
     * Static, so one listener serves every instance, and each call to the setter replaces the
     * previous one.
     */
    private static stopTime mOnStopTimeListener;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                MyLog.i(TAG, "screen on");
                startBtConnection();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                MyLog.i(TAG, "screen off");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.i(TAG, "-------------BackService onCreate----------");
        // The null checks on mBluetoothAdapter in startBtConnection and stopBtConnection cover the
        // case where getAdapter returns null.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Service.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        instance = BluetoothLeClass.getInstance();
        startMonitorThread();
    }

    public void setOnStopTimeListener(stopTime listener){
        MyLog.i(TAG,"stopTime == "+listener);
        mOnStopTimeListener = listener;
    }
    public interface stopTime{
        void onStopTime();
    }
    @Override
    public void onDestroy() {
        stopMonitorThread();
        MyLog.i(TAG, "-------------BackService onDestroy----------");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startBtConnection() {
        // A reconnect needs every condition: Bluetooth on, a current lock with a non-empty
        // address, a disconnected link, a live main fragment activity, and needReconnectBt set.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && RunStatus.currentLock != null) {
            if (RunStatus.currentLock.getDeviceAddr() != null && RunStatus.currentLock.getDeviceAddr().length() > 0 && instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT
                    && MainApplication.getInstance().hasInstanceOfMainFragmentActivity()) { // 需要重连
                if (needReconnectBt) {
                    // Clearing the flag before connect means that when screen-on and the
                    // foreground switch both call this, only the first issues a connect.
                    needReconnectBt = false;
                    instance.connect(RunStatus.currentLock.getDeviceAddr());
                }
            }
        }
    }

    private void stopBtConnection() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_DISCONNECT) {
                needReconnectBt = true;
                instance.clear(); // 断开蓝牙
            }
        }
    }

    // 监控转入后台、前台事件的线程
    private void startMonitorThread() {
        runningMonitor = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Example: the started-activity count drops from 1 to 0, so tempFlag becomes true
                // while isBackRunning is still false, and the background branch runs once. On
                // later passes the two values match, so nothing happens.
                while (runningMonitor) {
                    boolean tempFlag = isThisAppBackground();
                    if (RunStatus.isBackRunning != tempFlag) {
                        if (tempFlag) {
                            MyLog.i(TAG, getString(R.string.app_name) + "切换到后台运行");
                            stopBtConnection(); // 后台要断开蓝牙连接
                            MqttManager.getInstance().setRollupMqttCallback(null);
                            //activity在后台了就要注销Tuya的开锁推送
                            RunStatus.tuyaDevIdVideo = null;
                            if (mOnStopTimeListener != null){
                                MyLog.i(TAG,"------onStopTime");
                                mOnStopTimeListener.onStopTime();
                            }
                        } else {
                            MyLog.i(TAG, getString(R.string.app_name) + "切换到前台运行");
                            startBtConnection(); // 前台要重新进行蓝牙连接
                            MqttManager.getInstance().mqttCheckConnection();
                        }
                        // Recorded after both branches so that each transition is handled only
                        // once.
                        RunStatus.isBackRunning = tempFlag;

                        if (!RunStatus.isBackRunning && MainApplication.getInstance().getTopActivity() != null) {
                            // 切换到前台运行
                            Intent it = new Intent(BackService.this, CheckStatusActivity.class);
                            // A service is not an activity context, so starting an activity from
                            // it needs FLAG_ACTIVITY_NEW_TASK.
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                        }
                    }
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void stopMonitorThread() {
        runningMonitor = false;
        // CameraDoorbellManager reads this flag and refuses doorbell calls while it is false.
        RunStatus.isLoginStatus = false;
    }

    private boolean isThisAppBackground() {
        // A count of zero means no activity is started, which is taken as the background state.
        return RunStatus.counStartAcitivty == 0;
    }

    public static boolean getIsBackRunning() {
        return RunStatus.isBackRunning;
    }
}
