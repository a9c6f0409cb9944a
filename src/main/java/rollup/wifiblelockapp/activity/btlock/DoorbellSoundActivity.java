/*
 * Looks up the gateway bound to the current lock, asks it over MQTT for its stored tone, then
 * sends the tone chosen with the radio buttons. sendRequest publishes a request and sets request
 * to the kind of answer awaited. mqttUpdate and mqttRequestTimeout keep only this gateway's
 * ringtone answers of the right type and pass them as messages to MyHandler. MyHandler clears
 * request, closes the waiting dialog and then checks the reported button, reports success and
 * closes, or shows a failure. With no gateway found nothing is sent, and OK only shows an error.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Chooses the tone (0 to 3) the current lock's gateway plays when the doorbell rings or, with the
 * "isAlarm" extra, when the lock raises an alarm. The gateway is asked on
 * rollup/&lt;gwToken&gt;/request/info with {"mode":"ringtone","sn":gwSn,"type":"doorbell"|"alarm"}
 * for the current tone, and the same with "value" sets it; each answer on /respons/info is
 * {"mode":"ringtone","sn","type","value","status":"success"|"failure"}.
 */
public class DoorbellSoundActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = DoorbellSoundActivity.class.getSimpleName();
    /**
     * Codes of MyHandler's messages: a successful answer becomes MSG_GET_SUC or MSG_SET_SUC, by
     * the request then pending, and a non-success status or a timeout becomes MSG_FAIL.
     */
    private static final int MSG_GET_SUC = 1;
    private static final int MSG_SET_SUC = 2;
    private static final int MSG_FAIL = 3;
    /**
     * Path of outgoing requests; timeouts are reported on topics ending with it, while answers
     * arrive on topics ending with /respons/info.
     */
    private static final String PATH_INFO = "/request/info";

    private RadioGroup radioGroup = null;
    private Button backBtn = null;
    private Button okBtn = null;
    private boolean isAlarm = false;
    /**
     * Tone picked on screen, 0 to 3; it stays -1 until a button is checked by the user or by a get
     * answer, and OK sends nothing while it is -1.
     */
    private int value = -1;
    /**
     * Both stay null when findGateway finds no bound gateway, and then no request is ever sent.
     */
    private String gwSn = null;
    private String gwToken = null;
    /** the request waiting for its answer: 0 none, 1 get, 2 set */
    private volatile int request = 0;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_sound);
        isAlarm = getIntent().getBooleanExtra("isAlarm", false);
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(isAlarm ? R.string.ringtone_alarm : R.string.ringtone_doorbell);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        // The gateway must be known before the first request, which asks for the current tone with
        // -1 so the screen starts on the gateway's own value.
        findGateway();
        if (gwToken != null) {
            sendRequest(-1);
        }
    }

    /** The gateway is the entry whose address is the lock entry's boundGwSn. */
    private void findGateway() {
        // Each lock entry with the current lock's address and a bound gateway is followed to the
        // entry whose address equals that serial; if several entries match, the last one found is
        // kept.
        for (UserDevice lock : RunStatus.userInfo.devices) {
            if (lock.getAddr().equals(RunStatus.currentLock.getDeviceAddr()) && lock.getBoundGwSn() != null) {
                for (UserDevice gw : RunStatus.userInfo.devices) {
                    if (gw.getAddr().equals(lock.getBoundGwSn())) {
                        gwSn = gw.getAddr();
                        gwToken = gw.getToken();
                    }
                }
            }
        }
    }

    /** tone -1 asks for the current tone, 0..3 sets it. */
    private void sendRequest(int tone) {
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "ringtone");
            json.put("sn", gwSn);
            json.put("type", isAlarm ? "alarm" : "doorbell");
            if (tone >= 0) {
                json.put("value", tone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: tone 2 on the doorbell screen sends
        // {"mode":"ringtone","sn":gwSn,"type":"doorbell","value":2} and, when the call returns 0,
        // sets request to 2.
        int ret = MqttManager.getInstance().sendMqttRequest(gwToken, PATH_INFO, json.toString());
        if (ret == 0) {
            request = tone >= 0 ? 2 : 1;
            showWaitingDialog();
        } else {
            // On a failed send, request keeps its old value and no waiting dialog is shown.
            showToast(this, ErrorCode.getAppErrorString(this, ret));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_1:
                value = 0;
                break;
            case R.id.rbtn_2:
                value = 1;
                break;
            case R.id.rbtn_3:
                value = 2;
                break;
            case R.id.rbtn_4:
                value = 3;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // Error code 2 is shown because, without a gateway token, no request can be
                // addressed.
                if (gwToken == null) {
                    showToast(this, ErrorCode.getAppErrorString(this, 2));
                } else if (value >= 0) {
                    sendRequest(value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void mqttUpdate(String topic, String msg) {
        super.mqttUpdate(topic, msg);
        // request is tested first: it only becomes nonzero after a send, which needs gwToken, so
        // contains is never given a null token; answers for other gateways or paths are dropped.
        if (request == 0 || !topic.contains(gwToken) || !topic.endsWith("/respons/info")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // Answers for the other tone type, such as an alarm answer while this screen edits the
            // doorbell, are ignored so they cannot end the wait.
            if (!"ringtone".equals(json.optString("mode")) || !(isAlarm ? "alarm" : "doorbell").equals(json.optString("type"))) {
                return;
            }
            MyLog.i(TAG, "ringtone reply: " + msg);
            Message message = new Message();
            if (!"success".equals(json.optString("status"))) {
                message.what = MSG_FAIL;
            } else {
                // A missing value gives -1, which MyHandler leaves unchecked.
                message.what = request == 2 ? MSG_SET_SUC : MSG_GET_SUC;
                message.arg1 = json.optInt("value", -1);
            }
            mySendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        super.mqttRequestTimeout(topic);
        // A timeout counts only while a request is pending and only for this gateway's request
        // path.
        if (request != 0 && topic.contains(gwToken) && topic.endsWith(PATH_INFO)) {
            Message message = new Message();
            message.what = MSG_FAIL;
            mySendMessage(message);
        }
    }

    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<DoorbellSoundActivity> wf = null;

        public MyHandler(DoorbellSoundActivity activity) {
            wf = new WeakReference<DoorbellSoundActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorbellSoundActivity activity = wf.get();
            // A message that comes when nothing is pending, such as a timeout after the answer was
            // already handled, is dropped; resetting request below lets only the first message
            // act.
            if (activity == null || activity.request == 0) {
                return;
            }
            activity.request = 0;
            activity.dismissWaitingDialog();
            switch (msg.what) {
                case MSG_GET_SUC:
                    // The listener keeps value in step with the checked button.
                    int[] ids = {R.id.rbtn_1, R.id.rbtn_2, R.id.rbtn_3, R.id.rbtn_4};
                    if (msg.arg1 >= 0 && msg.arg1 < ids.length) {
                        // Example: arg1 2 checks rbtn_3, which sets value to 2.
                        activity.radioGroup.check(ids[msg.arg1]);
                    }
                    break;
                case MSG_SET_SUC:
                    activity.showToast(activity, activity.getString(R.string.suc));
                    activity.finish();
                    break;
                case MSG_FAIL:
                    activity.showToast(activity, activity.getString(R.string.fail));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Queued messages are removed and the handler is cleared, so mySendMessage drops any
            // answer that arrives after the screen is gone.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }
}
