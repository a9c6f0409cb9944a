/*
 * Starts HeyTap push and hands the register ID it returns to the shared VendorPushHelp, which
 * registers it with the Tuya SDK under the provider name OPPO. Notification channels are created
 * before push starts.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * OPPO 推送：注册 HeyTap 推送拿到 regId 后注册到涂鸦，失败每秒重试直到成功。
 */
public class OppoPushHelp {
    private static final String TAG = "OppoPushHelp";
    private static final String PUSH_PROVIDER_OPPO = "OPPO";
    /**
     * There is one static helper per vendor, so the stored register ID and any pending retry
     * persist for the life of the process.
     */
    private static final VendorPushHelp vendorPush = new VendorPushHelp(TAG, PUSH_PROVIDER_OPPO);

    public static void initVivo(Context context, String appKey, String appSecret) {
        MyLog.i(TAG, "open OPPO push");
        // The application context is used so that the long-lived push SDK holds no reference to an
        // activity.
        Context app = context.getApplicationContext();
        VendorPushHelp.createNotificationChannels(app);
        HeytapPushManager.init(app, false);
        HeytapPushManager.register(app, appKey, appSecret, new ICallBackResultService() {
            @Override
            public void onRegister(int responseCode, String registerID) {
                MyLog.i(TAG, "onRegister code = " + responseCode + " regId = " + registerID);
                // Only response code 0 with a non-empty ID counts as success. Any other result is
                // just logged, and retries happen only after Tuya errors, not here.
                if (responseCode == 0 && !TextUtils.isEmpty(registerID)) {
                    vendorPush.register(registerID);
                }
            }
        });
    }
}
