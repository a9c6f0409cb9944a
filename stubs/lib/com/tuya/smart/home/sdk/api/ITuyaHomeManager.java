// Stands in for the Tuya SDK's home manager.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.standin.TuyaCloud;

import java.util.List;

public class ITuyaHomeManager {
    public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
        // Only name is used here; the SDK also saves location and rooms.
        TuyaCloud.createHome(name, callback);
    }

    public void queryHomeList(ITuyaGetHomeListCallback callback) {
        TuyaCloud.queryHomeList(callback);
    }

    public void registerTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
        TuyaCloud.homeListener(listener, true);
    }

    public void unRegisterTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
        TuyaCloud.homeListener(listener, false);
    }
}
