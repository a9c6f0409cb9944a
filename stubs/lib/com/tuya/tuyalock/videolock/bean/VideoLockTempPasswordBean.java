// Stands in for the Tuya lock SDK's temporary-password bean (times in epoch seconds; effective 4 = expired).
package com.tuya.tuyalock.videolock.bean;

public class VideoLockTempPasswordBean {
    public long unlockBindingId;
    public String name;
    public int effective;
    public int opModeType;
    public int opModeSubType;
    public Long effectiveTime;
    public Long invalidTime;
    public OpModeInfo opModeInfo;

    public static class OpModeInfo {
        public boolean hasClearPwd;
    }

    public String getName() {
        return name;
    }

    public long getUnlockBindingId() {
        return unlockBindingId;
    }
}
