// Stand-in for the TPNS (XG) push SDK: settings read by registration (vendor channel keys, debug).
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XGPushConfig {
    static boolean debug;
    static boolean otherPush;
    /** Vendor channel keys, by name ("mi.appId", "oppo.appKey" ...). */
    static final Map<String, String> vendorKeys = new HashMap<>();

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void setMiPushAppId(Context context, String id) {
        put("mi.appId", id);
    }

    public static void setMiPushAppKey(Context context, String key) {
        put("mi.appKey", key);
    }

    public static void setMzPushAppId(Context context, String id) {
        put("mz.appId", id);
    }

    public static void setMzPushAppKey(Context context, String key) {
        put("mz.appKey", key);
    }

    public static void setOppoPushAppId(Context context, String id) {
        put("oppo.appId", id);
    }

    public static void setOppoPushAppKey(Context context, String key) {
        put("oppo.appKey", key);
    }

    private static synchronized void put(String name, String value) {
        vendorKeys.put(name, value);
    }
}
