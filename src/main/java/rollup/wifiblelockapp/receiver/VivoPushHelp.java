/*
 * Turns on vivo push and, once it reports success, reads the register ID from PushClient and
 * passes it to the shared VendorPushHelp, which registers it with the Tuya SDK under the provider
 * name VIVO. Notification channels are created first.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * vivo 推送：打开 vivo 推送拿到 regId 后注册到涂鸦，失败每秒重试直到成功。
 */
public class VivoPushHelp {
    private static final String TAG = "VivoPushHelp";
    private static final String PUSH_PROVIDER_VIVO = "VIVO";
    /**
     * The helper is static, so the retry timer and the register ID live for the life of the
     * process.
     */
    private static final VendorPushHelp vendorPush = new VendorPushHelp(TAG, PUSH_PROVIDER_VIVO);

    public static void initVivo(Context context) {
        MyLog.i(TAG, "open VIVO push");
        final Context app = context.getApplicationContext();
        VendorPushHelp.createNotificationChannels(app);
        PushClient.getInstance(app).initialize();
        PushClient.getInstance(app).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                MyLog.i(TAG, "turnOnPush state = " + state);
                // State 0 is taken as success, and only then is the ID read from the client. An
                // empty ID or any other state is just logged, with no retry here.
                if (state == 0) {
                    String id = PushClient.getInstance(app).getRegId();
                    if (!TextUtils.isEmpty(id)) {
                        vendorPush.register(id);
                    }
                }
            }
        });
    }
}
