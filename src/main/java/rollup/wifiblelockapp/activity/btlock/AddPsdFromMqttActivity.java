/*
 * OK validates the shared PsdForm, looks up the bound gateway's token and publishes one add_psd
 * request through MqttManager. Only a send that returns 0 sets isAdding and shows the waiting
 * dialog. The gateway reply (mqttUpdate) and the request timeout callback (mqttRequestTimeout)
 * both become Messages for MyHandler. MyHandler acts on the first of these while isAdding is set
 * and then clears it, so any later message is dropped. Success stores the name under the reported
 * id and closes the screen; a failure shows a toast and leaves the form open for another try.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds a keypad password to a lock through its gateway, for when the phone is not connected to the
 * lock over BLE. The form is AddPsdActivity's. The request goes to rollup/&lt;gwToken&gt;/request/lock
 * as {"cmd":"add_psd","sn","user","name","psd","start","end"} (times in Unix seconds, 0 =
 * permanent), and the gateway answers once on /respons/lock with
 * {"type":"lock_msg","sn","sub_type":"add_psd","status"[,"id"]}; the id of the new password keeps
 * its name in the local database, as AddPsdActivity does.
 */
public class AddPsdFromMqttActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AddPsdFromMqttActivity.class.getSimpleName();
    private static final int MSG_ADD_PSD_SUC = 1;
    private static final int MSG_ADD_PSD_FAIL = 2;
    private static final String PATH_LOCK = "/request/lock";

    private Button backBtn = null;
    private Button okBtn = null;
    private AddPsdActivity.PsdForm form = null;
    private LockDevice lockDevice = null;
    /**
     * Volatile because addPsd and the handler write it and the MQTT callbacks read it, whichever
     * thread these run on.
     */
    private volatile boolean isAdding = false;
    /** the password being added, kept in the local database with the id the gateway reports */
    private PsdBean addingPsd = null;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_add_psd);
        // Falls back to the current lock when the caller passes no device.
        lockDevice = getIntent().getParcelableExtra("device");
        if (lockDevice == null) {
            lockDevice = RunStatus.currentLock;
        }
        myHandler = new MyHandler(this);
        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        form = new AddPsdActivity.PsdForm(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                addPsd();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the token of the gateway the lock is bound to (lock entry's boundGwSn, then that
     * gateway's entry), or null.
     */
    private String getGwToken() {
        // Returns the first match. It returns null when the lock is not in the user's device list,
        // has no bound gateway sn, or that gateway is not listed.
        for (UserDevice lock : RunStatus.userInfo.devices) {
            if (lock.getAddr().equals(lockDevice.getDeviceAddr()) && lock.getBoundGwSn() != null) {
                for (UserDevice gw : RunStatus.userInfo.devices) {
                    if (gw.getAddr().equals(lock.getBoundGwSn())) {
                        return gw.getToken();
                    }
                }
            }
        }
        return null;
    }

    private void addPsd() {
        // The token is looked up first but only checked after the form, so form errors are shown
        // before a missing gateway.
        String gwToken = getGwToken();
        PsdBean psd = form.read(lockDevice.getDeviceAddr());
        if (psd == null) {
            return;
        }
        if (gwToken == null) {
            showToast(this, ErrorCode.getAppErrorString(this, 2));
            return;
        }
        boolean permanent = psd.getIsPermanent() == 1;
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "add_psd");
            json.put("sn", lockDevice.getDeviceAddr());
            // Sends the account unless it is null, empty or the text null, and sends the email in
            // those cases.
            json.put("user", RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0
                    && !"null".equals(RunStatus.userInfo.account) ? RunStatus.userInfo.account : RunStatus.userInfo.email);
            json.put("name", psd.getName());
            json.put("psd", psd.getPsd());
            // Picked times are in ms and are sent as whole seconds, so 120,000 ms becomes 120; 0
            // in both fields marks a permanent password.
            json.put("start", permanent ? 0 : form.startTime / 1000);
            json.put("end", permanent ? 0 : form.endTime / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any nonzero return means the request was not sent; the form stays editable and ErrorCode
        // turns the code into a toast.
        int ret = MqttManager.getInstance().sendMqttRequest(gwToken, PATH_LOCK, json.toString());
        if (ret == 0) {
            isAdding = true;
            addingPsd = psd;
            showWaitingDialog();
        } else {
            showToast(this, ErrorCode.getAppErrorString(this, ret));
        }
    }

    @Override
    public void mqttUpdate(String topic, String msg) {
        super.mqttUpdate(topic, msg);
        // Replies are ignored unless a request is waiting and the topic ends in /respons/lock.
        if (!isAdding || !topic.endsWith("/respons/lock")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // Only an add_psd reply for this lock's sn counts; other lock messages on the same
            // topic are skipped.
            if ("add_psd".equals(json.optString("sub_type")) && lockDevice.getDeviceAddr().equals(json.optString("sn"))) {
                MyLog.i(TAG, "add_psd reply: " + msg);
                Message message = new Message();
                message.what = "success".equals(json.optString("status")) ? MSG_ADD_PSD_SUC : MSG_ADD_PSD_FAIL;
                message.obj = json.optString("status");
                // A reply without an id gives -1, which the handler takes to mean nothing is
                // stored.
                message.arg1 = json.optInt("id", -1);
                mySendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        super.mqttRequestTimeout(topic);
        // Only the timeout of a request on /request/lock sent while waiting becomes a failure.
        if (isAdding && topic.endsWith(PATH_LOCK)) {
            Message message = new Message();
            message.what = MSG_ADD_PSD_FAIL;
            message.obj = "timeout";
            mySendMessage(message);
        }
    }

    private void mySendMessage(Message msg) {
        // After onDestroy the handler is null, so a late callback is dropped here.
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<AddPsdFromMqttActivity> wf = null;

        public MyHandler(AddPsdFromMqttActivity activity) {
            wf = new WeakReference<AddPsdFromMqttActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddPsdFromMqttActivity activity = wf.get();
            // The isAdding check lets the first of reply and timeout win; the second finds
            // isAdding false and is dropped.
            if (activity == null || !activity.isAdding) {
                return;
            }
            activity.isAdding = false;
            activity.dismissWaitingDialog();
            switch (msg.what) {
                case MSG_ADD_PSD_SUC:
                    if (msg.arg1 >= 0) {
                        // The gateway's id replaces the 0 from the form before the password is
                        // kept in the local database.
                        activity.addingPsd.setId(msg.arg1);
                        DBUtils.addLockInfo(activity, activity.lockDevice.getDeviceAddr(), activity.addingPsd);
                    }
                    activity.showToast(activity, activity.getString(R.string.str_opt_add_psd));
                    activity.finish();
                    break;
                case MSG_ADD_PSD_FAIL:
                    String status = (String) msg.obj;
                    // "psd_exist": the lock already holds these digits; "timeout": no answer in 20 s.
                    if ("psd_exist".equals(status)) {
                        activity.showToast(activity, activity.getString(R.string.add_psd_exists));
                    } else if ("timeout".equals(status)) {
                        activity.showToast(activity, activity.getString(R.string.no_respone));
                    } else if ("connect_failure".equals(status)) {
                        activity.showToast(activity, activity.getString(R.string.device_fail_connect));
                    } else {
                        // Any other status, including a missing one (optString gives an empty
                        // string), shows the generic failure text.
                        activity.showToast(activity, activity.getString(R.string.fail));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Removing pending messages and setting the handler to null stops a queued reply from
            // reaching a finished screen.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }
}
