package rollup.wifiblelockapp.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.utils.MyLog;

public class HuaweiPushHelp {
    private static String TAG="HuaweiPushHelp";
    private static Context contexts;
    private static String pushtokens;
    private static String regId;
    private static Timer timer;
    private static final String PUSH_PROVIDER_HUAWEI = "HUAWEI";
    /**
     * Paired with channelNames by index; both arrays must stay the same length.
     */
    public static final String [] channelIds = { "tuya_common","tuya_shortbell","tuya_longbell","tuya_doorbell"};
    public static final String [] channelNames = { "通知","短铃","长铃","门铃"};

    public static void initVivo(Context context, String token) {
        MyLog.i(TAG,"open HUAWEI push "+contexts+" pushtoken = "+token);
        contexts = context;
        pushtokens = token;
        for (int i = 0;i<channelIds.length;i++){
            createNotificationChannel(channelIds[i],channelNames[i],NotificationManager.IMPORTANCE_MIN, "",
                     MainApplication.getInstance());
        }
        // Registration needs a token; with an empty one no registration or retry starts.
        if(!TextUtils.isEmpty(pushtokens)){
            registerAilasToTuya();
        }
    }




    private static void CancelTimeTaskRegister() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Retries one second after each failed registration, with no limit, until onSuccess cancels
     * the timer.
     */
    private static void TimeTaskRegisterTuya() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                registerAilasToTuya();
            }
        };
        // Cancelling first keeps at most one pending retry and one timer thread.
        CancelTimeTaskRegister();
        timer = new Timer();
        timer.schedule(task, 1000);
    }

    private static void registerAilasToTuya(){
        TuyaHomeSdk.getPushInstance().registerDevice(pushtokens, PUSH_PROVIDER_HUAWEI, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                Log.e(TAG, "registerDevice error: " + code + "   " + error);
                TimeTaskRegisterTuya();
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "register push token success");
                CancelTimeTaskRegister();
            }
        });
    }


    private static void createNotificationChannel(String channelId, String channelName, int importance, String description, Application application) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        // Off and on durations in ms: wait 300, vibrate 1000, wait 300, vibrate 1000, about 2.6 s
        // in all.
        long[] vibrate = {300,1000,300,1000};
        channel.setVibrationPattern(vibrate);
        channel.canBypassDnd();
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知内容
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel id keeps its first vibration and bypass settings; later calls do not
        // change them.
        notificationManager.createNotificationChannel(channel);
    }



}
