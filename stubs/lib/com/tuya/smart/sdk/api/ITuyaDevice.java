// Stands in for the Tuya SDK's single-device object.
package com.tuya.smart.sdk.api;

import com.tuya.smart.standin.TuyaCloud;

public class ITuyaDevice {
    private final String devId;

    public ITuyaDevice(String devId) {
        this.devId = devId;
    }

    public void registerDevListener(IDevListener listener) {
        TuyaCloud.devListener(this, devId, listener);
    }

    public void unRegisterDevListener() {
        TuyaCloud.devListener(this, devId, null);
    }

    /** Sends dps (a JSON object keyed by dp id) to the device. */
    public void publishDps(String dps, IResultCallback callback) {
        TuyaCloud.publishDps(devId, dps, callback);
    }

    public void renameDevice(String name, IResultCallback callback) {
        TuyaCloud.renameDevice(devId, name, callback);
    }

    public void removeDevice(IResultCallback callback) {
        TuyaCloud.removeDevice(devId, callback);
    }

    public void onDestroy() {
        unRegisterDevListener();
    }
}
