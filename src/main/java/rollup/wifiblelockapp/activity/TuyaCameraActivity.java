/*
 * Runs a live video session with a lock's camera through the Tuya IPC SDK, with talk, mute,
 * snapshot, recording, clarity choice and a remote unlock. onCreate asks the lock over BLE or MQTT
 * to start video and arms a 60-second timeout. Device DP reports then call setConnectTuya, whose
 * result reaches handleConnect and starts preview. SDK and timer callbacks post message codes to
 * Myhandler, which does the UI changes; timeouts, failures and the countdown end the screen
 * through Exit. The flags isPlay, isSpeaking and isRecording track SDK state and steer onPause,
 * onResume, initView and onDestroy.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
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
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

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
import rollup.wifiblelockapp.utils.MessageUtil;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Besides its own members, it relies on instance, listBytes, sendMessage, data,
 * permissionsStorage, showToast and requestPermissions, which come from BlueBaseActivity or its
 * ancestors, and it overrides that class's BLE and MQTT callbacks near the end.
 */
public class TuyaCameraActivity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG = TuyaCameraActivity.class.getSimpleName();
    private TuyaCameraView mVideoView;
    /**
     * Message codes for Myhandler. SDK callbacks also post the raw codes 2017 to 2054, which
     * cannot collide with these values from 1 to 10.
     */
    private final static int MSG_PREVIEW_SUC = 0x01;
    private final static int MSG_EXIT = 0x02; //退出当前界面
    private final static int MSG_UPDATE_TIEM = 0x03; //取消超时计时
    private final static int MSG_MQTT_TIMEOUT = 0x04; //MQTT请求启动远程，超时提示
    private final static int MSG_UNLOCK_FAIL = 0x05; //涂鸦免密远程开锁失败
    private final static int MSG_UNLOCK_SUC = 0x06; //涂鸦免密远程开锁成功
    private final static int MSG_EXIT_SUC = 0x07; //退出远程视频
    private final static int MSG_UPDATE_BRUSH_TIEM = 0x08; //远程视频倒计时
    private final static int MSG_LOCK_VIDEO_FAIL = 0x09; //开启视频失败
    /**
     * Posted when preview has failed three times in a row. It shows the retry tip instead of
     * leaving the screen.
     */
    private final static int MSG_LOCK_VIDEO_UPDATE = 10;
    private String devId;
    private ImageView waitView;
    private Button backBtn;
    private LinearLayout ll1, ll3;
    private Button qualityBtn, highQuallityBtn, standardQualityBtn, speakBtn, voiceBtn, photographBtn, videotapeBtn, clearBtn, okBtn, timeTpicBtn;
    private ImageView lockImg;
    /**
     * Toggled by the clarity button: true means the next tap opens the ll3 menu, false means it
     * closes it.
     */
    private boolean iFlag = true;
    /**
     * isTuyaAwack comes from the intent and, for feature bit 0x40000 locks, lets onCreate take the
     * BLE path even when the link is not ready.
     */
    private Boolean isOnline, isTuyaAwack;
    private RelativeLayout videoRl, picRl, voiceRl, speakRl, tpicRl, tpicDormancyRl, tpicTimeRl, tipsRl, mantleRl;
    private TextView videoTv, picTv, voiceTv, speakTv;
    private AnimationsContainer.FramesSequenceAnimation animation = null,	//正在播放画面，圆圈动画
            unlockAnimation = null; 	//远程开门，点击开门动画

    /**
     * 4 is written by the high-quality button and 2 by the standard button. The value the SDK
     * reports in setVideoClarity also overwrites it, and startPreview uses whatever it holds.
     */
    private int videoClarity = 4;
    private final ITuyaIPCDoorBellManager mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance(); //门铃呼叫管理实例
    private ITuyaSmartCameraP2P mCameraP2P;
    /**
     * Holds 1 or 0 as last reported by the setMute callback. muteClick sends the opposite value,
     * and handleMute picks the icon from it.
     */
    private int previewMute = 1;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isPlay = false;
    /**
     * Set by onPause only when it stopped a playing preview, and consumed once by onResume to
     * reconnect.
     */
    private boolean resumeConnect = false;
    /**
     * Start time of the current recording, taken when recording is requested and written into the
     * media row when recording stops.
     */
    private long tuyaVideoFileTs = 0;
    /**
     * Armed by unlock for 20 seconds. Whichever comes first clears it: the timer thread, which
     * reports failure, or a DP 10/50 report, which reports success. The other side then finds null
     * and does nothing.
     */
    private Timer tuyaUnlockTimer = null;
    /**
     * These two flags tell requestPermissionsOk which action was waiting for storage permission.
     */
    private boolean isTakeingPic = false;
    private boolean isTakeingVideo = false;
    /**
     * Decremented once per MSG_UPDATE_BRUSH_TIEM tick, and set back to 60 by the retry tip and by
     * MSG_LOCK_VIDEO_UPDATE.
     */
    private long mSecond = 60; //远程视频倒计时60秒
    /**
     * Seconds shown on the cancel and time-tip buttons. It counts down from 6 while a prompt is
     * showing; on the dormancy prompt, reaching 0 ends the session.
     */
    private int mCountTime = 6;
    /**
     * At most one startup timeout is pending. getOvertime replaces it, while MSG_UPDATE_TIEM and
     * onDestroy cancel it.
     */
    private Timer overtime;
    /**
     * Set when the user presses OK on the dormancy prompt. From then on the countdown skips the
     * 30-second prompt branch and uses the 5-second branch.
     */
    private boolean timeBle = false;
    private ITuyaDevice tuyaDevice;
    private String tuyaDeviceId;
    private Myhandler myhandler;
    /**
     * Counts consecutive startPreview failures. It is reset on success and by the retry tip.
     */
    private int countPreview = 0;
    private LockDevice lockDevice;
    private String gwToken;
    /**
     * Low byte of the arg1 carried by the last MSG_EXIT_SUC.
     */
    private int errorCode1 = 0;
    /**
     * Doorbell call events from the SDK. Each one shows a toast and closes the screen; a call
     * answered elsewhere is also refused by its message id first.
     */
    private final TuyaSmartDoorBellObserver mObserver = new TuyaSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidCanceled(TYDoorBellCallModel model, boolean isOverTime) {
            if (isOverTime) {
                Toast.makeText(TuyaCameraActivity.this, getString(R.string.tuya_automatically), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(TuyaCameraActivity.this, getString(R.string.tuya_doorbell_device), Toast.LENGTH_LONG).show();
            }
            finish();
        }

        @Override
        public void doorBellCallDidHangUp(TYDoorBellCallModel callModel) {
            Toast.makeText(TuyaCameraActivity.this, getString(R.string.tuya_hung_up), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel callModel) {
            Toast.makeText(TuyaCameraActivity.this, getString(R.string.tuya_doorbell_user), Toast.LENGTH_LONG).show();
            mDoorBellInstance.refuseDoorBellCall(callModel.getMessageId());
            finish();
        }
    };

    /**
     * Registered in onCreate for locks with feature bit 0x20000 or 0x40000, and unregistered in
     * onDestroy under the same condition.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------devId=" + devId + ",dpStr=" + dpStr);
            // Reports from any device reach this listener, so only those whose id matches
            // tuyaDeviceId are handled.
            if (devId.equals(tuyaDeviceId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // Only a report with DP 63 alone counts here. For example {"63":"00000101"}
                    // has length 1 and starts the P2P connect, while "01000101" exits only when a
                    // connection or preview is active. An idle screen therefore ignores that
                    // second value.
                    if (jsonObject.length() == 1 && jsonObject.has("63")) {
                        String statusStr = jsonObject.getString("63");
                        MyLog.e(TAG, "TUYA_WBRU=" + statusStr);
                        if (statusStr.equals("00000101")) {
                            setConnectTuya();
                        } else if (statusStr.equals("01000101") && (mCameraP2P.isConnecting() || isPlay)) {
                            MyLog.e(TAG, "tuya statusStr.equals(01000101) ==> MSG_EXIT_SUC");
                            myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                        }
                    }
                    // DP 149 is checked on its own and may come with other keys. true starts the
                    // connect; false fails the video with MSG_LOCK_VIDEO_FAIL, but only while
                    // connecting or playing.
                    if (jsonObject.has("149")) {
                        if (jsonObject.getBoolean("149")) {
                            setConnectTuya();
                        } else {
                            if (mCameraP2P.isConnecting() || isPlay) {
                                MyLog.e(TAG, "tuya jsonObject.getBoolean(149) ==> MSG_MQTT_TIMEOUT");
                                myhandler.sendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
                            }
                        }
                    }
                    MyLog.e(TAG, "tuyaS9免密远程开锁 ==> jsonObject.has(10)= " + jsonObject.has("10"));
                    MyLog.e(TAG, "tuyaL10-MV免密远程开锁 ==> jsonObject.has(50)= " + jsonObject.has("50"));
                    // A report that holds only DP 10 or DP 50 counts as an unlock success, and
                    // only while an unlock is pending. Reading the field once into a local keeps
                    // the null check and the cancel on the same Timer even if the timer thread
                    // clears the field in between.
                    if (jsonObject.length() == 1 && ((jsonObject.has("10") || jsonObject.has("50")))) {
                        Timer unlockTimer = tuyaUnlockTimer;
                        if (unlockTimer != null) {
                            unlockTimer.cancel();
                            tuyaUnlockTimer = null;
                            MyLog.e(TAG, "tuya免密远程开锁成功");
                            //发送免密远程开锁成功消息
                            myhandler.sendEmptyMessage(MSG_UNLOCK_SUC);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed payload is logged and dropped, so no state changes.
                    e.printStackTrace();
                }
            }
        }

        // This callback and the ones below only log; online and network changes do not affect the
        // session.
        @Override
        public void onStatusChanged(String s, boolean b) {
            Log.i(TAG, "onStatusChanged------devId=" + s + ",online=" + b);
        }

        @Override
        public void onNetworkStatusChanged(String s, boolean b) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + s + ",status=" + b);
        }

        @Override
        public void onDevInfoUpdate(String s) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + s);
        }

        @Override
        public void onRemoved(String s) {

        }
    };


    /**
     * Registered in onResume and removed in onPause. Echo-processed speaker audio from the SDK is
     * copied into an array and sent straight back as talk audio.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {

        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (mCameraP2P != null) {
                // The copy reads capacity() bytes from the buffer's current position, so it
                // expects the whole buffer to be unread.
                int length = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcmData = new byte[length];
                pcm.get(pcmData, 0, length);
                mCameraP2P.sendAudioTalkData(pcmData, length);
            }
        }
    };
    /**
     * 切换对讲、声音按钮的可用状态
     *
     * @param isOpen
     */
    private void upButtnView(boolean isOpen) {
        // Only the talk and mute rows change here; picture, record and unlock keep their state. It
        // is called with false while a recording runs and with true once recording ends.
        if (isOpen) {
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

    //退出远程视频
    private void Exit() {
        // The order is: clear the keep-screen flag, disconnect and destroy P2P, stop the wait
        // animation, remove the doorbell observer, publish DP 63 "0101" on feature bit 0x20000
        // locks, then finish.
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
            // destroyP2P runs straight after disconnect is requested; it does not wait for the
            // disconnect callback, whose handlers are empty.
            mCameraP2P.destroyP2P();
        }
        if (animation.isRunning()) {
            animation.stop();
            MyLog.e(TAG, "远程视频动画停止 ==> MSG_MQTT_TIMEOUT ==> animation.stop()");
        }
        mDoorBellInstance.removeObserver(mObserver);
        MyLog.e(TAG, "tuya操作超时 == MSG_MQTT_TIMEOUT");
        // Feature bit 0x20000 of the current lock decides, here and in the other exit paths,
        // whether DP 63 is written back to "0101" on leaving.
        if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
            setTuyaPublishDps("0101");
        }
        finish();
    }

    private void handleClarity(Message msg) {
        // arg1 0 means the setVideoClarity callback succeeded. Either way only a log line is
        // written.
        if (msg.arg1 == 0) {
            MyLog.i(TAG, "视频质量切换成功");
        } else {
            MyLog.e(TAG, "视频质量切换失败");
        }
    }

    private void handleStartTalk(Message msg) {
        // Fed by speakClick's start callback: arg1 0 turns the talk icon on and shows a toast,
        // anything else shows the failure toast.
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_on_bg));
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStartTalk ==> 失败");
        }
    }

    private void handleStopTalk(Message msg) {
        // Fed by speakClick's stop callback. isSpeaking has already been cleared whatever the
        // outcome.
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_off_bg));
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void handleMute(Message msg) {
        // previewMute already holds the camera's new state from the callback. With 1 it shows the
        // voice-off icon, with 0 the voice-on icon.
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

    private void handlesnapshot(Message msg) {
        // arg1 comes from snapShotClick: 0 after the media row was saved, 1 on failure.
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    private void handleVideoRecordOver(Message msg) {
        // Talk and mute are enabled again after both success and failure, undoing the disable done
        // when recording started.
        if (msg.arg1 == 0) {
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            upButtnView(true);
        }
    }

    private void handleConnect(Message msg) {
        // arg1 0 means the P2P connect succeeded, so any pending startup timeout is cancelled and
        // preview starts. On failure the connect is retried at once with no count or delay; the
        // loop stops on success, when the overtime timer fires, or when the screen closes.
        if (msg.arg1 == 0) {
            if (overtime != null) {
                myhandler.sendEmptyMessage(MSG_UPDATE_TIEM);
            }
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            preview();
        } else {
            setConnectTuya();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_camera);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // tuya_dev_id is the camera id used for P2P, the view and the unlock request. tuyaDeviceId
        // is the device whose DPs are watched and published. device supplies the address and IMEI
        // used in the MQTT and BLE requests.
        devId = getIntent().getStringExtra("tuya_dev_id");
        isOnline = getIntent().getBooleanExtra("isOnline", false);
        gwToken = getIntent().getStringExtra("gwToken");
        tuyaDeviceId = getIntent().getStringExtra("tuyaDeviceId");
        lockDevice = getIntent().getParcelableExtra("device");
        isTuyaAwack = getIntent().getBooleanExtra("isTuyaAwack", false);
        //设置不需要断连提示
        setNeedShowDisConnectToast(false);
        // There are two start-up paths. With feature bit 0x40000, BLE is used when the link is
        // ready or isTuyaAwack is set, otherwise MQTT. Without that bit, BLE is used only when the
        // link is ready. MQTT is sent only when the lock status is 1, so other statuses send no
        // request here.
        if ((RunStatus.currentLock.getFeature() & 0x40000) != 0) {
            //唤醒T31准备拍摄
            if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA && !isTuyaAwack) {
                if (lockDevice.getStatus() == 1) {
                    MyLog.e(TAG, "TUYA_T31 mqttActivate");
                    mqttActivate();
                }
            } else {
                MyLog.e(TAG, "TUYA_T31 startTuyaVideoMode");
                startTuyaVideoMode();
            }
        } else {
            //开启远程视频
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                MyLog.e(TAG, "TUYA_WBRU startTuyaVideoMode=");
                startTuyaVideoMode();
            } else {
                if (lockDevice.getStatus() == 1) {
                    MyLog.e(TAG, "TUYA_WBRU mqttActivate=");
                    mqttActivate();
                }
            }
        }

        // initView needs the layout that setContentView loaded. myhandler must exist before any
        // timer or reply posts to it, which the 60-second timeouts allow.
        initView();
        myhandler = new Myhandler(this);
        initData();
        // Only locks with feature bit 0x20000 or 0x40000 get a device instance and DP listener,
        // and for them the 60-second timeout is restarted here, replacing one that mqttActivate
        // may have armed. For other locks tuyaDevice stays null.
        if ((RunStatus.currentLock.getFeature() & 0x20000) != 0 ||
                (RunStatus.currentLock.getFeature() & 0x40000) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
            tuyaDevice.registerDevListener(iDevListener);
            getOvertime(60);
        }
    }

    private void preview() {
        // Streams at the current videoClarity. Failures retry at once up to three attempts in
        // total: countPreview goes 1, 2, then 3, which posts MSG_LOCK_VIDEO_UPDATE. A success
        // resets the count, sets isPlay and posts MSG_PREVIEW_SUC so the handler does the UI work.
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess");
                countPreview = 0;
                isPlay = true;
                myhandler.sendEmptyMessage(MSG_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                countPreview++;
                if (countPreview >= 3) {
                    isPlay = false;
                    MyLog.e(TAG, "tuya preview ==> onFailure==>连接视频流失败");
                    myhandler.sendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                } else {
                    MyLog.e(TAG, "tuya preview ==> 尝试重新连接视频流==> 次数：" + countPreview);
                    preview();
                }
            }
        });
    }

    private void initData() {
        // The doorbell observer added here is removed in Exit and onDestroy.
        mDoorBellInstance.addObserver(mObserver);

        // If the SDK returns no camera instance, mCameraP2P stays null. The null checks in
        // onResume, onPause, Exit and onDestroy then skip P2P work.
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> devId= " + devId);
            mCameraP2P = cameraInstance.createCameraP2P(devId);
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> mCameraP2P= " + mCameraP2P);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // screenLandPort returns 0 for landscape. Both branches load the same layout and rebind
        // the views; they differ only in whether the orientation request comes before or after
        // initView.
        if (screenLandPort(this) == 0) {//横屏
            setContentView(R.layout.activity_tuya_camera);
            initView();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {//竖屏
            setContentView(R.layout.activity_tuya_camera);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            initView();
        }
    }
	
    /**
     * Also runs on rotation and on ll_1 taps. It rebinds every view and disables the controls
     * unless a preview is playing, in which case they stay on. The frame animations are recreated
     * on the current views, and a running wait animation keeps running.
     */
    public void initView() {
        highQuallityBtn = (Button) findViewById(R.id.btn_high);
        standardQualityBtn = (Button) findViewById(R.id.btn_standard);
        qualityBtn = (Button) findViewById(R.id.btn_video_quality);
        speakBtn = (Button) findViewById(R.id.btn_speak);
        voiceBtn = (Button) findViewById(R.id.voice_btn);
        photographBtn = (Button) findViewById(R.id.btn_pic);
        videotapeBtn = (Button) findViewById(R.id.btn_video);
        lockImg = (ImageView) findViewById(R.id.imgview_unlock);
        ll1 = (LinearLayout) findViewById(R.id.ll_1);
        ll3 = (LinearLayout) findViewById(R.id.ll_3);
        mVideoView = (TuyaCameraView) findViewById(R.id.camera_video_view);
        waitView = (ImageView) findViewById(R.id.view_wait);
        backBtn = (Button) findViewById(R.id.btn_back);
        videoRl = (RelativeLayout) findViewById(R.id.rl_video);
        picRl = (RelativeLayout) findViewById(R.id.rl_pic);
        voiceRl = (RelativeLayout) findViewById(R.id.rl_voice);
        speakRl = (RelativeLayout) findViewById(R.id.rl_speak);
        videoTv = (TextView) findViewById(R.id.tv_video);
        picTv = (TextView) findViewById(R.id.tv_pic);
        voiceTv = (TextView) findViewById(R.id.tv_voice);
        speakTv = (TextView) findViewById(R.id.tv_speak);
        tpicRl = (RelativeLayout) findViewById(R.id.rl_tpic);
        tpicDormancyRl = (RelativeLayout) findViewById(R.id.rl_tpic_dormancy);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        okBtn = (Button) findViewById(R.id.btn_ok);
        tpicTimeRl = (RelativeLayout) findViewById(R.id.rl_tpic_time);
        timeTpicBtn = (Button) findViewById(R.id.btn_time_tpic);
        tipsRl = (RelativeLayout) findViewById(R.id.rl_tips);
        mantleRl = (RelativeLayout) findViewById(R.id.rl_mantle);

        // Back, the clarity buttons, clear, OK and the retry tip go through onClick. The talk,
        // mute, picture and record rows get their own listeners below.
        backBtn.setOnClickListener(this);
        highQuallityBtn.setOnClickListener(this);
        standardQualityBtn.setOnClickListener(this);
        qualityBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);

        speakRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakClick();
            }
        });
        voiceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteClick();
            }
        });
        // Picture and record first ask for storage permission. The flag set here decides which
        // action requestPermissionsOk runs once permission is granted.
        picRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTakeingPic = true;
                requestPermissions(permissionsStorage);
            }
        });
        videoRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTakeingVideo = true;
                requestPermissions(permissionsStorage);
            }
        });

        ll1.setOnClickListener(this);
        ll3.setOnClickListener(this);
        ll3.setVisibility(View.GONE);
        // A running unlock animation is stopped before a new one is built on the fresh lockImg.
        // The image is then reset to its idle drawable.
        if (unlockAnimation != null && unlockAnimation.isRunning()) {
            unlockAnimation.stop();
        }
        unlockAnimation = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(lockImg);
        lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        // A long press starts the animation and the cloud unlock. setClickable(false) is undone by
        // MSG_UNLOCK_SUC or MSG_UNLOCK_FAIL.
        lockImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                lockImg.setClickable(false);
                if (!unlockAnimation.isRunning()) {
                    unlockAnimation.start();
                }
                unlock();
                return true;
            }
        });

        animation = AnimationsContainer.getInstance(R.array.ic_video_wait_anim, 10).createProgressDialogAnim(waitView, animation);
        // When the render surface is created it is handed to the P2P object. onResume does the
        // same with createdView, which covers either order of surface creation and resume.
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
        mVideoView.setRotateAngle(90);

        // A playing preview keeps its controls after a rebind, but talk and mute stay off while a
        // recording runs.
        if (isPlay) {
            enableBtns();
            upButtnView(!isRecording);
        } else {
            disableBtns();
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        // Only one pending action runs; if both flags were set, the picture wins and the record
        // flag stays set.
        if(isTakeingPic){
            isTakeingPic = false;
            snapShotClick();
        }else if(isTakeingVideo){
            recordClick();
            isTakeingVideo = false;
        }
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        // Both flags are cleared so that a later grant does not run an action the user asked for
        // earlier.
        isTakeingPic = false;
        isTakeingVideo = false;
        MyLog.i(TAG, "用户没有授权权限给APP");
    }

    //MQTT发送指令，开启远程视频  MV开启远程视频
    private void mqttActivate() {
        // Restarts the 60-second timeout, then asks the gateway named by gwToken to start remote
        // video for the lock's address. Replies arrive in mqttUpdate on a /respons/action topic.
        getOvertime(60);
        MqttManager.getInstance().sendMqttRequest(gwToken, "/request/action",
                MqttUtils.getContentTakeRemoteVideo(lockDevice.getDeviceAddr()));
        MyLog.i(TAG, "MqttManager 发送成功!");
    }

    //开启涂鸦视频
    private void startTuyaVideoMode() {
        // Builds the video-mode request with the user's IMEI into the inherited listBytes and
        // calls the inherited sendMessage. handlerBackMsg reacts to the
        // FUNC_SET_TUYA_WBRU_INTO_VIDEO reply.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().
                contentRequestTuyaVideoMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    //启动超时计时，到时发送MSG_MQTT_TIMEOUT
    private void getOvertime(long mSecond) {
        // The parameter is in seconds and shadows the countdown field: getOvertime(60) fires after
        // 60 * 1000 = 60000 ms. Any earlier timer is cancelled first so that only one timeout is
        // pending.
        if (overtime != null) {
            overtime.cancel();
            overtime = null;
        }
        overtime = new Timer();
        overtime.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. It clears the field and posts MSG_MQTT_TIMEOUT, which
                // shows a toast and calls Exit.
                overtime = null;
                myhandler.sendEmptyMessage(MSG_MQTT_TIMEOUT);
                MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
            }
        }, mSecond * 1000);
        MyLog.e(TAG, "getOvertime==>开始==> overtime ==> " + overtime);
    }

    /**
     * Registers the listener that onPause removes and hands the render view to the P2P object
     * again. It reconnects only when onPause stopped a playing preview; otherwise setConnectTuya
     * runs from the DP reports, a failed connect, or the retry tip. Low-power devices are woken here.
     */
    @Override
    protected void onResume() {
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
            // While not yet connected, the wait animation is shown, and a low-power camera is
            // woken by devId before the connect that follows.
            if (!mCameraP2P.isConnecting()) {
                if (!animation.isRunning()) {
                    animation.start();
                    MyLog.e(TAG, "远程视频动画启动 ==> animation.start()");
                }

                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (cameraInstance != null && cameraInstance.isLowPowerDevice(devId)) {
                    ITuyaIPCDoorbell iDoorBellManager = TuyaIPCSdk.getDoorbell();
                    if (iDoorBellManager != null) {
                        iDoorBellManager.wirelessWake(devId);
                    }
                }
            }
        }
    }

    private void setConnectTuya() {
        // The result is posted as what 2033, with arg1 0 on success and 1 on failure, and handled
        // by handleConnect. Callers are the DP 63 and 149 reports, a failed connect, the retry tip
        // and onResume.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground tears the session down: talk stops, a playing preview stops and
        // is remembered in resumeConnect, the listener is removed, then the connection is dropped.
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
            });             //视频连接断开
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop ends the screen: MSG_EXIT publishes "0101" on 0x20000 locks and finishes. The
        // reconnect in onResume therefore matters when the screen was paused without being
        // stopped.
        myhandler.sendEmptyMessage(MSG_EXIT);
    }

    /**
     * 获取屏幕方向
     */
    public static int screenLandPort(Activity activity) {
        //获取屏幕方向
        Display display = activity.getWindowManager().getDefaultDisplay();
        //0为横屏 1为竖屏
        int intRtn;
        // Width below height means portrait (1); equal or wider means landscape (0).
        if (display.getWidth() < display.getHeight()) {
            //竖屏
            intRtn = 1;
        } else {
            //横屏
            intRtn = 0;
        }
        return intRtn;
    }

    /**
     * 视频可用按钮开启
     */
    private void enableBtns() {
        // The icons inside the rows are made non-clickable so that taps reach the row listeners
        // set in initView. The quality button becomes visible.
        highQuallityBtn.setEnabled(true);
        standardQualityBtn.setEnabled(true);
        qualityBtn.setVisibility(View.VISIBLE);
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

    /**
     * 视频可用按钮不可用
     */
    private void disableBtns() {
        // Disabling lockImg also stops its long press, so an unlock cannot start until a preview
        // plays.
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
            case R.id.btn_back:
                if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
                    setTuyaPublishDps("0101");
                }
                finish();
                break;
            // Choosing a clarity highlights it, closes the menu and sends the value to the camera:
            // 4 is labelled high, 2 standard.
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
            case R.id.btn_video_quality:
                // When opening, the menu highlights the clarity currently held, so 4 selects the
                // high button and any other value the standard one.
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
                // Requests the other orientation and rebinds the views at once.
                if (screenLandPort(TuyaCameraActivity.this) == 0) {//横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                initView();
                break;
            case R.id.rl_tips:
                // Retry after a failed preview. It resets the failure count and the countdown
                // fields to 60 and 6, then reconnects with the wait animation showing.
                tipsRl.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
                countPreview = 0;
                mSecond = 60; //远程视频倒计时60秒
                mCountTime = 6;
                setConnectTuya();
                animation.start();
                break;
            case R.id.btn_clear:
                // Posted with arg1 0, so MSG_EXIT_SUC shows no error toast.
                myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                break;
            case R.id.btn_ok:
                // Dismisses the dormancy prompt and sets timeBle. The countdown then keeps running
                // to its 5-second tip, which starts again from 6.
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Writes the same leaving DP as the back button before the default back handling finishes
        // the screen.
        if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
            setTuyaPublishDps("0101");
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first, so that no countdown tick or result message reaches
        // the screen after this point.
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
        }
        if (overtime != null) {
            overtime.cancel();
        }
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
            tuyaUnlockTimer = null;
        }
        // Unregisters under the same feature condition that registered the listener in onCreate.
        if ((RunStatus.currentLock.getFeature() & 0x20000) != 0 ||
                (RunStatus.currentLock.getFeature() & 0x40000) != 0) {
            tuyaDevice.unRegisterDevListener();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A recording still running is stopped; its callback posts to a handler whose queue was
        // just cleared.
        if (isRecording) {
            recordClick();
        }
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();      //视频连接断开
        }
        if (animation.isRunning()) {
            animation.stop();
            MyLog.e(TAG, "远程视频动画停止 ==> onDestroy ==> animation.stop()");
        }
        mDoorBellInstance.removeObserver(mObserver);
    }

    private void recordClick() {
        // Recording toggles on isRecording, which changes only in the SDK callbacks. Files go
        // under the storage dir in TuyaMedia/<devId>/, and the folder is created when missing.
        if (!isRecording) {
            String srcPath = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                srcFile.mkdirs();
            }

            tuyaVideoFileTs = System.currentTimeMillis();
            //开始录制
            mCameraP2P.startRecordLocalMp4(srcPath, TuyaCameraActivity.this, 1, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = true;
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
            // On stop success, data is the file path from the SDK. A media row of type 1 with
            // devId and the start time is saved, then 2020 with 0 is posted. Failure also clears
            // isRecording and posts 2020 with 1.
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = false;

                    TuyaMediaBean bean = new TuyaMediaBean();
                    bean.type = 1;
                    bean.tuyaDevId = devId;
                    bean.path = data;
                    bean.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraActivity.this, bean);

                    myhandler.sendMessage(MessageUtil.getMessage(2020, 0));
                    //收到该回调, 表明录制文件已经生成完毕;

                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    myhandler.sendMessage(MessageUtil.getMessage(2020, 1));
                }
            });
            recordStatue(false);
        }
    }

    private void snapShotClick() {
        // Saves a live frame to the same folder as recordings. On success a media row of type 0
        // with the SDK's path and the tap time is added, then 2017 with 0 is posted.
        String srcPath = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            srcFile.mkdirs();
        }
        final long currentTs = System.currentTimeMillis();
        mCameraP2P.snapshot(srcPath, this, ICameraP2P.PLAYMODE.LIVE, 1, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                TuyaMediaBean bean = new TuyaMediaBean();
                bean.type = 0;
                bean.tuyaDevId = devId;
                bean.path = data;
                bean.ts = currentTs;
                DBUtils.addTuyaMedia(TuyaCameraActivity.this, bean);

                myhandler.sendMessage(MessageUtil.getMessage(2017, 0));
                Log.i(TAG, "snapshot :" + data);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                myhandler.sendMessage(MessageUtil.getMessage(2017, 1));
                MyLog.d(TAG, "拍照操作结果：sessionId=" + sessionId + "\trequestId=" + requestId + "\terrCode=" + errCode);
            }
        });
    }

    private void muteClick() {
        // Sends the opposite of previewMute, so 1 sends 0 and 0 sends 1. previewMute is then set
        // from the value the SDK returns, not from the request.
        int mute = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(mute, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                previewMute = Integer.valueOf(data);
                myhandler.sendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                myhandler.sendMessage(MessageUtil.getMessage(2024, 1));
            }
        });
    }

    private void speakClick() {
        // Stopping clears isSpeaking on success and failure alike.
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
            // Talk needs RECORD_AUDIO. Without it a request with code 11 is made and nothing
            // starts, so the user taps again after granting.
            if(Constants.hasRecordPermission()){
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
                Constants.requestPermission(this, "android.permission.RECORD_AUDIO",
                        11, getString(R.string.permission_is_not_turned));
            }
        }
    }

    private void setVideoClarity(final int videoClarity) {
        mCameraP2P.setVideoClarity(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // The clarity reported by the SDK replaces the field. The class-qualified name is
                // needed because the parameter has the same name.
                TuyaCameraActivity.this.videoClarity = Integer.valueOf(data);
                myhandler.sendMessage(MessageUtil.getMessage(2054, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                myhandler.sendMessage(MessageUtil.getMessage(2054, 1));
            }
        });
    }

    private void unlock() {
        // Any earlier timer is cancelled and replaced, so a second long press restarts the 20 *
        // 1000 = 20000 ms window.
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
        }
        tuyaUnlockTimer = new Timer();
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tuyaUnlockTimer = null;
                myhandler.sendEmptyMessage(MSG_UNLOCK_FAIL);
            }
        }, 20 * 1000);

        // Calls the cloud API tuya.m.device.lock.remote.unlock, version 2.0, for devId with open
        // and confirm set. Its callback only logs: success is decided by the DP 10/50 report in
        // onDpUpdate and failure by the timer.
        Map<String, Object> postData = new HashMap<>();
        postData.put("devId", devId);
        postData.put("open", true);
        postData.put("confirm", true);

        TuyaHomeSdk.getRequestInstance().requestWithApiName(
                "tuya.m.device.lock.remote.unlock", "2.0", postData, Boolean.class, new ITuyaDataCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    MyLog.i(TAG, "tuya开锁命令发送成功");
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    MyLog.e(TAG, "tuya开锁命令发送失败");
                }
            });
    }

    //界面消息处理
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraActivity> activityRef = null;

        public Myhandler(TuyaCameraActivity activity) {
            activityRef = new WeakReference<TuyaCameraActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 2017 to 2054 come from SDK callbacks, and the handlers treat arg1 0 as
                // success.
                case 2054:
                    activityRef.get().handleClarity(msg);
                    break;
                case 2017:
                    activityRef.get().handlesnapshot(msg);
                    break;
                case 2019:
                    // Recording has started: the record icon is switched and talk and mute are
                    // disabled until 2020 arrives.
                    activityRef.get().videotapeBtn.setBackground(activityRef.get().getDrawable(R.drawable.videotape_yes_bg));
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording));
                    activityRef.get().upButtnView(false);
                    break;
                case 2020:
                    activityRef.get().handleVideoRecordOver(msg);
                    break;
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
                case MSG_PREVIEW_SUC:
                    // First frame is playing: the overlay and wait view are hidden, the startup
                    // timeout is cancelled and the controls are enabled.
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    if (activityRef.get().animation.isRunning()) {
                        activityRef.get().animation.stop();
                        MyLog.e(TAG, "远程视频动画停止 ==> MSG_PREVIEW_SUC ==> animation.stop()");
                    }
                    sendEmptyMessage(MSG_UPDATE_TIEM);

                    activityRef.get().waitView.setVisibility(View.GONE);
                    activityRef.get().enableBtns();
                    // On 0x20000 locks it publishes DP 63 "03000000" and starts the 60-second
                    // countdown. Pending ticks are removed first so that a second preview success
                    // still leaves one tick chain.
                    if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
                        activityRef.get().setTuyaPublishDps("03000000");
                        removeMessages(MSG_UPDATE_BRUSH_TIEM);
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    break;
                case MSG_EXIT:
                    // Posted by onStop, so leaving the foreground also writes the leaving DP on
                    // 0x20000 locks.
                    if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    activityRef.get().finish();
                    MyLog.e(TAG, "Activity在后台");
                    break;
                case MSG_EXIT_SUC:
                    // arg1 is 0 when posted with sendEmptyMessage. The only nonzero value set here
                    // is 5, from device_noexist, which shows an error toast. For example, arg1
                    // 0x105 would give errorCode1 5 and toast the string for 0x105.
                    activityRef.get().errorCode1 = msg.arg1 & 0xff;
                    if (activityRef.get().errorCode1 == 5 || msg.arg1 == 5) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit();
                    break;
                case MSG_MQTT_TIMEOUT:
                    // Posted by the overtime timer and by mqttDisconnect.
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video_time));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_MQTT_TIMEOUT ==> 失败");
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit();
                    break;
                case MSG_UPDATE_TIEM:
                    // Posting this with no timer pending does nothing, which is why callers post
                    // it freely before Exit.
                    Timer overtimeTimer = activityRef.get().overtime;
                    if (overtimeTimer != null) {
                        overtimeTimer.cancel();
                        activityRef.get().overtime = null;
                        MyLog.e(TAG, "getOvertime==>结束==> overtime = " + activityRef.get().overtime);
                    }
                    break;
                case MSG_UNLOCK_FAIL:
                    // Both unlock outcomes re-enable the image, stop the animation and restore the
                    // idle drawable; only the toast differs.
                    activityRef.get().showToast(activityRef.get(), R.string.unlock_fail);
                    activityRef.get().lockImg.setClickable(true);
                    MyLog.e(TAG, "tuya免密远程开锁失败 == MSG_UNLOCK_FAIL");
                    if (activityRef.get().unlockAnimation.isRunning()) {
                        activityRef.get().unlockAnimation.stop();
                        activityRef.get().lockImg.setImageDrawable(activityRef.get().getDrawable(R.drawable.tuya_lock_bg));
                    }
                    if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    break;
                case MSG_UNLOCK_SUC:
                    activityRef.get().showToast(activityRef.get(), R.string.unlock_suc);
                    activityRef.get().lockImg.setClickable(true);
                    MyLog.e(TAG, "tuya免密远程开锁成功 == MSG_UNLOCK_SUC");
                    if (activityRef.get().unlockAnimation.isRunning()) {
                        activityRef.get().unlockAnimation.stop();
                        activityRef.get().lockImg.setImageDrawable(activityRef.get().getDrawable(R.drawable.tuya_lock_bg));
                    }
                    if ((RunStatus.currentLock.getFeature() & 0x20000) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    //倒计时
                    activityRef.get().mSecond--;
                    MyLog.e(TAG, "MSG_UPDATE_BRUSH_TIEM == mSecond = " + activityRef.get().mSecond + " timeBle = " + activityRef.get().timeBle);
                    if (activityRef.get().mSecond > 0) {
                        if (activityRef.get().mSecond <= 30 && !activityRef.get().timeBle) {
                            activityRef.get().mCountTime--;
                            MyLog.e(TAG, "MSG_UPDATE_BRUSH_TIEM 倒计时 == mSecond <= 30  mSecond = " + activityRef.get().mSecond + " timeBle = " + activityRef.get().timeBle + "mCountTime = " + activityRef.get().mCountTime);
                            if (activityRef.get().mSecond == 30) {
                                activityRef.get().tpicRl.setVisibility(View.VISIBLE);
                                activityRef.get().tpicDormancyRl.setVisibility(View.VISIBLE);
                            }
                            String clear = activityRef.get().getString(R.string.cancel) + "(" + activityRef.get().mCountTime + activityRef.get().getString(R.string.second) + ")";
                            activityRef.get().clearBtn.setText(clear);
                            if (activityRef.get().mCountTime <= 0) {
                                sendEmptyMessage(MSG_EXIT_SUC);
                            }
                        } else if (activityRef.get().mSecond <= 5 && activityRef.get().timeBle) {
                            MyLog.e(TAG, "MSG_UPDATE_BRUSH_TIEM 倒计时 == wf.get().mSecond <= 5  mSecond = " + activityRef.get().mSecond + " timeBle = " + activityRef.get().timeBle + "mCountTime = " + activityRef.get().mCountTime);
                            activityRef.get().mCountTime--;
                            if (activityRef.get().mSecond == 5) {
                                activityRef.get().tpicTimeRl.setVisibility(View.VISIBLE);
                            }
                            String clear = activityRef.get().mCountTime + activityRef.get().getString(R.string.second);
                            activityRef.get().timeTpicBtn.setText(clear);
                        }
                        sendEmptyMessageDelayed(MSG_UPDATE_BRUSH_TIEM, 1000);
                    } else {
                        sendEmptyMessage(MSG_EXIT_SUC);
                    }
                    break;
                case MSG_LOCK_VIDEO_UPDATE:
                    // A failed preview shows the retry tip instead of exiting. While time is left,
                    // the countdown is stopped and reset, the prompts are hidden, the overlay
                    // returns and the controls are disabled.
                    activityRef.get().waitView.setVisibility(View.GONE);
                    activityRef.get().animation.stop();
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    if (activityRef.get().mSecond > 0) {
                        this.removeMessages(MSG_UPDATE_BRUSH_TIEM);
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        activityRef.get().mSecond = 60;
                        activityRef.get().mCountTime = 6;
                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                        activityRef.get().disableBtns();
                    }
                    break;
                case MSG_LOCK_VIDEO_FAIL:
                    // Posted when DP 149 is false during a session and when the BLE video request
                    // is answered with a nonzero code.
                    this.sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video));
                    activityRef.get().Exit();
                    break;
                case 2018:
                    // Posted when startRecordLocalMp4 fails; isRecording was never set, so the
                    // next tap tries to start again.
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording_fail));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_VIDEO_RECORD_FAIL==> 失败");
                    break;
            }
        }
    }

    private void recordStatue(boolean isRecord) {
    }

    @Override
    public void mqttDisconnect() {
        // Losing MQTT is handled like the startup timeout: a toast, then Exit.
        MyLog.e(TAG, "tuya 超时 mqttDisconnect==> MSG_MQTT_TIMEOUT");
        myhandler.sendEmptyMessage(MSG_MQTT_TIMEOUT);
    }

    @Override
    public void mqttRequestTimeout(String s) {
        // Only logs; the overtime timer covers requests that get no reply.
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + s);
    }

    @Override
    public void mqttUpdate(String topic, String jsonString) {
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + jsonString);
        // The base class handles the message first; then only /respons/action replies are examined
        // here.
        super.mqttUpdate(topic, jsonString);
        if (topic == null) return;
        if (topic.contains("/respons/action")) {
            //开启远程视频反馈
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Once cmd or type is present, status and sn are required; a missing field throws
                // JSONException and the whole reply is dropped.
                if (jsonObject.has("cmd")) {
                    String cmd = jsonObject.getString("cmd");
                    String status = jsonObject.getString("status");
                    String srcLock = jsonObject.getString("sn");
                    if ("remote_video".equals(cmd)) {
                        // Only replies whose sn matches the current lock's address count. success
                        // does nothing here, because the video starts from DP reports; unknown
                        // statuses are ignored.
                        if (srcLock.equals(RunStatus.currentLock.getDeviceAddr())) {
                            if ("success".equals(status)) {

                            } else {
                                if ("failure".equals(status)) {
                                    // failure is handled only for cmd replies. connect_failure and
                                    // device_busy toast and exit; device_noexist exits with arg1 5
                                    // so that MSG_EXIT_SUC shows the error string.
                                    myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                                } else if ("connect_failure".equals(status)) {
                                    showToast(getApplicationContext(), getString(R.string.fail_connect));
                                    //connect_failure 连接失败
                                    myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                                } else if ("device_busy".equals(status)) {
                                    showToast(getApplicationContext(), getString(R.string.device_fail_connect));
                                    //device_busy 设备正在运行任务
                                    myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                                } else if ("device_noexist".equals(status)) {
                                    Message message = new Message();
                                    message.what = MSG_EXIT_SUC;
                                    message.arg1 = 5;
                                    myhandler.sendMessage(message);
                                }
                            }
                        }
                    }

                } else if (jsonObject.has("type")) {
                    String type = jsonObject.getString("type");
                    String status = jsonObject.getString("status");
                    String srcLock = jsonObject.getString("sn");
                    if ("ble_msg".equals(type)) {
                        if (srcLock.equals(RunStatus.currentLock.getDeviceAddr())) {
                            if ("success".equals(status)) {

                            } else {
                                // ble_msg replies take the same actions as cmd replies, except
                                // that a plain failure status is ignored.
                                if ("connect_failure".equals(status)) {
                                    showToast(getApplicationContext(), getString(R.string.fail_connect));
                                    //connect_failure 连接失败
                                    myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                                } else if ("device_busy".equals(status)) {
                                    showToast(getApplicationContext(), getString(R.string.device_fail_connect));
                                    //device_busy 设备正在运行任务
                                    myhandler.sendEmptyMessage(MSG_EXIT_SUC);
                                } else if ("device_noexist".equals(status)) {
                                    Message message = new Message();
                                    message.what = MSG_EXIT_SUC;
                                    message.arg1 = 5;
                                    myhandler.sendMessage(message);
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
     * 设置涂鸦数据点
     *
     * @param str
     */
    private void setTuyaPublishDps(final String str) {
        // Wraps the value as DP 63, so "0101" becomes {"63":"0101"}. The outcome is only logged.
        // Callers check feature bit 0x20000 first, one of the conditions under which onCreate
        // creates tuyaDevice.
        final String dps = "{\"63\":\"" + str + "\"}";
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


    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Reacts only to the FUNC_SET_TUYA_WBRU_INTO_VIDEO reply. data[0] of 0 leaves the start to
        // DP reports; any other value fails the video through MSG_LOCK_VIDEO_FAIL.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO == type) {
            MyLog.e(TAG, "handlerBackMsg ==>dataType==> " + data[0]);
            if (data[0] == 0) {

            } else {
                MyLog.e(TAG, "tuya 蓝牙请求远程视频败 handlerBackMsg==> MSG_MQTT_TIMEOUT");
                myhandler.sendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
            }
        }
    }
}
