/*
 * Runs a video-call screen for a doorbell or lock camera. An incoming-call view with a ring
 * countdown appears first. Accepting it connects a P2P session, starts a live preview, and offers
 * recording, snapshots, two-way audio, mute, clarity and a slide-to-unlock bar. Camera SDK
 * callbacks only update flags and post messages to Myhandler, which holds the activity weakly and
 * does every UI change. A one-second tick loop limits the live session, with prompts at 30 and 5
 * seconds left, and MSG_EXIT_SUC tears it down. An unlock posts a cloud request and waits up to 20
 * seconds for data point 50 to arrive through the device listener.
 */
package rollup.wifiblelockapp.activity;

import android.Manifest;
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

import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.tuya.utils.Constants;
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaCameraPanelActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "TuyaCameraPanelActivity";
    private GridLayout gl1;
    private ImageView imgLeft;
    private ImageView imgRight;
    private AnimationDrawable animationDrawableLeft;
    private AnimationDrawable animationDrawableRight;
    private AnimationDrawable animationDrawable;
    private ImageView imgBackgrounVideo;
    private ImageView imgVideo;
    private TextView tvIgore;
    private RelativeLayout ignoreRl;
    private TextView tvTime;
    private ImageView imgVideotape;
    private ImageView imgVoiceIntercom;
    private ImageView imgMute;
    private ImageView photographImg;
    private Button backBtn;
    private RelativeLayout rrVideotape;
    private RelativeLayout rrVoice;
    private RelativeLayout rrMute;
    private RelativeLayout rrPhotograph;
    private TextView tipsTv;

    /**
     * Set only by the talk callbacks; onPause stops the audio talk only when this is true.
     */
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    /**
     * True once a preview starts successfully; onPause reads it to decide whether to stop the
     * preview and arm resumePlay.
     */
    private boolean isPlay = false;
    /**
     * Armed by onPause when a preview was running; onResume consumes it once to reconnect if the
     * session is no longer connecting.
     */
    private boolean resumePlay = false;
    private boolean isMute = false; //默认没有静音
    /**
     * muteClick requests the opposite of this value, and on success it is replaced by the value
     * the SDK returns.
     */
    private int previewMute = 1; //静音模式 0 有声音 1无声音
    /**
     * Passed to startPreview in preview(); setVideoClarity overwrites it with the value the SDK
     * reports back.
     */
    private int videoClarity = 4;//视频质量 2 中  4 高
    /**
     * Ring countdown length in seconds, read from the dp63Time intent extra with 60 as the
     * default.
     */
    private int countDown = 60;
    /**
     * Captured when recording starts and stored with the media row once recording stops, so the
     * row carries the start time, not the stop time.
     */
    private long tuyaVideoFileTs = 0;

    private static final String K_INTENT_DEV_ID = "intent_devId";
    private static final String K_INTENT_DP63_TIME = "dp63Time";
    private static final String K_TAG = "TuyaCameraPanelActivity";
    private TuyaCameraView mVideoView;
    private ITuyaSmartCameraP2P mCameraP2P;
    private ITuyaDevice tuyaDevice;
    private String devId;

    private Button btnYesGoVideo;
    private TextView videoTv;
    private TextView picTv;
    private TextView voiceTv;
    private TextView speakTv;

    /**
     * Pending 20-second unlock timeout; cancelled when data point 50 arrives, when unlock()
     * restarts it, or in onDestroy.
     */
    private Timer tuyaLockTimer = null;
    private Myhandler mHandler;
    private SeekBar seekBarLock;
    /**
     * Last slider value the listener accepted, used to reject jumps of more than 10 steps.
     */
    private int numSeekBarLock;
    private RelativeLayout tpicRl, tpicDormancyRl,tpicTimeRl,mantleRl;
    private Button clearBtn, okBtn,timeTpicBtn;
    /**
     * Seconds left in the live session, lowered once per MSG_UPDATE_BRUSH_TIEM and reset to 60 on
     * a retry.
     */
    private long mSecond = 60;
    /**
     * Short countdown shown on the cancel prompt and the final notice; reset to 6 before each use.
     */
    private int mCountTime = 6;
    /**
     * Set when the user taps OK on the 30-second prompt; it switches the tick loop from the cancel
     * countdown to the 5-second notice.
     */
    private boolean timeBle = false;
    private MyCountDownTimer mc;

    private Button hdBtn;
    private Button normalBtn;
    private LinearLayout qualityLl;
    private RelativeLayout tipsRl;

    /**
     * Connection failures since the last accept or retry; handleConnect gives up after it passes
     * 5.
     */
    private int count = 0;
    /**
     * Latch so the slider sends at most one unlock or decline message; nothing in this class sets
     * it back to true.
     */
    private boolean progressble = true;

    /**
     * What-codes for internal UI steps, all dispatched by Myhandler.
     */
    private static final int MSG_VIDEO_PREVIEW_SUC= 1;
    private static final int MSG_EXIT = 2;
    private static final int MSG_VIDEO_PREVIEW_LOCK= 3;
    private static final int MSG_VIDEO_PREVIEW_LOCK_FAIL= 4;
    private static final int MSG_EXIT_SUC= 7;
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;

    /**
     * What-codes for SDK results; where arg1 is set, 0 means success and 1 means failure.
     */
    private static final int MESSAGE_WHAT_SNAP_SHOT = 2017;
    private static final int MESSAGE_WHAT_RECORD_FAIL = 2018;
    private static final int MESSAGE_WHAT_RECORD = 2019;
    private static final int MESSAGE_WHAT_STOP_RECORD = 2020;
    private static final int MESSAGE_WHAT_START_TAKL = 2022;
    private static final int MESSAGE_WHAT_STOP_TAKL = 2023;
    private static final int MESSAGE_WHAT_SET_MUTE = 2024;
    private static final int MESSAGE_WHAT_CONNECT_TUYA = 2033;
    private static final int MESSAGE_WHAT_SET_VIDEO_CLARITY = 2054;

    /**
     * Preview attempts made on the current connection; preview() stops retrying at 3.
     */
    private int countPreview = 0; //尝试连接视频流的次数
    private boolean isDoorbell = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the call; MSG_EXIT_SUC and onDestroy clear the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_panel);
        countDown = getIntent().getIntExtra(K_INTENT_DP63_TIME,60);
        // The handler must exist before initData and initListener, because the SDK callbacks they
        // set up post to it.
        mHandler = new Myhandler(this);
        devId = getIntent().getStringExtra(K_INTENT_DEV_ID);
        // Views must be bound first, since initData drives mVideoView and initListener attaches to
        // the buttons.
        initView();
        System.currentTimeMillis();
        MyLog.i(TAG,"countDown!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!=" + countDown);
        initData();
        initListener();
        // Ring timer in milliseconds with a one-second tick; onTick uses integer division, so
        // 45300 ms left shows (45).
        mc = new MyCountDownTimer(countDown * 1000,1000);
        mc.start();
        // The device instance and its dp listener exist only when either of these feature bits is
        // set. Otherwise tuyaDevice stays null, setTuyaPublishDps does nothing, and no unlock
        // confirmation is observed.
        if ((RunStatus.currentLock.getFeature() & 0x00020000) != 0 ||
                (RunStatus.currentLock.getFeature() & 0x00040000) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
            tuyaDevice.registerDevListener(iDevListener);
        }
    }

    /**
     * The back key is swallowed; the screen closes only through the back button, ignore, the
     * timers or handler exits.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Ring countdown for the incoming-call view; it is cancelled when the call is accepted,
     * ignored or declined, and closes the screen if it runs out.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            tvTime.setText("(" + millisUntilFinished/1000 + ")");
        }
        @Override
        public void onFinish() {
            finish();
        }
    }

    private void initView() {
        mVideoView = (TuyaCameraView) findViewById(R.id.camera_video_view);
        btnYesGoVideo = (Button) findViewById(R.id.btn_yes_go_video);
        rrVideotape = (RelativeLayout) findViewById(R.id.rr_videotape);
        rrVoice = (RelativeLayout) findViewById(R.id.rr_voice);
        rrPhotograph = (RelativeLayout) findViewById(R.id.rr_photograph);
        rrMute = (RelativeLayout) findViewById(R.id.rr_mute);
        imgBackgrounVideo = (ImageView)findViewById(R.id.img_backgroun_video);

        seekBarLock = (SeekBar)findViewById(R.id.seekbar_lock);

        gl1 = (GridLayout) findViewById(R.id.gl_1);
        imgLeft = (ImageView) findViewById(R.id.img_left);
        imgRight = (ImageView) findViewById(R.id.img_right);
        imgVideo = (ImageView) findViewById(R.id.img_video);
        tvIgore = (TextView) findViewById(R.id.tv_ignore);
        ignoreRl = (RelativeLayout) findViewById(R.id.rl_ignore);
        tvTime = (TextView) findViewById(R.id.tv_time);
        imgVideotape = (ImageView)findViewById(R.id.img_videotape);
        imgVoiceIntercom = (ImageView)findViewById(R.id.img_voice);
        imgMute = (ImageView)findViewById(R.id.img_mute);
        photographImg = (ImageView)findViewById(R.id.image_photograph);
        backBtn = (Button)findViewById(R.id.btn_back);
        hdBtn = (Button)findViewById(R.id.btn_high);
        normalBtn = (Button)findViewById(R.id.btn_standard);
        qualityLl = (LinearLayout) findViewById(R.id.ll_3) ;


        videoTv = (TextView)findViewById(R.id.tv_video);
        picTv = (TextView)findViewById(R.id.tv_pic);
        voiceTv = (TextView)findViewById(R.id.tv_voice);
        speakTv = (TextView)findViewById(R.id.tv_speak);

        tpicRl = (RelativeLayout) findViewById(R.id.rl_tpic);
        tpicDormancyRl = (RelativeLayout) findViewById(R.id.rl_tpic_dormancy);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        okBtn = (Button) findViewById(R.id.btn_ok);
        tpicTimeRl = (RelativeLayout) findViewById(R.id.rl_tpic_time) ;
        timeTpicBtn = (Button) findViewById(R.id.btn_time_tpic) ;
        tipsTv = (TextView) findViewById(R.id.tv_tips);
        tipsRl = (RelativeLayout) findViewById(R.id.rl_tips);
        mantleRl = (RelativeLayout) findViewById(R.id.rl_mantle);
        // Seeds the jump check with the slider's starting position.
        numSeekBarLock = seekBarLock.getProgress();

        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both arrow hints animate immediately, while the loading animation on imgVideo only
        // starts once a connection attempt begins.
        animationDrawableLeft = (AnimationDrawable) imgLeft.getResources().getDrawable(R.drawable.left);
        animationDrawableRight = (AnimationDrawable) imgRight.getResources().getDrawable(R.drawable.right);
        imgLeft.setImageDrawable(animationDrawableLeft);
        imgRight.setImageDrawable(animationDrawableRight);
        animationDrawableLeft .start();
        animationDrawableRight .start();

        animationDrawable = (AnimationDrawable) imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);

        seekBarLock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A change of more than 10 steps from the last accepted value snaps the bar back
                // to 51, so a tap far from the thumb cannot unlock. Example: last value 51, tap at
                // 95, difference 44, the bar resets. The value 51 is exempt so the snap-back
                // itself is accepted.
                if ((numSeekBarLock - progress > 10 || progress - numSeekBarLock > 10) && progress != 51) {
                    seekBar.setProgress(51);
                } else {
                    seekBar.setProgress(progress);
                    numSeekBarLock = progress;
                    // Dragging past 90 requests an unlock and dropping below 10 declines; the
                    // progressble latch ensures only the first of these is ever sent.
                    if (progress > 90 && progressble) {
                        progressble = false;
                        mHandler.sendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK);
                        MyLog.i(TAG,"发送开锁命令");
                    } else if (progress < 10 && progressble) {
                        progressble = false;
                        mHandler.sendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK_FAIL);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb always recentres it. The resulting change to 51 passes the
                // jump check through its exemption and resets numSeekBarLock.
                seekBarLock.setProgress(51);
            }
        });
    }

    /**
     * Creates the P2P object for devId and binds its render surface to the camera view; mCameraP2P
     * stays null if the SDK returns no camera instance.
     */
    private void initData() {
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            MyLog.e(TAG,"按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> devId= " + devId);
            mCameraP2P = cameraInstance.createCameraP2P(devId);
            MyLog.e(TAG,"按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> mCameraP2P= " + mCameraP2P);
        }

        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    // The P2P object can only render after the view reports that it was created,
                    // so binding happens in this callback.
                    mCameraP2P.generateCameraView(view);
                }
            }
        });
        mVideoView.createVideoView(devId);
        mVideoView.setRotateAngle(90);
        // With no P2P object, the user is told the device is unsupported, and initListener leaves
        // the call controls unbound.
        if (mCameraP2P == null) {
            showNotSupportToast();
        }
    }

    private void showNotSupportToast() {
        showToast(this,getString(R.string.not_support_device));
    }

    /**
     * Starts the live stream at videoClarity. A failure retries at once until countPreview reaches
     * 3: first and second failures retry, the third shows the tips panel through
     * MSG_LOCK_VIDEO_UPDATE.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(K_TAG, "start preview onSuccess");
                isPlay = true;
                mHandler.sendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(K_TAG, "start preview onFailure, errCode: " + errCode);
                countPreview += 1;
                if (countPreview >= 3) {
                    isPlay = false;
                    MyLog.e(TAG,"tuya preview ==> onFailure==>连接视频流失败");
                    mHandler.sendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                } else {
                    MyLog.e(TAG,"tuya preview ==> 尝试重新连接视频流==> 次数：" + countPreview);
                    preview();
                }
            }
        });
    }

    private void initListener() {
        // Accept, ignore and media buttons stay inert when no P2P object exists; clear, OK and
        // tips were bound earlier in initView.
        if (mCameraP2P == null) return;
        ignoreRl.setOnClickListener(this);
        btnYesGoVideo.setOnClickListener(this);
        rrVideotape.setOnClickListener(this);
        rrVoice.setOnClickListener(this);
        rrPhotograph.setOnClickListener(this);
        rrMute.setOnClickListener(this);
    }

    /**
     * Connects the P2P session and posts the result as MESSAGE_WHAT_CONNECT_TUYA with arg1 0 or 1;
     * handleConnect then previews or retries.
     */
    private void setConnectTuya() {
        mCameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int i, int i1, String s) {
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_CONNECT_TUYA, 0));
            }

            @Override
            public void onFailure(int i, int i1, int i2) {
                MyLog.i(TAG,"视频连接失败： i = " + i + " i1 = " + i1 + " i2 = " + i2);
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_CONNECT_TUYA, 1));
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rr_mute) {
            muteClick();
        } else if (id == R.id.rr_voice) {
            speakClick();
        } else if (id == R.id.rr_videotape) {
            recordClick();
        } else if (id == R.id.rr_photograph) {
            snapShotClick();
        } else if (id == R.id.btn_yes_go_video) {
            // Accepting hides the call prompt, stops the ring countdown, resets the failure count
            // and starts connecting behind the loading animation.
            btnYesGoVideo.setVisibility(View.GONE);
            ignoreRl.setVisibility(View.GONE);
            imgVideo.setVisibility(View.VISIBLE);
            imgBackgrounVideo.setVisibility(View.GONE);
            mc.cancel();
            count = 0;
            setConnectTuya();
            animationDrawable.start();
        } else if (id == R.id.rl_ignore) {
            tvIgore.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            mc.cancel();
            finish();
        } else if (id == R.id.btn_standard) {
            setVideoClarity(2);
        } else if (id == R.id.btn_high) {
            setVideoClarity(4);
        } else if (id == R.id.btn_ok) {
            // OK on the 30-second prompt keeps the session alive: timeBle stops the cancel
            // countdown and later enables the 5-second notice, which starts from a fresh 6.
            mCountTime = 6;
            tpicDormancyRl.setVisibility(View.GONE);
            timeBle = true;
        } else if (id == R.id.btn_clear) {
            // Cancel ends the session at once through the same teardown as a timeout.
            mHandler.sendEmptyMessage(MSG_EXIT_SUC);
        } else if (id == R.id.rl_tips) {
            // Retry after a failed connection or preview: counters and the session clock are reset
            // before reconnecting.
            mVideoView.setVisibility(View.VISIBLE);
            tipsRl.setVisibility(View.GONE);
            tipsTv.setVisibility(View.GONE);
            imgVideo.setVisibility(View.VISIBLE);
            count = 0;
            countPreview = 0;
            mSecond = 60;
            mCountTime = 6;
            setConnectTuya();
            animationDrawable.start();
        }
    }

    /**
     * Toggles local MP4 recording. isRecording changes only in the SDK callbacks, so the UI
     * follows once the result message arrives.
     */
    private void recordClick() {
        if (!isRecording) {
            // Recordings and snapshots share one folder per device under the app storage
            // directory, created on demand.
            String savePath = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            tuyaVideoFileTs = System.currentTimeMillis();
            mCameraP2P.startRecordLocalMp4(savePath, this, 1, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = true;
                    mHandler.sendEmptyMessage(MESSAGE_WHAT_RECORD);
                    Log.i(TAG, "record :" + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mHandler.sendEmptyMessage(MESSAGE_WHAT_RECORD_FAIL);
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
                    // A media row is saved only after a successful stop, with type 1, the path the
                    // SDK returns and the start timestamp.
                    DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this, bean);

                    mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_STOP_RECORD, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_STOP_RECORD, 1));
                }
            });
            recordStatue(false);
        }
    }

    /**
     * Takes a live-mode snapshot into the device folder; on success it saves a media row of type 0
     * with the time of the tap.
     */
    private void snapShotClick() {
        String savePath = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final long ts = System.currentTimeMillis();
        mCameraP2P.snapshot(savePath, this, ICameraP2P.PLAYMODE.LIVE, 1, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                TuyaMediaBean bean = new TuyaMediaBean();
                bean.type = 0;
                bean.tuyaDevId = devId;
                bean.path = data;
                bean.ts = ts;
                DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this, bean);

                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SNAP_SHOT, 0));
                Log.i(TAG, "snapshot :" + data);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SNAP_SHOT, 1));
                MyLog.d(TAG,"拍照操作结果：sessionId=" + sessionId + "\trequestId=" + requestId + "\terrCode=" + errCode);
            }
        });
    }

    private void muteClick() {
        //0 有声音，1 没声音
        final int setMute = (previewMute ==1)? 0 : 1;
        mCameraP2P.setMute(setMute, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // The state is taken from the SDK's reply, parsed as an integer, instead of
                // assuming the requested value was applied.
                previewMute = Integer.valueOf(data);
                isMute = true;
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SET_MUTE, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                isMute = false;
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SET_MUTE, 1));
            }
        });
    }

    /**
     * Stops talk when active. Otherwise it starts talk if RECORD_AUDIO is granted, or requests the
     * permission with code 11.
     */
    private void speakClick() {
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_STOP_TAKL,0));
                }
                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_STOP_TAKL,1));
                }
            });
        } else {
            if (Constants.hasRecordPermission()) {
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack()   {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_START_TAKL,0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_START_TAKL,1));
                    }
                });
            } else {
                // The tap does not start talk after a grant; requestPermissionsOk below only
                // defers to the base class, so the user taps again.
                Constants.requestPermission(TuyaCameraPanelActivity.this, Manifest.permission.RECORD_AUDIO, 11,
                        getString(R.string.fail));
            }
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
    }

    /**
     * Asks the camera for a new clarity; the value the SDK returns becomes videoClarity for later
     * previews.
     */
    private void setVideoClarity(int clarity) {
        mCameraP2P.setVideoClarity(clarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                videoClarity = Integer.valueOf(data);
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SET_VIDEO_CLARITY, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mHandler.sendMessage(MessageUtil.getMessage(MESSAGE_WHAT_SET_VIDEO_CLARITY, 1));
            }
        });
    }

    private void handlesnapshot(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this,getString(R.string.photograph_suc));
        } else {
            showToast(this,getString(R.string.photograph_fail));
        }
    }

    /**
     * On success, the icon follows the new previewMute, where 1 is silent and 0 is sound on.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            if (previewMute == 1) {//静音
                imgMute.setBackground(getDrawable(R.drawable.voice_off_bg_tow));
                showToast(this,getString(R.string.voice_fail));
            } else {//开启音频
                imgMute.setBackground(getDrawable(R.drawable.voice_on_bg_tow));
                showToast(this,getString(R.string.voice_suc));
            }
        } else {
            showToast(this,getString(R.string.voice_suc_fail));
        }
    }

    private void handleClarity(Message msg) {
        if (msg.arg1 != 0) {
            showToast(this,getString(R.string.fail));
        }
    }

    private void handleStartTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this,getString(R.string.microphone_suc));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_on_bg_tow);
        } else {
            showToast(this,getString(R.string.microphone_suc_fail));
        }
    }

    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this,getString(R.string.microphone_fail));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_off_bg_tow);
        } else {
            showToast(this,getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * Either outcome re-enables voice and mute, which MESSAGE_WHAT_RECORD disabled while
     * recording.
     */
    private void  handleVideoRecordOver(Message msg) {
        if (msg.arg1 == 0) {
            imgVideotape.setBackground(getDrawable(R.drawable.videotape_bg_tow));
            showToast(this,getString(R.string.video_record_recording_suc));
            // Stopping re-enables voice and mute, which were disabled while recording. A failed
            // stop does too, as recording has ended either way.
            upButtnView(true);
        } else {
            showToast(this,getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    /**
     * Connection success starts the preview. Failures 1 to 5 reconnect immediately, and the sixth
     * stops the animation and shows the tips panel for a manual retry.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            //开启预览
            preview();
        } else {
            count++;
            if (count <= 5){
                MyLog.i(TAG,"重新连接视频次数：" + count);
                setConnectTuya();
            } else {
                imgVideo.setVisibility(View.GONE);
                animationDrawable.stop();
                tipsTv.setVisibility(View.VISIBLE);
                tipsRl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebinds the listener and render view each time the screen returns. A connecting session
     * restarts the preview at the SDK's default clarity. Otherwise low-power devices are woken,
     * and a reconnect happens only if onPause had stopped a running preview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                mCameraP2P.startPreview( new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isPlay = true;
                    }
                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        Log.d(K_TAG, "start preview onFailure, errCode: " + errCode);
                    }
                });
            }

            // On the first resume the session is not connecting and resumePlay is false, so
            // nothing connects until the user accepts the call.
            if (!mCameraP2P.isConnecting()) {
                ITuyaIPCCore mTuyaIPCCore = TuyaIPCSdk.getCameraInstance();
                if (mTuyaIPCCore != null) {
                    if (mTuyaIPCCore.isLowPowerDevice(devId)) {
                        ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                        if (doorbell != null) {
                            doorbell.wirelessWake(devId);
                        }
                    }
                }
                if (resumePlay) {
                    resumePlay = false;
                    setConnectTuya();
                }
            }
        }
    }

    /**
     * Stops talk and preview before removing the listener and disconnecting, and arms resumePlay
     * so onResume can rebuild the session.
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
                resumePlay = true;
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

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the screen: the exit is queued to the handler, which
        // finishes the activity.
        mHandler.sendEmptyMessage(MSG_EXIT);

    }

    @Override
    protected void onDestroy() {
        // The dp listener is removed first, so confirmations arriving during teardown are ignored.
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
        super.onDestroy();
        dismissWaitingDialog();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mHandler != null) {
            // Drops every queued message, including pending session ticks, so none run against a
            // destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mc != null) {
            mc.cancel();
        }
        // An active recording goes through the stop branch of recordClick, whose success callback
        // still saves the media row.
        if (isRecording) {
            recordClick();
        }
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        if (tuyaLockTimer != null) {
            tuyaLockTimer.cancel();
            tuyaLockTimer = null;
        }

    }

    /**
     * Static handler holding the activity through a WeakReference, so queued or delayed messages
     * do not keep a finished activity alive; every case reads wf.get().
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraPanelActivity> wf = null;

        public Myhandler(TuyaCameraPanelActivity wf) {
            this.wf = new WeakReference<TuyaCameraPanelActivity>(wf);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WHAT_CONNECT_TUYA:
                    this.wf.get().handleConnect(msg);
                    break;
                case MESSAGE_WHAT_START_TAKL:
                    this.wf.get().handleStartTalk(msg);
                    break;
                case MESSAGE_WHAT_STOP_TAKL:
                    this.wf.get().handleStopTalk(msg);
                    break;
                case MESSAGE_WHAT_SET_VIDEO_CLARITY:
                    this.wf.get().handleClarity(msg);
                    break;
                case MESSAGE_WHAT_SET_MUTE:
                    this.wf.get().handleMute(msg);
                    break;
                case MESSAGE_WHAT_RECORD:
                    // Recording started: the icon changes, and voice and mute are disabled until
                    // handleVideoRecordOver re-enables them.
                    this.wf.get().imgVideotape.setBackground(this.wf.get().getDrawable(R.drawable.videotape_yes_bg_tow));
                    this.wf.get().showToast(this.wf.get(), this.wf.get().getString(R.string.video_record_recording));
                    this.wf.get().upButtnView(false);
                    break;
                case MESSAGE_WHAT_STOP_RECORD:
                    this.wf.get().handleVideoRecordOver(msg);
                    break;
                case MESSAGE_WHAT_RECORD_FAIL:
                    this.wf.get().showToast(this.wf.get(), this.wf.get().getString(R.string.video_record_recording_fail));
                    break;
                case MESSAGE_WHAT_SNAP_SHOT:
                    this.wf.get().handlesnapshot(msg);
                    break;
                case MSG_VIDEO_PREVIEW_SUC:
                    //预览成功：隐藏遮罩并启动倒计时
                    this.wf.get().mantleRl.setVisibility(View.GONE);
                    // Publishes data point 63 with this value, starts the one-second session tick
                    // and shows the call controls.
                    this.wf.get().setTuyaPublishDps("03000000");
                    this.sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                    MyLog.e(TAG,"启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    this.wf.get().gl1.setVisibility(View.VISIBLE);
                    this.wf.get().animationDrawable.stop();
                    this.wf.get().imgVideo.setVisibility(View.GONE);
                    this.wf.get().disableBtns(true);
                    break;
                case MSG_VIDEO_PREVIEW_LOCK:
                    // Slider past 90: unlock with confirm true; the screen stays open until the dp
                    // 50 confirmation or the 20-second timeout.
                    this.wf.get().unlock(true);
                    break;
                case MSG_VIDEO_PREVIEW_LOCK_FAIL:
                    // Slider below 10: the unlock request is still sent, with confirm false, and
                    // the screen closes without waiting for a reply.
                    this.wf.get().unlock(false);
                    this.wf.get().mc.cancel();
                    this.wf.get().finish();
                    break;
                case MSG_EXIT:
                    this.wf.get().finish();
                    break;
                // Preview failed after its retries: the tips panel appears. While session time
                // remains, the tick loop stops, prompts are hidden, counters are reset, and the
                // controls are masked and disabled.
                case MSG_LOCK_VIDEO_UPDATE:
                    this.wf.get().imgVideo.setVisibility(View.GONE);
                    this.wf.get().animationDrawable.stop();
                    this.wf.get().tipsTv.setVisibility(View.VISIBLE);
                    this.wf.get().tipsRl.setVisibility(View.VISIBLE);
                    if (this.wf.get().mSecond > 0) {
                        this.removeMessages(MSG_UPDATE_BRUSH_TIEM);
                        // The video view is hidden and shown again in the same pass, which resets
                        // its visibility state before a retry.
                        this.wf.get().mVideoView.setVisibility(View.GONE);
                        this.wf.get().mVideoView.setVisibility(View.VISIBLE);
                        this.wf.get().tipsTv.setVisibility(View.VISIBLE);
                        this.wf.get().tipsRl.setVisibility(View.VISIBLE);
                        this.wf.get().tpicRl.setVisibility(View.GONE);
                        this.wf.get().tpicDormancyRl.setVisibility(View.GONE);
                        this.wf.get().tpicTimeRl.setVisibility(View.GONE);
                        this.wf.get().mSecond = 60;
                        this.wf.get().mCountTime = 6;
                        this.wf.get().mantleRl.setVisibility(View.VISIBLE);
                        this.wf.get().disableBtns(false);
                    }
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    // Worked timeline from 60 with OK never tapped: at 30 the prompt appears and
                    // mCountTime goes from 6 to 5, reaching 0 at 25, which exits. With OK tapped,
                    // the 30-second branch is skipped; at 5 the notice appears showing 5s and
                    // counts down, and the exit happens when mSecond reaches 0.
                    this.wf.get().mSecond--;
                    MyLog.e(TAG,"MSG_UPDATE_BRUSH_TIEM == mSecond = " + this.wf.get().mSecond + " timeBle = " + this.wf.get().timeBle);
                    if (this.wf.get().mSecond > 0) {
                        //视频进入倒数30，但是没点击休眠
                        if (this.wf.get().mSecond <= 30 && !this.wf.get().timeBle) {
                            this.wf.get().mCountTime--;
                            MyLog.e(TAG,"MSG_UPDATE_BRUSH_TIEM 倒计时 == mSecond <= 30  mSecond = " + this.wf.get().mSecond + " timeBle = " + this.wf.get().timeBle + "mCountTime = " + this.wf.get().mCountTime);
                            //弹框
                            if (this.wf.get().mSecond == 30) {
                                this.wf.get().tpicRl.setVisibility(View.VISIBLE);
                                this.wf.get().tpicDormancyRl.setVisibility(View.VISIBLE);
                            }
                            this.wf.get().clearBtn.setText(this.wf.get().getString(R.string.cancel)  + "(" + this.wf.get().mCountTime + this.wf.get().getString(R.string.second) + ")");
                            //倒计时结束时关闭界面
                            if (this.wf.get().mCountTime <= 0) {
                                this.sendEmptyMessage(MSG_EXIT_SUC);
                            }
                        } else if (this.wf.get().mSecond <= 5  && this.wf.get().timeBle) {
                            MyLog.e(TAG,"MSG_UPDATE_BRUSH_TIEM 倒计时 == wf.get().mSecond <= 5  mSecond = " + this.wf.get().mSecond + " timeBle = " + this.wf.get().timeBle + "mCountTime = " + this.wf.get().mCountTime);
                            this.wf.get().mCountTime--;
                            //弹框
                            if (this.wf.get().mSecond == 5) {
                                this.wf.get().tpicTimeRl.setVisibility(View.VISIBLE);
                            }
                            this.wf.get().timeTpicBtn.setText(this.wf.get().mCountTime + this.wf.get().getString(R.string.second));
                        }

                        // Each tick schedules the next one a second later, so removing
                        // MSG_UPDATE_BRUSH_TIEM stops the loop.
                        this.sendEmptyMessageDelayed(MSG_UPDATE_BRUSH_TIEM,1000);
                    } else {
                        this.sendEmptyMessage(MSG_EXIT_SUC);
                    }
                    break;
                // Shared exit for timeouts and the cancel button: clears keep-screen-on,
                // disconnects and destroys the P2P session, publishes data point 63 with this
                // value, then finishes.
                case MSG_EXIT_SUC:
                    //退出时取消屏幕常亮
                    this.wf.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (this.wf.get().mCameraP2P != null) {
                        //disconnect p2p session
                        this.wf.get().mCameraP2P.disconnect(new OperationDelegateCallBack() {
                            @Override
                            public void onSuccess(int sessionId, int requestId, String data) {

                            }

                            @Override
                            public void onFailure(int sessionId, int requestId, int errCode) {

                            }
                        });
                        this.wf.get().mCameraP2P.destroyP2P();
                    }
                    MyLog.e(TAG,"tuya操作超时 == MSG_MQTT_TIMEOUT");
                    this.wf.get().setTuyaPublishDps("0101");
                    this.wf.get().finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Registered in onResume and removed in onPause, so echo frames are forwarded only while the
     * screen is in the foreground. It copies capacity() bytes from the buffer into an array for
     * sendAudioTalkData.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            //将回声数据作为对讲音频发送
            if (mCameraP2P != null) {
                int length = pcm.capacity();
                Log.d(K_TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcmRaw = new byte[length];
                pcm.get(pcmRaw, 0, length);
                mCameraP2P.sendAudioTalkData(pcmRaw, length);
            }
        }
    };

    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG,"onDpUpdate------devId="+devId+",dpStr="+dpStr);
            // Updates for other devices are ignored; malformed JSON is logged and skipped.
            if (devId.equals(TuyaCameraPanelActivity.this.devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // Of the values of data point 63, only this second one reacts, closing the
                    // screen through MSG_EXIT; the first is matched and ignored.
                    if (jsonObject.has("63")) {
                        String tuya_wbru = jsonObject.getString("63");
                        MyLog.e(TAG,"TUYA_WBRU=" + tuya_wbru);
                        if (tuya_wbru.equals("00000101")) {
                        } else if (tuya_wbru.equals("01000101")) {
                            mHandler.sendEmptyMessage(MSG_EXIT);
                        }
                    }

                    // Data point 50 counts as an unlock confirmation only when it is the sole key
                    // in the update. It cancels the timeout, dismisses the dialog, reports success
                    // and closes.
                    if (jsonObject.length() == 1) {
                        if (jsonObject.has("50")) {
                            MyLog.e(TAG,"tuya开锁jsonObject.has(50)=" + jsonObject.getString("50"));
                            if (tuyaLockTimer != null) {
                                tuyaLockTimer.cancel();
                                tuyaLockTimer = null;
                            }
                            MyLog.e(TAG,"tuya开锁成功dismissWaitingDialog");
                            dismissWaitingDialog();
                            TuyaCameraPanelActivity.this.showToast(TuyaCameraPanelActivity.this,R.string.unlock_suc);
                            mc.cancel();
                            TuyaCameraPanelActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean status) {
            Log.i(TAG,"onStatusChanged------devId="+devId+",online="+status);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG,"onNetworkStatusChanged------devId="+devId+",status="+status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG,"onNetworkStatusChanged------devId="+devId);
        }

        @Override
        public void onRemoved(String devId) {

        }
    };

    /**
     * Returns true only when the cached device bean has a non-null value for dpId; a missing bean,
     * dps map or entry gives false.
     */
    private boolean querySupportByDPID(String dpId) {
        boolean Capability = false;
        DeviceBean dps = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        if (dps != null) {
            if (dps.getDps() != null) {
                if (dps.getDps().get(dpId) != null) {
                    Capability = true;
                }
            }
        }
        return Capability;
    }

    /**
     * Writes the string into data point 63 without escaping, so "0101" becomes {"63":"0101"}. It
     * does nothing without a device instance, and the result is only logged.
     */
    private void setTuyaPublishDps(String wbru){
        if (tuyaDevice == null) {
            return;
        }
        String dps = "{\"63\":\"" + wbru + "\"}";
        tuyaDevice.publishDps(dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG,dps+"发送失败");
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG,dps+"发送成功");
            }
        });
    }

    /**
     * Toggles only voice and mute, leaving snapshot and recording untouched so recording can still
     * be stopped.
     */
    private void upButtnView(boolean is) {
        if (is) {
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
     * True enables all four controls and false disables them; used when the preview starts and
     * when it fails.
     */
    private void disableBtns(boolean enabled) {
        if (enabled) {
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

    private void recordStatue(boolean is) {
    }

    /**
     * Shows the waiting dialog and restarts the 20-second timeout, so only one timeout is pending
     * at a time. The result of the cloud call is only logged; success is judged by data point 50
     * arriving.
     */
    private void unlock(boolean confirm) {
        showWaitingDialog();
        if (tuyaLockTimer != null) {
            tuyaLockTimer.cancel();
        }
        tuyaLockTimer = new Timer();
        tuyaLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the timeout work is posted to the UI
                // thread. It reports failure, publishes data point 63 and closes the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.e(TAG,"tuya开锁命令发送超时dismissWaitingDialog");
                        dismissWaitingDialog();
                        TuyaCameraPanelActivity.this.showToast(TuyaCameraPanelActivity.this,R.string.fail);
                        mc.cancel();
                        setTuyaPublishDps("0101");
                        TuyaCameraPanelActivity.this.finish();
                    }
                });
            }
        }, 20000);
        // Request body for the remote unlock API: the device id, open set to true, and the confirm
        // flag from the slider direction.
        Map<String, Object> postData = new HashMap<>();
        postData.put("devId", devId);
        postData.put("open", true);
        postData.put("confirm", confirm);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.remote.unlock", "2.0",
                postData, Boolean.class,
                new ITuyaDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        MyLog.i(TAG,"tuya开锁命令发送成功");
                    }

                    @Override
                    public void onError(String errorCode, String error) {
                        MyLog.e(TAG,"tuya开锁命令发送失败");
                    }
                });
    }
}
