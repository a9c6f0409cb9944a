// Stands in for the Tuya SDK's device-group bean (the stand-in cloud has no groups).
package com.tuya.smart.sdk.bean;

public class GroupBean {
    public String category;
    public String groupKey;
    public String iconUrl;
    public String meshId;
    public String name;

    public String getCategory() {
        return category;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getName() {
        return name;
    }
}
