/*
 * OK runs the shared PsdForm check, and a valid form leaves one add request in flight. addPsd sets
 * isAdding, shows the inherited progress dialog, packs the request into the inherited listBytes
 * and sends it, then arms a 20 s timeout message. Whichever comes first ends the request:
 * handlerBackMsg handles the lock's FUNC_ADD_PSD reply and cancels the timeout, while MyHandler
 * handles the timeout and clears isAdding so a later reply is ignored. Turning Bluetooth off or
 * losing the link closes the screen.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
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

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Adds one keypad password to the current lock over BLE: a name (at most 25 bytes, not yet used
 * for another password of this lock in the local database), 6 to 10 digits, and either permanent
 * validity or a start and end time. Success keeps the name with the new id in the local database
 * and returns RESULT_OK. The caller's "device" extra is not read: the lock is always
 * RunStatus.currentLock.
 */
public class AddPsdActivity extends BlueBaseActivity implements View.OnClickListener {

    private static final String TAG = AddPsdActivity.class.getSimpleName();
    /**
     * MyHandler receives this 20 s after a request is sent, unless the reply removes it first.
     */
    private static final int MSG_ADD_PSD_TIMEOUT = 1;
    /** name field width in the lock's password records (the 10-byte field holds the digits) */
    private static final int NAME_MAX_BYTES = 25;
    /**
     * Format of the start and end strings stored in PsdBean: year, month and day, then 24-hour
     * time. Seconds are always 00 because picked times are cut to whole minutes.
     */
    private static final String TIME_PATTERN = "yyyy.MM.dd HH:mm:ss";

    private Button backBtn = null;
    private Button okBtn = null;
    private PsdForm form = null;
    /**
     * True from sending the request until its reply or timeout; it gates handlerBackMsg so only
     * one answer is handled.
     */
    private boolean isAdding = false;
    /** the password being added, kept in the local database with the new id */
    private PsdBean addingPsd = null;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_add_psd);
        myHandler = new MyHandler(this);
        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        form = new PsdForm(this);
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

    private void addPsd() {
        // The form shows its own error toast and returns null, so nothing is sent in that case;
        // the name check uses the current lock's address.
        PsdBean psd = form.read(RunStatus.currentLock.getDeviceAddr());
        if (psd != null) {
            isAdding = true;
            addingPsd = psd;
            pd.show();
            // The token argument is the current lock's user IMEI; for a permanent password the
            // start and end strings are null.
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddPsd(RunStatus.currentLock.getUserIMEI(), addingPsd.getName(), addingPsd.getPsd(),
                    addingPsd.getStartTime(), addingPsd.getEndTime(), addingPsd.getIsPermanent()));
            sendMessage();
            // Armed after the send; a reply within 20000 ms removes it in handlerBackMsg.
            myHandler.sendEmptyMessageDelayed(MSG_ADD_PSD_TIMEOUT, 20000);
        }
    }

    /**
     * The form of activity_add_psd, also used by AddPsdFromMqttActivity: a name (at most 25
     * bytes, not yet used for another password of the lock in the local database), 6 to 10
     * digits shown or masked, and either permanent validity or a start and end time picked to the
     * minute.
     */
    static class PsdForm implements View.OnClickListener {
        private final BaseActivity activity;
        private final Button psdDisplayBtn;
        private final EditText nameEt;
        private final EditText psdEt;
        private final Switch permanentSwitch;
        private final LinearLayout timeLl;
        private final TextView startTv;
        private final TextView endTv;
        private final TimePickerView startPickerView;
        private final TimePickerView endPickerView;
        /** chosen times in ms, 0 until picked */
        long startTime = 0;
        long endTime = 0;

        PsdForm(final BaseActivity activity) {
            this.activity = activity;
            psdDisplayBtn = (Button) activity.findViewById(R.id.btn_psd_display);
            nameEt = (EditText) activity.findViewById(R.id.et_name);
            psdEt = (EditText) activity.findViewById(R.id.et_password);
            permanentSwitch = (Switch) activity.findViewById(R.id.switch_permanent);
            timeLl = (LinearLayout) activity.findViewById(R.id.ll_time);
            startTv = (TextView) activity.findViewById(R.id.tv_start_time);
            endTv = (TextView) activity.findViewById(R.id.tv_end_time);
            psdDisplayBtn.setOnClickListener(this);
            startTv.setOnClickListener(this);
            endTv.setOnClickListener(this);
            // Hides the time row when permanent is on; read() then skips the time checks and
            // ignores any times already picked.
            permanentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timeLl.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });

            // Both pickers start from the moment the form is built, so a pick cannot be earlier
            // than that; the month 11 below is December, because Calendar months count from 0.
            Calendar nowTime = Calendar.getInstance();
            Calendar maxTime = Calendar.getInstance();
            // 可选范围截止到明年年底
            maxTime.set(nowTime.get(Calendar.YEAR) + 1, 11, 31, 23, 59, 59);
            // The last false in setType hides seconds, so only year, month, day, hour and minute
            // are shown.
            startPickerView = new TimePickerBuilder(activity, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // whole minutes
                    startTime = date.getTime() / 60000 * 60000;
                    startTv.setText(activity.getString(R.string.offpsd_start_time) + ":\t\t" + Utils.getFormatTimeYMDHM(startTime));
                }
            }).setType(new boolean[]{true, true, true, true, true, false})
                    .setCancelText(activity.getString(R.string.cancel))
                    .setSubmitText(activity.getString(R.string.ok))
                    .setRangDate(nowTime, maxTime).build();
            endPickerView = new TimePickerBuilder(activity, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Cut to whole minutes like the start, so 125,000 ms becomes 120,000.
                    endTime = date.getTime() / 60000 * 60000;
                    endTv.setText(activity.getString(R.string.offpsd_end_time) + ":\t\t" + Utils.getFormatTimeYMDHM(endTime));
                }
            }).setType(new boolean[]{true, true, true, true, true, false})
                    .setCancelText(activity.getString(R.string.cancel))
                    .setSubmitText(activity.getString(R.string.ok))
                    .setRangDate(nowTime, maxTime).build();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_psd_display:
                    // Toggles between masked and visible digits.
                    if (psdEt.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                        psdEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                        psdDisplayBtn.setBackgroundResource(R.mipmap.eyes_open);
                    } else {
                        psdEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        psdDisplayBtn.setBackgroundResource(R.mipmap.eyes_closed);
                    }
                    // Moves the cursor back to the end of the digits after the input type changes.
                    psdEt.setSelection(psdEt.getText().length());
                    break;
                case R.id.tv_start_time:
                    startPickerView.show();
                    break;
                case R.id.tv_end_time:
                    endPickerView.show();
                    break;
                default:
                    break;
            }
        }

        /**
         * Checks the form for the lock at lockAddr. Returns the password (id 0) to add, or null
         * after a toast saying what is wrong.
         */
        PsdBean read(String lockAddr) {
            // The checks run in order, and the first failure shows a toast and ends the read; name
            // and digits are trimmed first.
            String name = nameEt.getText().toString().trim();
            String psd = psdEt.getText().toString().trim();
            boolean permanent = permanentSwitch.isChecked();
            // The name limit counts UTF-8 bytes, not characters: 25 ASCII letters pass, but 9
            // characters of 3 bytes each make 27 bytes and fail. The digits must be 6 to 10
            // characters of 0-9 only, so 12345 fails and 0123456789 passes.
            if (name.length() == 0) {
                activity.showToast(activity, activity.getString(R.string.add_cred_name_empty));
            } else if (name.getBytes(StandardCharsets.UTF_8).length > NAME_MAX_BYTES) {
                activity.showToast(activity, activity.getString(R.string.add_cred_name_long));
            } else if (DBUtils.isPsdExistName(activity, lockAddr, name)) {
                activity.showToast(activity, activity.getString(R.string.add_cred_name_exists));
            } else if (!psd.matches("\\d{6,10}")) {
                activity.showToast(activity, activity.getString(R.string.add_psd_rule));
            } else if (!permanent && startTime == 0) {
                // startTime still at 0 means no start was picked; the next check also rejects an
                // end equal to the start.
                activity.showToast(activity, activity.getString(R.string.select_start));
            } else if (!permanent && endTime <= startTime) {
                activity.showToast(activity, activity.getString(R.string.info_time));
            } else {
                // Id 0 stays until the lock reports the real id; isPermanent is 1 for permanent
                // and 0 for timed. Picked times are not reset between reads.
                return new PsdBean(0, name, psd, permanent ? null : Utils.getTimeStringFromTimeStamp(startTime, TIME_PATTERN),
                        permanent ? null : Utils.getTimeStringFromTimeStamp(endTime, TIME_PATTERN), permanent ? 1 : 0);
            }
            return null;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();
        // Only a FUNC_ADD_PSD reply to a request still in flight is handled; after a timeout
        // isAdding is false and a late reply is ignored.
        if (ConstantValue.FUNC_ADD_PSD == type && isAdding) {
            MyLog.i(TAG, "FUNC_ADD_PSD---" + data[0]);
            isAdding = false;
            myHandler.removeMessages(MSG_ADD_PSD_TIMEOUT);
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (data[0] == 0) {
                if (data.length > 2) {
                    // The new id is big-endian in data[1] and data[2], so 0x01 and 0x2C give 256 +
                    // 44 = 300. A success reply shorter than three bytes still shows the toast and
                    // finishes, but stores nothing.
                    addingPsd.setId(((data[1] & 0xff) << 8) + (data[2] & 0xff));
                    DBUtils.addLockInfo(this, RunStatus.currentLock.getDeviceAddr(), addingPsd);
                }
                showToast(this, getString(R.string.str_opt_add_psd));
                setResult(RESULT_OK);
                finish();
            } else if (data[0] == 10) {
                // 10: the lock already holds these digits
                showToast(this, getString(R.string.add_psd_exists));
            } else {
                // Any other status is turned into text by ErrorCode.
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
        }
    }

    private static class MyHandler extends Handler {
        private WeakReference<AddPsdActivity> wf = null;

        public MyHandler(AddPsdActivity activity) {
            wf = new WeakReference<AddPsdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets a destroyed screen be collected; a message that arrives
            // after that does nothing.
            if (wf.get() == null) {
                return;
            }
            if (msg.what == MSG_ADD_PSD_TIMEOUT) {
                // Clearing isAdding makes handlerBackMsg ignore a reply that arrives after the
                // timeout, and the user can press OK to send again.
                wf.get().isAdding = false;
                if (wf.get().pd.isShowing()) {
                    wf.get().pd.dismiss();
                }
                wf.get().showToast(wf.get(), wf.get().getString(R.string.no_respone));
            }
        }
    }

    /**
     * finish() is posted with runOnUiThread so it runs on the UI thread, whatever thread reports
     * the Bluetooth event.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();
        // Each Bluetooth loss closes the screen, whether or not an add is waiting.
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops a pending timeout so it cannot show a toast after the screen is gone.
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
