// Stands in for the Tuya lock SDK's entry point.
package com.tuya.smart.optimus.sdk;

import android.content.Context;

import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.standin.TuyaCloud;

public final class TuyaOptimusSdk {
    private static final ITuyaLockManager LOCK_MANAGER = new ITuyaLockManager();

    private TuyaOptimusSdk() {
    }

    public static void init(Context context) {
        TuyaCloud.init(context);
    }

    /** Only the lock manager is provided; other managers are null. */
    public static <T> T getManager(Class<T> cls) {
        return cls == ITuyaLockManager.class ? cls.cast(LOCK_MANAGER) : null;
    }
}
