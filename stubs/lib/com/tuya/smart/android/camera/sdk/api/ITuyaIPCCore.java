// Stands in for the Tuya camera SDK's camera core.
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaIPCCore {
    public boolean isLowPowerDevice(String devId) {
        return TuyaCloud.isLowPower(devId);
    }

    public ITuyaSmartCameraP2P createCameraP2P(String devId) {
        return new ITuyaSmartCameraP2P();
    }
}
