/*
 * Keeps one Tuya doorbell manager and turns incoming doorbell calls into a call screen. init sets
 * a 60-second ring timeout and registers an observer. The observer ignores calls with no model or
 * no message id, and refuses calls while the user is logged out or the app is in the background,
 * using the flags kept by BackService. A static busy flag with a 10-second auto-reset stops a
 * second call from opening while one is shown. Only calls of type "doorlock" that are not
 * cancelled or answered elsewhere, from devices in the user's Tuya list, are taken.
 * TuyaCameraDoorBellActivity opens only if the matching device's feature has the T31 bit.
 * resetReceiveStatus clears the busy flag, and deInit removes all observers.
 */
package rollup.wifiblelockapp.tuya.utils;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.sdk.bean.DeviceBean;

import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraDoorBellActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;

/**
 * 处理门铃相关操作的Manager
 */
public final class CameraDoorbellManager {

    private static final String TAG = "CameraDoorbellManager";
    /**
     * Compared with the call type. It is not used as an intent extra key.
     */
    private static final String EXTRA_DOORBELL = "doorlock";

    //门铃实例
    ITuyaIPCDoorBellManager doorBellInstance;

    /**
     * Set when a call is taken. It is cleared by resetReceiveStatus, or by the next call that
     * arrives more than 10 s after lastDoorbellTs.
     */
    private static boolean doorbellBusy = false;

    /**
     * Milliseconds of the last taken call. Because it starts at 0, the first call always passes
     * the 10 s check.
     */
    private static long lastDoorbellTs = 0;

    private static class Holder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates the instance only once.
         */
        static final CameraDoorbellManager INSTANCE = new CameraDoorbellManager();
    }

    public static CameraDoorbellManager getInstance() {
        return CameraDoorbellManager.Holder.INSTANCE;
    }

    private CameraDoorbellManager() {
        doorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
    }

    /**
     * 门铃的初始化
     */
    public void init(Application application) {
        MyLog.e(TAG, "doorBellInstance = " + (doorBellInstance != null));
        // The SDK manager may be null, and then no observer is registered.
        if (doorBellInstance != null) {
            //设置超时时间,单位: 秒
            doorBellInstance.setDoorbellRingTimeOut(60);
            //门铃订阅
            doorBellInstance.addObserver(new TuyaSmartDoorBellObserver() {
                @Override
                public void doorBellCallDidReceivedFromDevice(TYDoorBellCallModel model, DeviceBean devBean) {
                    MyLog.e(TAG, "Receiving a doorbell call");
                    if (model == null) {
                        return;
                    }
                    String type = model.getType();
                    String messageId = model.getMessageId();
                    MyLog.i(TAG, "type = " + type + " messageId = " + messageId);
                    if (TextUtils.isEmpty(messageId)) {
                        return;
                    }

                    // The call is refused, not just ignored, so the SDK is told it was declined.
                    if (!RunStatus.isLoginStatus || RunStatus.isBackRunning){
                        doorBellInstance.refuseDoorBellCall(messageId);
                        MyLog.i(TAG,"后台运行，拒接门铃");
                        return;
                    }

                    String deviceId = model.getDevId();
                    MyLog.i(TAG, "TYDoorBellCallModel model.getDevId() = " + deviceId + " aBoolean = " + doorbellBusy);

                    // Example: a call taken at t=0 sets busy. A call at t=5 s finds a 5000 ms gap,
                    // not over 10000, so it is dropped. A call at t=12 s resets busy and can open.
                    if((System.currentTimeMillis() - lastDoorbellTs) > 10_000L){
                        doorbellBusy = false;
                        MyLog.i(TAG, "aBoolean RESET:"+"aBoolean=false");
                    }

                    if (!doorbellBusy && isDevIdList(deviceId)) {
                        //是否是关于门锁的消息
                        if (EXTRA_DOORBELL.equals(type) && !model.isCanceled() && !model.isAnsweredByOther()) {
                            MyLog.i(TAG, "WILL START TuyaCameraDoorBellActivity");
                            // Busy and the timestamp are set before the feature check, so a device
                            // without the T31 bit also holds off other calls for 10 s without
                            // opening a screen.
                            doorbellBusy = true;
                            lastDoorbellTs = System.currentTimeMillis();
                            int feature = getModule(deviceId);
                            // Bit test on the feature mask. getModule returns 0 when no device
                            // matches, so an unmatched device never opens the screen.
                            boolean featureDoorBell = ((feature & ConstantValue.FEATURE_TUYA_T31) != 0);
                            if(featureDoorBell) {
                                MyLog.i(TAG,"后台接收到回调");
                                Intent intent = new Intent(application.getApplicationContext(), TuyaCameraDoorBellActivity.class);
                                intent.putExtra("msgid", messageId);
                                // Starting from the application context needs a new task, and the
                                // call screen is kept out of the recents list.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                application.getApplicationContext().startActivity(intent);
                            }
                        }
                    }

                }
            });
        }
    }



    public void deInit() {
        if (null != doorBellInstance) {
            doorBellInstance.removeAllObservers();
        }
    }

    //设备列表中是否有该Tuya设备
    private boolean isDevIdList(String devId) {
        // Linear scan that returns true on the first bean whose Tuya id matches.
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (devId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId)) {
                MyLog.i(TAG,"请求视频设备不为空");
                return true;
            }
        }
        return false;
    }

    /**
     * 重置门铃接收状态
     */
    public void resetReceiveStatus() {
        // Lets the next call through before the 10 s reset.
        doorbellBusy = false;
    }

    /**
     * 通过Tuya设备id拿到设备sn,再通过sn在设备列表中找到设备的feature
     *
     * @param tuyaDevId Tuya设备id
     * @return 设备对应的feature
     */
    private int getModule(String tuyaDevId) {
        String sn;
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            // Two-step lookup: Tuya id to sn, then the first device whose address equals that sn
            // gives the feature. If no device matches, the outer loop goes on to any later bean
            // with the same Tuya id.
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(tuyaDevId)) {
                sn = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                    if (RunStatus.userInfo.devices.get(j).getAddr().equals(sn)) {
                        return RunStatus.userInfo.devices.get(j).getFeature();
                    }
                }
            }
        }
        return 0;
    }
}
