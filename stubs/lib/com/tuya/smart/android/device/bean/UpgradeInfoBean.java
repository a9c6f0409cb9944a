// Stands in for the Tuya SDK's firmware-channel info (type 0 is the main module).
package com.tuya.smart.android.device.bean;

public class UpgradeInfoBean {
    public int type;
    public String typeDesc;
    public int upgradeStatus;
    public String version;
    public String currentVersion;
    public int devType;
    public int upgradeType;

    public int getType() {
        return type;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public int getUpgradeStatus() {
        return upgradeStatus;
    }

    public String getVersion() {
        return version;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public int getDevType() {
        return devType;
    }

    public int getUpgradeType() {
        return upgradeType;
    }
}
