// Stands in for the Tuya SDK's Wi-Fi backup manager of a device.
package com.tuya.smart.sdk.api.wifibackup.api;

import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.wifibackup.api.bean.CurrentWifiInfoBean;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaWifiBackup {
    private final String devId;
    private boolean destroyed;

    public ITuyaWifiBackup(String devId) {
        this.devId = devId;
    }

    public void getCurrentWifiInfo(ITuyaDataCallback<CurrentWifiInfoBean> callback) {
        if (!destroyed) {
            TuyaCloud.getCurrentWifiInfo(devId, callback);
        }
    }

    public void onDestroy() {
        destroyed = true;
    }
}
