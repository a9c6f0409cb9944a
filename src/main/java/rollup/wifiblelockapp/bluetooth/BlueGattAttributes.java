package rollup.wifiblelockapp.bluetooth;

/**
 * GATT layout of the lock: one primary service with a write characteristic (requests, written
 * with response) and a notify characteristic (replies), enabled through the standard CCCD.
 * The three lock UUIDs share one 128-bit base and differ in the first group only.
 */
public class BlueGattAttributes {
    public static final String BL_SERVICE = "5e1a0001-7c3d-4b8e-9f21-6a4d2c8b3e70";
    public static final String BL_WRITE = "5e1a0002-7c3d-4b8e-9f21-6a4d2c8b3e70";
    public static final String BL_NOTIFY = "5e1a0003-7c3d-4b8e-9f21-6a4d2c8b3e70";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
