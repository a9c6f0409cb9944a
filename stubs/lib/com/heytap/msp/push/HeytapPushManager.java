// Stand-in for the OPPO HeyTap push SDK: registration yields a registerID derived from the app key,
// package and device; nothing is ever pushed from outside. The result comes on a background thread.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static volatile boolean initialized;

    public static void init(Context context, boolean debug) {
        initialized = context != null;
    }

    public static void register(final Context context, final String appKey, final String appSecret,
                                final ICallBackResultService callback) {
        new Thread("heytap-register") {
            @Override
            public void run() {
                if (!initialized || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                    callback.onRegister(-2, null);
                    return;
                }
                String seed = "oppo|" + appKey + "|" + context.getPackageName() + "|"
                        + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "|" + Build.FINGERPRINT;
                callback.onRegister(0, "OPPO_" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""));
            }
        }.start();
    }
}
