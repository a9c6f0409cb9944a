// Stands in for the Tuya SDK's home-list callback.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

import java.util.List;

public interface ITuyaGetHomeListCallback {
    void onSuccess(List<HomeBean> homeBeans);

    void onError(String errorCode, String error);
}
