// Stand-in for the Xiaomi MiPush SDK: registration yields a regId derived from the app id, package and
// device; nothing is ever pushed from outside.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class MiPushClient {
    private static volatile String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        String seed = "mi|" + appId + "|" + context.getPackageName() + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|" + Build.FINGERPRINT;
        regId = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
        Log.i("MiPushClient", "registered " + regId);
    }

    /** The regId of the last registration, or null before one. */
    public static String getRegId(Context context) {
        return regId;
    }
}
