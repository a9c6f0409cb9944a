/*
 * Keeps one Bluetooth LE link to a lock and turns the platform's GATT callbacks, which arrive on
 * binder threads, into listener calls on the main thread. connect() first drops any previous link;
 * the callbacks then move bleStatus through connected, service discovery and enabling
 * notifications, ending at ready. To send, a caller loads a packet with getWriteCharacter(),
 * passes it to writeCharacteristic(), and can arm a 10 s reply timer with startReciveTimout().
 * Notified packets are fed to BlueProfileBackData on the main thread, and a finished frame cancels
 * that timer. Disconnect and failure events skip the current-link check, because clear() has
 * already dropped the link before they run.
 */
package rollup.wifiblelockapp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.utils.MyLog;

/**
 * 蓝牙连接管理（单例）：一次只连一把锁。
 * DISCONNECT -> connect() -> CONNECTING -> CONNECTED (services being discovered) ->
 * READY_SEND_DATA (notifications on). Listener calls are posted to the main thread, and only the
 * current link's events reach them. A reply is complete when BlueProfileBackData has assembled a
 * frame from the notifications.
 */
public class BluetoothLeClass {
    private static final String TAG = "BluetoothLeClass";
    public static final int BLE_STATUS_DISCONNECT = 0;
    public static final int BLE_STATUS_CONNECTING = 1;
    public static final int BLE_STATUS_CONNECTED = 2;
    public static final int BLE_STATUS_READY_SEND_DATA = 3;
    /** 发完最后一包后等待回复的时间 */
    private static final long RECEIVE_TIMEOUT = 10000;
    /**
     * When a disconnect carries this status, the connection-failed event is posted right after the
     * disconnect event.
     */
    private static final int GATT_ERROR_133 = 133;
    /**
     * Event codes for post(); disconnect and failure are delivered even when the link they came
     * from is gone.
     */
    private static final int EVENT_CONNECT = 1, EVENT_DISCONNECT = 2, EVENT_SERVICE = 3, EVENT_READ = 4,
            EVENT_BAG_SENT = 5, EVENT_FAILED = 6;

    private static BluetoothLeClass instance = null;
    /**
     * Runs every listener call, the reply timeout and the assembly of packets into frames, so
     * BlueProfileBackData is only fed from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current link; a callback whose gatt is not this one belongs to an old link.
     */
    private BluetoothGatt gatt = null;
    /**
     * Set only once the lock service is found; while it is null, getWriteCharacter() returns null
     * and writes fail.
     */
    private BluetoothGattCharacteristic writeCharacter = null;
    private String address = null;
    /**
     * Volatile because GATT callbacks on binder threads write it while callers on other threads
     * read it.
     */
    private volatile int bleStatus = BLE_STATUS_DISCONNECT;
    private String onlistenTag = null;
    private OnConnectListener onConnectListener;
    private OnDisconnectListener onDisconnectListener;
    private OnServiceDiscoverListener onServiceDiscoverListener;
    private OnDataAvailableListener onDataAvailableListener;
    private OnBagSendSuccess onBagSendSuccess;
    private OnBagReceiveFail onBagReceiveFail;
    private OnConnectionFailed onConnectionFailed;

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /** 收到一帧完整回复，数据在 BlueProfileBackData */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    /** 一包已写出 */
    public interface OnBagSendSuccess {
        void onBagSendSuccessMsg();
    }

    /** 等待回复超时 */
    public interface OnBagReceiveFail {
        void onBagReciveFailMsg();
    }

    /** 连接失败（GATT 133） */
    public interface OnConnectionFailed {
        void OnConnectionFailed();
    }

    public static synchronized BluetoothLeClass getInstance() {
        if (instance == null) {
            instance = new BluetoothLeClass();
        }
        return instance;
    }

    public boolean initialize() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public int getBleStatus() {
        return bleStatus;
    }

    /** The address last passed to connect(). */
    public String getBleDeviceAddress() {
        return address;
    }

    public synchronized boolean connect(String addr) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || addr == null || !BluetoothAdapter.checkBluetoothAddress(addr)) {
            MyLog.w(TAG, "不能连接 " + addr);
            return false;
        }
        // Drops the old link first, so its late callbacks are then treated as stale and never
        // reach the listeners.
        clear();
        address = addr;
        bleStatus = BLE_STATUS_CONNECTING;
        MyLog.i(TAG, "连接 " + addr);
        // With autoConnect false this is a single direct attempt; the outcome arrives through
        // gattCallback.
        gatt = adapter.getRemoteDevice(addr).connectGatt(MainApplication.getInstance(), false, gattCallback);
        if (gatt == null) {
            bleStatus = BLE_STATUS_DISCONNECT;
        }
        return gatt != null;
    }

    /** 断开蓝牙 (no listener is called) */
    public synchronized void clear() {
        handler.removeCallbacks(receiveTimeout);
        BlueProfileBackData.getInstance().reset();
        bleStatus = BLE_STATUS_DISCONNECT;
        writeCharacter = null;
        if (gatt != null) {
            // gatt is nulled before disconnect() and close(), so any callback still coming from
            // the old link fails the g != gatt checks.
            BluetoothGatt g = gatt;
            gatt = null;
            g.disconnect();
            g.close();
        }
    }

    /**
     * Loads the packet into the shared write characteristic and returns it, or returns null when
     * no link is ready.
     */
    public BluetoothGattCharacteristic getWriteCharacter(byte[] packet) {
        BluetoothGattCharacteristic c = writeCharacter;
        if (c != null) {
            c.setValue(packet);
        }
        return c;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt g = gatt;
        // False when there is no link or no characteristic; true only means the write was started,
        // and success is reported later as EVENT_BAG_SENT.
        return g != null && characteristic != null && g.writeCharacteristic(characteristic);
    }

    public void startReciveTimout() {
        // Restarts the timer, so only the latest request's 10 s count; received() cancels it once
        // a full frame arrives.
        handler.removeCallbacks(receiveTimeout);
        handler.postDelayed(receiveTimeout, RECEIVE_TIMEOUT);
    }

    /** true: the exchange is abandoned; false: a new one starts. */
    public void setTimeOut(boolean timedOut) {
        handler.removeCallbacks(receiveTimeout);
        if (timedOut) {
            BlueProfileBackData.getInstance().reset();
        }
    }

    private final Runnable receiveTimeout = new Runnable() {
        @Override
        public void run() {
            MyLog.w(TAG, "等待回复超时");
            // Drops any half-assembled frame so the next reply is read from its head byte.
            BlueProfileBackData.getInstance().reset();
            if (onBagReceiveFail != null) {
                onBagReceiveFail.onBagReciveFailMsg();
            }
        }
    };

    private void post(final BluetoothGatt g, final int event, final BluetoothGattCharacteristic c, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event == EVENT_DISCONNECT || event == EVENT_FAILED) {
                    if (event == EVENT_DISCONNECT && onDisconnectListener != null) {
                        onDisconnectListener.onDisconnect(g);
                    } else if (event == EVENT_FAILED && onConnectionFailed != null) {
                        onConnectionFailed.OnConnectionFailed();
                    }
                    return;
                }
                // The link can change between the callback and this task running on the main
                // thread; such events are dropped.
                if (g != gatt) {
                    return;
                }
                if (event == EVENT_CONNECT && onConnectListener != null) {
                    onConnectListener.onConnect(g);
                } else if (event == EVENT_SERVICE && onServiceDiscoverListener != null) {
                    onServiceDiscoverListener.onServiceDiscover(g);
                } else if (event == EVENT_READ && onDataAvailableListener != null) {
                    onDataAvailableListener.onCharacteristicRead(g, c, status);
                } else if (event == EVENT_BAG_SENT && onBagSendSuccess != null) {
                    onBagSendSuccess.onBagSendSuccessMsg();
                }
            }
        });
    }

    private void received(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value) {
        // Copied here so the posted task keeps this packet's bytes even if the characteristic's
        // value changes before it runs.
        final byte[] packet = value == null ? null : value.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // addPacket() returns false while a frame is still incomplete or when it drops a
                // packet; neither case calls the listener.
                if (g != gatt || !BlueProfileBackData.getInstance().addPacket(packet)) {
                    return;
                }
                handler.removeCallbacks(receiveTimeout);
                if (onDataAvailableListener != null) {
                    onDataAvailableListener.onCharacteristicWrite(g, c);
                }
            }
        });
    }

    private void ready(BluetoothGatt g) {
        bleStatus = BLE_STATUS_READY_SEND_DATA;
        post(g, EVENT_SERVICE, null, 0);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            MyLog.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // A callback from a link that has already been replaced is closed here and ignored.
            if (g != gatt) {
                g.close();
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bleStatus = BLE_STATUS_CONNECTED;
                post(g, EVENT_CONNECT, null, 0);
                // Discovery starts only after CONNECTED is set; onServicesDiscovered continues the
                // setup.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BluetoothLeClass.this) {
                    // Checked again under the lock because connect() or clear() may have swapped
                    // the link since the first check.
                    if (g != gatt) {
                        g.close();
                        return;
                    }
                    clear();
                }
                // Disconnect is reported before the failure, so a 133 status triggers both
                // listeners in that order.
                post(g, EVENT_DISCONNECT, null, 0);
                if (status == GATT_ERROR_133) {
                    post(g, EVENT_FAILED, null, 0);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(UUID.fromString(BlueGattAttributes.BL_SERVICE));
            BluetoothGattCharacteristic notify = service == null ? null
                    : service.getCharacteristic(UUID.fromString(BlueGattAttributes.BL_NOTIFY));
            if (g != gatt || status != BluetoothGatt.GATT_SUCCESS || notify == null
                    || service.getCharacteristic(UUID.fromString(BlueGattAttributes.BL_WRITE)) == null) {
                MyLog.e(TAG, "未发现锁服务 status=" + status);
                // Without the lock service or both characteristics the link is dropped; the
                // following STATE_DISCONNECTED callback clears the state and reports it.
                g.disconnect();
                return;
            }
            writeCharacter = service.getCharacteristic(UUID.fromString(BlueGattAttributes.BL_WRITE));
            // Write with response, so onCharacteristicWrite confirms each packet before the next
            // one is sent.
            writeCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(UUID.fromString(BlueGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            // If the CCCD is missing or its write cannot be started, the link is marked ready at
            // once; otherwise readiness waits for onDescriptorWrite.
            if (cccd == null || !cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !g.writeDescriptor(cccd)) {
                ready(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write's status is not checked; the CONNECTED guard lets ready() run
            // only once per link.
            if (g == gatt && bleStatus == BLE_STATUS_CONNECTED) {
                ready(g);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A failed write posts nothing here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(g, EVENT_BAG_SENT, c, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(g, c, c.getValue());
        }

        // On Android 13 and later the platform calls this overload and passes the value in; the
        // older one above reads it from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(g, c, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(g, EVENT_READ, c, status);
        }
    };

    public void setOnlistenTag(String tag) {
        onlistenTag = tag;
    }

    public String getOnlistenTag() {
        return onlistenTag;
    }

    /**
     * Each kind holds a single listener; a later setter replaces it, and null stops those calls.
     */
    public void setOnConnectListener(OnConnectListener l) {
        onConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        onDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        onServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        onDataAvailableListener = l;
    }

    public void setOnBagSendSuccess(OnBagSendSuccess l) {
        onBagSendSuccess = l;
    }

    /**
     * Sets the listener called by receiveTimeout when no full reply arrives in time.
     */
    public void setOnBagSendFail(OnBagReceiveFail l) {
        onBagReceiveFail = l;
    }

    public void setOnConnectionFailed(OnConnectionFailed l) {
        onConnectionFailed = l;
    }
}
