// Stand-in for the Meizu push SDK: registration yields a push id derived from the app id, package and
// device; nothing is ever pushed from outside.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static volatile String pushId;

    public static void register(Context context, String appId, String appKey) {
        String seed = "mz|" + appId + "|" + context.getPackageName() + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|" + Build.FINGERPRINT;
        pushId = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
        Log.i("MzPushManager", "registered " + pushId);
    }

    /** The push id of the last registration, or null before one. */
    public static String getPushId(Context context) {
        return pushId;
    }
}
