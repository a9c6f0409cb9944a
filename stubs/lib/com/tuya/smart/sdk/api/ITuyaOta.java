// Stands in for the Tuya SDK's firmware (OTA) object of a device.
package com.tuya.smart.sdk.api;

import com.tuya.smart.standin.TuyaCloud;

public class ITuyaOta {
    private final String devId;

    public ITuyaOta(String devId) {
        this.devId = devId;
    }

    public void getOtaInfo(IGetOtaInfoCallback callback) {
        TuyaCloud.getOtaInfo(devId, callback);
    }
}
