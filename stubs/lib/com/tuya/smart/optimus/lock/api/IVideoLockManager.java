// Stands in for the Tuya lock SDK's temporary-password manager.
package com.tuya.smart.optimus.lock.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.standin.TuyaCloud;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.ArrayList;

public class IVideoLockManager {
    private final String devId;

    public IVideoLockManager(String devId) {
        this.devId = devId;
    }

    public void getTempPasswordList(ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>> callback) {
        TuyaCloud.getTempPasswordList(devId, callback);
    }

    public void getOfflineTempPassword(long effectiveSec, long invalidSec, OfflineTypeEnum type, String countryCode,
                                       String name, String phone, ITuyaResultCallback<OfflineTempPasswordBean> callback) {
        TuyaCloud.offlineTempPassword(devId, effectiveSec, invalidSec, type == OfflineTypeEnum.SINGLE ? 1 : 0, name, callback);
    }

    public void getClearCode(String name, String unlockBindingId, ITuyaResultCallback<OfflineTempPasswordBean> callback) {
        TuyaCloud.clearCode(devId, unlockBindingId, callback);
    }
}
