// Stands in for the Tuya SDK's device data cache.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaHomeDataManager {
    /** Null when the device is unknown or not in a home of the logged-in user. */
    public DeviceBean getDeviceBean(String devId) {
        return TuyaCloud.getDeviceBean(devId);
    }

    public void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback) {
        TuyaCloud.queryDev(devId, callback);
    }
}
