// Stands in for the Tuya camera SDK's doorbell-call manager.
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaIPCDoorBellManager {
    public void addObserver(TuyaSmartDoorBellObserver observer) {
        TuyaCloud.doorbellObserver(observer, true);
    }

    public void removeObserver(TuyaSmartDoorBellObserver observer) {
        TuyaCloud.doorbellObserver(observer, false);
    }

    public void removeAllObservers() {
        TuyaCloud.removeAllDoorbellObservers();
    }

    /** Seconds before an unanswered call is canceled (doorBellCallDidCanceled with isTimeOut true). */
    public void setDoorbellRingTimeOut(int seconds) {
        TuyaCloud.setRingTimeout(seconds);
    }

    /** While true, calls that arrive during an answered call are dropped. */
    public void setIgnoreWhenCalling(boolean ignore) {
        TuyaCloud.setIgnoreWhenCalling(ignore);
    }

    public TYDoorBellCallModel getCallModelByMessageId(String messageId) {
        return TuyaCloud.getCall(messageId);
    }

    /** 0 when answered; -1 unknown call, -2 call over or taken. */
    public int answerDoorBellCall(String messageId) {
        return TuyaCloud.answerCall(messageId);
    }

    public int hangupDoorBellCall(String messageId) {
        return TuyaCloud.hangUpCall(messageId);
    }

    public int refuseDoorBellCall(String messageId) {
        return TuyaCloud.refuseCall(messageId);
    }

    /** Replays a call that arrived by push: observers get doorBellCallDidReceivedFromDevice. */
    public void generateCallModel(String devId, String type, String messageId, long time) {
        TuyaCloud.deliverCall(devId, type, messageId);
    }
}
