// Stands in for the Tuya SDK's generic result callback (used by the lock API).
package com.tuya.smart.home.sdk.callback;

public interface ITuyaResultCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
