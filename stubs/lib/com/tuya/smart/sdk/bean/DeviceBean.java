// Stands in for the Tuya SDK's device bean.
package com.tuya.smart.sdk.bean;

import java.util.Map;

public class DeviceBean {
    public String devId;
    public String name;
    public String gwType;
    public String productId;
    public String uuid;
    public String mac;
    public String ownerId;
    public String uiName = "";
    public String appRnVersion = "";
    public String category;
    public Boolean isOnline;
    public long devAttribute;
    public Map<String, Object> dps;

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public ProductBean getProductBean() {
        ProductBean p = new ProductBean();
        p.category = category;
        return p;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public String getAppRnVersion() {
        return appRnVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getUiName() {
        return uiName;
    }

    public String getUuid() {
        return uuid;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public long getDevAttribute() {
        return devAttribute;
    }

    @Override
    public String toString() {
        return "DeviceBean{devId=" + devId + ", name=" + name + ", productId=" + productId + ", online=" + isOnline + ", dps=" + dps + "}";
    }
}
