// Stands in for the Tuya SDK's camera (QR) pairing run.
package com.tuya.smart.sdk.api;

import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.standin.TuyaCloud;

import org.json.JSONException;
import org.json.JSONObject;

public class ITuyaCameraDevActivator {
    private final TuyaCameraActivatorBuilder builder;

    public ITuyaCameraDevActivator(TuyaCameraActivatorBuilder builder) {
        this.builder = builder;
    }

    /** The QR text a camera scans: {"s":ssid,"p":password,"t":token}. */
    public void createQRCode() {
        final String qr;
        try {
            qr = new JSONObject().put("s", builder.ssid).put("p", builder.password).put("t", builder.token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final ITuyaSmartCameraActivatorListener listener = builder.listener;
        if (listener != null) {
            TuyaCloud.post(() -> listener.onQRCodeSuccess(qr));
        }
    }

    public void start() {
        TuyaCloud.startActivator(this, builder.token, builder.ssid, builder.timeOut, false, null, builder.listener);
    }

    public void onDestroy() {
        TuyaCloud.stopActivator(this);
    }
}
