// Stand-in for the TPNS (XG) push SDK: device registration and account binding. The token is derived
// from the package and the device; nothing is ever pushed from outside.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * registerPush here never contacts a server. It always succeeds with error code 0, and only
 * upsertAccounts made before registration fails. The TPNS SDK gets its token from Tencent's
 * servers, and registration there can fail. AccountInfo also drops the account type that the SDK
 * would send.
 */
public class XGPushManager {
    private static final String TAG = "XGPush";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String token;

    public enum AccountType {
        UNKNOWN(0);

        private final int value;

        AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** An account to bind; only its name is kept, for the result that reports it. */
    public static class AccountInfo {
        private final String accountName;

        public AccountInfo(int accountType, String accountName) {
            this.accountName = accountName;
        }
    }

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                token = deviceToken(app);
                if (XGPushConfig.debug) {
                    Log.i(TAG, "registered, token " + token + ", other push " + XGPushConfig.otherPush);
                }
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
                feedback(app, XGPushBaseReceiver.OP_REGISTER, 0, token);
            }
        });
    }

    public static void upsertAccounts(Context context, final List<AccountInfo> list, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    if (callback != null) {
                        callback.onFail(list, 10004, "device not registered");
                    }
                    return;
                }
                StringBuilder names = new StringBuilder();
                for (AccountInfo in : list) {
                    names.append(names.length() > 0 ? "," : "").append(in.accountName);
                }
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
                feedback(app, XGPushBaseReceiver.OP_SET_ACCOUNT, 0, names.toString());
            }
        });
    }

    /** Tells the app's own XGPushBaseReceiver (if the manifest registers one) about an operation. */
    private static void feedback(Context context, int op, int errorCode, String data) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_OPERATION, op);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(XGPushBaseReceiver.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    static String deviceToken(Context context) {
        String seed = "xg|" + context.getPackageName() + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }
}
