// Stand-in for the vivo push SDK: turning push on yields a regId derived from the package and device;
// nothing is ever pushed from outside. Results come on a background thread.
package com.vivo.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;

    private final Context context;
    private volatile boolean initialized;
    private volatile String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(final IPushActionListener listener) {
        new Thread("vivo-push") {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onStateChanged(101);
                    return;
                }
                String seed = "vivo|" + context.getPackageName() + "|"
                        + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "|" + Build.FINGERPRINT;
                regId = Long.toString(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
                listener.onStateChanged(0);
            }
        }.start();
    }

    /** The regId once push has been turned on, else null. */
    public String getRegId() {
        return regId;
    }
}
