// Stands in for the Tuya lock SDK's temporary-password manager.
package com.tuya.smart.optimus.lock.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.standin.TuyaCloud;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;

import java.util.ArrayList;

public class IVideoLockManager {
    private final String devId;

    public IVideoLockManager(String devId) {
        this.devId = devId;
    }

    public void getTempPasswordList(ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>> callback) {
        TuyaCloud.getTempPasswordList(devId, callback);
    }
}
