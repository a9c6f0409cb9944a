// Stands in for the Tuya home SDK's entry point.
package com.tuya.smart.home.sdk;

import android.app.Application;

import com.tuya.smart.android.user.api.ITuyaUser;
import com.tuya.smart.home.sdk.api.ITuyaActivatorInstance;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.home.sdk.api.ITuyaHomeManager;
import com.tuya.smart.home.sdk.api.ITuyaHomeMember;
import com.tuya.smart.home.sdk.api.ITuyaPush;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartRequest;
import com.tuya.smart.sdk.api.wifibackup.api.ITuyaWifiBackup;
import com.tuya.smart.standin.TuyaCloud;

public final class TuyaHomeSdk {
    private static final ITuyaUser USER = new ITuyaUser();
    private static final ITuyaHomeManager HOME_MANAGER = new ITuyaHomeManager();
    private static final ITuyaHomeDataManager DATA = new ITuyaHomeDataManager();
    private static final ITuyaHomeMember MEMBER = new ITuyaHomeMember();
    private static final ITuyaPush PUSH = new ITuyaPush();
    private static final ITuyaSmartRequest REQUEST = new ITuyaSmartRequest();
    private static final ITuyaActivatorInstance ACTIVATOR = new ITuyaActivatorInstance();

    private TuyaHomeSdk() {
    }

    public static void init(Application application) {
        TuyaCloud.init(application);
    }

    public static void setDebugMode(boolean debug) {
        TuyaCloud.setDebug(debug);
    }

    public static void onDestroy() {
        TuyaCloud.release();
    }

    public static ITuyaUser getUserInstance() {
        return USER;
    }

    public static ITuyaHomeManager getHomeManagerInstance() {
        return HOME_MANAGER;
    }

    public static ITuyaHome newHomeInstance(long homeId) {
        return new ITuyaHome(homeId);
    }

    public static ITuyaHomeDataManager getDataInstance() {
        return DATA;
    }

    public static ITuyaHomeMember getMemberInstance() {
        return MEMBER;
    }

    public static ITuyaPush getPushInstance() {
        return PUSH;
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new ITuyaDevice(devId);
    }

    public static ITuyaSmartRequest getRequestInstance() {
        return REQUEST;
    }

    public static ITuyaWifiBackup getWifiBackupManager(String devId) {
        return new ITuyaWifiBackup(devId);
    }

    public static ITuyaActivatorInstance getActivatorInstance() {
        return ACTIVATOR;
    }
}
