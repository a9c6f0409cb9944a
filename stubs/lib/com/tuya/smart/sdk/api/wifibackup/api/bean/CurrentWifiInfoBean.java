// Stands in for the Tuya SDK's current Wi-Fi info of a device.
package com.tuya.smart.sdk.api.wifibackup.api.bean;

public class CurrentWifiInfoBean {
    public String devId;
    public String ssid;
    public String network;
    public int signal;
    public String tId;
    public String hash;
    public String version;
}
