// Stands in for the Tuya lock SDK's video-lock device.
package com.tuya.smart.optimus.lock.api;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaVideoLockDevice {
    private final String devId;

    public ITuyaVideoLockDevice(String devId) {
        this.devId = devId;
    }

    public IVideoLockManager getVideoLockManager() {
        return new IVideoLockManager(devId);
    }

    /** Sends an unlock (open; refused when not confirm) or lock command; DEVICE_NOT_EXIST when the device is unknown. */
    public void remoteLock(boolean open, boolean confirm, IResultCallback callback) {
        TuyaCloud.remoteLock(devId, open, confirm, callback);
    }

    /** The result holds "angle". */
    public void getDevicePhotoRotateAngel(ITuyaResultCallback<JSONObject> callback) {
        TuyaCloud.getRotateAngle(devId, callback);
    }
}
