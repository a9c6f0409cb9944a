// Stand-in for the Umeng push SDK: registration and alias binding. The device token is derived from the
// package, the device and the app key; nothing is ever pushed from outside. Callbacks come on the SDK's
// own worker thread, in call order.
package com.umeng.message;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile String registrationId = "";
    /** Bound alias by alias type. */
    private final Map<String, String> aliases = new HashMap<>();

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void register(final UPushRegisterCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String seed = "umeng|" + UMConfigure.getAppKey() + "|" + context.getPackageName() + "|"
                        + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "|" + Build.FINGERPRINT;
                registrationId = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "")
                        + Integer.toHexString(seed.hashCode());
                Log.i(TAG, "registered " + registrationId);
                // This stub never calls onFailure and always succeeds with a token computed on the
                // device, whereas the Umeng SDK gets the device token from its servers and reports
                // registration errors through onFailure.
                if (callback != null) {
                    callback.onSuccess(registrationId);
                }
            }
        });
    }

    /** The device token, or "" before registration has finished. */
    public String getRegistrationId() {
        return registrationId;
    }

    public void setAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = !TextUtils.isEmpty(alias) && !TextUtils.isEmpty(type);
                if (ok) {
                    synchronized (aliases) {
                        aliases.put(type, alias);
                    }
                }
                if (callback != null) {
                    callback.onMessage(ok, ok ? "alias " + alias + " bound to " + type : "empty alias or type");
                }
            }
        });
    }

    public void deleteAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean had;
                synchronized (aliases) {
                    had = alias != null && alias.equals(aliases.get(type));
                    if (had) {
                        aliases.remove(type);
                    }
                }
                if (callback != null) {
                    callback.onMessage(had, had ? "alias " + alias + " removed" : "alias " + alias + " not bound");
                }
            }
        });
    }
}
