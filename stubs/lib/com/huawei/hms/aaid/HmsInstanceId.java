// Stand-in for Huawei HMS push: getToken returns a token derived from the app id, scope, package and
// device; like the real one it blocks and refuses the main thread.
package com.huawei.hms.aaid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getToken must not be called on the main thread");
        }
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        String seed = "hms|" + appId + "|" + scope + "|" + context.getPackageName() + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|" + Build.FINGERPRINT;
        return "0" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "")
                + Integer.toHexString(seed.hashCode());
    }
}
