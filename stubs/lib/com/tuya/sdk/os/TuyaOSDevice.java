// Stands in for the Tuya SDK's device entry point (firmware info).
package com.tuya.sdk.os;

import com.tuya.smart.sdk.api.ITuyaOta;

public final class TuyaOSDevice {
    private TuyaOSDevice() {
    }

    public static ITuyaOta newOTAInstance(String devId) {
        return new ITuyaOta(devId);
    }
}
