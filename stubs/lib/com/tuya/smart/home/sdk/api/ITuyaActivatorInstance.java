// Stands in for the Tuya SDK's pairing manager.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaActivatorInstance {
    public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
        TuyaCloud.getActivatorToken(homeId, callback);
    }

    public ITuyaActivator newActivator(ActivatorBuilder builder) {
        return new ITuyaActivator(builder, false);
    }

    public ITuyaActivator newMultiActivator(ActivatorBuilder builder) {
        return new ITuyaActivator(builder, true);
    }

    public ITuyaCameraDevActivator newCameraDevActivator(TuyaCameraActivatorBuilder builder) {
        return new ITuyaCameraDevActivator(builder);
    }
}
