// Stands in for the Tuya SDK's push settings.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaPush {
    public void getPushStatusByType(PushType type, ITuyaDataCallback<Boolean> callback) {
        TuyaCloud.getPushStatus(type, callback);
    }

    public void setPushStatusByType(PushType type, boolean isOpen, ITuyaDataCallback<Boolean> callback) {
        TuyaCloud.setPushStatus(type, isOpen, callback);
    }

    public void registerDevice(String token, String provider, IResultCallback callback) {
        TuyaCloud.registerPush(token, provider, callback);
    }
}
