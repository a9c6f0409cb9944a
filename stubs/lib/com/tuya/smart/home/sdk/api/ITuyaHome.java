// Stands in for the Tuya SDK's single-home object.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaHome {
    private final long homeId;

    public ITuyaHome(long homeId) {
        this.homeId = homeId;
    }

    public void getHomeDetail(ITuyaHomeResultCallback callback) {
        TuyaCloud.getHomeDetail(homeId, callback);
    }

    /** Only the owner may dismiss a home; others get PERMISSION_DENIED. */
    public void dismissHome(IResultCallback callback) {
        TuyaCloud.dismissHome(homeId, callback);
    }
}
