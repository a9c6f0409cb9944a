// Stands in for the Tuya SDK's Wi-Fi (AP/EZ) pairing run.
package com.tuya.smart.sdk.api;

import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaActivator {
    private final ActivatorBuilder builder;
    private final boolean multi;

    /** multi: keeps waiting after the first device (EZ multi pairing). */
    public ITuyaActivator(ActivatorBuilder builder, boolean multi) {
        this.builder = builder;
        this.multi = multi;
    }

    public void start() {
        TuyaCloud.startActivator(this, builder.token, builder.ssid, builder.timeOut, multi, builder.listener, null);
        TuyaCloud.sendPairing(builder.model.name(), builder.token, builder.ssid, builder.password);
    }

    public void onDestroy() {
        TuyaCloud.stopActivator(this);
    }
}
