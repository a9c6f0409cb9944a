// Stand-in for the TPNS (XG) push SDK: settings read by registration (debug, other push). No vendor
// channel is opened here, so their keys are not kept.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static boolean debug;
    static boolean otherPush;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void setMiPushAppId(Context context, String id) {
    }

    public static void setMiPushAppKey(Context context, String key) {
    }

    public static void setMzPushAppId(Context context, String id) {
    }

    public static void setMzPushAppKey(Context context, String key) {
    }

    public static void setOppoPushAppId(Context context, String id) {
    }

    public static void setOppoPushAppKey(Context context, String key) {
    }
}
