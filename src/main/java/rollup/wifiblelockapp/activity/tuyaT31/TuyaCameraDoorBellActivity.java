/*
 * Runs the screen for an incoming doorbell call from a camera lock. It lets the user answer,
 * refuse or hang up, streams live video over a P2P camera session, and offers talk, mute,
 * snapshot, recording, clarity change and a remote unlock. onCreate finds the call model from the
 * "msgid" extra. initData then resolves the device id, serial and rotation angle from RunStatus,
 * and initView wires the views and either connects at once or first fetches the angle. Connect and
 * preview results, unlock outcomes and timer events are posted as messages to Myhandler, which
 * makes the resulting UI changes. A 300-second session countdown, a connecting animation and
 * progress loop, and an 8-second unlock cool-down share fields such as mCountTime, barCount and
 * isCamera, while onPause, onStop and onDestroy tear the session down.
 */
package rollup.wifiblelockapp.activity.tuyaT31;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaCameraDoorBellActivity extends BaseActivity {
    private static final String TAG = TuyaCameraDoorBellActivity.class.getSimpleName();
    private Button btnRefuse, btnAccept;
    private Button btnSettingHd, btnSpeech, btnVoice, btnPhotograph, btnVideotape, btnStandard, btnHigh,btnBack;
    /**
     * Call id taken from the intent's "msgid" extra. Every observer callback compares against it
     * so that events for other calls are ignored, and answer, refuse and hang-up all pass it to
     * the doorbell manager.
     */
    private String mMessageId;
    private ImageView imgBack;
    private LinearLayout ll1Layout, ll3Layout, llBottom;
    /**
     * Clarity passed to startPreview. It starts at 4, the same value the high button requests, and
     * setVideoClarity overwrites it with the value the SDK returns.
     */
    private int videoClarity = 4;
    /**
     * Last mute state returned by setMute. muteClick requests the opposite value (1 becomes 0, 0
     * becomes 1), and handleMute picks the icon and toast from the value stored here.
     */
    private int previewMute = 1;
    /**
     * isPlay is set when a preview starts and tells onPause to stop it. isSpeaking and isRecording
     * follow the talk and recording callbacks. iFlag decides whether the next tap on the clarity
     * button hides or shows the clarity menu.
     */
    private boolean isSpeaking = false, isRecording = false, isPlay = false, iFlag = false;
    private TextView tvState, speakTv, picTv,videoTv,voiceTv, tpicTimeStartTv;
    private RelativeLayout speechRl, voiceRl, photographRl, videotapeRl,tpicRl,tpicDormancyRl,
            tpicTimeRl, mantleRl,tipsRl,rrTwo;
    private Button okBtn, clearBtn, timeTpicBtn;
    private ImageView imgVideo, imgLock;
    private AnimationDrawable animationDrawable;
    private AnimationsContainer.FramesSequenceAnimation animationDrawableLock;
    protected Timer unlockRestTimer;
    private Timer tuyaUnlocTimer = null;
    private TYDoorBellCallModel model = null;
    private ITuyaIPCDoorBellManager mDoorBellInstance;
    private TuyaCameraView mVideoView;
    private ITuyaSmartCameraP2P mCameraP2P;
    /**
     * Rotation in degrees copied from the cached device list. It stays 0 when the device is not
     * listed. A negative stored value makes initView fetch the angle from the lock SDK before it
     * creates the video view.
     */
    private int angle = 0;
    private String devId;
    private ITuyaDevice tuyaDevice;
    /**
     * Click throttles. lastOptTimestamps enforces 4 s between record taps, and the handler
     * refreshes it when record results arrive, so the gap counts from the SDK reply.
     * lastOptTimestampsUnlock enforces 8 s between unlock long-presses.
     */
    private long  lastOptTimestamps = 0,lastOptTimestampsUnlock = 0;
    private ProgressBar progressbar=null;
    private CountDownTimer countDownTimer;
    /**
     * countDown is reset to 60 before each connecting timer. mCountTime is the number shown in the
     * end-of-session prompts and is decremented once per countdown tick. untilFinished drives the
     * six-step status text of MSG_VIDEO_TIEM. barCount is the progress bar value, moved in steps
     * of 100.
     */
    private int countDown = 61, mCountTime = 10,untilFinished=6,barCount=0;
    /**
     * Session length in seconds that startCountdown turns into milliseconds: 300 gives a
     * five-minute timer.
     */
    private long mSecond = 300;
    /**
     * False while the 30-second "keep watching?" prompt is the active phase. The OK button sets it
     * true, which moves startCountdown to its final five-second forced-end display.
     */
    private boolean timeBle = false;
    /**
     * Automatic preview attempts in this round. preview() retries until this reaches 3, and the
     * retry tip resets it to 0.
     */
    private int countPreview = 0;
    private static final int MSG_VIDEO_PREVIEW_SUC = 1;//预览成功
    private static final int MSG_EXIT = 2;//退出
    private static final int MSG_UNLOCK_FAIL = 3;//开锁失败
    private static final int MSG_UNLOCK_SUC = 4;//开锁成功
    private static final int MSG_EXIT_DIALOG = 15;//退出弹窗
    private static final int MSG_EXIT_SUC = 7;//正常退出
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;//启动倒计时
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;//视频连接失败
    private static final int MSG_LOCK_DORMANT_MANY = 16;//多次视频连接弹出退出
    private static final int MSG_VIDEO_TIEM = 17;//视频倒计时
    private static final int MSG_PROGRESSBAR_TIEM = 18;//进度条
    /**
     * Myhandler switches on the literals 3, 4 and 14, which equal MSG_UNLOCK_FAIL, MSG_UNLOCK_SUC
     * and MSG_UNLOCK_TIME. Changing these values means changing those cases too, and none of the
     * ids may collide with the 2017–2033 codes used by the SDK callbacks.
     */
    private static final int MSG_TUYA_RETRY_UNLOCK = 11, MSG_UNLOCK_TIME = 14, SPACE_TIME = 4;
    private Myhandler myhandler;
    /**
     * Makes sure the session countdown starts only once per successful preview.
     * MSG_LOCK_VIDEO_UPDATE clears it so that a reconnect starts a fresh countdown.
     */
    private boolean downTimerBl = false;
    private static final int MSG_TUYA_DEVICE_INIT_OK = 12,MSG_TUYA_DEVICE_INIT_FAIL = 13;
    /**
     * Stays true until the rotation angle is known. onResume connects only when it is false, so
     * when the angle has to be fetched, the connection waits for MSG_TUYA_DEVICE_INIT_OK.
     */
    private boolean isVideoConnection = true;
    /**
     * Serial (sn) of the matched device. It is used to fetch the angle and to check whether the
     * gateway is online for the status text.
     */
    private String deviceAddr =null;
    /**
     * The single exit dialog. exitDialog returns early while this is non-null, so repeated
     * failures never stack dialogs.
     */
    private Dialog dialog = null;
    /**
     * Retries started by tapping the retry tip. Once it reaches 3, a preview failure shows the
     * exit dialog instead of retrying.
     */
    private int countConnect=0;
    /**
     * False while the six-second MSG_VIDEO_TIEM status text is running. Once true,
     * startConnectingTiming switches to the 60-second MyCountDownTimer. It is volatile and read
     * from several paths.
     */
    private volatile boolean isUntilFinished = false;
    /**
     * Added to the doorbell manager in initData and removed in onDestroy. Each callback acts only
     * when the event's message id matches this call, then shows a toast and closes the screen.
     */
    private final TuyaSmartDoorBellObserver mObserver = new TuyaSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidCanceled(TYDoorBellCallModel model, boolean requestTimeout) {
            if (model.getMessageId().equals(mMessageId)) {
                if (requestTimeout) {
                    Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_automatically), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_doorbell_device), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }

        @Override
        public void doorBellCallDidHangUp(TYDoorBellCallModel model) {
            if (model.getMessageId().equals(mMessageId)) {
                Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_hung_up), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel model) {
            MyLog.i(TAG, "doorBellCallDidAnsweredByOther+++++++++++");
            if (model.getMessageId().equals(mMessageId)) {
                Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_doorbell_user), Toast.LENGTH_LONG).show();
                // When the call is answered on another device, this device refuses it locally
                // before closing, so it leaves the call as well.
                mDoorBellInstance.refuseDoorBellCall(model.getMessageId());
                finish();
            }
        }
    };

    /**
     * Posts to the handler so that Timer tasks and the upload thread, which run off the main
     * thread, make their UI changes on the handler's thread. Nothing is sent before onCreate has
     * created the handler.
     */
    private void mySendMessage(Message message){
        if(myhandler!=null){
            myhandler.sendMessage(message);
        }
    }
    private void mySendEmptyMessage(int what){
        if(myhandler!=null){
            myhandler.sendEmptyMessage(what);
        }
    }


    /**
     * Runs the session timer over mSecond seconds with 1-second ticks, in two phases. With timeBle
     * false, at 30 s left it shows the "keep watching?" prompt and counts mCountTime down from 10:
     * the tick at 30 s shows 9, and after ten ticks (about 21 s left) it reaches 0 and the call
     * ends. After OK, mCountTime is 6 and the ticks from 5 s down show 5…1 before onFinish exits.
     */
    private void startCountdown() {
        // Cancels any earlier timer first, so a restart after a reconnect never leaves two timers
        // decrementing mCountTime.
        cancelCountdown();
        countDownTimer = new CountDownTimer(mSecond * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long time = millisUntilFinished / 1000;
                if (time <= 30 && !timeBle) {
                    mCountTime--;
                    // 29 is checked as well because the integer division can make the first tick
                    // in this range land just under 30, for example 29 999 ms becomes 29.
                    if (time == 30 || time==29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    String dialogLockBtnTxt = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(dialogLockBtnTxt);
                    // The exit is sent while the timer is still running. onDestroy cancels it
                    // through cancelCountdown.
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "T31视频连接剩余30秒时提示10秒是否继续查看倒计时："
                            + time + " mCountTime = " + mCountTime + getString(R.string.second));
                }else if (time<=5 && timeBle){
                    mCountTime--;
                    if (time == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                     }
                    String tpic = mCountTime + getString(R.string.second);
                    timeTpicBtn.setText(tpic);
                    MyLog.e(TAG, "T31视频连接剩余5秒强制结束："
                            + time + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "T31视频连接倒计时：" + time);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "T31视频连接倒计时结束！！！");
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        };
        countDownTimer.start();
    }

    /**
     * The field is kept, not nulled, so startCountdown can call this unconditionally before it
     * creates the next timer.
     */
    private void cancelCountdown(){
       if (countDownTimer !=null){
           countDownTimer.cancel();
       }
    }

    /**
     * true re-enables the talk, mute and snapshot controls and false greys them out. Message 2019
     * disables them while a recording runs, and the record-over handler enables them again. The
     * inner buttons are made non-clickable so that taps reach the surrounding RelativeLayouts,
     * which hold the click listeners.
     */
    private void upButtnView(boolean bl) {
        if (bl) {
            speechRl.setEnabled(true);
            btnSpeech.setEnabled(true);
            btnSpeech.setClickable(false);
            speakTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
            voiceRl.setEnabled(true);
            btnVoice.setEnabled(true);
            btnVoice.setClickable(false);
            voiceTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
            photographRl.setEnabled(true);
            btnPhotograph.setEnabled(true);
            btnPhotograph.setClickable(false);
            picTv.setTextColor(getResources().getColor(com.sch.rfview.R.color.white));
        } else {
            speechRl.setEnabled(false);
            btnSpeech.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            voiceRl.setEnabled(false);
            btnVoice.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            photographRl.setEnabled(false);
            btnPhotograph.setEnabled(false);
            picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * 质量
     */
    private void handleClarity(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.suc));
        } else {
            showToast(this, getString(com.tuya.sdk.log.R.string.fail));
        }
    }

    /**
     * 语音
     */
    private void handleStartTalk(Message msg) {
        // arg1 0 is taken as success: the speaker icon switches to its active background. On
        // failure the icon is left unchanged.
        if (msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_on_bg);
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_off_bg);
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            // previewMute already holds the state the SDK returned, so 1 at this point selects the
            // "off" icon and 0 the "on" icon.
            if (previewMute == 1) {
                btnVoice.setBackground(getDrawable(R.drawable.voice_off_bg));
                showToast(this, getString(R.string.voice_fail));
            } else {
                btnVoice.setBackground(getDrawable(R.drawable.voice_on_bg));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void handleStopMute(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.suc));
        } else {
            showToast(this, getString(com.tuya.sdk.log.R.string.fail));
        }
    }

    /**
     * 抓拍
     */
    private void handlesnapshot(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    /**
     * 录屏
     */
    private void handleVideoRecordOver(Message msg) {
        // Controls are re-enabled in both branches, because whether stopping succeeded or not,
        // recording is over (isRecording was cleared in either callback).
        if (msg.arg1 == 0) {
            btnVideotape.setBackgroundResource(R.drawable.videotape_bg);
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    /**
     * Handles message 2033 from setConnectTuya: after a connect, start the preview. On failure,
     * start another connect through setConnectTuya.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            preview();
        } else {
            setConnectTuya();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG,TAG + "---onCreate---");
        // Keeps the screen awake for the whole call. The flag is cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tuya_camera_doorbell_calling);
        mMessageId = this.getIntent().getStringExtra("msgid");
        myhandler = new Myhandler(this);
        mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
        model = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        // Without a call model there is nothing to show, so the activity closes before any views,
        // listeners or the handler's other users are set up.
        if (null == model) {
            finish();
            return;
        }
        // initData must run before initView, because initView reads devId, angle, deviceAddr and
        // mCameraP2P, and the device listener below also needs devId.
        initData();
        initView();
        tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
        // This listener supplies the data-point update that confirms an unlock started from
        // unlock().
        tuyaDevice.registerDevListener(iDevListener);
    }

    /**
     * Starts the stream at the current videoClarity. On failure it retries immediately until
     * countPreview reaches 3. For example, failures 1 and 2 call preview() again, and failure 3
     * posts MSG_LOCK_VIDEO_UPDATE to show the retry tip. Once the user has already retried three
     * times through the tip (countConnect ≥ 3), the first failure shows the exit dialog instead.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                MyLog.d(TAG, "start preview onSuccess!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Marks the stream as playing so that onPause knows to stop it. The UI changes are
                // left to MSG_VIDEO_PREVIEW_SUC on the handler.
                isPlay = true;
                mySendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }
            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                MyLog.d(TAG, "start preview onFailure, errCode@@@@@@@@@@@@@@@@@@@@@@@@@@: " + errCode);
                if (countConnect>=3){
                    MyLog.e(TAG,"显示退出弹窗 countConnect = " + countConnect);
                    mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                }else {
                    countPreview++;
                    if (countPreview >= 3){
                        isPlay = false;
                        MyLog.e(TAG,"tuya preview ==> onFailure==>连接视频流失败");
                       mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    }else {
                        MyLog.e(TAG,"tuya preview ==> 尝试重新连接视频流==> 次数："+ countPreview);
                        preview();
                    }
                }
            }
        });
    }

    private void initData() {
        if (TextUtils.isEmpty(mMessageId)) {
            finish();
            return;
        }
        // The observer is added before anything else, so a cancel or hang-up that arrives during
        // setup still closes the screen.
        mDoorBellInstance.addObserver(mObserver);
        devId = model.getDevId();
        // A global marker for the device whose video is open. onDestroy clears it.
        RunStatus.tuyaDevIdVideo = devId;
        ITuyaIPCCore mCameraInstance = TuyaIPCSdk.getCameraInstance();
        if (mCameraInstance != null){
            // mCameraP2P stays null when no camera instance is available. onResume, onPause,
            // onStop and onDestroy check for that case.
            mCameraP2P = mCameraInstance.createCameraP2P(devId);
        }

        boolean isFind = false;
        // Uses the first cached device whose tuyaDevId matches. A null list skips the loop,
        // leaving deviceAddr null and angle at 0.
        for (int i=0;RunStatus.userInfo.tuyaHjjdDevBeans != null && i<RunStatus.userInfo.tuyaHjjdDevBeans.size();i++){
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(devId)){
                deviceAddr = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn ;
                angle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                MyLog.i(TAG, "TuyaDevice angle=" + angle);
                isFind =true;
                break;
            }
        }
        if (!isFind) {
            MyLog.w(TAG, "未获取到摄像头旋转角度");
        }
    }
    /**
     * Becomes true once a preview succeeds. startConnectingTiming then hides the progress bar
     * instead of starting the 60-second connecting timer. A video failure and onDestroy clear it.
     */
    private volatile boolean isCamera = false;
    private void initView() {
        tvState = findViewById(R.id.tv_state);
        btnRefuse = findViewById(R.id.btn_refuse);
        btnAccept = findViewById(R.id.btn_accept);
        btnSettingHd = findViewById(R.id.setting_hd_btn);
        btnSpeech = findViewById(R.id.speech_btn);
        btnVoice = findViewById(R.id.voice_btn);
        btnPhotograph = findViewById(R.id.photograph_btn);
        btnVideotape = findViewById(R.id.videotape_btn);
        imgVideo = findViewById(R.id.img_video);
        imgLock = findViewById(R.id.lock_yes);
        ll1Layout = findViewById(R.id.ll_1);
        rrTwo = findViewById(R.id.rr_2);
        llBottom = findViewById(com.tuya.sdk.log.R.id.ll_bottom);
        ll3Layout = findViewById(R.id.ll_3);
        btnStandard = findViewById(R.id.btn_standard);
        btnHigh = findViewById(R.id.btn_high);
        btnBack = findViewById(com.tuya.sdk.log.R.id.btn_back);
        imgBack = findViewById(R.id.img_back);
        speechRl = findViewById(R.id.rl_speech);
        voiceRl = findViewById(R.id.rl_voice);
        photographRl = findViewById(R.id.rl_photograph);
        videotapeRl = findViewById(R.id.rl_videotape);
        speakTv = findViewById(R.id.tv_open_voice);
        picTv = findViewById(R.id.tv_photograph);

        voiceTv =  findViewById(R.id.tv_voice);
        tpicRl = findViewById(R.id.rl_tpic);
        tipsRl = findViewById(R.id.rl_tips);
        tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        tpicTimeRl = findViewById(R.id.rl_tpic_time);
        timeTpicBtn = findViewById(R.id.btn_time_tpic);
        mantleRl = findViewById(R.id.rl_mantle);
        clearBtn =  findViewById(com.tuya.smart.lock.R.id.btn_clear);
        okBtn =  findViewById(R.id.btn_ok);
        tpicTimeStartTv =  findViewById(R.id.tv_tpic_time_start);
        progressbar =  findViewById(R.id.progressbar);
        // The maximum of 6000 matches the MSG_PROGRESSBAR_TIEM loop: 60 steps of 100, one every
        // 100 ms, so the bar fills in about 6 s.
        progressbar.setMax(100*60);
        animationDrawable = (AnimationDrawable) imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);
        // The connecting animation and timers start straight away, before the call is answered,
        // because the video is fetched while the call is still ringing.
        animationStart("初始化");
        animationDrawableLock = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).
                createProgressDialogAnim(imgLock);
        MyLog.i(TAG, "model.getDevId() = " + model.getDevId());
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(model.getDevId());
        // Falls back to the generic call text when the device bean or its name is missing.
        if (deviceBean != null && deviceBean.getName() != null) {
            MyLog.i(TAG, "deviceBean.getName() = " + deviceBean.getName());
            tvState.setText(deviceBean.getName() + " " + getString(R.string.call) + "\n" + getString(R.string.waiting_to_be_answered));
        } else {
            tvState.setText(getString(R.string.call) + "\n" + getString(R.string.waiting_to_be_answered));
        }

        // finishDoorbell chooses hang-up or refuse depending on whether this device answered.
        // After an answer, the same button is relabelled as hang-up.
        btnRefuse.setOnClickListener(v -> {
            finishDoorbell();
            finish();
        });

        /**
         * 接受
         */
        btnAccept.setOnClickListener(v -> {
            // Returns 0 on success. The accept button becomes enabled only after a preview
            // succeeds (see MSG_VIDEO_PREVIEW_SUC), so the video is normally live before the user
            // can answer.
            int errorCode = mDoorBellInstance.answerDoorBellCall(mMessageId);
            MyLog.i(TAG, "调用接听呼叫接口返回错误码 = " + errorCode);
            if (0 == errorCode) {
                // Set only after a successful answer, and set back to false in onDestroy.
                mDoorBellInstance.setIgnoreWhenCalling(true);
                tvState.setText(getString(R.string.tuya_doorbell_answered));
                v.setVisibility(View.GONE);
                llBottom.setVisibility(View.GONE);
                imgLock.setVisibility(View.VISIBLE);
                rrTwo.setVisibility(View.VISIBLE);
                btnSettingHd.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.VISIBLE);
                tvState.setVisibility(View.GONE);
                btnRefuse.setText(R.string.ipc_doorbell_hangup);
            } else {
                // A non-zero code leaves the ringing UI unchanged and shows the text that
                // ErrorCode maps to this code.
                showToast(TuyaCameraDoorBellActivity.this, ErrorCode.getDoorbellErrorString(TuyaCameraDoorBellActivity.this, errorCode));
            }

        });

        mVideoView = findViewById(R.id.camera_video_view);
        // When the SDK's render view has been created, it is bound to the P2P session. onResume
        // binds mVideoView.createdView() again on each resume.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });
        // With a negative angle, the view is created later by MSG_TUYA_DEVICE_INIT_OK. Otherwise
        // the view is created and rotated now, and isVideoConnection is cleared so that the first
        // onResume, which runs after onCreate, starts the connection.
        if (angle<0){ //如果角度没有获取到
           initAngleIfneed(deviceAddr);
        }else {
           isVideoConnection = false;
            mVideoView.createVideoView(devId);
            MyLog.i(TAG,"视频旋转角度 = " + angle );
            mVideoView.setRotateAngle(angle);
        }
       clickDoor();
    }

    /**
     * Finds the cached device whose sn equals addr and asks the lock SDK for its photo rotation
     * angle. On success it stores the angle, uploads it to "/iot/extra_info_set" with the sn and
     * home id, refreshes the local extra info, and then posts MSG_TUYA_DEVICE_INIT_OK to create
     * the view and connect. A missing "angle" key or an error posts MSG_TUYA_DEVICE_INIT_FAIL. If
     * no entry matches addr, nothing is requested.
     */
    private void initAngleIfneed(String addr) {
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(addr)) {
                String sn = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                String tuyaDevId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                long tuyaHomeIdTmp = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getDevicePhotoRotateAngel(new ITuyaResultCallback<com.alibaba.fastjson.JSONObject>() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                        MyLog.i(TAG, "getDevicePhotoRotateAngel==" + result.toString());
                        if (result.containsKey("angle")) {
                            angle = result.getInteger("angle");
                            if (myhandler != null){
                                    HashMap<String, String> prams = new HashMap<String, String>();
                                    prams.put("type", "tuya");
                                    prams.put("device", sn);
                                    prams.put("tuya_home_id", tuyaHomeIdTmp + "");
                                    /**
                                     * 上传旋转角度
                                     */
                                    prams.put("tuya_rotation_angle", angle + "");
                                    // The upload and refresh are network calls, which Android does
                                    // not allow on the main thread. This thread hands the result
                                    // back through the handler.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            String str = HttpsUtils.sendPostResquest(TuyaCameraDoorBellActivity.this, "/iot/extra_info_set", prams, "UTF-8");
                                            /**
                                             * 更新本地角度
                                             */
                                            HttpsUtils.updateExtraInfo(TuyaCameraDoorBellActivity.this);
                                            MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + str);
                                            mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
                                        }
                                    }.start();
                            }
                        } else {
                            MyLog.e(TAG, "获取视频旋转角度失败，没有旋转角度字段");
                            if (myhandler != null) {
                                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_FAIL);
                            }
                        }

                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + errorCode);
                        if (myhandler != null) {
                            mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_FAIL);
                        }
                    }
                });
                // Stops after the first matching device, so only one angle request is made.
                break;
            }
        }
    }

    private void clickDoor(){
        /**
         * 继续查看
         */
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Keep watching" sets mCountTime to 6 and switches startCountdown to the timeBle
                // branch, which shows the forced-end countdown only in the last 5 seconds.
                mCountTime =6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
            }
        });
        /**
         * 退出
         */
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        });
        // The retry tip resets the automatic preview count and the session values, counts one
        // manual retry, reconnects and restarts the connecting animation. After three such
        // retries, a preview failure shows the exit dialog instead.
        tipsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mantleRl.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
               tipsRl.setVisibility(View.GONE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                countPreview = 0;
                mSecond = 300;
                mCountTime = 10;
                countConnect ++;
                setConnectTuya();
                animationStart("视频连接失败，请重试");
            }
        });
        imgLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press unlocking is gated by an 8-second cool-down. Returning false when
                // throttled leaves the long press unconsumed.
                if (checkCanUnlock()) {
                    animationDrawableLockStart("unlock()");
                    unlock();
                    return true;
                }
                return false;
            }
        });
        speechRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakClick();
            }
        });
        voiceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteClick();
            }
        });
        photographRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snapShotClick();
            }
        });
        videotapeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = System.currentTimeMillis();
                // Ignores taps within 4 s of the last record action. For example, a tap 3 s after
                // the previous one does nothing. The handler also refreshes the timestamp when the
                // start or stop result arrives.
                if (time - lastOptTimestamps < 4000) {
                    return;
                }
                lastOptTimestamps = time;
                // Recording starts only when requestPermissions(permissionsStorage) returns true.
                if (requestPermissions(permissionsStorage)) {
                    recordClick();
                }
            }
        });
        btnSettingHd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // iFlag false means this tap hides the clarity menu and true means it shows it, so
                // the two states alternate on each tap.
                if (iFlag) {
                    ll3Layout.setVisibility(View.VISIBLE);
                    iFlag = false;
                } else {
                    ll3Layout.setVisibility(View.GONE);
                    iFlag = true;
                }
            }
        });
        btnStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Standard and high clarity map to the SDK values 2 and 4. The button highlight
                // and label change at once, before the SDK answers.
                setVideoClarity(2);
                btnStandard.setBackgroundResource(com.sch.rfview.R.color.teal_200);
                btnHigh.setBackgroundResource(R.color.transf);
                ll3Layout.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.sd_good);
            }
        });
        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVideoClarity(4);
                btnStandard.setBackgroundResource(R.color.transf);
                btnHigh.setBackgroundResource(com.sch.rfview.R.color.teal_200);
                ll3Layout.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.hd_good);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishDoorbell();
                finish();
            }
        });
    }


    private void animationStart(String log) {
        // animationStop also cancels and nulls connectCountDownTimer, so each start begins from a
        // clean timer state.
        animationStop("animationStart");
        if (animationDrawable != null) {
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
                MyLog.e(TAG, "启动远程连接视频动画！log = " + log);
            }
        }
        if (connectCountDownTimer != null) {
            connectCountDownTimer.cancel();
            connectCountDownTimer = null;
        }
        progressbar.setVisibility(View.VISIBLE);
        // Restarts the progress loop first and then the connecting text and timer phase.
        setProgressbar();
        startConnectingTiming();
        MyLog.e(TAG, "启动远程连接视频倒计时！log = " + log);
    }


    /**
     * Runs in two phases. While isUntilFinished is false, it posts MSG_VIDEO_TIEM, which shows six
     * seconds of status text and then sets the flag and calls back here. In the second phase, if
     * no connecting timer exists and no preview has succeeded, it starts a 60-second
     * MyCountDownTimer with 500 ms ticks. Otherwise it hides the progress bar and cancels any
     * timer.
     */
    private void startConnectingTiming() {
        if (!isUntilFinished) {
            mySendEmptyMessage(MSG_VIDEO_TIEM);
        } else {

            if (connectCountDownTimer == null && !isCamera) {
                countDown = 60;
                count = 0;
                millisUntil = countDown;
                connectCountDownTimer = new MyCountDownTimer(countDown * 1000, 500);
                connectCountDownTimer.start();
            } else {
                progressbar.setVisibility(View.GONE);
                if (connectCountDownTimer != null) {
                    connectCountDownTimer.cancel();
                }
            }
        }
    }
    private volatile boolean isProgressbar = false;

    /**
     * Connecting countdown. If it runs out before animationStop cancels it (which happens on
     * preview success or failure), the activity closes.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String tpic;
            // Chooses one of three tip texts from millisUntilFinished modulo 3.
            long second = millisUntilFinished % 3;
            if (second == 0) {
                tpic = getString(R.string.tipc_time_1);
            } else if (second == 2) {
                tpic = getString(R.string.tipc_time_2);
            } else {
                tpic = getString(R.string.tipc_time_3);
            }

            // count grows by 0.5 per 500 ms tick, so every third tick (1.5 s) millisUntil drops by
            // one. A 60-second run has about 120 ticks and therefore about 40 decrements, so the
            // shown number goes from 59 down to about 20 before onFinish.
            count = count + 0.5;
            if (count == 1.5) {
                count = 0;
                millisUntil--;
                progressbar.setVisibility(View.GONE);
                tpicTimeStartTv.setText(tpic + "(" + millisUntil + ")");
            }
        }

        @Override
        public void onFinish() {
            finish();
        }
    }

    /**
     * Only takes the values 0, 0.5, 1.0 and 1.5, which doubles hold exactly, so the == 1.5 test in
     * onTick is reliable.
     */
    private double count=0;
    private int millisUntil = 60;
    //连接视频倒计时
    private MyCountDownTimer connectCountDownTimer = null;

    /**
     * Clears isProgressbar and starts the MSG_PROGRESSBAR_TIEM loop. If barCount is still 6000
     * from a completed run, the loop only resets the bar to 0 and stops. MSG_LOCK_VIDEO_UPDATE
     * sets barCount to 0 first, so a retry animates again.
     */
    private void setProgressbar() {
        isProgressbar = false;
        mySendEmptyMessage(MSG_PROGRESSBAR_TIEM);
    }

    private void animationStop(String log) {
        if (animationDrawable != null) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
            }
        }
        if (connectCountDownTimer != null) {
            connectCountDownTimer.cancel();
            connectCountDownTimer = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + log);
        }
    }

    /**
     * Allows an unlock only when at least 8 s have passed since the last recorded attempt, and
     * records the time when it allows one. For example, a press at t is allowed, a press at t+5 s
     * is rejected, and a press at t+8.1 s is allowed.
     */
    private boolean checkCanUnlock() {
        long time = System.currentTimeMillis();
        if (time - lastOptTimestampsUnlock < 8000) {
            return false;
        }
        lastOptTimestampsUnlock = time;
        return true;
    }

    /**
     * After a successful unlock, restarts the cool-down from now and, 8 s later, posts
     * MSG_UNLOCK_TIME to put the normal lock icon back. The task runs on the Timer's thread, so it
     * reports through the handler.
     */
    private void unlockStatusReset() {
        lastOptTimestampsUnlock = System.currentTimeMillis();
        unlockRestTimer = new Timer();
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimer = null;
                mySendEmptyMessage(MSG_UNLOCK_TIME);
            }
        }, 8000);
    }


    private void updateUnlockIv(boolean isUnlockSuc) {
        if (isUnlockSuc) {
            imgLock.setImageDrawable(getDrawable(R.mipmap.tuya_unlock_suc));
        } else {
            imgLock.setImageDrawable(getDrawable(R.mipmap.unlock_anim_0));
        }
    }


    /**
     * Hangs up when this device answered and refuses otherwise. The refuse and back buttons call
     * it, and onDestroy calls it again during teardown, so it can run twice for one call.
     */
    private void finishDoorbell() {
        MyLog.i(TAG, "门铃呼叫结束！！！");
        if (isAnsweredBySelf()) {
            int code = mDoorBellInstance.hangupDoorBellCall(mMessageId);
            MyLog.i(TAG, "挂断门铃呼叫！！！ 错误码： " + code);
        } else {
            mDoorBellInstance.refuseDoorBellCall(mMessageId);
            MyLog.i(TAG, "拒接门铃呼叫！！！");
        }
    }

    private void animationDrawableLockStart(String log) {
        if (animationDrawableLock != null) {
            if (!animationDrawableLock.isRunning()) {
                animationDrawableLock.start();
                MyLog.i(TAG, "开锁动画启动 ---" + log);
            }
        }
    }

    private void animationDrawableLockStop(String log) {
        if (animationDrawableLock != null) {
            if (animationDrawableLock.isRunning()) {
                animationDrawableLock.stop();
                MyLog.i(TAG, "开锁动画停止---" + log);
            }
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.i(TAG, "----onBackPressed----");
        finishDoorbell();
        super.onBackPressed();
    }


    private boolean isAnsweredBySelf() {
        // The model is looked up again because its answered state changes after onCreate. A
        // missing model counts as not answered, which leads to a refuse.
        TYDoorBellCallModel model = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        if (null == model) {
            return false;
        }
        return model.isAnsweredBySelf();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the session listener and binds the render view on each resume, because onPause
        // removes the listener and disconnects.
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                // When isConnecting() is true, the preview is restarted with the SDK's default
                // clarity. This path only sets isPlay and does not post MSG_VIDEO_PREVIEW_SUC.
                mCameraP2P.startPreview(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isPlay = true;
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        MyLog.d(TAG, "start preview onFailure, errCode: " + errCode);
                    }
                });
            }
            if (!mCameraP2P.isConnecting()) {
                ITuyaIPCCore mCameraInstance = TuyaIPCSdk.getCameraInstance();
                // Low-power devices are sent a wireless wake before any connect attempt.
                if (mCameraInstance != null&&mCameraInstance.isLowPowerDevice(devId)){
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                    if (doorbell != null) {
                        doorbell.wirelessWake(devId);
                    }
                }
                // While the angle is still being fetched, the connection is left to
                // MSG_TUYA_DEVICE_INIT_OK.
                if (!isVideoConnection) {
                    /**
                     * 连接 P2P 通道
                     */
                    MyLog.i(TAG, "onResume --- 连接 P2P 通道");
                    setConnectTuya();
                }
            }
        }

    }
    /**
     * Opens the P2P channel to devId and posts the outcome as message 2033, with 0 for success and
     * 1 for failure, which handleConnect turns into a preview or another connect.
     */
    private void setConnectTuya(){
        mCameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                /**
                 * 连接成功
                 */
                mySendMessage(MessageUtil.getMessage(2033,0));

            }
            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                /**
                 * 连接失败
                 */
                mySendMessage(MessageUtil.getMessage(2033,1));
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // When Constants.isPermission is true, the session is left running through this pause.
        // Otherwise recording, talk and preview are stopped, the listener is removed and the
        // channel is disconnected, and onResume connects again.
        if (!Constants.isPermission) {
            mVideoView.onPause();
            if (mCameraP2P != null) {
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

    @Override
    protected void onStop() {
        super.onStop();
        // If onPause kept the session running, an active recording is stopped here. MSG_EXIT then
        // closes the screen, so leaving the foreground ends this call screen.
        if (Constants.isPermission && isRecording && mCameraP2P != null) {
            recordClick();
        }
        mySendEmptyMessage(MSG_EXIT);
    }

    @Override
    protected void onDestroy() {
        isCamera = false;
        finishDoorbell();
        cancelCountdown();
        // Pending Timer tasks are cancelled before the handler queue is cleared, so none of them
        // can post into the queue after it has been emptied.
        if (tuyaUnlocTimer != null) {
            tuyaUnlocTimer.cancel();
            tuyaUnlocTimer = null;
        }
        if (myhandler != null) {
            // Drops queued messages, such as the progress and status loops and delayed retries, so
            // they cannot act on a destroyed activity.
            myhandler.removeCallbacksAndMessages(null);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }

        if (mDoorBellInstance != null) {
            mDoorBellInstance.removeObserver(mObserver);
            mDoorBellInstance.setIgnoreWhenCalling(false);
        }
        CameraDoorbellManager.getInstance().resetReceiveStatus();
        if (animationDrawableLock != null) {
            if (animationDrawableLock.isRunning()) {
                animationDrawableLock.stop();
                animationDrawableLock=null;
                MyLog.i(TAG, "开锁动画停止--- onDestroy");
            }
        }
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
            unlockRestTimer = null;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
        if (connectCountDownTimer != null) {
            connectCountDownTimer.cancel();
            MyLog.e(TAG, "连接视频倒计时结束！log = onDestroy");
        }
        if (dialog !=null){
            dialog.cancel();
            dialog = null;
        }
        countConnect = 0;
        // Clears the global open-video marker that initData set.
        RunStatus.tuyaDevIdVideo = null;
        MyLog.i(TAG,TAG + "---onDestroy---");
        super.onDestroy();
    }


    /**
     * Toggles local MP4 recording into the storage folder named after the device serial with
     * colons removed. Starting stores a timestamp. A successful stop saves a TuyaMediaBean of type
     * 1 with that timestamp and the returned path (snapshots use type 0). Nothing happens when the
     * device is not in the cached list.
     */
    private void recordClick() {
        String sn = lockAddress(devId);
        if (sn != null) {
            if (!isRecording) {
                String fileName = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
                MyLog.i(TAG, "picPath = " + fileName);
                File file = new File(fileName);
                if (!file.exists()) {
                    file.mkdirs();
                }
                tuyaVideoFileTs = System.currentTimeMillis();
                // The rotation index from getRotation is passed so that the file matches the
                // displayed orientation. isRecording is set only in the success callback.
                mCameraP2P.startRecordLocalMp4(fileName, this, getRotation(), new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isRecording = true;
                        // Message 2019 makes the handler swap the record icon and disable the
                        // other controls. 2018 only shows a failure toast.
                        mySendEmptyMessage(2019);
                        MyLog.i(TAG, "record :" + data);
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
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
                        DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, bean);
                        mySendMessage(MessageUtil.getMessage(2020, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isRecording = false;
                        mySendMessage(MessageUtil.getMessage(2020, 1));
                    }
                });
                recordStatue(false);
            }
        }
    }


    private void recordStatue(boolean flag) {

    }

    private long tuyaVideoFileTs = 0;

    /**
     * Returns the sn of the first cached device with this tuya id, without colons, for example
     * "AA:BB:CC" becomes "AABBCC", or null when none matches.
     */
    private String lockAddress(String id) {
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (id.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.replace(":", "");
            }
        }
        return null;
    }

    private void snapShotClick() {
        String sn = lockAddress(devId);
        if (sn != null) {
            String fileName = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + sn + "/";
            File file = new File(fileName);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The time is taken before the request, so the saved record carries the moment of the
            // tap rather than the moment the callback arrives.
            long ts = System.currentTimeMillis();
            mCameraP2P.snapshot(fileName, this, ICameraP2P.PLAYMODE.LIVE,getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    TuyaMediaBean bean = new TuyaMediaBean();
                    bean.type = 0;
                    bean.tuyaDevId = devId;
                    bean.path = data;
                    bean.ts = ts;
                    bean.sn = sn;
                    DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, bean);
                    mySendMessage(MessageUtil.getMessage(2017, 0));
                    MyLog.i(TAG, "snapshot :" + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mySendMessage(MessageUtil.getMessage(2017, 1));
                }
            });
        }
    }

    /**
     * Converts degrees to the quarter-turn index the SDK calls receive: 0→0, 90→1, 180→2, 270→3.
     * Any other angle is treated as 0.
     */
    private int getRotation() {
        switch (angle) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }

    private void muteClick() {
        int previewMuteValue;
        if (previewMute == 1) {
            previewMuteValue = 0;
        } else {
            previewMuteValue = 1;
        }
        mCameraP2P.setMute(previewMuteValue, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // The state is taken from the SDK's reply rather than from the requested value, so
                // the icon follows what the device reports.
                previewMute = Integer.valueOf(data);
                mySendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2024, 1));
            }
        });
    }

    private void speakClick() {
        // A failed stop also clears isSpeaking, so the next tap always attempts a start.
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
                // Clears the permission flag before starting talk, so that onPause again tears the
                // session down when the screen is left.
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
                // Without RECORD_AUDIO, this asks for the permission with request code 11 and does
                // not start talk.
                Constants.requestPermission(TuyaCameraDoorBellActivity.this,
                        Manifest.permission.RECORD_AUDIO, 11, getString(R.string.open_recording));
            }
        }
    }

    /**
     * Asks for clarity 4 (high) or 2 (standard). videoClarity only changes to what the SDK reports back.
     */
    private void setVideoClarity(int clarity) {
        mCameraP2P.setVideoClarity(clarity, new OperationDelegateCallBack() {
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
    /* 弹框提示*/
    private void exitDialog(String tips) {
        // Only one exit dialog exists at a time. Its single button closes the activity, and it
        // cannot be dismissed by touching outside or by back.
        if (dialog !=null){
            return;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), tips,
                    getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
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
     * Sends a remote unlock and arms a timeout of TUYA_UNLOCK_TIMEOUT seconds. Success is
     * confirmed only by iDevListener, which cancels the timer. If the timer fires first,
     * MSG_UNLOCK_FAIL without an error shows the timeout toast. Each call, including the retry,
     * replaces any earlier timer.
     */
    private void unlock() {
        if (tuyaUnlocTimer != null) {
            tuyaUnlocTimer.cancel();
        }
        tuyaUnlocTimer = new Timer();
        tuyaUnlocTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The field is nulled before reporting the failure, so a data-point update that
                // arrives later finds no pending unlock and does not also report success.
                Timer timer = tuyaUnlocTimer;
                tuyaUnlocTimer = null;
                if (timer != null) {
                    timer.cancel();
                }
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
            }
        }, ConstantValue.TUYA_UNLOCK_TIMEOUT * 1000);
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(devId).
                remoteLock(true, true, new IResultCallback() {
                    @Override
                    public void onError(String s, String s1) {
                        MyLog.e(TAG, "tuya开锁命令发送失败 code = " + s + " error = " + s1);
                        // A command error is retried once after 1 s. A second error stops the
                        // timeout and reports the SDK's message in the failure toast.
                        if (retryCount < 1) {
                            if (myhandler != null) {
                                retryCount++;
                                myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                            }
                        } else {
                            retryCount = 0;
                            if (tuyaUnlocTimer != null) {
                                tuyaUnlocTimer.cancel();
                                tuyaUnlocTimer = null;
                            }
                            if (myhandler != null) {
                                Message msg = new Message();
                                msg.what = MSG_UNLOCK_FAIL;
                                Bundle bundle = new Bundle();
                                bundle.putString("error", s1);
                                msg.setData(bundle);
                                mySendMessage(msg);
                            }
                        }

                    }

                    @Override
                    public void onSuccess() {
                        // Success here only means the command was sent. retryCount is reset, and
                        // the unlock result still waits for the device update.
                        retryCount = 0;
                        MyLog.i(TAG, "tuya开锁命令发送成功");
                    }
                });
    }

    private int retryCount = 0;

    /**
     * True only when a device with this address is present in RunStatus.userInfo.devices with
     * isOnline 1. A null sn gives false.
     */
    private boolean isGwOnLine(String sn) {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (sn != null && sn.equals(RunStatus.userInfo.devices.get(i).getAddr()) && (RunStatus.userInfo.devices.get(i).getIsOnline() == 1)) {
                return true;
            }
        }
        return false;
    }



    private final AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {

        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            // Each echo buffer is copied into a byte array of its capacity and sent as talk audio
            // through the same session.
            if (mCameraP2P != null) {
                int length = pcm.capacity();
                MyLog.d(TAG, "receiveSpeakerEchoData pcmlength "+length+" sampleRate "+sampleRate);
                byte[] pcmData = new byte[length];
                pcm.get(pcmData, 0, length);
                mCameraP2P.sendAudioTalkData(pcmData, length);
            }
        }

        @Override
        public void onSessionStatusChanged(Object o, int sessionId, int sessionStatus) {
            super.onSessionStatusChanged(o, sessionId, sessionStatus);
            MyLog.i(TAG, "camera = " + o + " sessionId = " + sessionId + " sessionStatus = " + sessionStatus);
            // Statuses -13 and -3 show the video-failure retry screen, -12 opens the exit dialog,
            // and all others are only logged.
            switch (sessionStatus) {
                case -13:
                case -3:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");

                    mySendEmptyMessage(MSG_EXIT_DIALOG);
                    break;
                default:
                    break;
            }
        }
    };

    private final IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            MyLog.i(TAG, "onDpUpdate------devId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // A JSON update that contains key "10" counts as unlock success only while an
                    // unlock is pending (the timer is non-null). Otherwise it is ignored.
                    if (jsonObject.has("10")) {
                        Timer unlockTimer = tuyaUnlocTimer;
                        if (unlockTimer != null) {
                            unlockTimer.cancel();
                            tuyaUnlocTimer = null;
                            mySendEmptyMessage(MSG_UNLOCK_SUC);
                        }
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
            MyLog.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            MyLog.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            MyLog.i(TAG, "onNetworkStatusChanged------devId=" + devId);
        }
    };


    /**
     * Holds the activity weakly, so that queued or delayed messages do not keep a closed activity
     * alive. Messages that arrive after it has been collected are dropped.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraDoorBellActivity> activityRef = null;

        public Myhandler(TuyaCameraDoorBellActivity activity) {
            activityRef = new WeakReference<TuyaCameraDoorBellActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) {
                return;
            }
            String success;
            switch (msg.what) {
                case 3:
                    activityRef.get().animationDrawableLockStop("MSG_UNLOCK_FAIL");
                    activityRef.get().updateUnlockIv(false);
                    // A failure posted from unlock() carries the SDK's message under "error". The
                    // timeout path carries none, so the timeout text is shown instead.
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        MyLog.i(TAG, "error = " + error);
                        activityRef.get().showToast(activityRef.get(), error);
                    } else {
                        MyLog.i(TAG, "showToast = 2131690757");
                        activityRef.get().showToast(activityRef.get(), R.string.unlock_overtime);
                    }
                    break;
                case 4:
                    activityRef.get().animationDrawableLockStop("MSG_UNLOCK_SUC");
                    // A successful unlock restarts the cool-down and schedules the icon reset 8 s
                    // later through MSG_UNLOCK_TIME.
                    activityRef.get().unlockStatusReset();
                    activityRef.get().updateUnlockIv(true);
                    success = activityRef.get().getString(R.string.unlock_suc);
                    activityRef.get().showToast(activityRef.get(), success);
                    break;
                case 14:
                    activityRef.get().animationDrawableLockStop("MSG_UNLOCK_TIME");
                    activityRef.get().updateUnlockIv(false);
                    break;
                case 2017:
                    activityRef.get().handlesnapshot(msg);
                    break;
                case 2018:
                    // Record start, failure and stop results all refresh the 4-second record
                    // throttle, so it counts from the SDK's answer.
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    success = activityRef.get().getString(R.string.video_record_recording_fail);
                    activityRef.get().showToast(activityRef.get(), success);
                    break;
                case 2019:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    success = activityRef.get().getString(R.string.video_record_recording);
                    activityRef.get().showToast(activityRef.get(), success);
                    activityRef.get().btnVideotape.setBackgroundResource(R.drawable.videotape_yes_bg);
                    activityRef.get().upButtnView(false);
                    break;
                case 2020:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().handleVideoRecordOver(msg);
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
                case 2033:
                    activityRef.get().handleConnect(msg);
                    break;
                case MSG_VIDEO_PREVIEW_SUC:
                    // Preview success hides the connecting visuals, marks isCamera so the
                    // connecting timer no longer starts, and enables the accept button. The
                    // session countdown starts only once until downTimerBl is cleared.
                    activityRef.get().animationStop("MSG_VIDEO_PREVIEW_SUC");
                    activityRef.get().tipsRl.setVisibility(View.GONE);
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    activityRef.get().imgVideo.setVisibility(View.GONE);
                    activityRef.get().progressbar.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    activityRef.get().isCamera = true;
                    activityRef.get().btnAccept.setEnabled(true);
                    activityRef.get().btnAccept.setBackgroundResource(R.mipmap.phone_yes);

                    if (!activityRef.get().downTimerBl) {
                        activityRef.get().downTimerBl = true;
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    break;
                case MSG_PROGRESSBAR_TIEM:
                    // Removing pending copies first ensures only one progress loop runs. Each step
                    // adds 100 and reposts after 100 ms until barCount reaches 6000.
                    removeMessages(MSG_PROGRESSBAR_TIEM);
                    if (activityRef.get().barCount == 100*60) {
                        activityRef.get().barCount =0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().isProgressbar = true;
                    } else {
                        activityRef.get().barCount += 100;
                    }
                    activityRef.get().progressbar.setProgress(activityRef.get().barCount);
                    if (activityRef.get().barCount < 100*60 && !activityRef.get().isProgressbar) {
                        sendEmptyMessageDelayed(MSG_PROGRESSBAR_TIEM, 100);
                    }
                    break;
                case MSG_VIDEO_TIEM:
                    // untilFinished starts at 6, and messages arrive one second apart. At 6, 5 and
                    // 4 the text says it is connecting to the gateway or the lock, depending on
                    // whether the gateway is online. At 3, 2 and 1 it says it is waking the lock.
                    // At 0 it switches to the 60-second phase.
                    if (activityRef.get().untilFinished > 6 ||
                            activityRef.get().untilFinished <= 0){
						MyLog.i(TAG,"progressbar显示 -- MSG_VIDEO_TIEM");
                        removeMessages(MSG_VIDEO_TIEM);
                        activityRef.get().isUntilFinished = true;
                        activityRef.get().startConnectingTiming();
                        return;
                    }
                    if (activityRef.get().untilFinished > 3) {
                        if (activityRef.get().isGwOnLine(activityRef.get().deviceAddr)) {
                            activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_gw));
                        } else {
                            activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.connecting_lock));
                        }
                    } else{
                        activityRef.get().tpicTimeStartTv.setText(activityRef.get().getString(R.string.awaking_lock));
                    }
                    activityRef.get().untilFinished --;
                    if (!activityRef.get().isUntilFinished) {
                        sendEmptyMessageDelayed(MSG_VIDEO_TIEM, 1000);
                    }
                    break;
                case MSG_EXIT:
                    activityRef.get().finish();
                    break;
                case MSG_EXIT_SUC:
                    // Disconnects and destroys the P2P session before finishing. onDestroy calls
                    // destroyP2P again.
                    if(activityRef.get().mCameraP2P!=null){
                        activityRef.get().mCameraP2P.disconnect(new OperationDelegateCallBack() {
                            @Override
                            public void onSuccess(int i, int i1, String s) {
                                MyLog.i(TAG, "mCameraP2P 断开成功 = " + s);
                            }

                            @Override
                            public void onFailure(int i, int i1, int i2) {
                                MyLog.i(TAG, "mCameraP2P 断开失败  i =" + i + " i1 =" + i1 + " i2 =" + i2);
                            }
                        });
                        activityRef.get().mCameraP2P.destroyP2P();
                    }
                    activityRef.get().finish();
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    activityRef.get().startCountdown();
                    break;
                case MSG_LOCK_VIDEO_UPDATE:
                    // Stops the status-text loop and the animation and shows the retry tip. It
                    // also resets the session countdown, prompts, progress and status phase, so
                    // the next tap on the tip starts over from the beginning.
                    removeMessages(MSG_VIDEO_TIEM);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    activityRef.get().imgVideo.setVisibility(View.GONE);
                    activityRef.get().progressbar.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    if (activityRef.get().mSecond > 0) {
                        activityRef.get().isCamera = false;
                        activityRef.get().isUntilFinished = false;
                        activityRef.get().downTimerBl = false;
                        activityRef.get().untilFinished =6;
                        activityRef.get().barCount = 0;
                        activityRef.get().progressbar.setProgress(0);
                        activityRef.get().cancelCountdown();
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        activityRef.get().mSecond = 300;
                        activityRef.get().mCountTime = 10;
                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant_many));
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    activityRef.get().unlock();
                    break;
                case MSG_TUYA_DEVICE_INIT_OK:
                    // The angle is now known: the view is created with it and the connection
                    // starts here, because onResume skipped connecting while isVideoConnection was
                    // true.
                    activityRef.get().isVideoConnection = false;
                    if (!activityRef.get().isVideoConnection){
                    /*连接 P2P 通道*/
                        MyLog.i(TAG, "MSG_TUYA_DEVICE_INIT_OK --- 连接 P2P 通道");
                        activityRef.get().mVideoView.createVideoView(activityRef.get().devId);
                        activityRef.get().mVideoView.setRotateAngle(activityRef.get().angle);
                        activityRef.get().setConnectTuya();
                    }
                    break;
                case MSG_TUYA_DEVICE_INIT_FAIL:
                    // Only resets a negative angle to 0.
                    if (activityRef.get().angle<0){
                        activityRef.get().angle = 0;
                    }
                    break;
                case MSG_EXIT_DIALOG:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant));
                    break;
                default:
                    break;
            }
        }
    }
}
