package rollup.wifiblelockapp.activity.btlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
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
    private static final int NAME_MAX_BYTES = 25;
    private static final String PATH_LOCK = "/request/lock";

    private Button backBtn = null;
    private Button okBtn = null;
    private Button psdDisplayBtn = null;
    private EditText nameEt = null;
    private EditText psdEt = null;
    private Switch permanentSwitch = null;
    private LinearLayout timeLl = null;
    private TextView startTv = null;
    private TextView endTv = null;
    private TimePickerView startPickerView = null;
    private TimePickerView endPickerView = null;
    private long startTime = 0;
    private long endTime = 0;
    private LockDevice lockDevice = null;
    private volatile boolean isAdding = false;
    /** the password being added, kept in the local database with the id the gateway reports */
    private PsdBean addingPsd = null;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_add_psd);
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
        psdDisplayBtn = (Button) findViewById(R.id.btn_psd_display);
        nameEt = (EditText) findViewById(R.id.et_name);
        psdEt = (EditText) findViewById(R.id.et_password);
        permanentSwitch = (Switch) findViewById(R.id.switch_permanent);
        timeLl = (LinearLayout) findViewById(R.id.ll_time);
        startTv = (TextView) findViewById(R.id.tv_start_time);
        endTv = (TextView) findViewById(R.id.tv_end_time);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        psdDisplayBtn.setOnClickListener(this);
        startTv.setOnClickListener(this);
        endTv.setOnClickListener(this);
        permanentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeLl.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        Calendar nowTime = Calendar.getInstance();
        Calendar maxTime = Calendar.getInstance();
        // 可选范围截止到明年年底
        maxTime.set(nowTime.get(Calendar.YEAR) + 1, 11, 31, 23, 59, 59);
        startPickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                startTime = date.getTime() / 60000 * 60000;
                startTv.setText(getString(R.string.offpsd_start_time) + ":\t\t" + Utils.getFormatTimeYMDHM(startTime));
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();
        endPickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                endTime = date.getTime() / 60000 * 60000;
                endTv.setText(getString(R.string.offpsd_end_time) + ":\t\t" + Utils.getFormatTimeYMDHM(endTime));
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_psd_display:
                // Toggles between masked and visible digits.
                if (psdEt.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                    psdEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    psdDisplayBtn.setBackgroundResource(R.mipmap.eyes_open);
                } else {
                    psdEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    psdDisplayBtn.setBackgroundResource(R.mipmap.eyes_closed);
                }
                psdEt.setSelection(psdEt.getText().length());
                break;
            case R.id.tv_start_time:
                startPickerView.show();
                break;
            case R.id.tv_end_time:
                endPickerView.show();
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
        String name = nameEt.getText().toString().trim();
        String psd = psdEt.getText().toString().trim();
        boolean permanent = permanentSwitch.isChecked();
        String gwToken = getGwToken();
        if (name.length() == 0) {
            showToast(this, getString(R.string.add_cred_name_empty));
        } else if (name.getBytes(StandardCharsets.UTF_8).length > NAME_MAX_BYTES) {
            showToast(this, getString(R.string.add_cred_name_long));
        } else if (DBUtils.isPsdExistName(this, lockDevice.getDeviceAddr(), name)) {
            showToast(this, getString(R.string.add_cred_name_exists));
        } else if (!psd.matches("\\d{6,10}")) {
            showToast(this, getString(R.string.add_psd_rule));
        } else if (!permanent && startTime == 0) {
            showToast(this, getString(R.string.select_start));
        } else if (!permanent && endTime <= startTime) {
            showToast(this, getString(R.string.info_time));
        } else if (gwToken == null) {
            showToast(this, ErrorCode.getAppErrorString(this, 2));
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("cmd", "add_psd");
                json.put("sn", lockDevice.getDeviceAddr());
                json.put("user", RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0
                        && !"null".equals(RunStatus.userInfo.account) ? RunStatus.userInfo.account : RunStatus.userInfo.email);
                json.put("name", name);
                json.put("psd", psd);
                json.put("start", permanent ? 0 : startTime / 1000);
                json.put("end", permanent ? 0 : endTime / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int ret = MqttManager.getInstance().sendMqttRequest(gwToken, PATH_LOCK, json.toString());
            if (ret == 0) {
                isAdding = true;
                addingPsd = new PsdBean(0, name, psd, permanent ? null : Utils.getTimeStringFromTimeStamp(startTime, "yyyy.MM.dd HH:mm:ss"),
                        permanent ? null : Utils.getTimeStringFromTimeStamp(endTime, "yyyy.MM.dd HH:mm:ss"), permanent ? 1 : 0);
                showWaitingDialog();
            } else {
                showToast(this, ErrorCode.getAppErrorString(this, ret));
            }
        }
    }

    @Override
    public void mqttUpdate(String topic, String msg) {
        super.mqttUpdate(topic, msg);
        if (!isAdding || !topic.endsWith("/respons/lock")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            if ("add_psd".equals(json.optString("sub_type")) && lockDevice.getDeviceAddr().equals(json.optString("sn"))) {
                MyLog.i(TAG, "add_psd reply: " + msg);
                Message message = new Message();
                message.what = "success".equals(json.optString("status")) ? MSG_ADD_PSD_SUC : MSG_ADD_PSD_FAIL;
                message.obj = json.optString("status");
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
        if (isAdding && topic.endsWith(PATH_LOCK)) {
            Message message = new Message();
            message.what = MSG_ADD_PSD_FAIL;
            message.obj = "timeout";
            mySendMessage(message);
        }
    }

    private void mySendMessage(Message msg) {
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
            if (activity == null || !activity.isAdding) {
                return;
            }
            activity.isAdding = false;
            activity.dismissWaitingDialog();
            switch (msg.what) {
                case MSG_ADD_PSD_SUC:
                    if (msg.arg1 >= 0) {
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
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }
}
