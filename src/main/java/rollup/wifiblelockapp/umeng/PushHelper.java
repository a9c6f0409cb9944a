/*
 * Splits Umeng push setup into two steps: preInit runs before the user accepts the privacy policy,
 * and init runs afterwards to complete SDK setup and register the device for push. init is guarded
 * by the class lock and the isInit flag, so only the first successful call does the work.
 */
package rollup.wifiblelockapp.umeng;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * 友盟推送初始化：preInit 只登记 appKey/渠道（隐私合规），同意隐私政策后 init 完成初始化并注册设备。
 * 别名绑定在 PushHelpUtils 中进行。
 */
public class PushHelper {
    private static final String TAG = "PushHelper";

    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
    public static final String CHANNEL = "Umeng";

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean isInit = false;

    /**
     * 预初始化，不采集设备信息，可在隐私政策同意前调用
     */
    public static void preInit(Context context) {
        UMConfigure.preInit(context, APP_KEY, CHANNEL);
    }

    /**
     * 正式初始化并注册推送。主进程在子线程调用，同步保证只初始化一次。
     */
    public static synchronized void init(Context context) {
        if (isInit) {
            MyLog.i(TAG, "already init");
            return;
        }
        UMConfigure.init(context, APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, MESSAGE_SECRET);
        // The register result is only logged, and the device token is not stored here.
        PushAgent.getInstance(context).register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                MyLog.i(TAG, "register success deviceToken:" + deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                MyLog.e(TAG, "register failed code:" + errCode + " desc:" + errDesc);
            }
        });
        // The flag is set only after both calls return, so if either one throws it stays false and
        // a later init call tries again.
        isInit = true;
    }
}
