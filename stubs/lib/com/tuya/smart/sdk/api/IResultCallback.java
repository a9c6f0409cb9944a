// Stands in for the Tuya SDK's result callback (success or error code).
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
