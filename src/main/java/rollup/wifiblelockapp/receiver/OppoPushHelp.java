package rollup.wifiblelockapp.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * OPPO 推送：注册 HeyTap 推送拿到 regId 后注册到涂鸦，失败每秒重试直到成功。
 */
public class OppoPushHelp {
    private static final String TAG = "OppoPushHelp";
    private static final String PUSH_PROVIDER_OPPO = "OPPO";
    private static String regId;
    private static Timer timer;

    public static void initVivo(Context context, String appKey, String appSecret) {
        MyLog.i(TAG, "open OPPO push");
        Context app = context.getApplicationContext();
        for (int i = 0; i < HuaweiPushHelp.channelIds.length; i++) {
            createNotificationChannel(app, HuaweiPushHelp.channelIds[i], HuaweiPushHelp.channelNames[i]);
        }
        HeytapPushManager.init(app, false);
        HeytapPushManager.register(app, appKey, appSecret, new ICallBackResultService() {
            @Override
            public void onRegister(int responseCode, String registerID) {
                MyLog.i(TAG, "onRegister code = " + responseCode + " regId = " + registerID);
                if (responseCode == 0 && !TextUtils.isEmpty(registerID)) {
                    regId = registerID;
                    registerToTuya();
                }
            }
        });
    }

    private static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void registerToTuya() {
        TuyaHomeSdk.getPushInstance().registerDevice(regId, PUSH_PROVIDER_OPPO, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "registerDevice error: " + code + "   " + error);
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        registerToTuya();
                    }
                }, 1000);
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG, "register push token success");
                cancelTimer();
            }
        });
    }

    private static void createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setVibrationPattern(new long[]{300, 1000, 300, 1000});
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知内容
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
