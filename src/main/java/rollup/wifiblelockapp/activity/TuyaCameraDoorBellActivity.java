/*
 * Runs the screen for an incoming doorbell call, found by the message id in the launching intent.
 * It looks up the call model, creates a P2P camera for the call's device, connects on resume
 * (waking low-power devices first) and starts a live preview; a successful preview enables Accept.
 * SDK callbacks post numbered messages to a weak-referenced Handler, which updates the views.
 * Fields such as isPlay, isSpeaking, isRecording, previewMute and videoClarity hold the state
 * those callbacks report. Answering reveals talk, mute, snapshot, record, clarity and
 * remote-unlock controls, and remote unlock waits up to 20 seconds for a device data-point report
 * to confirm it.
 */
package rollup.wifiblelockapp.activity;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tuya.smart.sdk.api.IDevListener;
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

import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaCameraDoorBellActivity extends BaseActivity {
    private static final String TAG = TuyaCameraDoorBellActivity.class.getSimpleName();
    private ITuyaSmartCameraP2P mCameraP2P;
    /**
     * Clarity passed to startPreview. The buttons request 2 for standard and 4 for high, and after
     * a successful change it holds the value the SDK reply returns.
     */
    private int videoClarity = 4;
    /**
     * Toggled between 1 and 0 by muteClick, then overwritten with the SDK's reply; handleMute
     * picks the speaker icon from it.
     */
    private int previewMute = 1;
    /**
     * Set true only when startAudioTalk succeeds and cleared by either stop result; onPause stops
     * talk only when this is true.
     */
    private boolean isSpeaking = false;
    private boolean isMute = false;
    private boolean isRecording = false;
    /**
     * True once a preview start succeeds; onPause stops the preview only when it is set, then
     * clears it at once without waiting for the stop callback.
     */
    private boolean isPlay = false;
    private boolean isVoic=false;
    private boolean isSpeech=false;
    /**
     * Drives the clarity panel toggle. Starting false, the first tap on the clarity button hides
     * ll3 and sets this true, and the second tap shows ll3 again.
     */
    private boolean iFlag=false;
    private boolean isVideotape = false;
    private String devId;

    /**
     * Key for every call-model lookup and every answer, refuse and hang-up request.
     */
    private String mMessageId;
    private ITuyaIPCDoorBellManager mDoorBellInstance;
    private TYDoorBellCallModel model = null;

    private TextView tvState, speakTv, videoTv, picTv, voiceTv;
    private Button btnRefuse, btnAccept, btnSettingHd, btnSpeech, btnVoice, btnPhotograph, btnVideotape,btnStandard,btnHigh,btnBack;
    private ImageView imgBack;
    private RelativeLayout speechRl,voiceRl,photographRl,videotapeRl;
    private LinearLayout  lL,ll3,llBottom;
    private RelativeLayout rrTwo;
    private TuyaCameraView mVideoView;
    private ImageView imgVideo,imgLock;
    private AnimationDrawable animationDrawable;
    private AnimationDrawable animationDrawableLock;
    /**
     * Wall-clock time taken just before recording starts; it is saved with the video's database
     * row when recording stops.
     */
    private long tuyaVideoFileTs = 0;
    /**
     * Non-null only while a remote unlock awaits confirmation. The timeout task, a matching
     * data-point report or onDestroy clears it.
     */
    private Timer tuyaUnlocTimer = null;

    private ITuyaDevice tuyaDevice;

    /**
     * Turns numbered messages into view updates. It holds the activity through a WeakReference, so
     * queued messages do not keep it reachable. Codes 1 to 4 are the named constants below; 2017
     * to 2033 come from SDK callbacks with arg1 0 for success and 1 for failure.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraDoorBellActivity> wf = null;
        public Myhandler(TuyaCameraDoorBellActivity monitorActivity) {
            wf = new WeakReference<TuyaCameraDoorBellActivity>(monitorActivity);
        }

        /**
         * Each case reads the activity again through wf.get() and calls a handle* method or
         * changes views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Preview is running: drop the waiting animation and make Accept usable with its
                // active icon.
                case 1:
                    wf.get().imgVideo.setVisibility(View.GONE);
                    wf.get().btnAccept.setEnabled(true);
                    wf.get().btnAccept.setBackgroundResource(R.mipmap.phone_yes);
                    break;
                // Posted from onStop, so the call screen finishes as soon as it is no longer
                // visible.
                case 2:
                    wf.get().finish();
                    break;
                // Snapshot result.
                case 2017:
                    wf.get().handlesnapshot(msg);
                    break;
                // Recording could not start.
                case 2018:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording_fail));
                    break;
                case 2019:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording));
                    wf.get().btnVideotape.setBackgroundResource(R.drawable.videotape_yes_bg);
                    // While recording, talk, mute and snapshot are greyed out. Stopping (2020)
                    // enables them again.
                    wf.get().upButtnView(false);
                    break;
                // Recording stopped, with arg1 telling success from failure.
                case 2020:
                    wf.get().handleVideoRecordOver(msg);
                    break;
                case 2022:
                    wf.get().handleStartTalk(msg);
                    break;
                case 2023:
                    wf.get().handleStopTalk(msg);
                    break;
                case 2024:
                    wf.get().handleMute(msg);
                    break;
                case 2033:
                    wf.get().handleConnect(msg);
                    break;
                // Posted by the 20-second unlock timeout. The lock animation is stopped where it
                // stands and a failure toast is shown.
                case 3: //开锁失败
                {
                    if(wf.get().animationDrawableLock.isRunning()) {
                        wf.get().animationDrawableLock.stop();
                    }
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.unlock_fail));
                    break;
                }
                // Posted by onDpUpdate when the unlock is confirmed; the lock image is reset to
                // its first frame.
                case 4: //开锁成功
                {
                    if(wf.get().animationDrawableLock.isRunning()) {
                        wf.get().animationDrawableLock.stop();
                    }
                    wf.get().imgLock.setImageDrawable(wf.get().getDrawable(R.mipmap.unlock_anim_0));
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.unlock_suc));
                    break;
                }
            }
        }
    }
    /**
     * Created in onCreate before any SDK callback can post to it; onDestroy removes its pending
     * messages.
     */
    private Myhandler myhandler;
    private static final int MSG_VIDEO_PREVIEW_SUC = 1;
    private static final int MSG_EXIT = 2;
    private static final int MSG_UNLOCK_FAIL = 3;
    private static final int MSG_UNLOCK_SUC = 4;
    /**
     * Order matters: the handler is created first, and if no call model exists for the message id
     * the activity finishes before anything else is set up. initData must run before initView,
     * because initView uses devId for the video view and the device listener below needs it too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tuya_camera_doorbell_calling);
        mMessageId = getIntent().getStringExtra("msgid");
        myhandler = new Myhandler(TuyaCameraDoorBellActivity.this);
        mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
        model = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        if (model == null) {
            finish();
            return;
        }
        initData();
        initView();
        // devId was filled in by initData from the call model; this listener receives the
        // data-point reports that confirm a remote unlock.
        tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
        tuyaDevice.registerDevListener(iDevListener);
    }

    /**
     * Called from handleConnect after a successful connect; a failure only logs and clears isPlay.
     */
    private void preview() {
        // Uses the current clarity, which starts at 4 and then holds the one last set. Success
        // hides the placeholder animation and enables Accept through MSG_VIDEO_PREVIEW_SUC.
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {

                Log.d(TAG, "start preview onSuccess!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                isPlay = true;
                myhandler.sendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode@@@@@@@@@@@@@@@@@@@@@@@@@@: " + errCode);
               isPlay = false;

            }
        });
    }


    /**
     * Registers the doorbell observer, reads the call's device id and creates the P2P camera.
     * mCameraP2P stays null if no camera instance is available; onResume, onPause and onDestroy
     * check for that.
     */
    private void initData() {
        if (TextUtils.isEmpty(mMessageId)) {
            finish();
            return;
        }
        mDoorBellInstance.addObserver(mObserver);
        devId = model.getDevId();
        ITuyaIPCCore instance = TuyaIPCSdk.getCameraInstance();
        if (instance != null) {
            mCameraP2P = instance.createCameraP2P(devId);
        }
    }

    /**
     * Binds views, starts the waiting animation, writes the caller text and wires every button.
     * Accept stays disabled-looking until MSG_VIDEO_PREVIEW_SUC arrives.
     */
    private void initView() {

        //来电呼叫状态
        tvState = findViewById(R.id.tv_state);
        // 来电界面操作拒绝按钮
        btnRefuse = findViewById(R.id.btn_refuse);
        // 来电界面操作接电按钮
        btnAccept = findViewById(R.id.btn_accept);
        // 设置清晰度
        btnSettingHd=findViewById(R.id.setting_hd_btn);
        //说话按钮
        btnSpeech=findViewById(R.id.speech_btn);
        //静音按钮
        btnVoice=findViewById(R.id.voice_btn);
        //拍照按钮
        btnPhotograph=findViewById(R.id.photograph_btn);
        //录像按钮
        btnVideotape=findViewById(R.id.videotape_btn);
        //图片--视频按钮显示
        imgVideo=findViewById(R.id.img_video);
        //开锁图片按钮
        imgLock=findViewById(R.id.lock_yes);
        //拒绝或者接听节面 父容器
        lL = findViewById(R.id.ll_1);
        //底部底大的父容器
        rrTwo = findViewById(R.id.rr_2);
        //底部小的父容器
        llBottom = findViewById(R.id.ll_bottom);
        // ll3 is the clarity choice panel toggled by the clarity button and hidden after a choice.
        ll3  = findViewById(R.id.ll_3);
        btnStandard = findViewById(R.id.btn_standard);
        btnHigh = findViewById(R.id.btn_high);
        btnBack = findViewById(R.id.btn_back);
        imgBack= findViewById(R.id.img_back);
        speechRl = findViewById(R.id.rl_speech);
        voiceRl = findViewById(R.id.rl_voice);
        photographRl = findViewById(R.id.rl_photograph);
        videotapeRl = findViewById(R.id.rl_videotape);
        speakTv = findViewById(R.id.tv_open_voice);
        picTv = findViewById(R.id.tv_photograph);
        voiceTv = findViewById(R.id.tv_voice);
        //启动图片--视频按钮动画
        animationDrawable = (AnimationDrawable)imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);
        animationDrawable.start();
        //设置开锁图片按钮动画
        animationDrawableLock = (AnimationDrawable)imgLock.getResources().getDrawable(R.drawable.animation);
        imgLock.setImageDrawable(animationDrawableLock);

        // The device's display name heads the incoming-call text, for example "<name> <call>" then
        // the waiting line.
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(model.getDevId());
        tvState.setText(deviceBean.getName() + " " + getString(R.string.call)+"\n"+getString(R.string.waiting_to_be_answered));
        // 拒绝或者挂断逻辑
        btnRefuse.setOnClickListener((view) -> {
            finishDoorbell();
            finish();
        });
        // 接听操作
        btnAccept.setOnClickListener((view) -> {
            mDoorBellInstance.answerDoorBellCall(mMessageId);
            tvState.setText(getString(R.string.tuya_doorbell_answered));
            view.setVisibility(View.GONE);
            llBottom.setVisibility(View.GONE);
            imgLock.setVisibility(View.VISIBLE);
            rrTwo.setVisibility(View.VISIBLE);
            btnSettingHd.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            imgBack.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.GONE);
            btnRefuse.setText(R.string.ipc_doorbell_hangup);
        });

        mVideoView = findViewById(R.id.camera_video_view);
        // When the render surface is created it is attached to the P2P camera; onResume attaches
        // the already-created view as well.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });
        mVideoView.createVideoView(devId);
        // The video is drawn rotated by 90 degrees.
        mVideoView.setRotateAngle(90.0F);

        //长按开锁按钮
        imgLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 开启动画
                animationDrawableLock = (AnimationDrawable)imgLock.getResources().getDrawable(R.drawable.animation);
                imgLock.setImageDrawable(animationDrawableLock);
                animationDrawableLock.start();
                //涂鸦远程开锁
                unlock();
                return true;
            }
        });

        // 说话
        speechRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 speakClick();

            }
        });
        // 静音
        voiceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteClick();

            }
        });
        // 拍照
        photographRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snapShotClick();
            }
        });
        // 录像
        videotapeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordClick();
            }
        });
        // Shows or hides the clarity panel, alternating on each tap according to iFlag.
        btnSettingHd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iFlag){
                    ll3.setVisibility(View.VISIBLE);
                    iFlag = false;
                }else{
                    ll3.setVisibility(View.GONE);
                    iFlag = true;
                }
            }
        });
        // Highlights the chosen button, clears the other, closes the panel and shows the new label
        // without waiting for the SDK reply.
        btnStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Standard is clarity 2 and high is 4; the stored value comes from the SDK's reply.
                setVideoClarity(2);
                btnStandard.setBackgroundResource(R.color.teal_200);
                btnHigh.setBackgroundResource(R.color.transf);
                ll3.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.sd_good);
            }
        });
        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoClarity(4);
                btnStandard.setBackgroundResource(R.color.transf);
                btnHigh.setBackgroundResource(R.color.teal_200);
                ll3.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.hd_good);
            }
        });
        // Same effect as Refuse: end the call, then close the screen.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDoorbell();
                finish();
            }
        });
    }

    //拒绝或者挂断逻辑
    private void finishDoorbell() {
        // If the call model is gone, isAnsweredBySelf returns false and a refuse is sent rather
        // than a hang-up.
        if (isAnsweredBySelf()) {
            mDoorBellInstance.hangupDoorBellCall(mMessageId);
        } else {
            mDoorBellInstance.refuseDoorBellCall(mMessageId);
        }
    }

    /**
     * The call is ended before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        finishDoorbell();
        super.onBackPressed();
    }

    /**
     * Looks up the call model afresh on each call, so the answer reflects the SDK's current view
     * of the call.
     */
    private boolean isAnsweredBySelf() {
        TYDoorBellCallModel callModel = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        if (callModel == null) {
            return false;
        }
        return callModel.isAnsweredBySelf();
    }


    /**
     * Each time the screen returns, it re-registers the P2P listener, re-attaches the render view
     * and either previews at once or connects first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                // This overload takes no clarity argument, so videoClarity is not applied on this
                // path.
                mCameraP2P.startPreview(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isPlay = true;
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                    }
                });
            }
            // isConnecting is queried a second time here rather than using an else branch.
            if (! mCameraP2P.isConnecting()) {
                // 低功耗设备在连接前，需要无线唤醒
                ITuyaIPCCore instance = TuyaIPCSdk.getCameraInstance();
                if (null != instance && instance.isLowPowerDevice(devId)) {
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                    if (null != doorbell) {
                        doorbell.wirelessWake(devId);
                    }
                }
                // The connect result is posted as 2033; handleConnect starts preview() on success
                // or shows a failure toast.
                mCameraP2P.connect(devId, new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        myhandler.sendMessage(MessageUtil.getMessage(2033, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        myhandler.sendMessage(MessageUtil.getMessage(2033, 1));
                    }
                });
            }

        }
    }

    /**
     * Releases what onResume set up: stops talk and preview if active, removes the P2P listener
     * and disconnects, so the next onResume reconnects from scratch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.onPause();
        if (mCameraP2P != null) {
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
            // The listener is removed before disconnecting, so echo audio is no longer forwarded.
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

    /**
     * Posting MSG_EXIT makes the call screen finish whenever it leaves the foreground, for example
     * when the screen is turned off or another app opens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        myhandler.sendEmptyMessage(MSG_EXIT);
    }

    /**
     * Cancels any pending unlock timeout and drops queued handler messages before teardown. A
     * recording still running is stopped through recordClick, then the P2P session is destroyed
     * and the doorbell observer removed.
     */
    @Override
    protected void onDestroy() {
        if(null != tuyaUnlocTimer) {
            tuyaUnlocTimer.cancel();
            tuyaUnlocTimer = null;
        }
        myhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With isRecording true, recordClick takes its stop branch, so the video is still saved
        // and written to the database.
        if (isRecording) {
            recordClick();
        }
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        mDoorBellInstance.removeObserver(mObserver);
    }

    /**
     * Toggles local MP4 recording into <storage dir>/TuyaMedia/<devId>/, creating that directory
     * if needed. isRecording changes only inside the callbacks, so it reflects the SDK's answer
     * rather than the click.
     */
    private void recordClick() {
        if (!isRecording) {
            String recordPath = Utils.getStorageDir() + "/TuyaMedia/"+devId+"/";
            File recordPathFile = new File(recordPath);
            if (!recordPathFile.exists()) {
                recordPathFile.mkdirs();
            }
            // Captured before the start request, so the saved row carries the time the user
            // pressed record.
            tuyaVideoFileTs = System.currentTimeMillis();
            mCameraP2P.startRecordLocalMp4(recordPath, this, 1, new OperationDelegateCallBack() {

                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = true;
                    // Message 2019 shows the recording toast and greys out talk, mute and
                    // snapshot.
                    myhandler.sendEmptyMessage(2019);
                    Log.i(TAG, "record :" + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    myhandler.sendEmptyMessage(2018);
                }

            });
            recordStatue(true);
        } else {
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    // On a successful stop the returned file path is stored as a media row of type
                    // 1, stamped with the start time, then 2020 with arg1 0 is posted.
                    isRecording = false;
                    TuyaMediaBean tmb = new TuyaMediaBean();
                    tmb.type = 1;  //视频或者图片
                    tmb.tuyaDevId = devId;
                    tmb.path = data;
                    tmb.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, tmb);
                    myhandler.sendMessage(MessageUtil.getMessage(2020, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    // isRecording is cleared on a failed stop too, so the next click tries to
                    // start again.
                    isRecording = false;
                    myhandler.sendMessage(MessageUtil.getMessage(2020, 1));
                }

            });
            recordStatue(false);
        }
    }


    /**
     * Takes a live-view snapshot into the same per-device folder as recordings. The path the SDK
     * returns is saved as a media row of type 0, stamped with the click time, and the result is
     * posted as 2017.
     */
    private void snapShotClick() {
        String snapShotPath = Utils.getStorageDir() + "/TuyaMedia/"+devId+"/";
        File snapShotPathFile = new File(snapShotPath);
        if (!snapShotPathFile.exists()) {
            snapShotPathFile.mkdirs();
        }
        final long currentTs = System.currentTimeMillis();
        mCameraP2P.snapshot(snapShotPath, this, ICameraP2P.PLAYMODE.LIVE, 1, new OperationDelegateCallBack() {

            @Override
            public void onSuccess(int sessionId, int requestId, String p) {
                TuyaMediaBean tmb = new TuyaMediaBean();
                tmb.type = 0;  //视频或者图片
                tmb.tuyaDevId = devId;
                tmb.path = p;
                tmb.ts = currentTs;
                DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, tmb);
                myhandler.sendMessage(MessageUtil.getMessage(2017, 0));
                Log.i(TAG, "snapshot :" + p);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                myhandler.sendMessage(MessageUtil.getMessage(2017, 1));
            }
        });
    }
    /**
     * Asks for the opposite of the current mute value: previewMute 1 requests 0, and 0 requests 1.
     * The reply string becomes the new previewMute, and handleMute chooses the icon from it.
     */
    private void muteClick() {
        int enableMute = previewMute == 1 ?
                0 : 1;
        mCameraP2P.setMute(enableMute, new OperationDelegateCallBack() {

            @Override
            public void onSuccess(int sessionId, int requestId, String mute) {
                // The SDK's reply, not the requested value, becomes the stored state.
                previewMute = Integer.valueOf(mute);
                isMute = true;
                myhandler.sendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                isMute = false;
                myhandler.sendMessage(MessageUtil.getMessage(2024, 1));
            }

        });
    }

    private void recordStatue(boolean isRecord) {
    }
    /**
     * Toggles two-way talk. Stopping clears isSpeaking whatever the result, and starting needs
     * record-audio permission.
     */
    private void speakClick() {
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    myhandler.sendMessage(MessageUtil.getMessage(2023, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    myhandler.sendMessage(MessageUtil.getMessage(2023, 1));
                }
            });
        } else {
            // Without permission, RECORD_AUDIO is requested with code 11 and an explanatory
            // string, and talk does not start on this click.
            if (Constants.hasRecordPermission()){
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        myhandler.sendMessage(MessageUtil.getMessage(2022, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        myhandler.sendMessage(MessageUtil.getMessage(2022, 1));
                    }
                });
            }else {
                Constants.requestPermission(this, Manifest.permission.RECORD_AUDIO,
                        11,
                        getString(R.string.open_recording));
            }

        }
    }
    /**
     * Sends the clarity request and, on success, stores the reply so later preview() calls use it;
     * the result is posted with arg1 0 or 1.
     */
    private void setVideoClarity(int definition) {
        // After success videoClarity holds whatever the callback returns.
        mCameraP2P.setVideoClarity(definition, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String definition) {
                videoClarity = Integer.valueOf(definition);
                myhandler.sendMessage(MessageUtil.getMessage(2054, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                myhandler.sendMessage(MessageUtil.getMessage(2054, 1));
            }
        });
    }
    /**
     * Reacts to call events from the doorbell manager: an expiry or device cancel closes the
     * screen, a remote hang-up shows a toast and closes, and an answer elsewhere refuses this leg
     * and closes.
     */
    private final TuyaSmartDoorBellObserver mObserver = new TuyaSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidCanceled(TYDoorBellCallModel callModel, boolean isExpire) {
            if (isExpire) {
                MyLog.i(TAG, "Automatically hang up when the doorbell expires");
            } else {
                MyLog.i(TAG, "The doorbell was cancelled by the device");
            }
            finish();
        }

        @Override
        public void doorBellCallDidHangUp(TYDoorBellCallModel callModel) {
            Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_hung_up), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel callModel) {
            // The message id comes from the callback's model, not from mMessageId.
            mDoorBellInstance.refuseDoorBellCall(callModel.getMessageId());
            finish();
        }

    };

    /**
     * true enables the talk, mute and snapshot containers with white labels. Their inner buttons
     * are set non-clickable, so taps reach the surrounding layouts that carry the listeners. false
     * disables them and greys the labels; the record control is not touched.
     */
    private void upButtnView(boolean isEnabled){
        if(isEnabled){
            speechRl.setEnabled(true);
            btnSpeech.setEnabled(true);
            btnSpeech.setClickable(false);
            speakTv.setTextColor(getResources().getColor(R.color.white));
            voiceRl.setEnabled(true);
            btnVoice.setEnabled(true);
            btnVoice.setClickable(false);
            voiceTv.setTextColor(getResources().getColor(R.color.white));
            photographRl.setEnabled(true);
            btnPhotograph.setEnabled(true);
            btnPhotograph.setClickable(false);
            picTv.setTextColor(getResources().getColor(R.color.white));
        }else {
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
     * arg1 0 gives the success toast; any other value gives the failure toast.
     */
    private void handleClarity(Message msg) {
        if(msg.arg1 == 0) {
            showToast(this, this.getString(R.string.suc));
        } else {
            showToast(this, this.getString(R.string.fail));
        }
    }

    /**
     * On success the speech button takes the speak-off background; both outcomes show a toast.
     */
    private void handleStartTalk(Message msg) {
        if(msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_off_bg);
            showToast(this, this.getString(R.string.microphone_fail));
        } else {
            showToast(this, this.getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * On success the speech button goes back to the speak-on background.
     */
    private void handleStopTalk(Message msg) {
        if(msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_on_bg);
            showToast(this, this.getString(R.string.microphone_suc));
        } else {
            showToast(this, this.getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * On success the icon follows previewMute as set from the SDK reply: 1 shows voice_off and 0
     * shows voice_on.
     */
    private void handleMute(Message msg) {
        if(msg.arg1 == 0) {
            if (previewMute == 1) {
                btnVoice.setBackground(getDrawable(R.drawable.voice_off_bg));
                showToast(this, this.getString(R.string.voice_fail));
            } else {
                btnVoice.setBackground(getDrawable(R.drawable.voice_on_bg));
                showToast(this, this.getString(R.string.voice_suc));
            }
        } else {
            showToast(this, this.getString(R.string.voice_suc_fail));
            MyLog.e(TAG,"tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    /**
     * arg1 0 gives the success toast; any other value gives the failure toast.
     */
    private void handleStopMute(Message msg) {
        if(msg.arg1 == 0) {
            showToast(this, this.getString(R.string.suc));
        } else {
            showToast(this, this.getString(R.string.fail));
        }
    }

    private void handlesnapshot(Message msg) {
        if(msg.arg1 == 0) {
            showToast(this, this.getString(R.string.photograph_suc));
        } else {
            showToast(this, this.getString(R.string.photograph_fail));
        }
    }

    /**
     * Both outcomes re-enable talk, mute and snapshot; only success resets the record button's
     * background.
     */
    private void handleVideoRecordOver(Message msg) {
        if(msg.arg1 == 0) {
            btnVideotape.setBackgroundResource(R.drawable.videotape_bg);
            showToast(this, this.getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, this.getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    /**
     * A successful connect leads to preview() at the current videoClarity.
     */
    private void handleConnect(Message msg) {
        if(msg.arg1 == 0) {
            preview();
        } else {
            showToast(this, this.getString(R.string.fail));
        }
    }

    /**
     * Passes the speaker echo PCM the camera delivers straight back to it as talk data.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (mCameraP2P != null) {
                // The copy length is the buffer's capacity, and the same count is passed as the
                // data length.
                int length = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength "+length +" sampleRate "+sampleRate);
                byte[] pcmData = new byte[pcm.capacity()];
                pcm.get(pcmData, 0, length);
                mCameraP2P.sendAudioTalkData(pcmData,length);
            }
        }
    };
    /**
     * Watches the doorbell device; only data-point updates matter here, and the other callbacks
     * only log.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------" + "devId=" + devId + ",dpStr=" + dpStr);
            if(devId.equals(devId)){
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // A report containing key "10" while an unlock timer is pending counts as
                    // success. If the timer has already fired or no unlock was sent, the report is
                    // ignored.
                    if(jsonObject.has("10")) {
                        // Reads the field into a local before testing it, because the timeout task
                        // can null the field concurrently.
                        Timer unlockTimer = tuyaUnlocTimer;
                        if(null != unlockTimer){
                            unlockTimer.cancel();
                            tuyaUnlocTimer = null;
                            myhandler.sendEmptyMessage(MSG_UNLOCK_SUC);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------" + "devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------" + "devId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------" + "devId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {

        }
    };

    /**
     * Starts a remote unlock with a 20-second confirmation window. Example: a report with key "10"
     * at 3 s cancels the timer and shows success; no report by 20 s fires the timer and shows
     * failure. A new long press replaces any pending timer.
     */
    private void unlock(){
        if(null != tuyaUnlocTimer)
            tuyaUnlocTimer.cancel();
        tuyaUnlocTimer = new Timer();
        // 超时未收到开锁状态上报则视为开锁失败
        tuyaUnlocTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the result goes to the UI only through
                // the handler.
                tuyaUnlocTimer = null;
                myhandler.sendEmptyMessage(MSG_UNLOCK_FAIL);
            }
        }, 20000);
        // The request's own callbacks are empty, so the outcome is decided solely by the
        // data-point report or the timeout.
        Map<String, Object> postData = new HashMap<>();
        postData.put("devId", devId);
        postData.put("open", true);
        postData.put("confirm", true);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.remote.unlock", "2.0", postData, Boolean.class, new ITuyaDataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
            }
        });
    }
}
