/*
 * Holds the code shared by the vendor push helpers. createNotificationChannels sets up the
 * notification channels, and register stores a vendor register ID and sends it to the Tuya push
 * service. On a Tuya error the callback schedules another attempt one second later on a fresh
 * Timer, and this repeats until onSuccess cancels the timer. regId and timer are per-instance
 * state that the callbacks read and replace.
 */
package rollup.wifiblelockapp.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * 厂商推送（华为、OPPO、vivo）共用部分：创建 HuaweiPushHelp 所列的通知渠道；把厂商 regId 注册到涂鸦，
 * 失败每秒重试直到成功。每个厂商一个实例。
 */
class VendorPushHelp {
    private final String tag;
    private final String provider;
    /**
     * Holds the latest ID from register. Each retry reads this field, so a newer ID replaces the
     * one being retried.
     */
    private String regId;
    /**
     * Holds the Timer for the pending retry, or null when none is scheduled.
     */
    private Timer timer;

    VendorPushHelp(String tag, String provider) {
        this.tag = tag;
        this.provider = provider;
    }

    static void createNotificationChannels(Context app) {
        // Walks channelIds and channelNames in parallel by index, so channelNames must be at least
        // as long as channelIds.
        for (int i = 0; i < HuaweiPushHelp.channelIds.length; i++) {
            createNotificationChannel(app, HuaweiPushHelp.channelIds[i], HuaweiPushHelp.channelNames[i]);
        }
    }

    void register(String registerID) {
        regId = registerID;
        registerToTuya();
    }

    private void cancelTimer() {
        // Cancelling a spent Timer stops its background thread, so repeated failures do not leave
        // one idle thread per attempt.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void registerToTuya() {
        TuyaHomeSdk.getPushInstance().registerDevice(regId, provider, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(tag, "registerDevice error: " + code + "   " + error);
                // Any earlier timer is cancelled before a new one is made, so the field holds at
                // most one retry timer.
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
                MyLog.i(tag, "register push token success");
                cancelTimer();
            }
        });
    }

    private static void createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // The pattern alternates off and on durations in milliseconds: wait 300, vibrate 1000,
        // wait 300, vibrate 1000.
        channel.setVibrationPattern(new long[]{300, 1000, 300, 1000});
        // Asks for this channel's alerts to override Do Not Disturb.
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知内容
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel id keeps its first vibration and bypass settings; later calls do not
        // change them.
        notificationManager.createNotificationChannel(channel);
    }
}
