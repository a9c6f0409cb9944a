/*
 * Drives a lock's remote video panel: it opens a peer-to-peer camera session through the Tuya IPC
 * SDK, shows the live preview with recording, snapshot, talk, mute and clarity controls, and lets
 * the user slide a bar to send a remote unlock. SDK callbacks arrive off the main thread and post
 * numbered messages to the Myhandler instance, which makes the resulting view changes; most of the
 * literal codes 2017 to 2054 carry arg1 0 for success and 1 for failure. Several countdowns bound
 * the session: mc closes an idle screen, startCountdown limits a running preview, and
 * VideoConnectionCountDownTimer limits connecting. Many exit paths publish a value on dp 63
 * through setTuyaPublishDps before finishing, and dp updates from the device listener or a cloud
 * query confirm an unlock.
 */
package rollup.wifiblelockapp.activity.tuyawbru;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaCameraPanelActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rrVideotape;
    private RelativeLayout rrVoice;
    private RelativeLayout rrPhotograph;
    private RelativeLayout rrMute;
    private ImageView imgBackgrounVideo;
    private SeekBar seekBarLock;
    private GridLayout gl1;
    private ImageView imgLeft;
    private ImageView imgRight;
    private ImageView imgVideo;
    private TextView tpicTimeStartTv;
    private ImageView imgVideotape;
    private ImageView imgVoiceIntercom;
    private ImageView imgMute;
    private ImageView photographImg;
    private ImageView slidingImage;
    private Button okBtn;
    private Button clearBtn;
    private Button timeTpicBtn;
    private TextView picTv;
    private TextView videoTv;
    private TextView speakTv;
    private TextView voiceTv;
    private RelativeLayout tpicRl;
    private RelativeLayout tpicDormancyRl;
    private TuyaCameraView mVideoView = null;
    private Button btnYesGoVideo;
    private CountDownTimer countDownTimer;
    private RelativeLayout tpicTimeRl;
    private RelativeLayout mantleRl;
    private RelativeLayout videoRl;
    private RelativeLayout tipsRl;
    private TextView tvIgore;
    private RelativeLayout ignoreRl;
    private TextView tvTime;

    /**
     * Frame animation shown on imgVideo while a connection round is in progress; animationStart
     * starts it and animationStop stops it.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Failed startPreview attempts in the current connection round; preview gives up after the
     * third, and a tap on the retry tip resets it to zero.
     */
    private int countPreview = 0;
    /**
     * Idle countdown started in onCreate for countDown seconds; it labels tvTime each second and
     * finishes the screen unless animationStart, animationStop or an unlock result cancels it
     * first.
     */
    private MyCountDownTimer mc;
    /**
     * Recording and talk flags are set in SDK callbacks; they decide whether recordClick and
     * speakClick start or stop, and whether onPause must stop them.
     */
    private boolean isRecording = false;
    private boolean isSpeaking = false;
    /**
     * Rotation in degrees from the matching device bean; it stays -1 when no bean matches, which
     * getRotation turns into rotation 0.
     */
    private int angle = -1;
    private Button backBtn;
    private Button hdBtn;
    private Button normalBtn;
    /**
     * True while a preview is running, so onPause knows it has to stop it.
     */
    private boolean isPlay = false;
    private boolean isMute = false;
    /**
     * Mute state as last reported by setMute, starting at 1; muteClick requests 0 when it is 1 and
     * 1 otherwise.
     */
    private int previewMute = 1;
    private int videoClarity = 4;  //清晰度：高清(4)，标清(2)
    /**
     * P2P camera session; null when the SDK has no camera instance, in which case initListener
     * wires none of the media buttons.
     */
    private ITuyaSmartCameraP2P mCameraP2P;
    /**
     * Device handle used to publish dp 63 and to receive dp updates; it is only created when the
     * current lock has FEATURE_TUYA_WBRU, and stays null otherwise.
     */
    private ITuyaDevice tuyaDevice;
    private static final String TAG = TuyaCameraPanelActivity.class.getSimpleName();
    private LinearLayout qualityLl;
    /**
     * Message ids for this screen's own events; results of SDK media operations use the literal
     * ids 2017 to 2054 instead.
     */
    private static final int MSG_VIDEO_PREVIEW_SUC = 1;
    private static final int MSG_EXIT = 2;
    private static final int MSG_VIDEO_PREVIEW_LOCK = 3;
    private static final int MSG_VIDEO_PREVIEW_LOCK_FAIL = 4;
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;
    private static final int MSG_VIDEO_TIEM = 16;
    private static final int SPACE_TIME = 5;
    private RelativeLayout waitProgressbarRl;
    /**
     * Time of the last recording action; the videotape button ignores taps within 5000 ms of it,
     * and each recording result refreshes it.
     */
    private long lastOptTimestamps;
    private static final int MSG_EXIT_SUC = 7;
    /**
     * Seconds taken from the dp63Time extra, default 60; it drives the idle countdown and, through
     * videoTimeUpdate, the preview limit.
     */
    private int countDown = 60;
    private volatile int videoTime = 0;
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;
    /**
     * Start time of the current recording, stored with the saved file when recording stops.
     */
    private long tuyaVideoFileTs = 0;
    private static final int MSG_UNLOCK_FAIL = 11;
    private static final int MSG_TUYA_RETRY_UNLOCK = 12;
    private static final int MSG_LOCK_DORMANT_MANY = 13;
    private static final int MSG_LOCK_CONTROL_UPDATE = 14;
    private ProgressBar progressbar = null;
    private static final int MSG_PROGRESSBAR_TIEM = 17;
    /**
     * Unlock timeout timer; its task runs on the Timer thread, so code that clears it copies the
     * field to a local before cancelling.
     */
    private Timer tuyaLockTimer = null;
    /**
     * Length in seconds of the preview countdown; videoTimeUpdate keeps it at 60 or more.
     */
    private long mSecond = 60;
    /**
     * Seconds left on the on-screen prompt: 10 for the continue-viewing prompt, set to 6 when the
     * user taps ok.
     */
    private int mCountTime = 10;
    /**
     * Set when the user confirms continued viewing; it switches startCountdown from the 30-second
     * prompt to the final 5-second notice.
     */
    private boolean timeBle = false;
    /**
     * One-shot guard so the slider sends at most one lock or exit command.
     */
    private boolean progressble = true;
    /**
     * Last accepted slider position, used to reject jumps of more than 10.
     */
    private int numSeekBarLock;
    /**
     * Unlock send failures so far; one retry is allowed before failure is reported.
     */
    private int retryCount = 0;
    /**
     * Ensures MSG_VIDEO_PREVIEW_SUC starts the preview countdown only once per connection round;
     * MSG_LOCK_VIDEO_UPDATE clears it for the next round.
     */
    private boolean downTimerBl = false;
    /**
     * exitBl marks an exit raised by the device side, which MSG_EXIT answers with a dialog instead
     * of closing; unlockBl is set once an unlock is sent and suppresses the device-side exit
     * dialog.
     */
    private boolean exitBl = false;
    /**
     * The single exit dialog; non-null while one exists, which exitDialog checks so dialogs never
     * stack.
     */
    private Dialog dialog = null;
    /**
     * Retry taps since the last successful preview; at 3 or more a preview failure shows the
     * dormant-many dialog instead of retrying.
     */
    private int countConnect = 0;
    /**
     * Cleared in onDestroy so that late SDK or timer callbacks, which post through mySendMessage
     * and mySendEmptyMessage, are dropped.
     */
    private Myhandler mHandler;
    private boolean unlockBl = false;
    private String devId;
    /**
     * Set once the user asks for video; after that back, onStop and the connecting timeout leave
     * through MSG_EXIT.
     */
    private boolean isYesGoVideo = false;
    /**
     * Remaining steps of the staged connecting text run by MSG_VIDEO_TIEM, one per second from 6
     * down to 0.
     */
    private int untilFinished = 6;
    /**
     * Progress bar value in steps of 100 up to the 6000 maximum.
     */
    private int barCount = 0;
    /**
     * isUntilFinished ends the staged text loop, isCamera marks a running preview so no connecting
     * timer starts, isUnlockMonitoring records that the listener saw dp 50, and isProgressbar
     * stops the progress loop.
     */
    private volatile boolean isUntilFinished = false;
    private volatile boolean isCamera = false;
    private volatile boolean isUnlockMonitoring = false;
    private volatile boolean isProgressbar = false;
    private boolean isDoorbell = false;
    /**
     * count gains 0.5 per VideoConnectionCountDownTimer tick, and millisUntil is the number shown
     * beside the connecting text.
     */
    private double count = 0;
    private int millisUntil = 60;

    /**
     * Connecting timer started once the staged text ends; animationStop cancels and clears it.
     */
    private VideoConnectionCountDownTimer mcVideoConnection;
    private static final int MSG_TUYA_QUERY_UNLOCK_SUC = 18;

    //涂鸦定义的设备状态 更新监听 可以监听dpcode和设备的在离线状态
    private IDevListener iDevListener = new IDevListener() {
        // Acts only on single-key dp payloads for this screen's device. A dp 63 value of 01000101
        // marks a device-side exit, shown as the dormant dialog unless an unlock is in progress; a
        // payload holding only dp 50 is taken as unlock success, which stops the unlock timer and
        // the idle countdown and closes the screen. Any other payload is only logged.
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------devId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(TuyaCameraPanelActivity.this.devId)) {
                try {
                    JSONObject jso = new JSONObject(dpStr);
                    if (1 == jso.length() && jso.has("63")) {
                        String tuyaWbru = jso.getString("63");
                        MyLog.e(TAG, "TUYA_WBRU=" + tuyaWbru);
                        if (!tuyaWbru.equals("00000101") && tuyaWbru.equals("01000101")) {
                            exitBl = true;
                            if (!unlockBl) {
                                mySendEmptyMessage(MSG_EXIT);
                            }
                        }
                    }
                    if (1 == jso.length() && jso.has("50")) {
                        // Tells the delayed MSG_TUYA_QUERY_UNLOCK_SUC check that the cloud query
                        // is no longer needed.
                        isUnlockMonitoring = true;
                        dismissWaitingDialog();
                        // Copied to a local because the Timer thread may null the field at the
                        // same moment.
                        Timer lockTimer = tuyaLockTimer;
                        if (lockTimer != null) {
                            lockTimer.cancel();
                            tuyaLockTimer = null;
                        }
                        showToast(TuyaCameraPanelActivity.this, getString(R.string.unlock_suc));
                        MyLog.e(TAG, "tuya开锁成功dismissWaitingDialog");
                        mc.cancel();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRemoved(String devId) {

        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);

        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId);

        }
    };
    /**
     * Slider arrow animations; stopped when the slider is disabled and released in onDestroy.
     */
    private AnimationDrawable animationDrawableLeft;
    private AnimationDrawable animationDrawableRight;

    /**
     * Handler bound to the looper of the thread that creates it, the main thread in onCreate, so
     * every case may touch views. The weak reference lets the activity be collected while messages
     * are still queued; once the referent is gone each message is ignored.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraPanelActivity> activityRef = null;

        public Myhandler(TuyaCameraPanelActivity activity) {
            super();
            this.activityRef = new WeakReference<TuyaCameraPanelActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case 2017:
                    activityRef.get().handlesnapshot(msg);
                    break;
                // Runs once startPreview succeeds: hides the retry layers, publishes 03000000 on
                // dp 63, resets the retry count, starts the preview countdown once and enables the
                // media buttons. animationStop here also cancels the connecting timer and the idle
                // countdown.
                case MSG_VIDEO_PREVIEW_SUC:
                    activityRef.get().tipsRl.setVisibility(View.GONE);
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    activityRef.get().setTuyaPublishDps("03000000");
                    activityRef.get().countConnect = 0;
                    activityRef.get().isCamera = true;
                    if (!activityRef.get().downTimerBl) {
                        activityRef.get().downTimerBl = true;
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    activityRef.get().gl1.setVisibility(View.VISIBLE);
                    activityRef.get().waitProgressbarRl.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_VIDEO_PREVIEW_SUC");
                    activityRef.get().disableBtns(true);
                    break;
                // 2018 and 2019 come from startRecordLocalMp4 failure and success; both refresh
                // lastOptTimestamps, so the 5 s tap guard counts from the result rather than from
                // the tap.
                case 2018:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording_fail));
                    break;
                case 2019:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().imgVideotape.setBackground(activityRef.get().getDrawable(R.drawable.videotape_yes_bg_tow));

                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording));
                    // Talk and mute stay disabled while recording; handleVideoRecordOver enables
                    // them again.
                    activityRef.get().upButtnView(false);
                    break;
                case 2020:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().handleVideoRecordOver(msg);
                    break;
                // exitBl with no unlock pending means the device side ended the session, so the
                // user gets a non-cancelable dialog; otherwise dp 63 gets 0101 and the screen
                // closes at once.
                case MSG_EXIT:
                    if (activityRef.get().exitBl && !activityRef.get().unlockBl) {
                        MyLog.i(TAG, "MSG_EXIT 显示退出弹窗");
                        activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant));
                    } else {
                        MyLog.i(TAG, "MSG_EXIT 退出");
                        activityRef.get().setTuyaPublishDps("0101");
                        activityRef.get().finish();
                    }
                    break;
                // Posted by the slider past 90; MSG_TUYA_RETRY_UNLOCK re-enters the same path
                // after a failed send.
                case MSG_VIDEO_PREVIEW_LOCK:
                    activityRef.get().unlock(true);
                    break;
                // Slider pulled below 10: calls unlock with false, then publishes 0101 and closes
                // the screen straight away.
                case MSG_VIDEO_PREVIEW_LOCK_FAIL:
                    activityRef.get().unlock(false);
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().animationStop("MSG_VIDEO_PREVIEW_LOCK_FAIL");
                    MyLog.i(TAG, "MSG_VIDEO_PREVIEW_LOCK_FAIL 退出");
                    activityRef.get().finish();
                    break;
                // Starts the preview countdown; posted only while downTimerBl was false.
                case MSG_UPDATE_BRUSH_TIEM:
                    activityRef.get().startCountdown();
                    break;
                // The preview could not start: shows the retry tip and resets every per-round
                // counter, so a tap on rl_tips restarts the staged text, progress bar and
                // countdown from scratch. mSecond is restored from countDown and mCountTime to 10
                // for the next round.
                case MSG_LOCK_VIDEO_UPDATE:
                    activityRef.get().waitProgressbarRl.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    if (activityRef.get().mSecond > 0) {
                        activityRef.get().downTimerBl = false;
                        activityRef.get().isCamera = false;
                        activityRef.get().isUntilFinished = false;
                        activityRef.get().untilFinished = 6;
                        activityRef.get().barCount = 0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().cancelCountdown();
                        activityRef.get().mVideoView.setVisibility(View.GONE);
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        activityRef.get().videoTimeUpdate(activityRef.get().countDown);
                        activityRef.get().mCountTime = 10;
                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                        activityRef.get().disableBtns(false);
                    }
                    break;
                // Unlock failed or timed out. The bundle carries the SDK error text only when both
                // send attempts failed; the Timer path posts no bundle, so the timeout string is
                // shown instead.
                case MSG_UNLOCK_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        activityRef.get().showToast(activityRef.get(), error);
                    } else {
                        activityRef.get().showToast(activityRef.get(), R.string.unlock_overtime);
                    }
                    MyLog.e(TAG, "tuya开锁命令发送超时dismissWaitingDialog");
                    activityRef.get().mc.cancel();
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().finish();
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    activityRef.get().unlock(true);
                    break;
                // Fires 6 s after a successful send; if the listener has not already reported dp
                // 50, the cloud value of dp 63 is checked instead.
                case MSG_TUYA_QUERY_UNLOCK_SUC:
                    // Drops any duplicate query queued by a later successful send.
                    removeMessages(MSG_TUYA_QUERY_UNLOCK_SUC);
                    if (!activityRef.get().isUnlockMonitoring) {
                        MyLog.i(TAG, "开锁查询dp点");
                        activityRef.get().checkIfCloudDevDpsHas63();
                    }
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant_many));
                    break;
                // Puts the slider into its disabled unlocking look; setClickable(false) together
                // with progressble keeps it from sending again.
                case MSG_LOCK_CONTROL_UPDATE:
                    activityRef.get().seekBarLock.setClickable(false);
                    activityRef.get().tvIgore.setText(activityRef.get().getString(R.string.unlocking));
                    activityRef.get().ignoreRl.setVisibility(View.VISIBLE);
                    activityRef.get().tvTime.setVisibility(View.GONE);
                    activityRef.get().tvIgore.setVisibility(View.VISIBLE);
                    activityRef.get().animationDrawableLeft.stop();
                    activityRef.get().animationDrawableRight.stop();
                    activityRef.get().seekBarLock.setThumb(activityRef.get().getDrawable(R.drawable.seekbar_layer_ope_list_disable));
                    activityRef.get().slidingImage.setBackgroundResource(R.mipmap.seekbar_background_disable);
                    activityRef.get().imgLeft.setBackgroundResource(R.mipmap.left_disable);
                    activityRef.get().imgRight.setBackgroundResource(R.mipmap.right_disable);
                    break;
                // End of viewing, reached when the countdown finishes, the prompt expires or the
                // clear button is tapped: releases the keep-screen-on flag, tears down the P2P
                // session, publishes 0101 and closes.
                case MSG_EXIT_SUC:
                    activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activityRef.get().mCameraP2P.disconnect(new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {
                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {
                        }
                    });
                    if (activityRef.get().mCameraP2P != null) {
                        activityRef.get().mCameraP2P.destroyP2P();
                    }
                    MyLog.e(TAG, "tuya操作超时 == MSG_MQTT_TIMEOUT");
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().finish();
                    break;
                // Staged connecting text, one message per second. While untilFinished is 6, 5 or 4
                // it names the gateway or the lock depending on isGwOnLine; at 3, 2 or 1 it shows
                // the awaking text; on reaching 0 it hands over to startConnectingTiming, which
                // then starts the 60 s connecting timer. The handover therefore comes about six
                // seconds after the first message.
                case MSG_VIDEO_TIEM:
                    if (activityRef.get().untilFinished <= 6 && activityRef.get().untilFinished > 0) {
                        if (activityRef.get().untilFinished > 3) {
                            if (activityRef.get().isGwOnLine(activityRef.get().devId)) {
                                activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_gw));
                            } else {
                                activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_lock));
                            }
                        } else {
                            activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.awaking_lock));
                        }
                        activityRef.get().untilFinished--;
                        if (!activityRef.get().isUntilFinished) {
                            sendEmptyMessageDelayed(MSG_VIDEO_TIEM, 1000);
                        }
                    } else {
                        removeMessages(MSG_VIDEO_TIEM);
                        activityRef.get().isUntilFinished = true;
                        activityRef.get().startConnectingTiming();
                    }
                    break;
                // Each message adds 100 and re-posts after 100 ms, so the bar fills its 6000
                // maximum in 60 steps, about 6 s, and the loop stops at 6000. A message that finds
                // the bar already at 6000 resets it to zero and sets isProgressbar, which also
                // ends the loop.
                case MSG_PROGRESSBAR_TIEM:
                    removeMessages(MSG_PROGRESSBAR_TIEM);
                    if (activityRef.get().barCount == 6000) {
                        activityRef.get().barCount = 0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().isProgressbar = true;
                    } else {
                        activityRef.get().barCount += 100;
                    }
                    activityRef.get().progressbar.setProgress(activityRef.get().barCount);
                    if (activityRef.get().barCount < 6000 && !activityRef.get().isProgressbar)
                        sendEmptyMessageDelayed(MSG_PROGRESSBAR_TIEM, 100);
                    break;

                // SDK result codes posted by muteClick, speakClick, setConnectTuya and
                // setVideoClarity; the handlers read arg1 0 as success.
                case 2024:
                    activityRef.get().handleMute(msg);
                    break;
                case 2022:
                    activityRef.get().handleStartTalk(msg);
                    break;
                case 2023:
                    activityRef.get().handleStopTalk(msg);
                    break;
                case 2033:
                    activityRef.get().handleConnect(msg);
                    break;
                case 2054:
                    activityRef.get().handleClarity(msg);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Posting goes through these helpers because mHandler is null after onDestroy; anything sent
     * then is dropped.
     */
    private void mySendMessage(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgID) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(msgID);
        }
    }

    /**
     * 检查涂鸦的device的dp列表里是否含有dp63
     */
    private void checkIfCloudDevDpsHas63() {
        // Fallback unlock check: reads the cloud copy of the device dps and treats a dp 63 value
        // starting with 01000101 as unlock success, running the same success steps as the dp 50
        // case in onDpUpdate. A missing dp 63 or any other value leaves the screen as it is, and
        // errors are only logged.
        TuyaHomeSdk.getDataInstance().queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                MyLog.i(TAG, "qureCloudDev" + " result=" + result.toString());
                Map<String, Object> dps = result.getDps();
                if (dps.containsKey("63")) {
                    String tuyaWbru = (String) dps.get("63");
                    if (tuyaWbru != null && tuyaWbru.startsWith("01000101")) {
                        dismissWaitingDialog();
                        Timer lockTimer = tuyaLockTimer;
                        if (lockTimer != null) {
                            lockTimer.cancel();
                            tuyaLockTimer = null;
                        }
                        showToast(TuyaCameraPanelActivity.this, getString(R.string.unlock_suc));
                        MyLog.e(TAG, "tuya开锁成功dismissWaitingDialog");
                        mc.cancel();
                        finish();
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.e(TAG, "qureCloudDev" + " errorCode:" + errorCode + "==" + "errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * 根据ty设备ID 获取Lock设备的mac
     *
     * @param devId TY设备ID
     */
    private String getLockDevice(String devId) {
        // Linear search of the user's device beans by Tuya device id; returns the sn of the first
        // match, or null when none matches.
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {

            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(devId)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
            }
        }
        return null;
    }

    /**
     * 获取网关设备的在离线状态
     */
    private boolean isGwOnLine(String devId) {
        // Online only when a device in RunStatus.userInfo.devices has the lock's sn as its address
        // and reports isOnline 1; a null sn gives false.
        String lockMac = getLockDevice(devId);
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (lockMac != null && lockMac.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                if (RunStatus.userInfo.devices.get(i).getIsOnline() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs for mSecond seconds with 1 s ticks and posts MSG_EXIT_SUC on finish. Example with
     * mSecond 60 and no user action: at 30 s left the continue prompt appears and mCountTime
     * counts down 9, 8 and so on, reaching 0 about ten ticks later, near 21 s left, which posts
     * MSG_EXIT_SUC early. After ok sets mCountTime to 6 and timeBle, nothing changes until 5 s
     * left, where the notice shows 5, 4, 3, 2, 1 and onFinish exits.
     */
    private void startCountdown() {
        cancelCountdown(); // 确保没有正在运行的倒计时
        countDownTimer = new CountDownTimer(1000 * mSecond, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 更新UI显示剩余时间
                long seconds = millisUntilFinished / 1000;
                if (seconds <= 30 && !timeBle) {
                    mCountTime--;
                    // Ticks rarely land on whole seconds, so both 30 and 29 are checked to catch
                    // the first tick inside the last 30 s.
                    if (seconds == 30 || seconds == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    String str = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(str);
                    // The prompt ran out without an answer, so viewing ends before the countdown
                    // itself does.
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "WBRU视频连接剩余30秒时提示10秒是否继续查看倒计时：" + seconds + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (seconds <= 5 && timeBle) {
                    mCountTime--;
                    if (seconds == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    String str = mCountTime + getString(R.string.second);
                    timeTpicBtn.setText(str);
                    MyLog.e(TAG, "WBRU视频连接剩余5秒强制结束：" + seconds + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "WBRU视频连接倒计时：" + seconds);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "WBRU视频连接倒计时结束！！！");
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
     * Shows at most one exit dialog: while dialog is non-null further calls return, and
     * onBackPressed or onDestroy clear it. The dialog cannot be dismissed by touch or back, so the
     * user leaves it through its single button, which publishes 0101 and closes the screen.
     */
    private void exitDialog(String tip) {
        if (dialog != null) {
            return;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), tip, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    setTuyaPublishDps("0101");
                    finish();
                }
            });
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                }
            }
        }

    }

    /**
     * Wraps the value as a one-key JSON object for dp 63, so 0101 becomes {"63":"0101"}, and
     * publishes it asynchronously with results only logged. Without a device handle nothing is
     * sent.
     */
    private void setTuyaPublishDps(String dps) {
        String dpss = "{\"63\":\"" + dps + "\"}";
        if (tuyaDevice != null) {
            tuyaDevice.publishDps(dpss, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    MyLog.e(TAG, dpss + "发送失败");
                }

                @Override
                public void onSuccess() {
                    MyLog.i(TAG, dpss + "发送成功");
                }
            });
            return;
        }
        MyLog.e(TAG, "退出视频失败");
    }

    /**
     * Enables or disables all four media controls together and greys or restores their labels;
     * upButtnView does the same for talk and mute only.
     */
    private void disableBtns(boolean isBool) {
        if (isBool) {
            rrVoice.setEnabled(true);
            imgVoiceIntercom.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrMute.setEnabled(true);
            imgMute.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrPhotograph.setEnabled(true);
            photographImg.setEnabled(true);
            picTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrVideotape.setEnabled(true);
            imgVideotape.setEnabled(true);
            videoTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
        } else {
            rrVoice.setEnabled(false);
            imgVoiceIntercom.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrMute.setEnabled(false);
            imgMute.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrPhotograph.setEnabled(false);
            photographImg.setEnabled(false);
            picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrVideotape.setEnabled(false);
            imgVideotape.setEnabled(false);
            videoTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * Starts a TUYA_UNLOCK_TIMEOUT-second timer that posts MSG_UNLOCK_FAIL unless cancelled, then
     * sends remoteLock through the video lock manager. On a send error the first failure retries
     * after 1 s and the second reports the SDK error; on success the result is confirmed 6 s later
     * by MSG_TUYA_QUERY_UNLOCK_SUC, while onDpUpdate may confirm it sooner. Any earlier timer is
     * cancelled first, so only one timeout is pending.
     */
    private void unlock(boolean isVerify) {
        if (null != tuyaLockTimer) {
            tuyaLockTimer.cancel();
        }
        tuyaLockTimer = new Timer();
        tuyaLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; taking and clearing the field here keeps other paths
                // from cancelling a timer that has already fired.
                Timer lockTimer = tuyaLockTimer;
                tuyaLockTimer = null;
                if (lockTimer != null) {
                    lockTimer.cancel();
                }
                if (null != mHandler) {
                    mySendEmptyMessage(MSG_UNLOCK_FAIL);
                }
            }
        }, ConstantValue.TUYA_UNLOCK_TIMEOUT * 1000);
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(devId).remoteLock(true, isVerify, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "tuya开锁命令发送失败");
                // retryCount 0 allows one retry through MSG_TUYA_RETRY_UNLOCK; the next failure
                // resets it and fails with the SDK message.
                if (retryCount < 1) {
                    if (mHandler != null) {
                        retryCount++;
                        mHandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                    }
                } else {
                    retryCount = 0;
                    if (tuyaLockTimer != null) {
                        tuyaLockTimer.cancel();
                        tuyaLockTimer = null;
                    }
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error);
                        msg.setData(bundle);
                        mySendMessage(msg);
                    }
                }
            }

            @Override
            public void onSuccess() {
                // Reset so a later unlock gets its own retry.
                retryCount = 0;
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(MSG_TUYA_QUERY_UNLOCK_SUC, 6000);
                }
                MyLog.i(TAG, "tuya开锁命令发送成功");
            }
        });
    }

    /**
     * arg1 0 means stopAudioTalk succeeded, and the talk icon returns to its off state.
     */
    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.microphone_fail));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_off_bg_tow);
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * arg1 0 means startAudioTalk succeeded, and the talk icon switches to its on state.
     */
    private void handleStartTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.microphone_suc));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_on_bg_tow);
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * Both outcomes re-enable talk and mute, which were disabled when recording started; only
     * success restores the idle record icon.
     */
    private void handleVideoRecordOver(Message msg) {
        if (msg.arg1 == 0) {
            imgVideotape.setBackground(getDrawable(R.drawable.videotape_bg_tow));

            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    private void upButtnView(boolean isRetry) {
        if (isRetry) {
            rrVoice.setEnabled(true);
            imgVoiceIntercom.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrMute.setEnabled(true);
            imgMute.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
        } else {
            rrVoice.setEnabled(false);
            imgVoiceIntercom.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrMute.setEnabled(false);
            imgMute.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * Only failures are reported; on success videoClarity was already updated in setVideoClarity.
     */
    private void handleClarity(Message msg) {
        if (msg.arg1 != 0) {
            showToast(this, getString(com.tuya.sdk.log.R.string.fail));
        }
    }

    private void handlesnapshot(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    /**
     * Picks the icon from previewMute as already updated by muteClick's success callback; a value
     * of 1 shows the off icon.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            if (previewMute == 1) {
                imgMute.setBackground(getDrawable(R.drawable.voice_off_bg_tow));
                showToast(this, getString(R.string.voice_fail));
            } else {
                imgMute.setBackground(getDrawable(R.drawable.voice_on_bg_tow));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
        }
    }

    /**
     * A connected channel goes straight to preview; a failed connect calls setConnectTuya again
     * with no delay.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            preview();
        } else {
            MyLog.w(TAG, "连接 P2P 通道失败" + msg);
            setConnectTuya();
        }
    }

    /**
     * Order matters here: mHandler must exist before the device listener or any SDK call can post,
     * initView must bind mVideoView before initData creates the video view, and the idle countdown
     * mc is started last. Example: a dp63Time extra of 45 gives mc 45 s, while videoTimeUpdate
     * raises the preview limit mSecond to 60.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_panel);
        videoTime = getIntent().getIntExtra("dp63Time", 60);
        countDown = videoTime;
        mHandler = new Myhandler(TuyaCameraPanelActivity.this);
        devId = getIntent().getStringExtra("intent_devId");
        // Only locks with the FEATURE_TUYA_WBRU bit get a device handle; without it dp 63 is never
        // published and no dp updates arrive.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
            tuyaDevice.registerDevListener(iDevListener);
        }
        initView();
        long vt = System.currentTimeMillis();
        MyLog.i(TAG, "countDown!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!=" + countDown);
        videoTimeUpdate(countDown);
        initData();
        initListener();
        mc = new MyCountDownTimer(countDown * 1000, 1000);
        mc.start();
    }

    /**
     * Keeps the preview limit at 60 s or more: 90 gives 90, while 45 or 0 gives 60.
     */
    private void videoTimeUpdate(long countDown) {
        if (countDown >= 60) {
            mSecond = countDown;
        } else {
            mSecond = 60;
        }
    }

    private void initView() {
        mVideoView = findViewById(R.id.camera_video_view);
        btnYesGoVideo = findViewById(R.id.btn_yes_go_video);
        rrVideotape = findViewById(R.id.rr_videotape);
        rrVoice = findViewById(R.id.rr_voice);
        rrPhotograph = findViewById(R.id.rr_photograph);
        rrMute = findViewById(R.id.rr_mute);
        imgBackgrounVideo = findViewById(R.id.img_backgroun_video);
        seekBarLock = findViewById(R.id.seekbar_lock);
        gl1 = findViewById(R.id.gl_1);
        imgLeft = findViewById(R.id.img_left);
        imgRight = findViewById(R.id.img_right);
        imgVideo = findViewById(R.id.img_video);
        tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);
        tvIgore = findViewById(R.id.tv_ignore);
        ignoreRl = findViewById(R.id.rl_ignore);
        tvTime = findViewById(com.tuya.sdk.log.R.id.tv_time);
        imgVideotape = findViewById(R.id.img_videotape);
        imgVoiceIntercom = findViewById(R.id.img_voice);
        imgMute = findViewById(R.id.img_mute);
        photographImg = findViewById(R.id.image_photograph);
        backBtn = findViewById(com.tuya.sdk.log.R.id.btn_back);
        slidingImage = findViewById(R.id.image_sliding);
        hdBtn = findViewById(R.id.btn_high);
        normalBtn = findViewById(R.id.btn_standard);
        qualityLl = findViewById(R.id.ll_3);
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
        videoRl = findViewById(R.id.rl_video);
        progressbar = findViewById(R.id.progressbar);
        waitProgressbarRl = findViewById(R.id.rl_wait_progressbar);
        // The 6000 maximum matches the MSG_PROGRESSBAR_TIEM step of 100 every 100 ms, so a full
        // bar takes 6 s.
        progressbar.setMax(6000);
        // Seeds the jump check with the layout's starting position.
        numSeekBarLock = seekBarLock.getProgress();
        // These three listeners work even without a P2P session; the remaining buttons are wired
        // in initListener.
        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);

        // Before video was requested, back simply closes; afterwards it goes through MSG_EXIT with
        // exitBl cleared, which publishes 0101 first.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isYesGoVideo) {
                    exitBl = false;
                    mySendEmptyMessage(MSG_EXIT);
                } else {
                    finish();
                }
            }
        });
        // The arrow animations beside the slider run until an unlock or exit command disables it.
        animationDrawableLeft = (AnimationDrawable) imgLeft.getResources().getDrawable(R.drawable.left);
        animationDrawableRight = (AnimationDrawable) imgRight.getResources().getDrawable(R.drawable.right);
        imgLeft.setImageDrawable(animationDrawableLeft);
        imgRight.setImageDrawable(animationDrawableRight);
        animationDrawableLeft.start();
        animationDrawableRight.start();
        animationDrawable = (AnimationDrawable) imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);

        seekBarLock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Snaps the thumb back to 51 when a change jumps more than 10 from the last accepted
            // position, so only a drag, not a tap on the track, can reach either end. The
            // setProgress(51) call re-enters this method with 51, which passes the check. Example:
            // from 51, a tap at 95 differs by 44 and snaps back, while dragging through 61, 71, 81
            // and 91 reaches 91 and sends the unlock once.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 跳动过大时回到中间位置
                if ((numSeekBarLock - progress > 10 || progress - numSeekBarLock > 10) && progress != 51) {
                    seekBar.setProgress(51);
                    return;
                }
                seekBar.setProgress(progress);
                numSeekBarLock = progress;
                // progressble makes this one-shot; unlockBl is set before posting, so device-side
                // exit events during the unlock no longer raise dialogs.
                if (progress > 90 && progressble) {
                    unlockBl = true;
                    progressble = false;
                    mySendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK);
                    MyLog.i(TAG, "发送开锁命令");
                    mySendEmptyMessage(MSG_LOCK_CONTROL_UPDATE);
                } else if (progress < 10 && progressble) {
                    progressble = false;
                    mySendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK_FAIL);
                    mySendEmptyMessage(MSG_LOCK_CONTROL_UPDATE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing returns the thumb to 51; the resulting change event passes the jump check
            // because it equals 51.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarLock.setProgress(51);
            }
        });
    }

    /**
     * Begins a connection round: animationStop first clears any running animation and connecting
     * timer, then the animation, the 6 s progress bar and the staged text start. The idle
     * countdown mc is cancelled, so from here on it no longer closes the screen.
     */
    private void animationStart(String log) {
        animationStop("animationStart");
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
            MyLog.e(TAG, "启动远程连接视频动画！log = " + log);
        }
        if (mcVideoConnection != null) {
            mcVideoConnection.cancel();
            mcVideoConnection = null;
        }
        progressbar.setVisibility(View.VISIBLE);
        setProgressbar();
        startConnectingTiming();
        MyLog.e(TAG, "启动远程连接视频倒计时！log = " + log);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Called twice per round: first from animationStart, while isUntilFinished is false, to start
     * the staged MSG_VIDEO_TIEM text; then from that handler case after it sets isUntilFinished,
     * to start the 60 s connecting timer unless one exists or the preview is already running, in
     * which case the progress bar is hidden instead.
     */
    private void startConnectingTiming() {
        if (!isUntilFinished) {
            mySendEmptyMessage(MSG_VIDEO_TIEM);
        } else {
            if (mcVideoConnection == null && !isCamera) {
                mcVideoConnection = new VideoConnectionCountDownTimer(60000, 500);
                mcVideoConnection.start();
            } else {
                progressbar.setVisibility(View.GONE);
                if (mcVideoConnection != null) {
                    mcVideoConnection.cancel();
                }
            }
        }
    }

    /**
     * Clearing isProgressbar first lets the progress loop run again.
     */
    private void setProgressbar() {
        isProgressbar = false;
        mySendEmptyMessage(MSG_PROGRESSBAR_TIEM);
    }

    /**
     * Also cancels the connecting timer and the idle countdown mc, so every caller, including a
     * successful preview, stops both.
     */
    private void animationStop(String log) {
        if (animationDrawable != null) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
            }

        }
        //关闭连接视频计时
        if (mcVideoConnection != null) {
            mcVideoConnection.cancel();
            mcVideoConnection = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + log);
        }
        if (mc != null) {
            mc.cancel();
        }

    }

    /**
     * Creates the P2P session for devId and binds the SDK's rendered view once the video view
     * reports it created. The rotation comes from the user's device bean: a negative stored angle
     * becomes 90, and with no matching bean angle stays -1. A null session only shows a toast; the
     * screen stays open with the media controls unwired.
     */
    private void initData() {
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (null != cameraInstance) {
            MyLog.e(TAG, "按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> devId= " + devId);
            mCameraP2P = cameraInstance.createCameraP2P(devId);
            MyLog.e(TAG, "按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> mCameraP2P= " + mCameraP2P);
        }
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (null != mCameraP2P) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });
        mVideoView.createVideoView(devId);
        // The loop condition re-checks for a null bean list, so a missing list skips the lookup.
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(devId)) {
                angle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                MyLog.i(TAG, "TuyaDevice angle=" + angle);
                if (angle < 0) {
                    angle = 90;
                }
                break;
            }
        }
        mVideoView.setRotateAngle(angle);

        if (null == mCameraP2P) {
            showNotSupportToast();
        }
    }

    private void showNotSupportToast() {
        showToast(this, getString(R.string.not_support_device));
    }

    /**
     * Starts the stream at videoClarity and retries immediately on failure. countPreview allows
     * three attempts: failures one and two retry, and the third posts MSG_LOCK_VIDEO_UPDATE to
     * show the retry tip. When the user has already retried three times, countConnect 3 or more,
     * the first failure shows the dormant-many dialog instead.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                MyLog.e(TAG, "start preview onSuccess");
                isPlay = true;
                mySendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                MyLog.e(TAG, "start preview onFailure, errCode: " + errCode);
                if (countConnect >= 3) {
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
     * Without a P2P session these controls are never wired, so taps on them do nothing.
     */
    private void initListener() {
        if (null == mCameraP2P) {
            return;
        }
        ignoreRl.setOnClickListener(this);
        btnYesGoVideo.setOnClickListener(this);
        rrVideotape.setOnClickListener(this);
        rrVoice.setOnClickListener(this);
        rrPhotograph.setOnClickListener(this);
        rrMute.setOnClickListener(this);
    }

    /**
     * Opens the P2P channel; the outcome is handed to the main thread as message 2033 with 0 for
     * success and 1 for failure, where handleConnect continues with preview or another connect.
     */
    private void setConnectTuya() {
        mCameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                mySendMessage(MessageUtil.getMessage(2033, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                MyLog.i(TAG, "视频连接失败： i = " + sessionId + " i1 = " + requestId + " i2 = " + errCode);
                mySendMessage(MessageUtil.getMessage(2033, 1));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.tuya.smart.lock.R.id.btn_clear:
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            case R.id.btn_high:
                setVideoClarity(4);
                break;
            case R.id.btn_standard:
                setVideoClarity(2);
                break;
            // Confirms continued viewing: the prompt count becomes 6 so it reads 5 to 1 during the
            // last five seconds, and timeBle switches startCountdown to that final notice.
            case R.id.btn_ok:
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
            // Starts the first connection round: the waiting layers show, animationStart begins
            // the timers and staged text, and setConnectTuya opens the channel.
            case R.id.btn_yes_go_video:
                isYesGoVideo = true;
                btnYesGoVideo.setVisibility(View.GONE);
                ignoreRl.setVisibility(View.GONE);
                imgBackgrounVideo.setVisibility(View.GONE);
                waitProgressbarRl.setVisibility(View.VISIBLE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("点击连接视频");
                setConnectTuya();
                break;
            // Ignoring the call closes the screen without publishing anything on dp 63.
            case R.id.rl_ignore:
                tvIgore.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);
                mc.cancel();
                finish();
                break;
            // Retry after a failed round: resets the per-round counters, restores the preview
            // limit and prompt time, and counts the retry in countConnect, which preview compares
            // against 3.
            case R.id.rl_tips:
                MyLog.i(TAG, "连接视频失败，是否重试");
                mantleRl.setVisibility(View.GONE);
                tipsRl.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                waitProgressbarRl.setVisibility(View.VISIBLE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("连接视频失败，是否重试");
                countPreview = 0;
                millisUntil = 60;
                count = 0;
                videoTimeUpdate(countDown);
                mCountTime = 10;
                countConnect += 1;
                setConnectTuya();
                break;
            // Example of the guard: a tap at t starts recording, and its result at t plus 1 s
            // refreshes lastOptTimestamps, so a stop tap is accepted only from t plus 6 s.
            // Recording toggles only when requestPermissions(permissionsStorage) returns true.
            case R.id.rr_videotape:
                long nowtime = System.currentTimeMillis();
                if (nowtime - lastOptTimestamps < 5000) {
                    return;
                }
                lastOptTimestamps = nowtime;
                if (requestPermissions(permissionsStorage)) {
                    recordClick();
                }
                break;
            case R.id.rr_voice:
                speakClick();
                break;
            case R.id.rr_photograph:
                snapShotClick();
                break;
            case R.id.rr_mute:
                muteClick();
                break;
            default:
                break;
        }
    }

    /**
     * Does not call super, so the back key never closes this screen; it only cancels a showing
     * exit dialog and clears the field so exitDialog can build a new one.
     */
    @Override
    public void onBackPressed() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
                dialog = null;
            }
        }
    }

    /**
     * Same lookup as getLockDevice but with colons removed from the sn, giving a name used as a
     * folder.
     */
    private String lockAddress(String tuyaDevId) {
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {

            if (tuyaDevId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.replace(":", "");
            }
        }
        return null;
    }

    /**
     * Toggles local MP4 recording into a per-lock folder, the storage dir plus TUYA_MEDIA_DIR plus
     * the colon-free sn. Nothing happens when devId has no matching bean. On a successful stop,
     * the path the SDK returns is stored as a media row of type 1 stamped with the start time,
     * then 2020 with 0 is posted.
     */
    private void recordClick() {
        String sn = lockAddress(devId);

        if (null != sn) {
            if (!isRecording) {
                String dir = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
                File f = new File(dir);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // Taken before the request so the stored timestamp marks the start of recording.
                tuyaVideoFileTs = System.currentTimeMillis();

                mCameraP2P.startRecordLocalMp4(dir, this, getRotation(), new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isRecording = true;
                        mySendEmptyMessage(2019);
                        Log.i(TAG, "record :" + data);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.i(TAG, "sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode);
                        isRecording = false;
                        mySendEmptyMessage(2018);
                    }
                });
                recordStatue(true);
            } else {
                mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {

                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isRecording = false;
                        TuyaMediaBean bean = new TuyaMediaBean();
                        bean.type = 1;
                        bean.tuyaDevId = devId;
                        bean.path = data;
                        bean.ts = tuyaVideoFileTs;
                        bean.sn = sn;
                        DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this, bean);
                        mySendMessage(MessageUtil.getMessage(2020, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.i(TAG, "sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode);
                        isRecording = false;
                        mySendMessage(MessageUtil.getMessage(2020, 1));
                    }
                });
                recordStatue(false);
            }
        }
    }

    /**
     * Takes a live snapshot into the same per-lock folder and stores a type 0 media row stamped
     * with the time of the request; message 2017 carries 0 for success or 1 for failure.
     */
    private void snapShotClick() {
        String sn = lockAddress(devId);

        if (null != sn) {
            String dir = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
            File f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
            long currentTs = System.currentTimeMillis();

            mCameraP2P.snapshot(dir, this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    TuyaMediaBean bean = new TuyaMediaBean();
                    bean.type = 0;
                    bean.tuyaDevId = devId;
                    bean.path = data;
                    bean.ts = currentTs;
                    bean.sn = sn;
                    DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this, bean);
                    mySendMessage(MessageUtil.getMessage(2017, 0));
                    Log.i(TAG, "snapshot :" + data);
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
     * Maps degrees to the SDK's quarter-turn index: 0, 90, 180 and 270 give 0 to 3, and any other
     * value, including the -1 default, gives 0.
     */
    private int getRotation() {
        int rotation = 0;
        switch (angle) {
            case 0:
                rotation = 0;
                break;
            case 90:
                rotation = 1;
                break;
            case 180:
                rotation = 2;
                break;
            case 270:
                rotation = 3;
                break;
        }
        return rotation;
    }

    /**
     * Requests the opposite of previewMute, then stores the state that the SDK reports back in
     * data; for example previewMute 1 asks for 0, and on success previewMute becomes the parsed
     * data value.
     */
    private void muteClick() {
        int mute = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(mute, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                previewMute = Integer.valueOf(data);
                isMute = true;
                mySendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                isMute = false;
                mySendMessage(MessageUtil.getMessage(2024, 1));
            }
        });
    }

    /**
     * Toggles two-way audio. Starting needs record permission; without it a request is made with
     * code 11 and talk is not started. Constants.isPermission is cleared before starting, which
     * lets onPause tear the session down normally.
     */
    private void speakClick() {
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 1));
                }
            });
        } else {
            if (Constants.hasRecordPermission()) {
                Constants.isPermission = false;
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        mySendMessage(MessageUtil.getMessage(2022, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        mySendMessage(MessageUtil.getMessage(2022, 1));
                    }
                });
            } else {
                Constants.requestPermission(this, Manifest.permission.RECORD_AUDIO, 11, getString(R.string.open_recording));
            }
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
    }

    /**
     * On success videoClarity takes the value that the SDK reports, so later preview calls use it.
     */
    private void setVideoClarity(final int definition) {
        mCameraP2P.setVideoClarity(definition, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                videoClarity = Integer.valueOf(data);
                mySendMessage(MessageUtil.getMessage(2054, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2054, 1));
            }
        });
    }

    /**
     * Reattaches the camera listener and rendered view on every resume. If the session is already
     * connecting, the preview resumes at the default clarity; otherwise, for a low-power device, a
     * wireless wake is sent through the doorbell API.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mVideoView.onResume();
        if (null != mCameraP2P) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                mCameraP2P.startPreview(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isPlay = true;
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.e(TAG, "start preview onFailure, errCode: " + errCode);
                    }
                });
            }
            // isDoorbellDevice holds the same isConnecting result as above, so the wake is sent
            // only when no session is connecting.
            boolean isDoorbellDevice = mCameraP2P.isConnecting();
            if (!isDoorbellDevice) {
                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (null != cameraInstance && cameraInstance.isLowPowerDevice(devId)) {
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                    if (null != doorbell) {
                        doorbell.wirelessWake(devId);
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely while Constants.isPermission is set, leaving the session running. Otherwise
     * the order is: stop recording through recordClick so the file row is saved, stop talk, stop
     * the preview, remove the listener, then disconnect.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!Constants.isPermission) {
            mVideoView.onPause();
            if (null != mCameraP2P) {
                if (isRecording) {
                    recordClick();
                }
                if (isSpeaking) {
                    mCameraP2P.stopAudioTalk(null);
                }
                if (isPlay) {
                    mCameraP2P.stopPreview(new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {

                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {

                        }
                    });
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
     * Leaving the screen after video was requested ends it: MSG_EXIT with exitBl cleared publishes
     * 0101 and finishes. A recording still running because Constants.isPermission kept onPause
     * from acting is stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, "---onStop---");
        if (Constants.isPermission && isRecording && null != mCameraP2P) {
            recordClick();
        }
        if (isYesGoVideo) {
            exitBl = false;
            mySendEmptyMessage(MSG_EXIT);
        }
    }

    /**
     * Releases everything the screen may still hold. The handler is cleared first, so any later
     * SDK or timer callback posts nothing; the P2P session, lock timer, device listener, dialog
     * and animations follow, and animationStop cancels the connecting timer and mc.
     */
    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "---onDestroy---");
        cancelCountdown();
        dismissWaitingDialog();
        isUnlockMonitoring = false;
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (null != mCameraP2P) {
            mCameraP2P.destroyP2P();  //关闭所有回调接口和销毁对象
        }
        if (tuyaLockTimer != null) {
            tuyaLockTimer.cancel();
            tuyaLockTimer = null;
        }

        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
            tuyaDevice.onDestroy();
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (animationDrawableLeft != null) {
            animationDrawableLeft.stop();
            animationDrawableLeft = null;
        }
        if (animationDrawableRight != null) {
            animationDrawableRight.stop();
            animationDrawableRight = null;
        }
        animationStop("onDestroy");
        countConnect = 0;
        isYesGoVideo = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Session statuses -3 and -13 are handled like a failed preview and show the retry tip; -12
     * raises the device-side exit dialog unless an unlock was sent. Other statuses are only
     * logged.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
            super.onSessionStatusChanged(camera, sessionId, sessionStatus);
            MyLog.i(TAG, "camera = " + camera + " sessionId = " + sessionId + " sessionStatus = " + sessionStatus);
            switch (sessionStatus) {
                case -3:
                case -13:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    if (!unlockBl) {
                        exitBl = true;
                        mySendEmptyMessage(MSG_EXIT);
                    }
                    break;
                default:
                    break;
            }
        }

        // Forwards echoed speaker PCM as talk data: the buffer's full capacity is copied into a
        // new array and sent with that length.
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (mCameraP2P != null) {
                int length = pcm.capacity();
                MyLog.e(TAG, "receiveSpeakerEchoData pcmlength " + length +
                        " sampleRate " + sampleRate);
                byte[] decodeByte = new byte[length];
                pcm.get(decodeByte, 0, length);
                mCameraP2P.sendAudioTalkData(decodeByte, length);
            }
        }
    };

    /**
     * True only when the cached device bean has a non-null value for the given dp id; with no
     * cached bean it returns false.
     */
    private boolean querySupportByDPID(String dpid) {
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        if (null != deviceBean) {
            Map<String, Object> map = deviceBean.getDps();
            return null != map && map.get(dpid) != null;
        }
        return false;
    }


    private void recordStatue(boolean isSuc) {
    }

    /**
     * Idle countdown for the whole screen; each tick shows the whole seconds left in tvTime, so
     * 59999 ms left reads (59).
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tvTime.setText("(" + millisUntilFinished / 1000 + ")");
        }

        /**
         * Finishing here publishes nothing on dp 63.
         */
        @Override
        public void onFinish() {
            // 倒计时完成后退出
            MyLog.i(TAG, "MyCountDownTimer 退出");
            finish();
        }
    }

    /**
     * 连接视频
     */
    class VideoConnectionCountDownTimer extends CountDownTimer {
        /**
         * Connecting timer, built as 60 s with 500 ms ticks. Each tick picks one of three texts by
         * the remainder of the milliseconds left divided by 3, and every third tick, when count
         * reaches 1.5 after 0.5 and 1.0, exact in binary floating point, lowers millisUntil by one
         * and shows it, so the shown number falls once per 1.5 s.
         */
        public VideoConnectionCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long millis = millisUntilFinished % 3;
            String str;
            if (millis == 0) {
                str = getString(R.string.tipc_time_1);
            } else if (millis == 2) {
                str = getString(R.string.tipc_time_2);
            } else {
                str = getString(R.string.tipc_time_3);
            }
            count += 0.5;
            if (count == 1.5) {
                count = 0;
                millisUntil--;
                progressbar.setVisibility(View.GONE);
                str = str + "(" + millisUntil + ")";
                tpicTimeStartTv.setText(str);
            }
        }

        /**
         * Running out while still connecting ends the screen: through MSG_EXIT, which publishes
         * 0101, if video was requested, otherwise directly.
         */
        @Override
        public void onFinish() {
            MyLog.i(TAG, "VideoConnectionCountDownTimer 连接视频倒计时结束！");
            if (isYesGoVideo) {
                exitBl = false;
                mySendEmptyMessage(MSG_EXIT);
            } else {
                finish();
            }

        }
    }

}
