// Stands in for the Tuya camera SDK's doorbell entry point.
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.standin.TuyaCloud;

public class ITuyaIPCDoorbell {
    private static final ITuyaIPCDoorBellManager MANAGER = new ITuyaIPCDoorBellManager();

    public ITuyaIPCDoorBellManager getIPCDoorBellManagerInstance() {
        return MANAGER;
    }

    /** Wakes a low-power camera; it then reports dp 149 = true. */
    public void wirelessWake(String devId) {
        TuyaCloud.wake(devId);
    }
}
