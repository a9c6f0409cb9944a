// Stands in for the Tuya camera SDK's entry point.
package com.tuya.smart.android.camera.sdk;

import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;

public final class TuyaIPCSdk {
    private static final ITuyaIPCCore CORE = new ITuyaIPCCore();
    private static final ITuyaIPCDoorbell DOORBELL = new ITuyaIPCDoorbell();

    private TuyaIPCSdk() {
    }

    public static ITuyaIPCCore getCameraInstance() {
        return CORE;
    }

    public static ITuyaIPCDoorbell getDoorbell() {
        return DOORBELL;
    }
}
