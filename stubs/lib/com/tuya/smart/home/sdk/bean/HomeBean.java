// Stands in for the Tuya SDK's home bean (homeStatus 1 invited, 2 joined).
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class HomeBean {
    public long homeId;
    public String name;
    public int homeStatus;
    public boolean admin;
    public List<DeviceBean> deviceList = new ArrayList<>();

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }

    public int getHomeStatus() {
        return homeStatus;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
