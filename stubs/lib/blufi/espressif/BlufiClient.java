// Stand-in for Espressif BluFi: Wi-Fi provisioning client for a device over BLE. The far side of the
// link is a Java object: whatever registered itself for the device's address with setFarSide, or else
// a plain built-in device. Callbacks come on the client's own worker thread.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

public class BlufiClient {
    /** The device end of a BluFi link. Every method runs on the client's worker thread and may block. */
    public interface FarSide {
        BlufiVersionResponse version();

        List<BlufiScanResult> scan();

        /** Applies the settings; returns the device status afterwards, or null when it refuses them. */
        BlufiStatusResponse configure(BlufiConfigureParams params);
    }

    private static final Map<String, FarSide> farSides = new ConcurrentHashMap<>();

    /** Makes side the device at this BLE address (null removes it, so the built-in device answers again). */
    public static void setFarSide(String address, FarSide side) {
        String key = address.toUpperCase(Locale.ENGLISH);
        if (side == null) {
            farSides.remove(key);
        } else {
            farSides.put(key, side);
        }
    }

    private final Context context;
    private final BluetoothDevice device;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile BluetoothGattCallback gattCallback;
    private volatile BlufiCallback blufiCallback;
    private volatile BluetoothGatt gatt;
    private volatile FarSide farSide;
    private volatile boolean connected;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context.getApplicationContext();
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        gattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    /** Largest packet the app wants written to the device (the far side here takes whole frames, so it is not kept). */
    public void setPostPackageLengthLimit(int limit) {
    }

    /** Runs r on the worker thread, in call order; nothing runs once the client is closed. */
    private void post(Runnable r) {
        try {
            worker.execute(r);
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    public void connect() {
        post(new Runnable() {
            @Override
            public void run() {
                FarSide side = farSides.get(device.getAddress().toUpperCase(Locale.ENGLISH));
                farSide = side != null ? side : new BuiltInDevice(context);
                gatt = device.connectGatt(context, false, relay);
                if (gatt == null || !gatt.connect()) {
                    BlufiCallback cb = blufiCallback;
                    if (cb != null) {
                        cb.onError(BlufiClient.this, BlufiCallback.CODE_GATT_ERROR);
                    }
                }
            }
        });
    }

    public void configure(final BlufiConfigureParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                BlufiCallback cb = blufiCallback;
                if (!connected) {
                    if (cb != null) {
                        cb.onPostConfigureParams(BlufiClient.this, BlufiCallback.CODE_GATT_ERROR);
                    }
                    return;
                }
                // The parameters go over the air and the device applies them before it answers.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                BlufiStatusResponse status = farSide.configure(params);
                if (cb == null || blufiCallback == null) {
                    return;
                }
                cb.onPostConfigureParams(BlufiClient.this, status != null ? BlufiCallback.STATUS_SUCCESS
                        : BlufiCallback.CODE_INVALID_DATA);
                if (status != null) {
                    cb.onDeviceStatusResponse(BlufiClient.this, BlufiCallback.STATUS_SUCCESS, status);
                }
            }
        });
    }

    /** Asks the device to drop the link; the GATT callback then hears the disconnection. */
    public void requestCloseConnection() {
        post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null && connected) {
                    connected = false;
                    gatt.disconnect();
                }
            }
        });
    }

    /** Releases the link at once; nothing is reported afterwards. */
    public void close() {
        blufiCallback = null;
        gattCallback = null;
        connected = false;
        worker.shutdownNow();
        if (gatt != null) {
            gatt.close();
        }
    }

    /** Once connected: discover the BluFi service, enable notifications, then read version and scan list. */
    private void prepare(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(BlufiParameter.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyChar.addDescriptor(cccd);
        service.addCharacteristic(writeChar);
        service.addCharacteristic(notifyChar);

        BluetoothGattCallback gc = gattCallback;
        if (gc != null) {
            gc.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS);
        }
        BlufiCallback cb = blufiCallback;
        if (cb == null || !connected) {
            return;
        }
        cb.onGattPrepared(this, g, service, writeChar, notifyChar);
        gc = gattCallback;
        if (gc != null && connected) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gc.onDescriptorWrite(g, cccd, BluetoothGatt.GATT_SUCCESS);
        }
        cb = blufiCallback;
        if (cb != null && connected) {
            cb.onDeviceVersionResponse(this, BlufiCallback.STATUS_SUCCESS, farSide.version());
            List<BlufiScanResult> list = farSide.scan();
            cb.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, list != null ? list : new ArrayList<BlufiScanResult>());
        }
    }

    /** Receives the platform's GATT events for this link and passes them on to the app's callback. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            BluetoothGattCallback gc = gattCallback;
            if (gc != null) {
                gc.onConnectionStateChange(g, status, newState);
            }
            if (connected) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        prepare(g);
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BluetoothGattCallback gc = gattCallback;
            if (gc != null) {
                gc.onMtuChanged(g, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BluetoothGattCallback gc = gattCallback;
            if (gc != null) {
                gc.onCharacteristicWrite(g, c, status);
            }
        }
    };

    /** The device that answers when none registered for the address: it sees the networks the phone sees,
     *  and joins any station network whose password a WPA network would take (empty, or 8 to 63 characters). */
    private static class BuiltInDevice implements FarSide {
        private final Context context;

        BuiltInDevice(Context context) {
            this.context = context;
        }

        @Override
        public BlufiVersionResponse version() {
            return new BlufiVersionResponse(1, 3);
        }

        @Override
        public List<BlufiScanResult> scan() {
            List<BlufiScanResult> list = new ArrayList<>();
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                for (ScanResult r : wm.getScanResults()) {
                    list.add(new BlufiScanResult(r.SSID, r.level));
                }
            } catch (RuntimeException e) {
                // no scan permission: the list stays empty
            }
            return list;
        }

        @Override
        public BlufiStatusResponse configure(BlufiConfigureParams params) {
            if (params.getOpMode() != BlufiParameter.OP_MODE_STA || params.getStaSSIDBytes() == null
                    || params.getStaSSIDBytes().length == 0 || params.getStaSSIDBytes().length > 32) {
                return null;
            }
            String pwd = params.getStaPassword() == null ? "" : params.getStaPassword();
            boolean joined = pwd.isEmpty() || (pwd.length() >= 8 && pwd.length() <= 63);
            return new BlufiStatusResponse(BlufiParameter.OP_MODE_STA,
                    joined ? BlufiStatusResponse.STA_CONNECTED : BlufiStatusResponse.STA_DISCONNECTED,
                    new String(params.getStaSSIDBytes(), StandardCharsets.UTF_8));
        }
    }
}
