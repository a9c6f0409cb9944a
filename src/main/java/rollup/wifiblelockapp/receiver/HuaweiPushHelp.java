/*
 * Stores the push token and context in static fields and creates the notification channels on the
 * application instance. It then registers the token with a VendorPushHelp tagged with the Huawei
 * provider name. Registration happens only when the token is non-empty.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Context;
import android.text.TextUtils;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.utils.MyLog;

public class HuaweiPushHelp {
    private static String TAG="HuaweiPushHelp";
    private static Context contexts;
    private static String pushtokens;
    private static final String PUSH_PROVIDER_HUAWEI = "HUAWEI";
    private static final VendorPushHelp vendorPush = new VendorPushHelp(TAG, PUSH_PROVIDER_HUAWEI);
    public static final String [] channelIds = { "tuya_common","tuya_shortbell","tuya_longbell","tuya_doorbell"};
    public static final String [] channelNames = { "通知","短铃","长铃","门铃"};

    public static void initVivo(Context context, String token) {
        MyLog.i(TAG,"open HUAWEI push "+contexts+" pushtoken = "+token);
        contexts = context;
        pushtokens = token;
        VendorPushHelp.createNotificationChannels(MainApplication.getInstance());
        // A null or empty token skips registration, but the channels have already been created
        // above.
        if(!TextUtils.isEmpty(pushtokens)){
            vendorPush.register(pushtokens);
        }
    }
}
