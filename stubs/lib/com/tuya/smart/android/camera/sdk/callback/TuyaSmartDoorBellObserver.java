// Stands in for the Tuya camera SDK's doorbell-call observer.
package com.tuya.smart.android.camera.sdk.callback;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.sdk.bean.DeviceBean;

public abstract class TuyaSmartDoorBellObserver {
    public void doorBellCallDidReceivedFromDevice(TYDoorBellCallModel model, DeviceBean devBean) {
    }

    public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel model) {
    }

    public void doorBellCallDidHangUp(TYDoorBellCallModel model) {
    }

    public void doorBellCallDidCanceled(TYDoorBellCallModel model, boolean isTimeOut) {
    }
}
