// Stands in for the Tuya SDK's named cloud API request.
package com.tuya.smart.sdk.api;

import com.tuya.smart.standin.TuyaCloud;

import java.util.Map;

public class ITuyaSmartRequest {
    public <T> void requestWithApiName(String apiName, String version, Map<String, Object> postData, Class<T> cls, ITuyaDataCallback<T> callback) {
        TuyaCloud.request(apiName, postData, cls, callback);
    }
}
