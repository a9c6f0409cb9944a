/*
 * Runs a remote live-video session with a lock's camera through the Tuya camera SDK, from waking
 * the lock to tearing the stream down. onStart wakes the lock with an MQTT request when its
 * gateway is online, or with a BLE command otherwise, and arms a 60-second watchdog that exits if
 * no stream arrives. A lone data-point update, the isTuyaAwack extra or a resume reconnect then
 * starts the P2P connect, and connect success starts the preview. SDK, timer and MQTT callbacks
 * post their results as message codes to the weak-referenced Myhandler, which changes the UI on
 * the main thread. Once the preview plays, a 300-second session countdown, snapshot, recording,
 * talk, mute, clarity and a long-press remote unlock become available.
 */
package rollup.wifiblelockapp.activity.tuyaT31;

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
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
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
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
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
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Several members used below are inherited rather than declared here: the BLE instance, listBytes
 * with sendMessage, the reply buffer data, showToast, requestPermissions with permissionsStorage,
 * and the MQTT hooks.
 */
public class TuyaCameraT31Activity extends BlueBaseActivity implements View.OnClickListener {


    private static final String TAG = TuyaCameraT31Activity.class.getSimpleName();
    private Button highQuallityBtn, standardQualityBtn, backBtn, qualityBtn, voiceBtn, timeTpicBtn, clearBtn, okBtn, speakBtn;
    private Boolean isOnline;
    private ITuyaSmartCameraP2P mCameraP2P;
    private String tuyaDeviceId, gwToken;
    /**
     * True while the clarity menu ll3 is hidden; each tap on the clarity button flips it and shows
     * or hides the menu.
     */
    private boolean iFlag = true;
    private LinearLayout ll1, ll3;
    private Boolean isTuyaAwack;
    private Myhandler myhandler;
    /**
     * Handler codes for this screen; the raw codes 2017 to 2054 posted from SDK callbacks share
     * the same switch in Myhandler, so new constants must not collide with them.
     */
    private static final int MSG_PREVIEW_SUC = 0x01, MSG_EXIT = 0x02;
    private static final int MSG_UPDATE_TIEM = 0x03, MSG_UPDATE_BRUSH_TIEM = 0x08;
    private static final int
            MSG_MQTT_TIMEOUT = 0x04,
            MSG_UNLOCK_FAIL = 0x05,
            MSG_UNLOCK_SUC = 0x06,
            MSG_EXIT_SUC = 0x07,
            MSG_LOCK_VIDEO_FAIL = 0x09,
            MSG_LOCK_VIDEO_UPDATE = 0x0A,
            MSG_TUYA_RETRY_UNLOCK = 0x0B, MSG_UNLOCK_TIME = 0x0C,
            MSG_EXIT_DIALOG = 0x0D,
            MSG_MQTT_SEND_REQUEST_TIME = 0x0E,
            MSG_LOCK_DORMANT_MANY = 0x0F;

    private LockDevice lockDevice;
    private TuyaCameraView mVideoView;
    /**
     * Serves as a debounce on the record button: a tap within 4000 ms of the last record action or
     * result is ignored.
     */
    private static final int SPACE_TIME = 4; // 录像操作的间隔时间，单位：秒
    /**
     * Rotation in degrees from the intent; it is applied to the video view, and getRotation maps
     * it to the index passed to snapshot and recording calls.
     */
    private int angle;
    /**
     * Watchdog timer armed by getOvertime; when it fires it posts MSG_MQTT_TIMEOUT, which ends the
     * screen, and MSG_UPDATE_TIEM cancels it.
     */
    private Timer overtime;

    private ImageView waitView, lockImg;
    private RelativeLayout picRl, voiceRl, tpicRl, speakRl, videoRl, tpicDormancyRl, tpicTimeRl, tipsRl, mantleRl;
    /**
     * Frame animations for the connecting wait view and for the unlock button; both are rebuilt in
     * setclick on every view rebind.
     */
    private AnimationsContainer.FramesSequenceAnimation animation = null;
    private AnimationsContainer.FramesSequenceAnimation unlockAnimation = null;
    private TextView picTv, videoTv, voiceTv, speakTv, tpicTimeStartTv = null, titleTv = null;
    private RelativeLayout waitProgressbarRl = null;
    private static final int

            MSG_VIDEO_TIEM = 16, MSG_PROGRESSBAR_TIEM = 17;
    private ProgressBar progressbar = null;

    /**
     * The high button selects 4 and the standard button 2; preview starts at this value and
     * setVideoClarity overwrites it with what the SDK reports.
     */
    private int videoClarity = 4;
    /**
     * Set to ignore incoming doorbell calls in onCreate and restored in onDestroy, so the two
     * calls must stay paired.
     */
    private final ITuyaIPCDoorBellManager mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();

    // 远程对讲、按住说话、静音、留影、抓拍、是否处于录像、对讲中
    private int previewMute = 1;
    /**
     * isPlay becomes true when the preview starts and is cleared on session timeout, repeated
     * preview failure or pause; initView uses it to decide which controls to enable.
     */
    private boolean isSpeaking = false, isRecording = false, isPlay = false;
    /**
     * Set by onPause only when it stopped a playing preview, so the next onResume reconnects
     * exactly once.
     */
    private boolean resumeConnect = false;
    /**
     * Start time of the current recording, saved with the clip when recording stops.
     */
    private long tuyaVideoFileTs = 0L;

    private Button photographBtn;
    private Button videotapeBtn;
    /**
     * Non-null while an unlock is pending; the timeout thread, the SDK error callback and the
     * device listener each clear it, and whichever runs first decides success or failure.
     */
    private Timer tuyaUnlockTimer = null;
    private ITuyaDevice mDevice;
    /**
     * Remember which media action asked for storage permission, so requestPermissionsOk can resume
     * it after the grant.
     */
    private boolean isTakeingPic = false ,isTakeingVideo=false;
    /**
     * Session length in seconds for startCountdown; put back to 300 on retry and when the stream
     * is lost.
     */
    private long mSecond = 300L;
    private CountDownTimer countDownTimer;
    /**
     * Seconds left on the stay-or-leave prompt: 10 at first, 6 once the user confirms.
     */
    private int mCountTime = 10;
    /**
     * True after the user taps ok on the prompt; startCountdown then stops counting the prompt
     * down and shows a 5-second closing count instead.
     */
    private boolean timeBle = false;
    /**
     * countConnect counts retry taps on the failure overlay, countPreview counts preview attempts
     * within one connect, and errorCode1 holds the low byte of an exit code.
     */
    private int countConnect = 0, countPreview = 0, errorCode1 = 0;
    private MyCountDownTimer connectTimer = null;
    /**
     * Length in seconds of the connecting countdown; startConnectingTiming sets it to 60 before
     * each start.
     */
    private int countDown = 61 ;
    /**
     * Debounce stamps: recording actions are spaced 4 s apart and unlock attempts 8 s apart.
     */
    private long lastOptTimestamps = 0L, lastOptTimestampsUnlock = 0L;
    /**
     * Lets unlock resend once after an SDK error before it reports failure.
     */
    private int retryCount = 0;
    /**
     * Keeps the session countdown from restarting on every preview success; cleared when the
     * stream is lost.
     */
    private boolean downTimerBl = false;


    private Dialog dialog = null;
    /**
     * untilFinished counts the six one-second status steps before the connecting countdown;
     * barCount is progress in units of the 6000 maximum.
     */
    private int untilFinished = 6, barCount = 0;
    /**
     * isUntilFinished marks the status steps as done, isCamera marks a playing stream so no
     * connecting countdown starts, and isProgressbar stops the progress loop.
     */
    private volatile boolean isUntilFinished = false, isCamera = false, isProgressbar = false;

    /**
     * Grows by 0.5 on each 500 ms tick of MyCountDownTimer; at 1.5 it resets and millisUntil, the
     * number shown to the user, drops by one.
     */
    private double count = 0;
    private int millisUntil = 60;

    public static void startThisActivity(Activity context, String tuyaDeviceId, boolean isOnline, String gwToken, LockDevice lockDevice, boolean isTuyaAwack, int angle) {
        // The token is masked in the log, so only whether it is present is written out.
        MyLog.i(TAG, "tuyaDeviceId = " + tuyaDeviceId + " isOnline = " + isOnline + " gwToken = " + (gwToken == null ? "null" : "***") + " lockDevice = " + lockDevice + " isTuyaAwack = " + isTuyaAwack + "" +
                " angle = " + angle);
        // The extra keys here must match the ones onCreate reads; isTuyaAwack and angle change how
        // the session starts and how video is rotated.
        Intent intent = new Intent(context, TuyaCameraT31Activity.class);
        intent.putExtra("tuya_dev_id", tuyaDeviceId);
        intent.putExtra("isOnline", isOnline);
        intent.putExtra("gwToken", gwToken);
        intent.putExtra("device", lockDevice);
        intent.putExtra("isTuyaAwack", isTuyaAwack);
        intent.putExtra("angle", angle);
        context.startActivity(intent);
    }

    private void mySendMessage(Message msg) {
        // Null-safe because onDestroy clears myhandler while timers and SDK callbacks may still
        // call in afterwards; their messages are then dropped.
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int whatId) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(whatId);
        }
    }

    /*远程连接摄像机页面倒计时*/
    private void startCountdown() {
        // Cancels any earlier countdown first, so repeated starts never leave two timers ticking.
        // With mSecond 300 and one tick per second, the prompt appears at 30 s left and mCountTime
        // falls from 10 to 0 over ten ticks, so at 21 s left MSG_EXIT_SUC closes the session
        // unless ok was pressed; after ok only the last 5 s are counted on timeTpicBtn and
        // onFinish exits.
        cancelCountdown();
        countDownTimer = new CountDownTimer(1000 * mSecond, 1000) {
            @Override
            public void onTick(long millis) {
                // 剩余的秒数
                long second = millis / 1000;
                if (second <= 30 && !timeBle) {
                    mCountTime--;
                    // Two values are accepted so the prompt still appears if the tick at exactly
                    // 30 s is missed.
                    if (second == 30 || second == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    String dialogLockBtnTxt = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(dialogLockBtnTxt);

                    // With no answer, reaching zero ends the session; each later tick posts the
                    // exit again until the activity is gone.
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "T31视频连接剩余30秒时提示10秒是否继续查看倒计时：" + second + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (second <= 5 && timeBle) {
                    mCountTime--;
                    // Shows the closing-count panel once, on the first tick of the last five
                    // seconds.
                    if (second == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }

                    String dialogLockBtnTxt = mCountTime + getString(R.string.second);
                    timeTpicBtn.setText(dialogLockBtnTxt);
                    MyLog.e(TAG, "T31视频连接剩余5秒强制结束：" + second + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "T31视频连接倒计时：" + second);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "T31视频连接倒计时结束！！！");
                // The whole session length has elapsed, so the session ends whether or not the
                // user confirmed.
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        }.start();
    }

    /*取消倒计时*/
    private void cancelCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
    }

    //控制对讲、静音按钮的状态
    private void upButtnView(boolean isUp) {
        // Enables or greys out only talk and mute; recording calls it with false so both stay
        // unavailable while a clip is being written.
        if (isUp) {
             /*按住说话*/
            speakRl.setEnabled(true);
            speakBtn.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
            /*静音功能*/
            voiceRl.setEnabled(true);
            voiceBtn.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        } else {
            /*按住说话*/
            speakRl.setEnabled(false);
            speakBtn.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            /*静音功能*/
            voiceRl.setEnabled(false);
            voiceBtn.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    //退出
    private void Exit(String log) {
        // Shared teardown for back, destroy and error exits: drops keep-screen-on, disconnects and
        // destroys the P2P session, stops the wait animation and its countdown, then finishes.
        // Disconnect results are ignored.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        animationStop(log);
        finish();
    }

    /**
     * Registered in onStart only when the current lock has the FEATURE_TUYA_T31 bit; it reacts
     * only to updates that carry exactly one data point.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------tuyaDeviceId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // A lone "149" set to true starts the P2P connect; set to false while a
                    // connect or playback is in progress, it ends the session through
                    // MSG_LOCK_VIDEO_FAIL.
                    if (jsonObject.length() == 1 && jsonObject.has("149")) {
                        if (jsonObject.getBoolean("149")) {
                            setConnectTuya();
                        } else if (mCameraP2P.isConnecting() || isPlay) {
                            MyLog.e(TAG, "tuya jsonObject.getBoolean(149) ==> MSG_LOCK_VIDEO_FAIL");
                            mySendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
                        }
                    }

                    MyLog.e(TAG, "tuyaS9免密远程开锁 ==> jsonObject.has(10)= " + jsonObject.has("10"));
                    // Copies the field first because the timeout thread can clear it at the same
                    // moment; a lone "10" counts as unlock success only while the timeout is still
                    // pending, so an update arriving after the timeout is ignored.
                    Timer unlockTimer = tuyaUnlockTimer;
                    if (jsonObject.length() == 1 && jsonObject.has("10") && unlockTimer != null) {
                        unlockTimer.cancel();
                        tuyaUnlockTimer = null;
                        MyLog.e(TAG, "tuya免密远程开锁成功");
                        mySendEmptyMessage(MSG_UNLOCK_SUC);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
     * Registered in onResume and removed in onPause, so session events are only handled while the
     * screen is in front.
     */
    private AbsP2pCameraListener p2pCameraListener=new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (mCameraP2P != null) {
                // Forwards each PCM echo chunk to the device as talk audio; it reads capacity()
                // bytes, so the buffer must have that many remaining.
                int length = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcmData = new byte[length];
                pcm.get(pcmData, 0, length);
                mCameraP2P.sendAudioTalkData(pcmData, length);
            }
        }

        @Override
        public void onSessionStatusChanged(Object o, int i, int p2pStat) {
            super.onSessionStatusChanged(o, i, p2pStat);
            MyLog.i(TAG,"camera = " + o + " sessionId = " + i + " sessionStatus = " + p2pStat);
            // -12 shows the exit dialog; -3 and -13 clear isPlay and show the retry overlay; other
            // states are only logged.
            switch (p2pStat) {
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    mySendEmptyMessage(MSG_EXIT_DIALOG);
                    break;
                case -3:
                case -13:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_camera);
        // Keeps the display awake for the session; Exit and onDestroy clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        tuyaDeviceId = intent.getStringExtra("tuya_dev_id");
        isOnline = intent.getBooleanExtra("isOnline", false);
        gwToken = intent.getStringExtra("gwToken");
        lockDevice = intent.getParcelableExtra("device");
        isTuyaAwack = intent.getBooleanExtra("isTuyaAwack", false);
        angle = intent.getIntExtra("angle", 0);
        setNeedShowDisConnectToast(false);
        // initView reads lockDevice and tuyaDeviceId, so the extras are read before it. mCameraP2P
        // is created after it, so the video view's onCreated callback may find it null, and
        // onResume binds the view again.
        initView();
        myhandler = new Myhandler(this);
        initData();
        mDoorBellInstance.setIgnoreWhenCalling(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Wake path: an online gateway gets the MQTT request; otherwise the BLE request is sent if
        // the link is ready, and if not, onServiceDiscover sends it once the link becomes ready.
        if (isGwOnLine(lockDevice.getDeviceAddr())) {
            MyLog.e(TAG, "TUYA_T31 mqtt唤醒");
            mqttActivate();
        } else if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            MyLog.e(TAG, "TUYA_T31 startTuyaVideoMode");
            startTuyaVideoMode();
        }
        // When the isTuyaAwack extra is true the connect starts at once instead of waiting for a
        // "149" update.
        if (isTuyaAwack) {
            setConnectTuya();
        }

        /*判断是否支持涂鸦免密远程开锁*/
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            // Also restarts the 60-second watchdog, which covers the BLE path where mqttActivate
            // never ran.
            mDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
            // Paired with unRegisterDevListener in onDestroy.
            mDevice.registerDevListener(iDevListener);
            getOvertime(60);
        }
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        // Catches a BLE link that becomes ready after onStart, so the video-mode request still
        // goes out.
        super.onServiceDiscover(gatt);
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            startTuyaVideoMode();
        }
    }

    private boolean isGwOnLine(String sn) {
        // Linear scan of the user's device list; it returns true only for an entry with the same
        // address whose isOnline is 1. sn must not be null.
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr()) && RunStatus.userInfo.devices.get(i).getIsOnline() == 1) {
                return true;
            }
        }
        return false;
    }

    //打开视频
    private void preview() {
        // Starts the stream at the current clarity. On failure, three or more retry taps
        // (countConnect) bring up the dormant dialog; otherwise it retries at once, and after
        // three failures in a row (countPreview 1, 2, 3) it shows the retry overlay. Success
        // resets countPreview and posts MSG_PREVIEW_SUC.
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess");
                countPreview = 0;
                isPlay = true;
                //画面正常则隐藏
                mySendEmptyMessage(MSG_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                if (countConnect >= 3) {
                    MyLog.e(TAG, "显示退出弹窗 countConnect = " + countConnect);
                    mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                } else {
                    countPreview += 1;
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

    private void initData() {
        // Creates the P2P object once per activity; if the SDK core is unavailable mCameraP2P
        // stays null, and setConnectTuya then shows an app error and finishes.
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            mCameraP2P = cameraInstance.createCameraP2P(tuyaDeviceId);
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> tuyaDeviceId= " + tuyaDeviceId + " tuyaDeviceIdmCameraP2P= " + mCameraP2P);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is reloaded and every view field is rebound, and initView restores control
        // state from isPlay and isRecording. screenLandPort 0 means landscape, so that branch
        // locks to user landscape and the other to user portrait.
        super.onConfigurationChanged(newConfig);

        if (screenLandPort(this) == 0) {
            this.setContentView(R.layout.activity_tuya_camera);
            initView();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        } else {
            this.setContentView(R.layout.activity_tuya_camera);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            initView();
        }
    }

    //按钮初始化
    public void initView() {
        // Runs from onCreate, on each configuration change and from the rotate button; besides
        // binding views it re-registers listeners, rebuilds both animations and recreates the
        // video view.
        this.highQuallityBtn = (Button) this.findViewById(R.id.btn_high);
        this.standardQualityBtn = (Button) this.findViewById(R.id.btn_standard);
        this.qualityBtn = (Button) this.findViewById(R.id.btn_video_quality);
        this.speakBtn = (Button) this.findViewById(R.id.btn_speak);
        this.voiceBtn = (Button) this.findViewById(R.id.voice_btn);
        this.photographBtn  = findViewById(R.id.btn_pic);
        this.videotapeBtn   = findViewById(R.id.btn_video);
        this.lockImg = findViewById(R.id.imgview_unlock);
        this.ll1 = findViewById(R.id.ll_1);
        this.ll3 = findViewById(R.id.ll_3);
        this.mVideoView     = findViewById(R.id.camera_video_view);
        this.waitView = findViewById(R.id.view_wait);
        this.backBtn = findViewById(com.tuya.sdk.log.R.id.btn_back);
        this.videoRl = findViewById(R.id.rl_video);
        this.picRl = findViewById(R.id.rl_pic);
        this.voiceRl = findViewById(R.id.rl_voice);
        this.speakRl = findViewById(R.id.rl_speak);
        this.videoTv = findViewById(R.id.tv_video);
        this.picTv = findViewById(R.id.tv_pic);
        this.voiceTv = findViewById(R.id.tv_voice);
        this.speakTv = findViewById(R.id.tv_speak);
        this.tpicRl = findViewById(R.id.rl_tpic);
        this.tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        this.clearBtn = findViewById(com.tuya.smart.lock.R.id.btn_clear);
        this.okBtn = findViewById(R.id.btn_ok);
        this.tpicTimeRl = findViewById(R.id.rl_tpic_time);
        this.timeTpicBtn = findViewById(R.id.btn_time_tpic);
        this.tipsRl = findViewById(R.id.rl_tips);
        this.mantleRl = findViewById(R.id.rl_mantle);
        this.tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);
        this.titleTv = findViewById(com.tuya.sdk.log.R.id.tv_title);
        // lockDevice must already be set, so this runs only after onCreate has read the extras.
        titleTv.setText(lockDevice.getDeviceName());
        this.progressbar = findViewById(R.id.progressbar);
        this.waitProgressbarRl = findViewById(R.id.rl_wait_progressbar);

        // 6000 steps; MSG_PROGRESSBAR_TIEM adds 100 every 100 ms, so a full pass takes about 6 s.
        progressbar.setMax(600 * 10);

        setclick();

        if (isPlay) {
            enableBtns();
            upButtnView(!isRecording);
        } else {
            disableBtns();
        }
    }

    //各种点击监听
    private void setclick() {
        // Every listener points to onClick, which dispatches on the view id.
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
        // The clarity menu is hidden on every rebind.
        ll3.setVisibility(View.GONE);

        // Both animation holders are created again here, so a rebind after rotation gets fresh
        // frame animations bound to the new views.
        unlockAnimation = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(lockImg, unlockAnimation);
        lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        // A long press unlocks only when checkCanUnlock allows it, at least 8 s after the last
        // attempt or success; returning false leaves the press unconsumed.
        lockImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!checkCanUnlock()) {
                    return false;
                }
                unlockAnimationStart("unlock()");
                unlock();
                return true;
            }
        });
        animation = AnimationsContainer.getInstance(R.array.ic_video_wait_anim, 10).createProgressDialogAnim(waitView, animation);
        // The video view reports its rendering surface through onCreated; the surface is passed to
        // the P2P object when one exists, and onResume repeats the binding.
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
        MyLog.i(TAG, "视频旋转角度 = " + angle);
        // The angle from the intent rotates the live picture; getRotation applies the same angle
        // to saved media.
        mVideoView.setRotateAngle(angle);
    }

    @Override
    public void requestPermissionsOk() {
        // Resumes whichever media action asked for storage permission; if both flags are set, the
        // photo wins and the video flag stays set.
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
        // A denied request drops both pending actions, so the user must tap again.
        super.requestPermissionsFail();
        isTakeingPic = false;
        isTakeingVideo = false;
        MyLog.i(TAG, "用户没有授权权限给APP");
    }

    //唤醒锁
    private void mqttActivate() {
        // Starts the 60-second watchdog, then asks the gateway to wake the lock. A positive return
        // schedules one resend after 2 s; that resend is removed when a ble_msg reply arrives,
        // when the preview succeeds, or in onStop.
        getOvertime(60);
        long send = MqttManager.getInstance().sendMqttRequest(gwToken, "/request/action", MqttUtils.getContentTakeRemoteVideo(lockDevice.getDeviceAddr()));
        if (send > 0) {
            if (myhandler != null) {
                myhandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2 * 1000);
            }
        } else {
            MyLog.i(TAG, "MqttManager 发送成功!");
        }
    }

    //唤醒锁
    private void startTuyaVideoMode() {
        // Builds the BLE request with the user IMEI and sends it through the inherited listBytes
        // and sendMessage path; handlerBackMsg resends it on a nonzero reply.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentRequestTuyaVideoMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    //时间判断
    private void getOvertime(long time) {
        // Replaces any running watchdog, so only the most recent call's deadline applies.
        if (overtime != null) {
            overtime.cancel();
            overtime = null;
        }
        overtime = new Timer();
        overtime.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it only clears the field and posts to the handler.
                overtime = null;
                mySendEmptyMessage(MSG_MQTT_TIMEOUT);  //超时
                MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
            }
        }, time * 1000);
        MyLog.e(TAG, "getOvertime==>开始==> overtime ==> " + overtime);
    }

    protected Timer unlockRestTimer;

    /*退出提示弹窗*/
    private void exitDialog(String content) {
        // Shows at most one non-cancelable dialog; its single button finishes the activity, and
        // onDestroy dismisses it.
        if (dialog != null) return;
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip),
                    content
                    , this.getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog
                dialog.setCancelable(false);
            }
        }
    }

    private void unlockAnimationStart(String log) {
        // Starts only when not already running, so a repeated long press does not restart the
        // frames.
        if (unlockAnimation != null && !unlockAnimation.isRunning()) {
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

    //注册P2P监听，未连接时唤醒低功耗设备
    @Override
    protected void onResume() {
        // Re-registers the listener and rebinds the video view. It reconnects once if onPause
        // stopped a playing preview, and when no connection is in progress it starts the wait UI
        // and sends a wireless wake to low-power devices.
        super.onResume();
        MyLog.e(TAG, "远程视频动画启动 ==>onResume ==> mCameraP2P= " + mCameraP2P);
        if (mCameraP2P != null) {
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
                    ITuyaIPCDoorbell ipcDoorbell = TuyaIPCSdk.getDoorbell();
                    if (ipcDoorbell != null) {
                        ipcDoorbell.wirelessWake(tuyaDeviceId);
                    }
                }
            }


        }
    }

    //启动涂鸦相机
    private void setConnectTuya() {
        // The result comes back as message 2033, with arg1 0 for success and 1 for failure, and
        // handleConnect handles it. Without a P2P object there is nothing to connect, so it shows
        // an error and finishes.
        if (mCameraP2P != null) {
            mCameraP2P.connect(tuyaDeviceId, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    mySendMessage(MessageUtil.getMessage(2033, 0));
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    mySendMessage(MessageUtil.getMessage(2033, 1));
                }
            });
        } else {
            showToast(this, ErrorCode.getAppErrorString(this, 2561));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i(TAG, "onPause");
        // The full teardown runs only when Constants.isPermission is false, and speakClick clears
        // that flag before talk starts. Stopping a playing preview sets resumeConnect so onResume
        // reconnects.
        if (!Constants.isPermission) {
                mVideoView.onPause();

            if (mCameraP2P != null) {
                if (isRecording) {
                    // Stops an open recording first so the clip is saved before the session is
                    // torn down.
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

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, "onStop");
        // Stops a recording that onPause skipped, drops any pending MQTT resend and posts
        // MSG_EXIT, so leaving the foreground finishes the screen.
        if (Constants.isPermission && isRecording && mCameraP2P != null) {
            recordClick();
        }
        if (myhandler != null) {
            myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        mySendEmptyMessage(MSG_EXIT);
    }

    public static int screenLandPort(Activity paramActivity) {
        // Returns 1 when the width is less than the height, else 0, so a square display counts as
        // landscape; e.g. 1080 by 1920 gives 1.
        Display localDisplay = paramActivity.getWindowManager().getDefaultDisplay();
        // 屏幕获得的宽小于高为竖屏
        if (localDisplay.getWidth() < localDisplay.getHeight()) {
            return 1;
        }
        return 0;
    }

    //控制按钮可点状态
    private void enableBtns() {
        /*高清晰度*/
        highQuallityBtn.setEnabled(true);
        /*普清晰度*/
        standardQualityBtn.setEnabled(true);
        /*清晰度*/
        qualityBtn.setVisibility(View.VISIBLE);
        /*按住说话*/
        speakRl.setEnabled(true);
        // The inner buttons are made non-clickable so taps reach the enclosing layouts, which hold
        // the click listeners.
        speakBtn.setEnabled(true);
        speakBtn.setClickable(false);
        speakTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        /*静音模式*/
        voiceRl.setEnabled(true);
        voiceBtn.setEnabled(true);
        voiceBtn.setClickable(false);
        voiceTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        /*拍照*/
        picRl.setEnabled(true);
        photographBtn.setEnabled(true);
        photographBtn.setClickable(false);
        picTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        /*录像*/
        videoRl.setEnabled(true);
        videotapeBtn.setEnabled(true);
        videotapeBtn.setClickable(false);
        videoTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        /*开锁*/
        lockImg.setEnabled(true);
    }

    //控制按钮不能点状态
    private void disableBtns() {
        /*高清晰度*/
        highQuallityBtn.setEnabled(false);
        /*普清晰度*/
        standardQualityBtn.setEnabled(false);
        /*清晰度*/
        qualityBtn.setVisibility(View.GONE);
        /*按住说话*/
        speakRl.setEnabled(false);
        // Greys out talk, mute, photo, record and unlock together, as when the stream is lost.
        speakBtn.setEnabled(false);
        speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        /*静音模式*/
        voiceRl.setEnabled(false);
        voiceBtn.setEnabled(false);
        voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        /*拍照*/
        picRl.setEnabled(false);
        photographBtn.setEnabled(false);
        picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        /*录像*/
        videoRl.setEnabled(false);
        videotapeBtn.setEnabled(false);
        videoTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        /*开锁*/
        lockImg.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Dispatches every tap registered in setclick.
        switch (v.getId()) {
            /*退出*/
            case com.tuya.sdk.log.R.id.btn_back:
                finish();
                break;
            case com.tuya.smart.lock.R.id.btn_clear:
                // The No button on the stay prompt ends the session at once.
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            case R.id.btn_ok:
                // Confirming hides the prompt and switches startCountdown to the 5-second closing
                // count, which starts mCountTime at 6. The session timer is not restarted, so the
                // session still ends when mSecond elapses.
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
            /*按住说话*/
            case R.id.rl_speak:
                speakClick();
                break;
            case R.id.rl_tips:
                // Retry after a failed stream: restores the wait UI, resets preview attempts and
                // session counters, counts the retry in countConnect and reconnects; from the
                // third retry on, a failed preview shows the dialog instead.
                tipsRl.setVisibility(View.GONE);
                mantleRl.setVisibility(View.GONE);
                waitProgressbarRl.setVisibility(View.VISIBLE);
                waitView.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("视频连接失败，点击重试");
                countPreview = 0;
                mSecond = 300L;
                mCountTime = 10;
                countConnect += 1;
                setConnectTuya();
                break;
            /*静音*/
            case R.id.rl_voice:
                muteClick();
                break;
            /*拍照*/
            case R.id.rl_pic:
                // The snapshot itself waits for requestPermissionsOk.
                isTakeingPic = true;
                requestPermissions(permissionsStorage);
                break;
            /*视频*/
            case R.id.rl_video:
                long currentTime = System.currentTimeMillis();
                // Taps within SPACE_TIME seconds of the last record action are ignored; e.g. a
                // stop tap 3 s after a clip started does nothing.
                if (currentTime - lastOptTimestamps < 1000 * SPACE_TIME) {
                    return;
                }
                lastOptTimestamps = currentTime;
                isTakeingVideo = true;
                requestPermissions(permissionsStorage);
                break;

            case R.id.btn_high:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                ll3.setVisibility(View.GONE);

                // Selects high clarity, closes the menu and asks the device to switch.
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

            case R.id.btn_video_quality:
                // Opens the menu with the current clarity highlighted, or closes it if it is open.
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
            case R.id.ll_1:

                // Requests the other orientation, then rebinds views; onConfigurationChanged
                // rebinds again when the configuration actually changes.
                if (screenLandPort(this) == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                initView();
                break;

            default:
                break;
        }
    }

    private void animationStart(String log) {
        // animationStop runs first, so any connecting countdown is already cancelled before a new
        // one can start; then the progress loop restarts and the staged connecting text begins.
        animationStop("animationStart");
        if (animation != null && !animation.isRunning()) {
            animation.start();
            MyLog.e(TAG, "启动远程连接视频动画！log = " + log);
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        progressbar.setVisibility(View.VISIBLE);
        setProgressbar();
        startConnectingTiming();
    }

    /**
     * 连接中倒计时
     */
    private void startConnectingTiming() {
        // Three cases. While the six status steps are still running, it posts MSG_VIDEO_TIEM. Once
        // they are done, with no countdown and no stream, it starts a 60-second MyCountDownTimer
        // ticking every 500 ms. Otherwise, with a stream playing or a countdown already running,
        // it hides the progress bar and cancels the countdown.
        if (!isUntilFinished){
            mySendEmptyMessage(MSG_VIDEO_TIEM);
        }else if ((connectTimer == null)&& !isCamera){
            countDown = 60;
            millisUntil = countDown;
            count = 0;
            connectTimer = new MyCountDownTimer(countDown * 1000, 500);
            connectTimer.start();
        }else {
            progressbar.setVisibility(View.GONE);
            if (connectTimer != null) {
                connectTimer.cancel();
            }
        }
    }

    private void setProgressbar() {
        // Clearing the stop flag lets the progress loop reschedule itself again.
        isProgressbar = false;
        mySendEmptyMessage(MSG_PROGRESSBAR_TIEM);
    }

    private void animationStop(String log) {
        // Only stops what is running; the connecting countdown is also nulled so
        // startConnectingTiming may create a new one.
        if (animation != null && animation.isRunning()) {
            animation.stop();
            MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + log);
        }
    }


    @Override
    public void onBackPressed() {
        // Exit already finishes, so the session is torn down before the default back handling
        // runs.
        Exit("onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases everything that can still post into the handler and the handler itself; once
        // the handler is nulled, mySendMessage drops anything late timers or SDK callbacks post.
        MyLog.i(TAG, "onDestroy");
        Exit("onDestroy");
        cancelCountdown();
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }
        if (overtime != null) {
            overtime.cancel();
        }
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
            tuyaUnlockTimer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        if (animation != null) {
            animation.stop();
            animation = null;
            MyLog.e(TAG, "停止远程连接视频动画 log = onDestroy");
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            MyLog.e(TAG, "连接视频倒计时结束！log = onDestroy");
        }
        if (mDevice != null) {
            // Paired with the registration in onStart.
            mDevice.unRegisterDevListener();
        }
        if (mDoorBellInstance != null) {
            mDoorBellInstance.setIgnoreWhenCalling(false);
        }
        // Resets the shared doorbell receive status, which also outlives this screen.
        CameraDoorbellManager.getInstance().resetReceiveStatus();
        if (unlockAnimation != null) {
            if (unlockAnimation.isRunning()) {
                unlockAnimation.stop();
                unlockAnimation = null;
                MyLog.i(TAG, "开锁动画停止");
            }
        }
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
            unlockRestTimer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        // Cleared so the retry limit does not carry into a later session.
        countConnect = 0;
        super.onDestroy();
    }

    /**
     * 录像
     */
    private void recordClick() {
        // Toggles local MP4 recording into the media dir plus the device address without colons,
        // e.g. "AA:BB:CC" becomes "AABBCC/". Start success posts 2019 and start failure 2018; stop
        // saves a TuyaMediaBean of type 1 with the path the SDK returns and posts 2020 with arg1 0
        // or 1.
        String sn = lockDevice.getDeviceAddr().replace(":", "");

        if (sn != null) {
            String dirPath;
            if (!isRecording) {
                dirPath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
                File file = new File(dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Taken before the SDK call, so the saved clip carries the moment recording was
                // requested.
                tuyaVideoFileTs = System.currentTimeMillis();
                mCameraP2P.startRecordLocalMp4(dirPath, TuyaCameraT31Activity.this, getRotation(), new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isRecording = true;
                        mySendEmptyMessage(2019);
                        Log.i(TAG, "record :" + data);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        mySendEmptyMessage(2018);
                    }
                });
            } else {
                mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isRecording = false;
                        TuyaMediaBean bean = new TuyaMediaBean();
                        bean.type = 1;
                        bean.tuyaDevId = tuyaDeviceId;
                        bean.path = data;
                        bean.ts = tuyaVideoFileTs;
                        bean.sn = sn;
                        DBUtils.addTuyaMedia(TuyaCameraT31Activity.this, bean);
                        mySendMessage(MessageUtil.getMessage(2020, 0));
                    }

                    @Override
                    public void onFailure(int i, int i1, int i2) {
                        // Cleared on failure too, so the next tap starts a new clip instead of
                        // trying to stop again.
                        isRecording = false;
                        mySendMessage(MessageUtil.getMessage(2020, 1));

                    }
                });
            }
        }
    }

    private void recordStatue(boolean recordStatue) {


    }

    /**
     * 拍照
     */

    private void snapShotClick() {
        // Saves a live-mode snapshot into the same per-device folder as recordings and records it
        // as type 0 with the time taken just before the call; posts 2017 with arg1 0 or 1.
        String sn = lockDevice.getDeviceAddr().replace(":", "");

        if (sn != null) {
            String dirPath;
            dirPath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
            File file = new File(dirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            long ts = System.currentTimeMillis();

            mCameraP2P.snapshot(dirPath, this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {

                    TuyaMediaBean bean = new TuyaMediaBean();
                    bean.type = 0;
                    bean.tuyaDevId = tuyaDeviceId;
                    bean.path = data;
                    bean.ts = ts;
                    bean.sn = sn;
                    DBUtils.addTuyaMedia(TuyaCameraT31Activity.this, bean);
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

    private int getRotation() {
        // Maps degrees to the index passed to the SDK: 0 to 0, 90 to 1, 180 to 2, 270 to 3; any
        // other angle falls back to 0.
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
     * 静音
     */
    private void muteClick() {
        // Requests the opposite of previewMute, then stores the value the SDK reports in its data
        // string, so the field follows the device rather than the request; that string must parse
        // as an integer. handleMute reads the field to choose the icon.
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
     * 按住说话
     */
    private void speakClick() {
        // Toggles two-way talk. Stopping clears isSpeaking even on failure. Starting needs
        // record-audio permission; without it a request is made and nothing else happens, so the
        // user must tap again after granting.
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 0));
                    MyLog.e(TAG, "关闭麦克风成功 sessionId = " + sessionId + " requestId = " + requestId + " data = " + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 1));
                    MyLog.e(TAG, "关闭麦克风失败 sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode);
                }
            });
        } else {
            if (Constants.hasRecordPermission()) {
                // Clearing the flag lets onPause run its full teardown while talk is active.
                Constants.isPermission = false;
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        mySendMessage(MessageUtil.getMessage(2022, 0));
                        MyLog.e(TAG, "打开麦克风成功 sessionId = " + sessionId + " requestId = " + requestId + " data = " + data);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        mySendMessage(MessageUtil.getMessage(2022, 1));
                        MyLog.e(TAG, "打开麦克风失败 sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode);
                    }
                });
            } else {
                Constants.requestPermission(TuyaCameraT31Activity.this, "android.permission.RECORD_AUDIO", 11, getString(R.string.open_recording));
            }
        }
    }

    /**
     * 设置清晰度
     */

    private void setVideoClarity(int clarity) {
        // Sends the videoClarity field, which both callers set just before, then adopts the value
        // the SDK returns; the result is posted as 2054.
        mCameraP2P.setVideoClarity(videoClarity, new OperationDelegateCallBack() {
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

    /*开锁*/
    private void unlock() {
        // Arms a timeout of ConstantValue.TUYA_UNLOCK_TIMEOUT seconds, then sends the remote
        // unlock. onSuccess only means the command was sent; the outcome is a lone "10" in
        // iDevListener or the timeout. A first SDK error retries after 1 s, and that call re-arms
        // the timeout; a second error cancels the timeout and posts MSG_UNLOCK_FAIL with the error
        // text.
        if (tuyaUnlockTimer != null) tuyaUnlockTimer.cancel();
        tuyaUnlockTimer = new Timer();
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
                // Clears the field so a late "10" update is not taken as success after the failure
                // toast.
                Timer timer = tuyaUnlockTimer;
                tuyaUnlockTimer = null;
                if (timer != null) {
                    timer.cancel();
                }
            }
        }, ConstantValue.TUYA_UNLOCK_TIMEOUT * 1000);
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId).remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String code, String error) {

                MyLog.e(TAG, "tuya开锁命令发送失败 code = " + code + " error = " + error);
                if (retryCount < 1) {
                    if (myhandler != null) {
                        retryCount += 1;
                        myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                    }
                } else {
                    retryCount = 0;
                    Timer unlockTimer = tuyaUnlockTimer;
                    if (unlockTimer != null) {
                        unlockTimer.cancel();
                        tuyaUnlockTimer = null;
                    }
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
            }
        });
    }

    //mqtt断开
    @Override
    public void mqttDisconnect() {
        // Losing MQTT is handled like the watchdog firing: a toast, then exit.
        MyLog.e(TAG, "tuya 超时 mqttDisconnect==> MSG_MQTT_TIMEOUT");
        mySendEmptyMessage(MSG_MQTT_TIMEOUT);
    }

    //请求失败
    @Override
    public void mqttRequestTimeout(String topic) {
        // Only logged; the watchdog still ends the session if nothing arrives.
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + topic);
    }

    //mqtt获取服务器发送的消息
    @Override
    public void mqttUpdate(String topic, String jsonString) {
        // Handles gateway replies on topics containing "/respons/action". A ble_msg reply cancels
        // the pending resend; if it names the current lock and BLE is not ready, connect_failure
        // and device_busy toast and exit, and device_noexist exits with arg1 5. A missing status
        // or sn field throws and is only logged.
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + jsonString);
        super.mqttUpdate(topic, jsonString);
        if (topic == null) {
            return;
        }
        if (topic.contains("/respons/action")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("type")) {
                    String valueStr = jsonObject.getString("type");
                    String status = jsonObject.getString("status");
                    String sn = jsonObject.getString("sn");
                    if ("ble_msg".equals(valueStr)) {
                        if (myhandler != null) {
                            myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                        }
                        if (sn.equals(RunStatus.currentLock.getDeviceAddr()) && instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                            if ("connect_failure".equals(status)) {
                                showToast(getApplicationContext(), getString(R.string.fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_busy".equals(status)) {
                                showToast(getApplicationContext(), getString(R.string.device_fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_noexist".equals(status)) {
                                Message message = new Message();
                                message.what = MSG_EXIT_SUC;
                                message.arg1 = 5;
                                mySendMessage(message);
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
     * 指令返回
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // For the video-mode reply, a nonzero first byte of the inherited data buffer resends the
        // BLE request; there is no count, so it resends on every nonzero reply.
        byte func = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO == func) {
            MyLog.e(TAG, "handlerBackMsg ==>dataType==> " + data[0]);
            if (data[0] != 0) {
                MyLog.e(TAG, "tuya 蓝牙请求远程视频败 handlerBackMsg==> MSG_MQTT_TIMEOUT");
                startTuyaVideoMode();
            }

        }
    }

    //检查是否可以使用开锁功能
    private boolean checkCanUnlock() {
        // Allows one unlock per 8 s and stamps the time when it allows one; unlockStatusReset
        // stamps it again on success, so the next attempt opens just as the icon resets.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastOptTimestampsUnlock < 1000 * 8) {
            return false;
        }
        lastOptTimestampsUnlock = currentTime;
        return true;
    }

    //开锁
    private void unlockStatusReset() {
        // Restarts the 8 s gap from the moment of success and schedules MSG_UNLOCK_TIME to stop
        // the animation and restore the locked icon.
        lastOptTimestampsUnlock = System.currentTimeMillis();
        unlockRestTimer = new Timer();
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimer = null;
                mySendEmptyMessage(MSG_UNLOCK_TIME);
            }
        }, 8 * 1000);
    }

    //切换开锁图标
    private void updateUnlockIv(boolean isSuccess) {
        // Success shows the unlocked image; failure and the later reset show the lock background.
        if (isSuccess) {
            lockImg.setImageDrawable(getDrawable(R.mipmap.tuya_unlock_suc));
        } else {
            lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        }
    }

    //连接中倒计时
    class MyCountDownTimer extends CountDownTimer {
        /**
         * Runs the 60-second connecting countdown shown under the wait animation; if it is not
         * cancelled, onFinish ends the activity.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String tipcTime;
            // The remainder of the raw milliseconds picks one of three tip strings, so the text
            // changes from tick to tick.
            long second = millisUntilFinished % 3;
            switch ((int) second) {
                case 0:
                    tipcTime = getString(R.string.tipc_time_1);
                    break;
                case 2:
                    tipcTime = getString(R.string.tipc_time_2);
                    break;
                default:
                    tipcTime = getString(R.string.tipc_time_3);
                    break;
            }
            // Three 500 ms ticks make 1.5 s, and 0.5 is exact in binary, so the equality test
            // holds. Example: count goes 0, 0.5, 1.0, 1.5, then resets and millisUntil goes from
            // 60 to 59, so the number shown drops once every 1.5 s while the timer ends after 60
            // s.
            count += 0.5;
            if (count == 1.5){
                count  = 0;
                millisUntil--;
                progressbar.setVisibility(View.GONE);
                tpicTimeStartTv.setText(tipcTime + "(" + millisUntil + ")");
            }

        }

        @Override
        public void onFinish() {
            MyLog.i(TAG, "未接通挂断");
            finish();
        }
    }

    /**
     * 静态Handler
     */
    private static class Myhandler extends Handler {
        /**
         * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
         * each message is dropped once the activity has been collected.
         */
        private WeakReference<TuyaCameraT31Activity> wf = null;

        public Myhandler(TuyaCameraT31Activity activity) {
            this.wf = new WeakReference<TuyaCameraT31Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case 2022:
                    wf.get().handleStartTalk(msg);
                    break;
                case 2023:
                    wf.get().handleStopTalk(msg);
                    break;
                case 2024:
                    wf.get().handleMute(msg);
                    break;
                case 2017:
                    wf.get().handlesnapshot(msg);
                    break;
                case 2020:
                    wf.get().handleVideoRecordOver(msg);
                    break;
                // Recording started: shows the recording icon, greys out talk and mute, and
                // restarts the record debounce.
                case 2019:
                    wf.get().videotapeBtn.setBackground(wf.get().getDrawable(R.drawable.videotape_yes_bg));
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording));
                    wf.get().upButtnView(false);
                    wf.get().lastOptTimestamps = System.currentTimeMillis();
                    break;
                // Recording failed to start; only the debounce restarts, so talk and mute stay
                // enabled.
                case 2018:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording_fail));
                    wf.get().lastOptTimestamps = System.currentTimeMillis();
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_VIDEO_RECORD_FAIL==> 失败");
                    break;
                case 2054:
                    wf.get().handleClarity(msg);
                    break;
                case 2033:
                    wf.get().handleConnect(msg);
                    break;
                // The stream is up: hides the waiting UI, enables controls, cancels the watchdog
                // and any MQTT resend, and marks isCamera; downTimerBl starts the session
                // countdown only once per stream.
                case MSG_PREVIEW_SUC:/*连接视频成功*/
                    wf.get().animationStop("MSG_PREVIEW_SUC");
                    wf.get().mantleRl.setVisibility(View.GONE);
                    wf.get().tipsRl.setVisibility(View.GONE);
                    wf.get().waitProgressbarRl.setVisibility(View.GONE);
                    wf.get().enableBtns();
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                    wf.get().isCamera = true;
                    if (!wf.get().downTimerBl){
                        wf.get().downTimerBl = true;
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    break;
                case MSG_UNLOCK_SUC:
                    wf.get().unlockAnimationStop("MSG_UNLOCK_SUC");
                    wf.get().showToast(wf.get(), R.string.unlock_suc);
                    MyLog.e(TAG, "tuya免密远程开锁成功 == MSG_UNLOCK_SUC");
                    wf.get().unlockStatusReset();
                    wf.get().updateUnlockIv(true);
                    break;
                case MSG_UNLOCK_FAIL:
                    wf.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        wf.get().showToast(wf.get(), error);
                    } else {
                        wf.get().showToast(wf.get(), R.string.unlock_overtime);
                    }
                    MyLog.e(TAG, "tuya免密远程开锁失败 == MSG_UNLOCK_FAIL");
                    wf.get().updateUnlockIv(false);
                    break;

                case MSG_EXIT_SUC:
                    // Only the low byte is kept; e.g. arg1 0x0105 gives 5. The device_noexist
                    // reply sends 5, which brings an HTTP error toast before the exit.
                    wf.get().errorCode1 = msg.arg1 & 0x00ff;

                    if (wf.get().errorCode1 == 5 || msg.arg1 == 5) {
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));

                    }
                    MyLog.e(TAG, "MSG_EXIT_SUC == errorCode1 = " + wf.get().errorCode1);
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().Exit("MSG_EXIT_SUC");

                    break;
                // Cancels the watchdog; the exit cases and connect or preview success post it.
                case MSG_UPDATE_TIEM:
                    Timer overtimeTimer = wf.get().overtime;
                    if (overtimeTimer != null) {
                        overtimeTimer.cancel();
                        wf.get().overtime = null;
                        MyLog.e(TAG, "getOvertime==>结束==> overtime = " + wf.get().overtime);
                    }
                    break;

                // Toasts and exits at once, with no retry overlay, unlike MSG_LOCK_VIDEO_UPDATE.
                case MSG_LOCK_VIDEO_FAIL:
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().waitProgressbarRl.setVisibility(View.GONE);
                    wf.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.tips_connect_video));
                    MyLog.e(TAG, "MSG_LOCK_VIDEO_FAIL == " + wf.get().getString(R.string.tips_connect_video));
                    wf.get().Exit("MSG_LOCK_VIDEO_FAIL");
                    break;
                case MSG_MQTT_SEND_REQUEST_TIME:
                    // The single resend scheduled by mqttActivate; it does not reschedule itself.
                    if (wf.get().gwToken != null && wf.get().lockDevice.getDeviceAddr() != null) {
                        MqttManager.getInstance().sendMqttRequest(wf.get().gwToken, "/request/action", MqttUtils.getContentTakeRemoteVideo(wf.get().lockDevice.getDeviceAddr()));
                    }
                    break;

                case MSG_MQTT_TIMEOUT:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.tips_connect_video_time));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_MQTT_TIMEOUT ==> 失败");
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().Exit("MSG_MQTT_TIMEOUT");

                    break;
                // Stream lost or failed: shows the retry overlay and, with mSecond positive,
                // resets every session and connecting counter to its start value, cancels the
                // session countdown, hides all prompts and greys out the controls, so a retry
                // starts clean.
                case MSG_LOCK_VIDEO_UPDATE:
                    wf.get().waitProgressbarRl.setVisibility(View.GONE);
                    wf.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    wf.get().tipsRl.setVisibility(View.VISIBLE);
                    if (wf.get().mSecond > 0) {
                        wf.get().downTimerBl = false;
                        wf.get().isCamera = false;
                        wf.get().isUntilFinished = false;
                        wf.get().untilFinished = 6;
                        wf.get().barCount = 0;
                        wf.get().progressbar.setProgress(wf.get().barCount);
                        wf.get().cancelCountdown();
                        wf.get().tpicRl.setVisibility(View.GONE);
                        wf.get().tpicDormancyRl.setVisibility(View.GONE);
                        wf.get().tpicTimeRl.setVisibility(View.GONE);
                        wf.get().mSecond = 300L;
                        wf.get().mCountTime = 10;
                        wf.get().mantleRl.setVisibility(View.VISIBLE);
                        wf.get().disableBtns();
                    }
                    break;
                // Posted after the first SDK error; unlock re-arms its own timeout.
                case MSG_TUYA_RETRY_UNLOCK://重试开锁
                    wf.get().unlock();
                    break;
                // Posted 8 s after a successful unlock to restore the locked icon.
                case MSG_UNLOCK_TIME:
                    wf.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    wf.get().updateUnlockIv(false);
                    break;
                case MSG_EXIT_DIALOG:
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant));
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant_many));
                    break;
                case MSG_VIDEO_TIEM:
                    // One status step per second, counting untilFinished down from 6. At 6, 5 and
                    // 4 the text says connecting to the gateway or to the lock, depending on
                    // gateway state, and at 3, 2 and 1 it says waking the lock. After 0, the next
                    // message marks the steps done and calls startConnectingTiming.
                    if (wf.get().untilFinished <= 6 && wf.get().untilFinished > 0) {
                        if (wf.get().untilFinished > 3) {
                            if (wf.get().isGwOnLine(wf.get().lockDevice.getDeviceAddr())) {
                                wf.get().tpicTimeStartTv.setText(wf.get().getString(R.string.connecting_gw));
                            } else {
                                wf.get().tpicTimeStartTv.setText(wf.get().getString(R.string.connecting_lock));
                            }
                        } else {
                            wf.get().tpicTimeStartTv.setText(wf.get().getString(R.string.awaking_lock));
                        }
                        wf.get().untilFinished--;
                        if (!wf.get().isUntilFinished) {
                            sendEmptyMessageDelayed(MSG_VIDEO_TIEM, 1000);
                        }
                    } else {
                        removeMessages(MSG_VIDEO_TIEM);
                        wf.get().isUntilFinished = true;
                        wf.get().startConnectingTiming();
                    }
                    break;
                case MSG_PROGRESSBAR_TIEM:
                    // Removes duplicates first so only one loop runs. Each pass adds 100 and
                    // reschedules in 100 ms until barCount reaches 6000; a later setProgressbar
                    // that finds 6000 resets it to 0 and stops without rescheduling.
                    removeMessages(MSG_PROGRESSBAR_TIEM);
                    if (wf.get().barCount == 600 * 10) {
                        wf.get().barCount = 0;
                        wf.get().progressbar.setProgress(wf.get().barCount);
                        wf.get().isProgressbar = true;
                    } else {
                        wf.get().barCount = wf.get().barCount + 10 * 10;
                    }
                    wf.get().progressbar.setProgress(wf.get().barCount);
                    if (wf.get().barCount < 600 * 10 && !wf.get().isProgressbar) {
                        sendEmptyMessageDelayed(MSG_PROGRESSBAR_TIEM, 100);
                    }
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    // Posted once per stream from MSG_PREVIEW_SUC.
                    wf.get().startCountdown();
                    break;
                case MSG_EXIT:
                    // Posted from onStop, so leaving the foreground finishes the activity.
                    MyLog.e(TAG, "Activity在后台");
                    wf.get().finish();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleClarity(Message msg) {
        // Only logged; the clarity label was already set when the button was tapped.
        if (msg.arg1 == 0) {
            MyLog.i(TAG, "视频质量切换成功");
        } else {
            MyLog.e(TAG, "视频质量切换失败");
        }
    }

    private void handlesnapshot(Message msg) {
        // Toast only; the database entry was written in the snapshot callback before this message
        // was posted.
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    private void handleMute(Message msg) {
        // previewMute 1 shows the muted icon and 0 the sound-on icon, each with its own toast; a
        // failure leaves the icon as it was.
        if (msg.arg1 == 0) {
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

    private void handleVideoRecordOver(Message msg) {
        // Restarts the record debounce and re-enables talk and mute on both outcomes; the idle
        // record icon is restored only on success.
        lastOptTimestamps = System.currentTimeMillis();

        if (msg.arg1 == 0) {

            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));

            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    private void handleStartTalk(Message msg) {
        // Talk started shows the active speaker icon; handleStopTalk restores the idle one.
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_on_bg));
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStartTalk ==> 失败");
        }
    }

    private void handleStopTalk(Message msg) {
        // The idle icon is set only on success, although isSpeaking was already cleared on either
        // outcome.
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_off_bg));
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void handleConnect(Message msg) {
        // A connected channel cancels the watchdog if it is still armed and starts the preview; on
        // failure setConnectTuya is called again at once.
        if (msg.arg1 == 0) {
            if (overtime != null) {
                mySendEmptyMessage(MSG_UPDATE_TIEM);
            }
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            preview();
        } else {
            setConnectTuya();
        }
    }
}
