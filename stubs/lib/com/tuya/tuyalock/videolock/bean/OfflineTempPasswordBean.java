// Stands in for the Tuya lock SDK's generated offline password (or clear code).
package com.tuya.tuyalock.videolock.bean;

public class OfflineTempPasswordBean {
    public String pwd;

    public String getPwd() {
        return pwd;
    }
}
