// Stand-in for the Umeng common SDK: keeps the app key and channel the app configures (the push secret is not used here).
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile boolean logEnabled;
    private static volatile String appKey;
    private static volatile String channel;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Compliance-safe first step: only records the key and channel, collects nothing. */
    public static void preInit(Context context, String key, String ch) {
        appKey = key;
        channel = ch;
        log("preInit " + key + " / " + ch);
    }

    public static synchronized void init(Context context, String key, String ch, int deviceType, String secret) {
        if (key != null) {
            appKey = key;
        }
        if (ch != null) {
            channel = ch;
        }
        log("init " + appKey + " / " + channel + ", device type " + deviceType);
    }

    public static String getAppKey() {
        return appKey;
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.i("UMConfigure", msg);
        }
    }
}
