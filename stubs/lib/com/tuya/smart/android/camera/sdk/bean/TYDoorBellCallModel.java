// Stands in for the Tuya camera SDK's doorbell call.
package com.tuya.smart.android.camera.sdk.bean;

public class TYDoorBellCallModel {
    public String devId;
    public String type;
    public String messageId;
    public boolean canceled;
    public boolean answeredBySelf;
    public boolean answeredByOther;
    public boolean hungUp;

    public String getDevId() {
        return devId;
    }

    public String getType() {
        return type;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isAnsweredBySelf() {
        return answeredBySelf;
    }

    public boolean isAnsweredByOther() {
        return answeredByOther;
    }
}
