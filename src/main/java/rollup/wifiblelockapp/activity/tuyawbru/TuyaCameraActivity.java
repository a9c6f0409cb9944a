/*
 * Runs a live-video session with a lock's camera: it wakes the lock over Bluetooth or an MQTT
 * gateway, waits for the lock to report through dp key "63" or the cloud, then opens a P2P channel
 * and starts preview. Most asynchronous callbacks from the SDK, timers, Bluetooth and MQTT report
 * back by posting to the one Myhandler, so view changes happen on the main thread. Flags such as
 * isPlay, isTuyaP2p and dpBoolen are shared across those paths. A session countdown with
 * end-of-session prompts and a long-press remote unlock run on top of the preview. The lifecycle
 * methods pause, reconnect and tear down the channel, timers and listeners.
 */
package rollup.wifiblelockapp.activity.tuyawbru;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Besides the views, the activity overrides Bluetooth and MQTT hooks from BlueBaseActivity
 * (onServiceDiscover, handlerBackMsg, mqttUpdate, mqttDisconnect) and uses its inherited instance,
 * listBytes, data and sendMessage members to talk to the lock.
 */
public class TuyaCameraActivity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG = TuyaCameraActivity.class.getSimpleName();

    /**
     * Private message codes for Myhandler. They must stay distinct from the codes 2017 to 2054
     * that the same switch receives from MessageUtil.getMessage; those handlers treat arg1 == 0 as
     * success.
     */
    private static final int MSG_PREVIEW_SUC = 0x01;
    private static final int MSG_EXIT = 0x02;
    private static final int MSG_UPDATE_TIEM = 0x03;
    private static final int MSG_MQTT_TIMEOUT = 0x04;
    private static final int MSG_UNLOCK_FAIL = 0x05;
    private static final int MSG_UNLOCK_SUC = 0x06;
    private static final int MSG_EXIT_SUC = 0x07;
    private static final int MSG_UPDATE_BRUSH_TIEM = 0x08;
    private static final int MSG_LOCK_VIDEO_FAIL = 0x09;
    private static final int MSG_LOCK_VIDEO_UPDATE = 0x0a;
    private static final int MSG_TUYA_RETRY_UNLOCK = 0x0b;
    private static final int MSG_UNLOCK_TIME = 0x0c;
    private static final int MSG_MQTT_SEND_REQUEST_TIME = 0x0d;
    private static final int MSG_LOCK_DORMANT_MANY = 0x0e;
    private static final int MSG_LAUNCH_SUC = 0x0f;
    private static final int MSG_VIDEO_TIEM = 0x10;
    private static final int MSG_PROGRESSBAR_TIEM = 0x11;
    private static final int MSG_CHECK_DOORBELL_CALL = 0x12;
    private static final int MSG_TUYA_QUERY_UNLOCK_SUC = 0x13;

    private ImageView waitView;
    private TuyaCameraView mVideoView;
    private Button backBtn, highQuallityBtn, standardQualityBtn, qualityBtn, speakBtn, voiceBtn,
            clearBtn, okBtn, timeTpicBtn, photographBtn, videotapeBtn;
    private TextView titleTv;
    /**
     * Drives the quality menu toggle: true means the next tap on btn_video_quality opens ll3,
     * false means it closes it.
     */
    private boolean iFlag = true;
    private AnimationsContainer.FramesSequenceAnimation animation = null;
    private AnimationsContainer.FramesSequenceAnimation unlockAnimation = null;
    private RelativeLayout tpicRl, tpicDormancyRl, tpicTimeRl, tipsRl, mantleRl, speakRl, voiceRl, videoRl, picRl;
    private LinearLayout ll1, ll3;
    private ImageView lockImg;
    private Myhandler myhandler;

    private ITuyaDevice tuyaDevice;

    private LockDevice lockDevice;
    private TextView speakTv, voiceTv, videoTv, picTv, tpicTimeStartTv = null;
    private ProgressBar progressbar = null;
    private RelativeLayout waitProgressbarRl = null;

    private ITuyaSmartCameraP2P mCameraP2P;
    private String tuyaDeviceId;

    private CountDownTimer countDownTimer;
    private Timer overtime;
    private Timer launchViewTime;

    /**
     * Clarity passed to startPreview and setVideoClarity; onClick uses 4 for high and 2 for
     * standard, and a successful setVideoClarity overwrites it with the value the SDK returns.
     */
    private int videoClarity = 4;
    /**
     * Mute state as last reported by the SDK in muteClick; handleMute shows the "off" icon when it
     * is 1.
     */
    private int previewMute = 1;
    private int angle;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isPlay = false;
    /**
     * Set by onPause when it stopped a playing preview, and consumed once by onResume to reconnect
     * the P2P channel.
     */
    private boolean resumeConnect = false;
    /**
     * Start time of the current recording, stored with the file in the media database when
     * recording stops.
     */
    private long tuyaVideoFileTs = 0;

    private String gwToken;
    private Timer tuyaUnlockTimer = null;
    private boolean isTakeingPic = false;
    private boolean isTakeingVideo = false;


    /**
     * Session length in seconds for startCountdown; it is taken from videoTime when that is
     * positive, otherwise 60.
     */
    private long mSecond = 60;
    /**
     * Ticks left in the end-of-session prompt: 10 for the "continue?" prompt, reset to 6 when the
     * user taps OK.
     */
    private int mCountTime = 10;
    /**
     * False while the session still has to ask "continue?" at 30 seconds left; true after OK, when
     * only the last 5 seconds are shown before the timer ends the session.
     */
    private boolean timeBle = false;
    /**
     * Session length chosen from dp 63 (180 or 60 seconds) or, in checkIfCloudDevDpsHas63, the
     * seconds still left of that length; 0 means not yet set.
     */
    private int videoTime = 0;
    /**
     * Consecutive startPreview failures; preview retries until this reaches 3, then shows the
     * retry tip.
     */
    private int countPreview = 0;
    private int errorCode1 = 0;
    /**
     * Manual retries through the rl_tips overlay; once it reaches 3, the next preview failure
     * shows the dormant dialog instead of retrying.
     */
    private int countConnect = 0;
    /**
     * Step counter for the staged "connecting" text in MSG_VIDEO_TIEM, counted down from 6 once
     * per second.
     */
    private int untilFinished = 6;
    /**
     * Progress value from 0 to 6000, raised by 100 every 100 ms, so a full bar takes 6 seconds.
     */
    private int barCount = 0;
    /**
     * Becomes true when the 6-step staged text ends; startConnectingTiming then switches to the
     * 60-second MyCountDownTimer.
     */
    private volatile boolean isUntilFinished = false;
    private MyCountDownTimer mc = null;
    /**
     * countDown, millisUntil and count feed MyCountDownTimer: total seconds, the number shown to
     * the user, and the half-second accumulator.
     */
    private int countDown = 61;
    /**
     * Time of the last record tap or record result, used for a 4-second debounce on the record
     * button.
     */
    private long lastOptTimestamps = 0;
    /**
     * Time of the last accepted unlock, used for the 8-second guard in checkCanUnlock and renewed
     * by unlockStatusReset.
     */
    private long lastOptTimestampsUnlock = 0;
    private int retryCount = 0;
    /**
     * Ensures MSG_PREVIEW_SUC starts the session countdown only once per preview;
     * MSG_LOCK_VIDEO_UPDATE clears it for a retry.
     */
    private boolean downTimerBl = false;
    /**
     * Read by MSG_EXIT: true shows the dormant dialog, false finishes straight away.
     */
    private boolean exitBl = false;
    private Dialog dialog = null;
    /**
     * Set by the unlock long-press; it makes MSG_EXIT and P2P status -12 finish without the
     * dormant dialog.
     */
    private boolean unlockBl = false;
    /**
     * True once dp 63 woke the video; Exit publishes "0101" to dp 63 only while it is set.
     */
    private boolean dpBoolen = false;
    /**
     * True until a wake has been sent or reported; onServiceDiscover wakes over Bluetooth only
     * while it is still true.
     */
    private volatile boolean isAwaken = true;
    /**
     * Marks that a P2P connect was started, so dp 63 and the cloud check do not start a second
     * one; lockMqttOrBtAwaken and onDestroy clear it.
     */
    private volatile boolean isTuyaP2p = false;
    private int tuyaHandle = -1;
    /**
     * Set when preview succeeds; it stops startConnectingTiming from creating the 60-second
     * MyCountDownTimer.
     */
    private volatile boolean isCamera = false;
    /**
     * Set when dp 63 arrives live; MSG_CHECK_DOORBELL_CALL then skips the cloud query.
     */
    private volatile boolean isWakeupVideo = false;
    /**
     * Set when dp 50 arrives live; MSG_TUYA_QUERY_UNLOCK_SUC then skips the cloud dp query.
     */
    private volatile boolean isUnlockMonitoring = false;
    protected java.util.Timer unlockRestTimer;
    /**
     * Millisecond timestamps loaded by checkDoorbellCall; each keeps its previous value when the
     * reply lacks that key.
     */
    private long videoRequestRealtime = 0;
    private long enforceLockUp = 0;
    private long remoteNoDpKey = 0;
    /**
     * Stops the MSG_PROGRESSBAR_TIEM loop after it resets a full bar; setProgressbar clears it.
     */
    private volatile boolean isProgressbar = false;
    private double count = 0;
    private int millisUntil = 60;

    /**
     * Extra keys here must match those read in onCreate; angle is applied to the video view and
     * mapped by getRotation for snapshots and recordings.
     */
    public static void startThisActivity(Activity context, String tuyaDevId, boolean isOnLine, String gwToken, LockDevice bleLockDevice, boolean isTuyaAwack, int angle) {
        Intent intent = new Intent(context, TuyaCameraActivity.class);
        intent.putExtra("tuya_dev_id", tuyaDevId);
        intent.putExtra("isOnline", isOnLine);
        intent.putExtra("gwToken", gwToken);
        intent.putExtra("device", bleLockDevice);
        intent.putExtra("isTuyaAwack", isTuyaAwack);
        intent.putExtra("angle", angle);
        context.startActivity(intent);
    }

    /**
     * Live dp reports for the lock; only single-key payloads for this device are acted on, so a
     * report carrying several dps at once is ignored here.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            MyLog.i(TAG, "onDpUpdate------tuyaDeviceId=" + devId + ",dpStr=" + dpStr);
            // Every registered device's updates reach this listener, so reports from other device
            // ids are dropped.
            if (!devId.equals(tuyaDeviceId)) return;
            try {
                JSONObject jsonObject2 = new JSONObject(dpStr);
                if (jsonObject2.length() == 1 && jsonObject2.has("63")) {
                    String statusStr = jsonObject2.getString("63");
                    MyLog.e(TAG, "TUYA_WBRU=" + statusStr);
                    // Values with either wake prefix set the session length. Example: "0000010101"
                    // (10 characters, ending "01") gives 180 s; "00000101" (8 characters) gives 60
                    // s; a value of 10 or more characters not ending "01" leaves videoTime
                    // unchanged.
                    if (statusStr != null && (statusStr.startsWith("00000101") || statusStr.startsWith("00640101"))) {
                        if (isDpAccuracy(statusStr, "0000010101") || isDpAccuracy(statusStr, "0064010101")) {
                            if (statusStr.substring(statusStr.length() - 2).equals("01")) {
                                MyLog.e(TAG, "成功");
                                videoTime = 180;
                            }
                        } else {
                            videoTime = 60;
                        }
                        MyLog.i(TAG, "TUYA_WBRU=" + statusStr);
                        // videoTime starts at 0, so mSecond changes only when a branch above, or
                        // an earlier report, set a length.
                        if (videoTime > 0) {
                            mSecond = videoTime;
                        }
                        dpBoolen = true;
                        // Marks the lock as woken, cancels the 30-second relaunch timer so the
                        // wake sequence is not repeated, and connects only if no connect is
                        // already under way.
                        if (isAwaken) {
                            isAwaken = false;
                        }
                        isWakeupVideo = true;
                        stopLaunchViewTime();
                        if (isTuyaP2p == false) {
                            setConnectTuya();
                        }
                    } else if (statusStr.equals("01000101")) {
                        if (mCameraP2P.isConnecting() || isPlay) {
                            MyLog.e(TAG, "tuya statusStr.equals(01000101) ==> MSG_EXIT_SUC");
                            exitBl = true;
                            dpBoolen = false;
                            mySendEmptyMessage(MSG_EXIT);
                        }
                    }
                }
                // A lone dp 50 report counts as unlock confirmation only while the unlock watchdog
                // timer exists; cancelling it stops MSG_UNLOCK_FAIL from firing.
                if (jsonObject2.length() == 1 && jsonObject2.has("50")) {
                    isUnlockMonitoring = true;
                    if (tuyaUnlockTimer != null) {
                        tuyaUnlockTimer.cancel();
                        MyLog.e(TAG, "IDevListener --- tuya免密远程开锁成功");
                        mySendEmptyMessage(MSG_UNLOCK_SUC);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------tuyaDeviceId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {
        }
    };

    /**
     * myhandler is nulled in onDestroy, so results that arrive after destruction are dropped here
     * instead of touching dead views.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int status) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(status);
        }
    }

    /**
     * Cloud fallback for when dp 63 was not seen live. It reads the time the video was requested
     * and the times of two later events. Example: a request 70 s ago returns at once; so does one
     * followed by a later remoteNoDpKey or enforceLockUp time. Only a request under 60 s old with
     * neither later event goes on to checkIfCloudDevDpsHas63.
     */
    private void checkDoorbellCall() {
        Map<String, Object> param = new HashMap<>();
        param.put("devId", tuyaDeviceId);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.dp.upload.time.get", "1.0", param,
                String.class, new ITuyaDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        MyLog.w(TAG, "tuya.m.device.lock.dp.upload.time.get=" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("videoRequestRealtime")) {
                                videoRequestRealtime = jsonObject.getLong("videoRequestRealtime");
                                MyLog.i(TAG, "videoRequestRealtime=" + videoRequestRealtime);
                            }
                            if (jsonObject.has("remoteNoDpKey")) {
                                remoteNoDpKey = jsonObject.getLong("remoteNoDpKey");
                                MyLog.i(TAG, "remoteNoDpKey=" + remoteNoDpKey);
                            }
                            if (jsonObject.has("enforceLockUp")) {
                                enforceLockUp = jsonObject.getLong("enforceLockUp");
                                MyLog.i(TAG, "enforceLockUp=" + enforceLockUp);
                            }
                            // Timestamps are in milliseconds, so the difference is converted to
                            // whole seconds before comparing with 60.
                            if ((System.currentTimeMillis() - videoRequestRealtime) / 1000 > 60) {
                                //超时60s
                                return;
                            }
                            if (remoteNoDpKey > videoRequestRealtime) {
                                return;
                            }
                            if (enforceLockUp > videoRequestRealtime) {
                                return;
                            }
                            checkIfCloudDevDpsHas63();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "tuya.m.device.lock.dp.upload.time.get===errorCode:" + errorCode + "===errorMessage:" + errorMessage);
                    }
                });
    }

    /**
     * Reads the device's current dps from the cloud and applies the same dp 63 rules as the live
     * listener. It also serves as the unlock confirmation check scheduled after remoteLock
     * succeeds.
     */
    private void checkIfCloudDevDpsHas63() {
        TuyaHomeSdk.getDataInstance().queryDev(tuyaDeviceId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                MyLog.i(TAG, "qureCloudDev result=" + result.toString());
                Map<String, Object> dps = result.getDps();
                if (dps.containsKey("63")) {
                    // The dps map is untyped; this cast assumes dp 63 is stored as a String.
                    String s63 = (String) dps.get("63");
                    if (s63 != null && (s63.startsWith("00000101") || s63.startsWith("00640101"))) {
                        if (isDpAccuracy(s63, "0000010101") || isDpAccuracy(s63, "0064010101")) {
                            if (s63.substring(s63.length() - 2).equals("01")) {
                                videoTime = 180;
                            }
                        } else {
                            videoTime = 60;
                        }
                        // Seconds left of the session. Example: videoTime 180 and a request made
                        // 40000 ms ago give 180 - 40 = 140, so the session connects with 140
                        // seconds.
                        int tipTime = videoTime - (int) (System.currentTimeMillis() - videoRequestRealtime) / 1000;
                        MyLog.i(TAG, "需要弹窗，倒计时时间：" + tipTime);
                        // A result of 0 or less means the session length has already passed since
                        // the request, so no connection is made.
                        if (tipTime <= videoTime && tipTime > 0) {
                            //需要弹窗，显示倒计时
                            MyLog.i(TAG, "查询云端最新dp数据 弹出视频 " + isWakeupVideo);
                            videoTime = tipTime;
                            if (isTuyaP2p == false) {
                                setConnectTuya();
                            }
                        }
                    } else if (s63 != null && s63.startsWith("01000101")) {
                        if (tuyaUnlockTimer != null) {
                            tuyaUnlockTimer.cancel();
                            MyLog.e(TAG, "查询dp点---tuya免密远程开锁成功");
                            mySendEmptyMessage(MSG_UNLOCK_SUC);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.e(TAG, "qureCloudDev errorCode:" + errorCode + "==errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * Restarts the session timer for mSecond seconds with one tick per second. From 30 s left it
     * counts mCountTime down and exits at 0. Example: mSecond 60 shows the prompt at 30 and exits
     * at about 20 unless OK is tapped. After OK, ticks show only the last 5 seconds and onFinish
     * exits.
     */
    private void startCountdown() {
        // Cancelling first keeps a single timer running when the countdown is restarted.
        cancelCountdown();
        countDownTimer = new CountDownTimer(mSecond * 1_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished / 1_000;
                if (sec <= 30 && timeBle == false) {
                    mCountTime--;
                    // Both 30 and 29 are checked because the remaining time at a tick can fall
                    // just under a whole second, and integer division would then skip 30.
                    if (sec == 30 || sec == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    clearBtn.setText(getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")");
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "WBRU视频连接剩余30秒时提示10秒是否继续查看倒计时：" + sec + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (sec <= 5 && timeBle == true) {
                    mCountTime--;
                    if (sec == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    timeTpicBtn.setText(mCountTime + getString(R.string.second));
                    MyLog.e(TAG, "WBRU视频连接剩余5秒强制结束：" + sec + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "WBRU视频连接倒计时：" + sec);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "T31视频连接倒计时结束！！！");
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        };
        countDownTimer.start();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Toggles only the talk and mute controls; the record flow disables them while recording and
     * enables them when recording ends.
     */
    private void upButtnView(boolean flag) {
        if (flag) {
            speakRl.setEnabled(true);
            speakBtn.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
            voiceRl.setEnabled(true);
            voiceBtn.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        } else {
            speakRl.setEnabled(false);
            speakBtn.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            voiceRl.setEnabled(false);
            voiceBtn.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }


    /**
     * Static with a weak reference so queued and delayed messages do not keep a closed activity
     * alive. Each case returns early once the activity is collected.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraActivity> activityRef = null;

        public Myhandler(TuyaCameraActivity activity) {
            this.activityRef = new WeakReference<TuyaCameraActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) return;
            switch (msg.what) {
                // First frame received: cancels a pending MQTT resend and the 60-second overtime,
                // removes the waiting overlays and enables the controls. For locks with the WBRU
                // feature it publishes "03000000" to dp 63 and starts the session countdown once.
                case MSG_PREVIEW_SUC:
                    if (this.hasMessages(MSG_MQTT_SEND_REQUEST_TIME)) this.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                    this.sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().tipsRl.setVisibility(View.GONE);
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_PREVIEW_SUC");
                    activityRef.get().waitProgressbarRl.setVisibility(View.GONE);
                    activityRef.get().enableBtns();
                    activityRef.get().isCamera = true;
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        activityRef.get().setTuyaPublishDps("03000000");
                        if (!activityRef.get().downTimerBl) {
                            activityRef.get().downTimerBl = true;
                            this.sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                            MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                        }
                    }
                    break;
                // Also posted by onStop with exitBl false, so leaving the screen finishes the
                // activity instead of showing the dialog.
                case MSG_EXIT:
                    if (activityRef.get().exitBl && !activityRef.get().unlockBl) {
                        MyLog.i(TAG, "MSG_EXIT 显示退出弹窗");
                        activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant));
                    } else {
                        MyLog.e(TAG, "T31视频窗口被中断");
                        activityRef.get().finish();
                    }
                    break;
                // Cancels the overtime timer armed by mqttActivate, so MSG_MQTT_TIMEOUT does not
                // fire once the session has progressed or ended.
                case MSG_UPDATE_TIEM:
                    if (activityRef.get().overtime != null) {
                        activityRef.get().overtime.cancel();
                        MyLog.e(TAG, "getOvertime==>结束==> overtime = " + String.valueOf(activityRef.get().overtime));
                    }
                    break;
                case MSG_MQTT_TIMEOUT:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video_time));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_MQTT_TIMEOUT ==> 失败");
                    this.sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit(true);
                    break;
                // Clears the watchdog reference, shows the SDK error text if the message carries
                // one (the retry path in unlock) or the timeout text otherwise, restores the lock
                // icon and, for WBRU locks, publishes "0101".
                case MSG_UNLOCK_FAIL:
                    activityRef.get().tuyaUnlockTimer = null;
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        activityRef.get().showToast(activityRef.get(), error);
                    } else
                        activityRef.get().showToast(activityRef.get(), R.string.unlock_overtime);
                    activityRef.get().updateUnlockIv(false);
                    MyLog.e(TAG, "tuya免密远程开锁失败 == MSG_UNLOCK_FAIL");
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    break;
                // Confirmed unlock: the icon shows success and stays so for 8 seconds, then the
                // session ends. Because unlockBl was set by the long-press, MSG_EXIT finishes
                // directly without the dormant dialog.
                case MSG_UNLOCK_SUC:
                    activityRef.get().showToast(activityRef.get(), R.string.unlock_suc);
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_SUC");
                    activityRef.get().unlockStatusReset();
                    activityRef.get().updateUnlockIv(true);
                    MyLog.e(TAG, "tuya免密远程开锁成功 == MSG_UNLOCK_SUC");

                    activityRef.get().disableBtns();
                    if (activityRef.get().mCameraP2P.isConnecting() || activityRef.get().isPlay) {
                        MyLog.e(TAG, "tuya statusStr.equals(01000101) ==> MSG_EXIT_SUC");
                        activityRef.get().exitBl = true;
                        activityRef.get().dpBoolen = false;
                        this.sendEmptyMessage(MSG_EXIT);
                    }
                    break;
                // arg1 5 is the value the device_noexist branch of mqttUpdate sends; only then is
                // an error text shown. Every path here then calls Exit(true) and finishes.
                case MSG_EXIT_SUC:
                    activityRef.get().stopLaunchViewTime();
                    activityRef.get().errorCode1 = msg.arg1 & 0xff;
                    if (activityRef.get().errorCode1 == 5 || msg.arg1 == 5) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    this.sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit(true);
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    activityRef.get().startCountdown();
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant_many));
                    break;
                // SDK operation results posted with MessageUtil.getMessage, each routed to its
                // handler method.
                case 2033:
                    activityRef.get().handleConnect(msg);
                    break;
                case 2054:
                    activityRef.get().handleClarity(msg);
                    break;
                case 2022:
                    activityRef.get().handleStartTalk(msg);
                    break;
                case 2023:
                    activityRef.get().handleStopTalk(msg);
                    break;
                case 2024:
                    activityRef.get().handleMute(msg);
                    break;
                case 2017:
                    activityRef.get().handlesnapshot(msg);
                    break;
                // Record started: marks the record button, disables talk and mute, and stamps the
                // debounce time so the record button stays blocked for 4 seconds.
                case 2020:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().handleVideoRecordOver(msg);
                    break;
                case 2019:
                    activityRef.get().videotapeBtn.setBackground(activityRef.get().getDrawable(R.drawable.videotape_yes_bg));
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording));
                    activityRef.get().upButtnView(false);
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    break;
                case 2018:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording_fail));
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_VIDEO_RECORD_FAIL==> 失败");
                    break;
                case MSG_VIDEO_TIEM:
                    // Six one-second steps: while untilFinished is 6, 5 or 4 it shows a gateway or
                    // lock "connecting" text depending on gateway status, while 3, 2 or 1 it shows
                    // "awaking". When it reaches 0, the loop stops and startConnectingTiming
                    // starts the 60-second timer.
                    if (activityRef.get().untilFinished <= 6 && activityRef.get().untilFinished > 0) {
                        if (activityRef.get().untilFinished > 3) {
                            if (activityRef.get().isGwOnLine(activityRef.get().lockDevice.getDeviceAddr())) {
                                activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_gw));
                            } else {
                                activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_lock));
                            }
                        } else {
                            activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.awaking_lock));
                        }
                        activityRef.get().untilFinished--;
                        if (!activityRef.get().isUntilFinished) this.sendEmptyMessageDelayed(MSG_VIDEO_TIEM, 1000);
                    } else {
                        this.removeMessages(MSG_VIDEO_TIEM);
                        activityRef.get().isUntilFinished = true;
                        activityRef.get().startConnectingTiming();

                    }
                    break;
                // Adds 100 every 100 ms until barCount reaches 6000, so the bar fills in 6 seconds
                // and then stops. If it is entered with a full bar, it resets to 0 and sets
                // isProgressbar, which also stops the loop.
                case MSG_PROGRESSBAR_TIEM:
                    this.removeMessages(MSG_PROGRESSBAR_TIEM);
                    if (activityRef.get().barCount == 6000) {
                        activityRef.get().barCount = 0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().isProgressbar = true;
                    } else {
                        activityRef.get().barCount += 100;
                    }
                    activityRef.get().progressbar.setProgress(activityRef.get().barCount);
                    if (activityRef.get().barCount < 6000 && activityRef.get().isProgressbar == false) this.sendEmptyMessageDelayed(MSG_PROGRESSBAR_TIEM, 100);
                    break;
                // The lock refused the Bluetooth video request: stops waiting, shows a tip and
                // exits.
                case MSG_LOCK_VIDEO_FAIL:
                    activityRef.get().stopLaunchViewTime();
                    this.sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_FAIL");
                    activityRef.get().waitProgressbarRl.setVisibility(View.GONE);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video));
                    activityRef.get().Exit(true);
                    break;
                // Preview or P2P failed: shows the tap-to-retry tip and resets the waiting state
                // and session length, so a tap on rl_tips can start a clean connect.
                case MSG_LOCK_VIDEO_UPDATE:
                    activityRef.get().waitProgressbarRl.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    if (activityRef.get().mSecond > 0) {
                        activityRef.get().downTimerBl = false;
                        activityRef.get().isCamera = false;
                        activityRef.get().isUntilFinished = false;
                        activityRef.get().barCount = 0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().untilFinished = 6;
                        activityRef.get().cancelCountdown();
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        if (activityRef.get().videoTime > 0) {
                            activityRef.get().mSecond = activityRef.get().videoTime;
                        } else {
                            activityRef.get().mSecond = 60;
                        }
                        activityRef.get().mCountTime = 10;
                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                        activityRef.get().disableBtns();
                    }
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    activityRef.get().unlock();
                    break;
                case MSG_UNLOCK_TIME:
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_TIME");
                    activityRef.get().updateUnlockIv(false);
                    break;
                // Resends the MQTT wake request; lockMqttOrBtAwaken schedules this 3 seconds after
                // a send that returned a positive value.
                case MSG_MQTT_SEND_REQUEST_TIME:
                    activityRef.get().mqttActivate();
                    break;
                // Posted by the 30-second launch timer when no wake was reported. It restarts the
                // whole wake sequence, which arms the timer again, so it repeats until dp 63 or an
                // exit cancels it.
                case MSG_LAUNCH_SUC:
                    activityRef.get().stopLaunchViewTime();
                    activityRef.get().lockMqttOrBtAwaken();
                    break;
                // Posted 9 seconds after a confirmed wake; the cloud check runs only if dp 63 did
                // not already arrive live.
                case MSG_CHECK_DOORBELL_CALL:
                    this.removeMessages(MSG_CHECK_DOORBELL_CALL);
                    if (!activityRef.get().isWakeupVideo) {
                        MyLog.i(TAG, "查询dp上报时间");
                        activityRef.get().checkDoorbellCall();
                    }
                    break;
                // Posted 6 seconds after remoteLock succeeds; the cloud dp check runs only if dp
                // 50 did not already confirm the unlock.
                case MSG_TUYA_QUERY_UNLOCK_SUC:
                    this.removeMessages(MSG_TUYA_QUERY_UNLOCK_SUC);
                    if (!activityRef.get().isUnlockMonitoring) {
                        MyLog.i(TAG, "开锁查询dp点");
                        activityRef.get().checkIfCloudDevDpsHas63();
                    }
                    break;
            }
        }
    }

    private void handleClarity(Message message) {
        if (message.arg1 == 0) {
            MyLog.i(TAG, "视频质量切换成功");
        } else {
            MyLog.e(TAG, "视频质量切换失败");
        }
    }

    private void handleStartTalk(Message message) {
        if (message.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_on_bg));
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStartTalk ==> 失败");
        }
    }

    private void handleStopTalk(Message message) {
        if (message.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_off_bg));
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    /**
     * Picks the icon and text from previewMute, which muteClick has already updated from the SDK
     * reply.
     */
    private void handleMute(Message message) {
        if (message.arg1 == 0) {
            if (previewMute == 1) {
                voiceBtn.setBackground(getDrawable(R.drawable.voice_off_bg));
                showToast(this, getString(R.string.voice_fail));
            } else {
                voiceBtn.setBackground(getDrawable(R.drawable.voice_on_bg));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void handlesnapshot(Message message) {
        if (message.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    private void handleVideoRecordOver(Message message) {
        if (message.arg1 == 0) {
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    /**
     * Success cancels any pending overtime and starts preview. Failure calls setConnectTuya again,
     * which posts another 2033 with its own result.
     */
    private void handleConnect(Message message) {
        if (message.arg1 == 0) {
            if (overtime != null) {
                mySendEmptyMessage(MSG_UPDATE_TIEM);
            }
            MyLog.w(TAG, "连接 P2P 通道成功" + message);
            preview();
        } else {
            setConnectTuya();
        }
    }

    /**
     * Extras are read before initView because the title uses lockDevice. tuyaDevice exists only
     * for locks with the WBRU feature; every setTuyaPublishDps call in this class sits behind the
     * same feature check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e("Tuya: TuyaDevice ", "----onCreate " + TAG);
        setContentView(R.layout.activity_tuya_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tuyaDeviceId = getIntent().getStringExtra("tuya_dev_id");
        gwToken = getIntent().getStringExtra("gwToken");
        lockDevice = getIntent().getParcelableExtra("device");
        angle = getIntent().getIntExtra("angle", 0);
        setNeedShowDisConnectToast(false);
        myhandler = new Myhandler(this);
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);//涂鸦设备实例
        }
        initView();
        // mCameraP2P is created after the video view, so onCreated may find it null; onResume
        // binds the view again with generateCameraView.
        initData();
    }

    /**
     * Starts or restarts a wake. It drops any existing P2P connection and arms the 30-second
     * relaunch timer. It then asks the lock for video over Bluetooth when the link is ready to
     * send, or otherwise over MQTT when the lock's gateway is online. With neither, only the
     * relaunch timer will try again.
     */
    private void lockMqttOrBtAwaken() {
        if (isTuyaP2p && mCameraP2P != null) {
            isTuyaP2p = false;
            mCameraP2P.disconnect(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    MyLog.i(TAG, "sessionId = " + i + " requestId = " + i1 + " data = " + s);
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    MyLog.i(TAG, "sessionId = " + i + " requestId = " + i1 + " errCode = " + i2);
                }
            });
        }
        startLaunchViewTime();
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            //当前为蓝牙连接状态，通过蓝牙唤醒
            MyLog.e(TAG, "TUYA_WBRU startTuyaVideoMode");
            startTuyaVideoMode();
        } else {
            if (isGwOnLine(lockDevice.getDeviceAddr())) {
                //mqtt唤醒
                MyLog.e(TAG, "TUYA_WBRU mqtt唤醒");
                // A positive return from mqttActivate is logged as not sent and triggers one
                // resend after 3 seconds; 0 or less is treated as sent.
                if (mqttActivate() > 0) {
                    if (myhandler != null) myhandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 3000);
                } else
                    MyLog.i(TAG, "MqttManager 发送成功!");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.e("Tuya: TuyaDevice ", "----onStart " + TAG);
        if (tuyaDevice != null) {
            tuyaDevice.registerDevListener(iDevListener);//注册设备dp监听
        }
        lockMqttOrBtAwaken();
    }

    /**
     * Linear search of the user's device list; returns true only for an entry with the same
     * address and isOnline equal to 1, false when none matches. The address must not be null.
     */
    private boolean isGwOnLine(String address) {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (address.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                if (RunStatus.userInfo.devices.get(i).getIsOnline() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Covers a Bluetooth link that becomes ready after onStart: the video request is sent over
     * Bluetooth once, unless a wake was already sent or reported.
     */
    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        super.onServiceDiscover(gatt);
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            //蓝牙连接成功
            if (isAwaken) {
                isAwaken = false;
                startTuyaVideoMode();
            }
        }
    }

    /**
     * Only the lengths are compared: true when status has at least as many characters as value,
     * whatever they are.
     */
    private boolean isDpAccuracy(String status, String value) {
        if (status.length() >= value.length()) {
            return true;
        }
        return false;
    }

    /**
     * Each failure retries at once, up to three attempts per round; countPreview is reset by
     * success and by a manual retry. Once countConnect reaches 3, the first failure shows the
     * dormant dialog instead.
     */
    private void preview() {
        //start preview
        mCameraP2P.startPreview(
                videoClarity,
                new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        MyLog.e(TAG, "start preview onSuccess");
                        countPreview = 0;
                        isPlay = true;
                        mySendEmptyMessage(MSG_PREVIEW_SUC);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.e(TAG, "start preview onFailure, errCode: " + errCode);
                        if (countConnect >= 3) {
                            //重试三次，退出弹窗
                            MyLog.e(TAG, "显示退出弹窗 countConnect = " + countConnect);
                            mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                        } else {
                            countPreview++;
                            if (countPreview >= 3) {
                                isPlay = false;
                                MyLog.e(TAG, "tuya preview ==> onFailure==>连接视频流失败");
                                mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                            } else {
                                MyLog.e(TAG, "tuya preview ==> 尝试重新连接视频流==> 次数：" + countPreview);
                                preview();
                            }
                        }
                    }
                });
    }

    /**
     * If the camera SDK returns no instance, mCameraP2P stays null and the null checks in
     * initView, onResume, onPause and Exit skip their P2P calls.
     */
    private void initData() {
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> tuyaDeviceId= " + tuyaDeviceId);
            mCameraP2P = cameraInstance.createCameraP2P(tuyaDeviceId);
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> mCameraP2P= " + mCameraP2P);
        }
    }

    /**
     * The layout is inflated again and every view reference rebound; state fields survive, and
     * initView restores the control state from isPlay and isRecording. The requested orientation
     * is pinned to the one now on screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (screenLandPort(this) == 0) {//横向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        setContentView(R.layout.activity_tuya_camera);
        initView();
    }

    /**
     * Called on create, on configuration change and from the ll_1 toggle. The controls end
     * enabled while the video plays, talk and mute not while recording, and disabled otherwise.
     */
    public void initView() {
        highQuallityBtn = findViewById(R.id.btn_high);
        standardQualityBtn = findViewById(R.id.btn_standard);
        qualityBtn = findViewById(R.id.btn_video_quality);
        speakBtn = findViewById(R.id.btn_speak);
        voiceBtn = findViewById(R.id.voice_btn);
        photographBtn = findViewById(R.id.btn_pic);
        videotapeBtn = findViewById(R.id.btn_video);
        lockImg = findViewById(R.id.imgview_unlock);
        ll1 = findViewById(R.id.ll_1);
        ll3 = findViewById(R.id.ll_3);
        mVideoView = findViewById(R.id.camera_video_view);
        waitView = findViewById(R.id.view_wait);
        backBtn = findViewById(com.tuya.sdk.log.R.id.btn_back);
        videoRl = findViewById(R.id.rl_video);
        picRl = findViewById(R.id.rl_pic);
        voiceRl = findViewById(R.id.rl_voice);
        speakRl = findViewById(R.id.rl_speak);
        videoTv = findViewById(R.id.tv_video);
        picTv = findViewById(R.id.tv_pic);
        voiceTv = findViewById(R.id.tv_voice);
        speakTv = findViewById(R.id.tv_speak);
        tpicRl = findViewById(R.id.rl_tpic);
        tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        clearBtn = findViewById(com.tuya.smart.lock.R.id.btn_clear);
        okBtn = findViewById(R.id.btn_ok);
        tpicTimeRl = findViewById(R.id.rl_tpic_time);
        timeTpicBtn = findViewById(R.id.btn_time_tpic);
        tipsRl = findViewById(R.id.rl_tips);
        mantleRl = findViewById(R.id.rl_mantle);
        tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);
        waitProgressbarRl = findViewById(R.id.rl_wait_progressbar);
        titleTv = findViewById(com.tuya.sdk.log.R.id.tv_title);
        progressbar = findViewById(R.id.progressbar);
        // The maximum matches the 6000 end value of the MSG_PROGRESSBAR_TIEM loop.
        progressbar.setMax(6000);
        titleTv.setText(lockDevice.getDeviceName());
        backBtn.setOnClickListener(this);
        highQuallityBtn.setOnClickListener(this);
        standardQualityBtn.setOnClickListener(this);
        qualityBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);
        speakRl.setOnClickListener(this);
        voiceRl.setOnClickListener(this);
        picRl.setOnClickListener(this);
        videoRl.setOnClickListener(this);
        ll1.setOnClickListener(this);
        ll3.setOnClickListener(this);
        ll3.setVisibility(View.GONE);
        // The previous animation objects are passed back in, so a rebuild after rotation hands
        // over the old instances.
        unlockAnimation = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(lockImg, unlockAnimation);
        lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        // A long press unlocks only if 8 seconds have passed since the last accepted unlock;
        // returning true consumes the press.
        lockImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (checkCanUnlock()) {
                    unlockBl = true;
                    unlockAnimationStart("unlock()");
                    unlock();
                    return true;
                }
                return false;
            }
        });
        animation = AnimationsContainer.getInstance(R.array.ic_video_wait_anim, 10).createProgressDialogAnim(waitView, animation);
        // The render surface is created asynchronously; once it exists it is bound to the P2P
        // camera.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });
        mVideoView.createVideoView(tuyaDeviceId);
        mVideoView.setRotateAngle(angle);
        if (isPlay) {
            enableBtns();
            upButtnView(!isRecording);
        } else {
            disableBtns();
        }
    }

    /**
     * Stopping first discards any running MyCountDownTimer, so the connecting timer starts fresh.
     * It then shows the progress bar, starts the 6-second bar loop and begins the staged text.
     */
    private void animationStart(String log) {
        animationStop("animationStart");
        if (!animation.isRunning()) {
            animation.start();
            MyLog.e(TAG, "启动远程连接视频动画！log = " + log);
        }
        if (mc != null) {
            mc.cancel();
            mc = null;
        }
        MyLog.i(TAG, "progressbar显示");
        progressbar.setVisibility(View.VISIBLE);
        setProgressbar();
        startConnectingTiming();
        MyLog.e(TAG, "连接视频倒计时开启！log = " + log);
    }

    /**
     * Has two phases. Before the staged text ends, it starts the six one-second steps. Afterwards,
     * if preview has not succeeded and no timer exists, it starts a 60-second MyCountDownTimer
     * whose end finishes the activity. Otherwise it hides the bar and cancels the timer.
     */
    private void startConnectingTiming() {
        if (!isUntilFinished) {
            mySendEmptyMessage(MSG_VIDEO_TIEM);
        } else {
            if (mc == null && !isCamera) {
                countDown = 60;
                millisUntil = countDown;
                count = 0;
                mc = new MyCountDownTimer(countDown * 1000, 500);
                mc.start();
            } else {
                MyLog.i(TAG, "progressbar隐藏 = " + isCamera);
                progressbar.setVisibility(View.GONE);
                if (mc != null) {
                    mc.cancel();
                }
            }
        }
    }

    private void setProgressbar() {
        isProgressbar = false;
        mySendEmptyMessage(MSG_PROGRESSBAR_TIEM);
    }

    private void animationStop(String log) {
        if (animation != null && animation.isRunning()) {
            animation.stop();
            MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
        }
        if (mc != null) {
            mc.cancel();
            mc = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + log);
        }
    }

    /**
     * Resumes the action that asked for storage permission, with flags set in onClick for the
     * photo and record buttons.
     */
    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        if (isTakeingPic) {
            isTakeingPic = false;
            snapShotClick();
        } else if (isTakeingVideo) {
            recordClick();
            isTakeingVideo = false;
        }
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        isTakeingPic = false;
        isTakeingVideo = false;
        MyLog.i(TAG, "用户没有授权权限给APP");
    }

    /**
     * Arms the 60-second overtime before sending, so an unanswered request ends in
     * MSG_MQTT_TIMEOUT unless MSG_UPDATE_TIEM cancels it.
     */
    private int mqttActivate() {
        getOvertime(60);
        return MqttManager.getInstance().sendMqttRequest(gwToken, "/request/action", MqttUtils.getContentTakeRemoteVideo(lockDevice.getDeviceAddr()));
    }

    /**
     * The lock's answer arrives in handlerBackMsg as a FUNC_SET_TUYA_WBRU_INTO_VIDEO reply.
     */
    private void startTuyaVideoMode() {
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentRequestTuyaVideoMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    /**
     * A new Timer is made each time because a cancelled java.util.Timer cannot schedule again; the
     * old one is cancelled first.
     */
    private void startLaunchViewTime() {
        stopLaunchViewTime();
        launchViewTime = new Timer();
        launchViewTime.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_LAUNCH_SUC);
            }
        }, 30_000);
    }

    private void stopLaunchViewTime() {
        if (launchViewTime != null) {
            launchViewTime.cancel();
        }
    }

    /**
     * Replaces any earlier overtime so only the latest request can time out.
     */
    private void getOvertime(long time) {
        if (overtime != null) overtime.cancel();
        overtime = new Timer();
        overtime.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_MQTT_TIMEOUT);
                MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
            }
        }, time * 1000);
        MyLog.e(TAG, "getOvertime==>开始==> overtime ==> " + overtime);
    }

    private void unlockAnimationStart(String log) {
        if (!unlockAnimation.isRunning()) {
            unlockAnimation.start();
            MyLog.i(TAG, "开锁动画启动 ---- " + log);
        }
    }

    private void unlockAnimationStop(String log) {
        if (unlockAnimation != null && unlockAnimation.isRunning()) {
            unlockAnimation.stop();
            MyLog.i(TAG, "开锁动画停止 ---- " + log);
        }
    }

    /**
     * Each resume re-attaches the listener and render view, and reconnects when onPause stopped a
     * playing preview. If no connection is in progress, the wait animation starts and low-power
     * devices get a wireless wake.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyLog.e(TAG, "远程视频动画启动 ==>onResume ==> mCameraP2P= " + mCameraP2P);
        if (mCameraP2P != null) {
            // The listener and render view are attached again on each resume because onPause
            // removes the listener and disconnects.
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (resumeConnect) {
                resumeConnect = false;
                setConnectTuya();
            }
            MyLog.e(TAG, "远程视频动画启动 ==>mCameraP2P.isConnecting() = " + mCameraP2P.isConnecting());
            if (!mCameraP2P.isConnecting()) {
                animationStart("onResume");
                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (cameraInstance != null && cameraInstance.isLowPowerDevice(tuyaDeviceId)) {
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell(); //低功耗设备，机门铃
                    if (doorbell != null) {
                        doorbell.wirelessWake(tuyaDeviceId);
                    }
                }
            }
        }
    }

    /**
     * Session status changes and speaker echo data from the P2P SDK.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {


        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcmData, int sampleRate) {
            if (mCameraP2P != null) {
                // Copies each echo PCM buffer into an array and sends it straight back as talk
                // audio.
                int length = pcmData.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcm = new byte[length];
                pcmData.get(pcm, 0, length);
                mCameraP2P.sendAudioTalkData(pcm, length);
            }

        }


        @Override
        public void onSessionStatusChanged(Object camera, int channel, int status) {
            super.onSessionStatusChanged(camera, channel, status);
            MyLog.i(TAG, "camera = " + camera + " sessionId = " + channel + " sessionStatus = " + status);
            switch (status) {
                // Status -12 exits through MSG_EXIT with the dormant dialog, unless an unlock was
                // started; -13 and -3 mark playback stopped and show the retry tip.
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    if (!unlockBl) {
                        exitBl = true;
                        mySendEmptyMessage(MSG_EXIT);
                    }
                    break;
                case -13:
                case -3:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
            }
        }

    };

    /**
     * isTuyaP2p is set before connecting so the dp 63 and cloud paths do not start a second
     * connect. The result comes back as message 2033 on the handler.
     */
    private void setConnectTuya() {
        MyLog.i(TAG, "连接p2p通道");
        isTuyaP2p = true;
        mCameraP2P.connect(tuyaDeviceId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int i, int i1, String s) {
                MyLog.i(TAG, "i = " + i + " i1 = " + i1 + " s = " + s);
                mySendMessage(MessageUtil.getMessage(2033, 0));
            }

            @Override
            public void onFailure(int i, int i1, int i2) {
                mySendMessage(MessageUtil.getMessage(2033, 1));
            }
        });
    }

    /**
     * When Constants.isPermission is set the pause leaves the session running. Otherwise it stops
     * talk and preview, remembers a playing preview in resumeConnect for onResume, and
     * disconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!Constants.isPermission) {
            mVideoView.onPause();
            if (mCameraP2P != null) {
                if (isSpeaking) mCameraP2P.stopAudioTalk(null);
                if (isPlay) {
                    mCameraP2P.stopPreview(new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {
                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {
                        }
                    });
                    resumeConnect = true;
                    isPlay = false;
                }
                mCameraP2P.removeOnP2PCameraListener();
                mCameraP2P.disconnect(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                    }
                });
            }
        }
    }

    /**
     * Cancels the wake retries and posts MSG_EXIT with exitBl false, so the activity finishes
     * whenever it stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopLaunchViewTime();
        if (myhandler != null) {
            myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        exitBl = false;
        mySendEmptyMessage(MSG_EXIT);
    }

    /**
     * Returns 1 when the display is taller than wide and 0 otherwise, so a square display counts
     * as landscape.
     */
    public static int screenLandPort(Activity activity) {
        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        if (display.getWidth() < display.getHeight()) {
            return 1;//竖向
        } else {
            return 0;//横向
        }
    }
    /**
     * The inner buttons are made non-clickable so taps fall through to their parent layouts, which
     * carry the click listeners. The quality button stays hidden in both states.
     */
    private void enableBtns(){
        highQuallityBtn.setEnabled(true);
        standardQualityBtn.setEnabled(true);
        qualityBtn.setVisibility(View.GONE);
        speakRl.setEnabled(true);
        speakBtn.setEnabled(true);
        speakBtn.setClickable(false);
        speakTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        voiceRl.setEnabled(true);
        voiceBtn.setEnabled(true);
        voiceBtn.setClickable(false);
        voiceTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        picRl.setEnabled(true);
        photographBtn.setEnabled(true);
        photographBtn.setClickable(false);
        picTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        videoRl.setEnabled(true);
        videotapeBtn.setEnabled(true);
        videotapeBtn.setClickable(false);
        videoTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        lockImg.setEnabled(true);
    }

    private void disableBtns() {
        highQuallityBtn.setEnabled(false);
        standardQualityBtn.setEnabled(false);
        qualityBtn.setVisibility(View.GONE);
        speakRl.setEnabled(false);
        speakBtn.setEnabled(false);
        speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        voiceRl.setEnabled(false);
        voiceBtn.setEnabled(false);
        voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        picRl.setEnabled(false);
        photographBtn.setEnabled(false);
        picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        videoRl.setEnabled(false);
        videotapeBtn.setEnabled(false);
        videoTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        lockImg.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.tuya.sdk.log.R.id.btn_back:
                if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                    setTuyaPublishDps("0101");
                    MyLog.i(TAG, "点击返回按钮退出");
                }
                finish();
                break;
            case R.id.btn_high:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                ll3.setVisibility(View.GONE);
                videoClarity = 4;
                qualityBtn.setText(R.string.video_high);
                setVideoClarity(videoClarity);
                break;
            case R.id.btn_standard:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                ll3.setVisibility(View.GONE);
                videoClarity = 2;
                qualityBtn.setText(R.string.video_normal);
                setVideoClarity(videoClarity);
                break;
            // Opens or closes the quality menu, highlighting the clarity in use when it opens.
            case R.id.btn_video_quality:
                if (iFlag) {
                    if (videoClarity == 4) {
                        highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                        standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                    } else {
                        highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                        standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                    }
                    ll3.setVisibility(View.VISIBLE);
                    iFlag = false;
                } else {
                    ll3.setVisibility(View.GONE);
                    iFlag = true;
                }
                break;
            // Flips the requested orientation and rebinds the views through initView.
            case R.id.ll_1:
                if (screenLandPort(this) == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                initView();
                break;
            case R.id.rl_speak:
                speakClick();
                break;
            case R.id.rl_voice:
                muteClick();
                break;
            // Photo and record set a flag and ask for storage permission; requestPermissionsOk
            // performs the action that was flagged.
            case R.id.rl_pic:
                isTakeingPic = true;
                requestPermissions(permissionsStorage);
                break;
            // Ignores record taps within 4 seconds of the last tap or record result.
            case R.id.rl_video:
                long stamp = System.currentTimeMillis();
                if ((stamp - lastOptTimestamps) < 4 * 1000) {
                    return;
                }
                lastOptTimestamps = stamp;
                isTakeingVideo = true;
                requestPermissions(permissionsStorage);
                break;
            // Manual retry after a failed connect: restores the waiting overlay, resets the
            // preview counter and session length, and counts the retry toward the three that lead
            // to the dormant dialog.
            case R.id.rl_tips:
                tipsRl.setVisibility(View.GONE);
                mantleRl.setVisibility(View.GONE);
                waitProgressbarRl.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("视频连接失败，请重试");
                countPreview = 0;
                mSecond = (videoTime > 0) ? videoTime : 60;
                mCountTime = 10;
                countConnect++;
                setConnectTuya();
                break;
            case com.tuya.smart.lock.R.id.btn_clear:
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            // The user keeps watching: the 30-second prompt is hidden and timeBle switches the
            // countdown to the final 5 seconds. Example: mCountTime 6 drops to 5 on the tick at 5
            // seconds left, so the label starts at 5.
            case R.id.btn_ok:
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
        }

    }

    @Override
    public void onBackPressed() {
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            setTuyaPublishDps("0101");
            MyLog.i(TAG, "onBackPressed调用退出");
        }
        super.onBackPressed();
    }

    /**
     * Exit(false) disconnects without finishing. Nulling myhandler afterwards makes later SDK and
     * timer callbacks drop their messages.
     */
    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "---onDestroy---");
        isTuyaP2p = false;
        isWakeupVideo = false;
        isUnlockMonitoring = false;
        stopLaunchViewTime();
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        Exit(false);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
            mCameraP2P = null;
        }
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
            tuyaDevice.onDestroy();
        }
        cancelCountdown();
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }
        if (overtime != null) overtime.cancel();
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
            tuyaUnlockTimer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        animationStop("onDestroy");
        unlockAnimationStop("onDestroy");
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
        }
        countConnect = 0;
        super.onDestroy();
    }

    /**
     * Stops an active recording first (recordClick toggles it off), then disconnects and destroys
     * the P2P session. b chooses whether to finish the activity.
     */
    private void Exit(boolean b) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isRecording) {
            recordClick();
        }
        if (mCameraP2P != null) {
            mCameraP2P.disconnect(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                }
            });
            mCameraP2P.destroyP2P();
        }
        animationStop("Exit");
        MyLog.e(TAG, "tuya操作超时 == MSG_MQTT_TIMEOUT");
        // Publishes "0101" to dp 63 only for sessions that dp 63 started (dpBoolen).
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 && dpBoolen) {
            setTuyaPublishDps("0101");
            MyLog.i(TAG, "视频结束退出");
        }
        if (b) {
            finish();
        }
    }

    //录制
    private void recordClick() {
        String sn = lockDevice.getDeviceAddr().replace(":", "");
        if (sn != null && mCameraP2P != null) {
            if (!isRecording) {
                String path = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                tuyaVideoFileTs = System.currentTimeMillis();
                mCameraP2P.startRecordLocalMp4(path, TuyaCameraActivity.this, getRotation(), new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int cmd, int sessionId, String data) {
                        isRecording = true;
                        mySendEmptyMessage(2019);
                        Log.i(TAG, "record :" + data);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.i(TAG, "sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode);
                        mySendEmptyMessage(2018);
                    }
                });
            } else {
                mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int i, int i1, String s) {
                        isRecording = false;

                        TuyaMediaBean mediaBean = new TuyaMediaBean();
                        mediaBean.type = 1;
                        mediaBean.tuyaDevId = tuyaDeviceId;
                        mediaBean.path = s;
                        mediaBean.ts = tuyaVideoFileTs;
                        mediaBean.sn = sn;
                        DBUtils.addTuyaMedia(TuyaCameraActivity.this, mediaBean);
                        mySendMessage(MessageUtil.getMessage(2020, 0));
                    }

                    @Override
                    public void onFailure(int i, int i1, int i2) {
                        MyLog.i(TAG, "sessionId = " + i + " requestId = " + i1 + " errCode = " + i2);
                        isRecording = false;
                        mySendMessage(MessageUtil.getMessage(2020, 1));
                    }
                });
            }
        }
    }

    /**
     * Saves a still from the live stream to the same per-lock folder and records it in the media
     * database as type 0 with the time of the tap.
     */
    private void snapShotClick() {
        String sn = lockDevice.getDeviceAddr().replace(":", "");
        if (sn != null) {
            String picPath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
            MyLog.e(TAG, "picPath = " + picPath);
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            final long currentTs = System.currentTimeMillis();
            mCameraP2P.snapshot(picPath, TuyaCameraActivity.this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    TuyaMediaBean mediaBean = new TuyaMediaBean();
                    mediaBean.type = 0;
                    mediaBean.tuyaDevId = tuyaDeviceId;
                    mediaBean.path = data;
                    mediaBean.ts = currentTs;
                    mediaBean.sn = sn;
                    DBUtils.addTuyaMedia(TuyaCameraActivity.this, mediaBean);
                    mySendMessage(MessageUtil.getMessage(2017, 0));
                    MyLog.i(TAG, "snapshot :" + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mySendMessage(MessageUtil.getMessage(2017, 1));
                    MyLog.d(TAG, "拍照操作结果：sessionId=" + sessionId + "\trequestId=" + requestId + "\terrCode=" + errCode);

                }
            });
        }
    }

    /**
     * Maps the view angle in degrees to a quarter-turn index: 0, 90, 180 and 270 give 0 to 3, and
     * any other angle gives 0.
     */
    private int getRotation() {
        int degree = 0;
        switch (angle) {
            case 0:
                degree = 0;
                break;
            case 90:
                degree = 1;
                break;
            case 180:
                degree = 2;
                break;
            case 270:
                degree = 3;
                break;
        }
        return degree;
    }


    /**
     * Requests the opposite of the current mute state; on success previewMute takes the value the
     * SDK returns, which handleMute then shows.
     */
    private void muteClick() {
        //switch mute
        int mute = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(mute, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int i, int i1, String s) {
                previewMute = Integer.valueOf(s);
                mySendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int i, int i1, int i2) {
                mySendMessage(MessageUtil.getMessage(2024, 1));
            }
        });

    }


    /**
     * Stops talk if active; otherwise starts it when the record-audio permission is held, or asks
     * for it with request code 11.
     */
    private void speakClick() {
        if (isSpeaking) {//Whether currently speaking，stop speaking
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 0));
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 1));
                }
            });

        } else {
            //Open the microphone and speak
            if (Constants.hasRecordPermission()) {
                Constants.isPermission = false;
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    public void onSuccess(int i, int i1, String s) {
                        isSpeaking = true;
                        mySendMessage(MessageUtil.getMessage(2022, 0));
                    }

                    public void onFailure(int i, int i1, int i2) {
                        isSpeaking = false;
                        mySendMessage(MessageUtil.getMessage(2022, 1));
                    }

                });
            } else {

                Constants.requestPermission(this, "android.permission.RECORD_AUDIO", 11, getString(R.string.open_recording));
            }
        }

    }

    /**
     * Only one dialog is ever built; since dialog stays set after showing, later calls do nothing.
     * It cannot be dismissed except by its button, which publishes "0101" for WBRU locks and
     * finishes.
     */
    private void exitDialog(String s) {
        if (dialog != null) {
            return;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), s, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        setTuyaPublishDps("0101");
                        MyLog.i(TAG, "弹出窗退出");
                    }
                    finish();
                }
            });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        }
    }

    /**
     * On success videoClarity takes the value the SDK reports back.
     */
    private void setVideoClarity(int clarity) {
        mCameraP2P.setVideoClarity(clarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int i, int i1, String s) {
                videoClarity = Integer.valueOf(s);
                mySendMessage(MessageUtil.getMessage(2054, 0));
            }

            @Override
            public void onFailure(int i, int i1, int i2) {
                mySendMessage(MessageUtil.getMessage(2054, 1));
            }
        });
    }

    /**
     * Arms a watchdog of TUYA_UNLOCK_TIMEOUT seconds that posts MSG_UNLOCK_FAIL unless dp 50 or
     * the cloud check cancels it, then sends the remote unlock. A first error retries once after 1
     * second, re-arming the watchdog. A second error cancels it and reports the SDK error. Success
     * schedules the cloud check 6 seconds later.
     */
    private void unlock() {
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
        }
        tuyaUnlockTimer = new Timer();
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
            }
        }, ConstantValue.TUYA_UNLOCK_TIMEOUT * 1000);
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId).remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "tuya开锁命令发送失败");
                if (retryCount < 1) {
                    if (myhandler != null) {
                        retryCount++;
                        myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1 * 1000);
                    }
                } else {
                    retryCount = 0;
                    if (tuyaUnlockTimer != null) tuyaUnlockTimer.cancel();
                    if (myhandler != null) {
                        Message message = new Message();
                        message.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error);
                        message.setData(bundle);
                        mySendMessage(message);
                    }
                }
            }

            @Override
            public void onSuccess() {
                retryCount = 0;
                MyLog.i(TAG, "tuya开锁命令发送成功");
                if (myhandler != null) {
                    myhandler.sendEmptyMessageDelayed(MSG_TUYA_QUERY_UNLOCK_SUC,6*1000);
                }
            }
        });
    }

    @Override
    public void mqttDisconnect() {
        MyLog.e(TAG, "tuya 超时 mqttDisconnect==> MSG_MQTT_TIMEOUT");
        mySendEmptyMessage(MSG_MQTT_TIMEOUT);
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + topic);
    }

    /**
     * Handles only "/respons/action" replies with cmd "remote_video" for the current lock. Success
     * schedules the cloud check. The three failure statuses end the session only when Bluetooth is
     * not ready, since a Bluetooth wake may still follow. A missing status or sn key throws
     * JSONException and the reply is dropped.
     */
    @Override
    public void mqttUpdate(String receiveStr, String jsonStr) {
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + jsonStr);
        super.mqttUpdate(receiveStr, jsonStr);
        if (receiveStr == null) {
            return;
        }
        if (receiveStr.contains("/respons/action")) {
            try {
                JSONObject mqttUpdateJson = new JSONObject(jsonStr);
                if (mqttUpdateJson.has("cmd")) {
                    String cmd = mqttUpdateJson.getString("cmd");
                    String status = mqttUpdateJson.getString("status");
                    String productKey = mqttUpdateJson.getString("sn");
                    if ("remote_video".equals(cmd)) {
                        if (myhandler != null) myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                        if (productKey.equals(RunStatus.currentLock.getDeviceAddr())) {
                            if ("success".equals(status)) {
                                //Successfully notify the lock to wake up;
                                isAwaken = false;
                                if (myhandler != null) myhandler.sendEmptyMessageDelayed(MSG_CHECK_DOORBELL_CALL, 9000);
                            } else if ("connect_failure".equals(status)) {
                                if(instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    showToast(this, getString(R.string.fail_connect));
                                    mySendEmptyMessage(MSG_EXIT_SUC);
                                }
                            } else if ("device_busy".equals(status)) {  //lock busy
                                if(instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA){
                                    showToast(this, getString(R.string.device_fail_connect));
                                    mySendEmptyMessage(MSG_EXIT_SUC);
                                }
                            } else if ("device_noexist".equals(status)) {
                                if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    Message message = new Message();
                                    message.what = MSG_EXIT_SUC;
                                    message.arg1 = 5;
                                    mySendMessage(message);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the value as the JSON object for dp 63; for example "0101" becomes {"63":"0101"}.
     * tuyaDevice must exist, which onCreate ensures only for WBRU locks.
     */
    private void setTuyaPublishDps(String str) {
        String dps = "{\"63\":\"" + str + "\"}";
        tuyaDevice.publishDps(dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, dps + "发送失败");
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG, dps + "发送成功");
            }
        });
    }

    /**
     * A zero first byte in the reply to the video request means the lock accepted it, and the
     * cloud check runs 9 seconds later; any other value exits with a failure tip.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        int tag = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO == tag) {
            MyLog.e(TAG, "handlerBackMsg ==>dataType==> " + data[0]);
            if (data[0] == 0x00) {
                if (myhandler != null)
                    myhandler.sendEmptyMessageDelayed(MSG_CHECK_DOORBELL_CALL, 9000);
            } else {
                MyLog.e(TAG, "tuya 蓝牙请求远程视频败 handlerBackMsg==> MSG_MQTT_TIMEOUT");
                mySendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
            }
        }
    }

    /**
     * Accepts at most one unlock per 8 seconds and records the accepted time. Example: accepted at
     * 0 s, refused at 5 s, accepted at 9 s.
     */
    private boolean checkCanUnlock() {
        long stamp = System.currentTimeMillis();
        if ((stamp - lastOptTimestampsUnlock) < 8 * 1000) {
            return false;
        }
        lastOptTimestampsUnlock = stamp;
        return true;
    }

    /**
     * After a confirmed unlock it restarts the 8-second guard and, when that has passed, posts
     * MSG_UNLOCK_TIME to restore the lock icon.
     */
    private void unlockStatusReset() {
        lastOptTimestampsUnlock = System.currentTimeMillis();
        unlockRestTimer = new java.util.Timer();
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimer = null;
                mySendEmptyMessage(MSG_UNLOCK_TIME);
            }
        }, 8 * 1000);
    }

    private void updateUnlockIv(boolean b) {
        if (b) {
            lockImg.setImageDrawable(getDrawable(R.mipmap.tuya_unlock_suc));
        } else {
            lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        }
    }

    /**
     * Runs the 60-second connecting timer with 500 ms ticks. count grows by 0.5 per tick, so every
     * third tick (1.5 s) millisUntil drops by one and the label updates. Over 60 seconds the shown
     * number falls from 60 to about 20. millisUntilFinished % 3, a value 0, 1 or 2, picks one of
     * three label texts.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            //参数millisInFuture表示以毫秒为单位 倒计时的总数
            //例如 millisInFuture=1000 表示1秒
            //参数countDownInterval表示 间隔 多少毫秒 调用一次 onTick 方法
            //例如: countDownInterval =1000 ; 表示每1000毫秒调用一次onTick()
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //每隔countDownInterval秒会回调一次onTick()方法
            //计算过程,计算结果显示在TextView当中
            long second = millisUntilFinished % 3;
            String stat;
            if (second == 0) {
                stat = getString(R.string.tipc_time_1);
            } else if (second == 2) {
                stat = getString(R.string.tipc_time_2);
            } else {
                stat = getString(R.string.tipc_time_3);
            }
            count += 0.5;
            if (count == 1.5) {
                count = 0;
                millisUntil--;
                progressbar.setVisibility(View.GONE);
                tpicTimeStartTv.setText(stat + "(" + millisUntil + ")");
            }
        }

        @Override
        public void onFinish() {
            //计时结束时调用
            finish();
        }
    }
}
