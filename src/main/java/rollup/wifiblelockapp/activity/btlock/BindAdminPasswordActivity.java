/*
 * Sets the administrator password on a newly bound Bluetooth lock and then finishes the bind flow.
 * The confirm button posts a message to MyHadler, which checks the two entries, sends an
 * add-password request through BlueProfile and starts a 20-second timeout. The lock's reply comes
 * back through handlerBackMsg and is turned into handler messages. Those messages end in success,
 * a delete-and-retry, an error toast, or a timeout/disconnect failure. The flags isAdminPassword
 * and isBtFail are shared between the Bluetooth callbacks, the timer thread and the handler, which
 * is why they are volatile.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class BindAdminPasswordActivity extends BlueBaseActivity implements View.OnClickListener {

    private Button backBtn = null;
    private RelativeLayout administratorPasswordRl = null;
    private EditText etPassword1 = null;
    private EditText etPassword2 = null;
    private Button psdDisplay1Btn = null;
    private Button psdDisplay2Btn = null;
    private ImageView psdDisplay1Image = null;
    private ImageView psdDisplay2Image = null;
    private Button bindCompleteBtn = null;
    /**
     * Cleared in onStop and set again in onStart, so lock replies that arrive while the screen is
     * not visible are ignored.
     */
    private boolean receiveBlData = true;

    private static final String TAG = BindAdminPasswordActivity.class.getSimpleName();
    private static final int MAG_SET_NOTICE_LOCK_ADMINISTRATORS = 1;
    private static final int MSG_PSD_SET_FAIL = 2;
    private static final int MSG_DEV_BIND_SUC = 3;
    private static final int MSG_UPDATE_DEVICE_OK = 4;
    private static final int MSG_DELETE_PSD_UPDATE = 5;
    private static final int MSG_BT_ADD_PSD_FAIL = 6;
    private MyHadler myHadler = null;
    private String password = null;
    private ArrayList<String> gwShareUsers = null;
    private String gw = null;

    private int feature = 16;
    private LockDevice lockDevice = null;

    /**
     * isAdminPassword is set only after a reply code of 10, so that a successful delete reply
     * re-sends the add request. isBtFail is true while an add request is in flight, so that a
     * disconnect during that time reports failure.
     */
    private volatile boolean isAdminPassword = false;
    private volatile boolean isBtFail = false;

    /**
     * At most one timeout is pending, because setTimeoutTimer cancels the previous one before
     * scheduling.
     */
    private Timer timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_bind_admin_password);
        gwShareUsers = getIntent().getStringArrayListExtra("gwShareUsers");
        gw = getIntent().getStringExtra("gw");
        // Falls back to 16 when the extra is absent; the value is only tested bit by bit against
        // ConstantValue feature flags.
        feature = getIntent().getIntExtra("feature", 16);
        lockDevice =  getIntent().getParcelableExtra("lockDevice");
        myHadler = new MyHadler(BindAdminPasswordActivity.this);
        initView();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        administratorPasswordRl = findViewById(R.id.rl_administrator_password);
        etPassword1 = findViewById(R.id.et_password_1);
        psdDisplay1Btn = findViewById(R.id.btn_psd_display_1);
        psdDisplay1Image = findViewById(R.id.image_psd_display_1);
        etPassword2 = findViewById(R.id.et_password_2);
        psdDisplay2Btn = findViewById(R.id.btn_psd_display_2);
        psdDisplay2Image = findViewById(R.id.image_psd_display_2);
        bindCompleteBtn = findViewById(R.id.btn_bind_complete);

        backBtn.setOnClickListener(this);
        psdDisplay1Btn.setOnClickListener(this);
        psdDisplay2Btn.setOnClickListener(this);
        bindCompleteBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_bind_complete:
                // Routed through the handler rather than called directly, so a delete-then-retry
                // can re-enter the same path by posting the same message.
                mySendEmptyMessage(MAG_SET_NOTICE_LOCK_ADMINISTRATORS);
                break;
            case R.id.btn_psd_display_1:
                // 129 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD (masked) and 144 is
                // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. Each tap swaps between them and swaps the
                // eye icon to match.
                if (etPassword1.getInputType() == 144) {
                    etPassword1.setInputType(129);
                    psdDisplay1Image.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    etPassword1.setInputType(144);
                    psdDisplay1Image.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_psd_display_2:
                if (etPassword2.getInputType() == 144) {
                    etPassword2.setInputType(129);
                    psdDisplay2Image.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    etPassword2.setInputType(144);
                    psdDisplay2Image.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Runs after the base class has filled data with the reply payload; data[0] is the lock's
        // result code.
        if (!receiveBlData) {
            return;
        }
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_ADD_PSD == dataType) {
            // A result of 0 means the password was stored, which moves on to the bind-success
            // chain.
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_DEV_BIND_SUC);
            } else {
                Message msg = new Message();
                msg.what = MSG_PSD_SET_FAIL;
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        } else if (ConstantValue.FUNC_DEL_PSD == dataType) {
            MyLog.i(TAG, "FUNC_DEL_FINGER_PRINT---删除结果：" + data[0]);
            if (data[0] == 0) {
                // A successful delete only matters when it follows a reply code of 10; then the
                // add request is sent again with the same entries.
                if (isAdminPassword) {
                    mySendEmptyMessage(MAG_SET_NOTICE_LOCK_ADMINISTRATORS);
                }
            } else {
                Message msg = new Message();
                msg.what = MSG_PSD_SET_FAIL;
                // Masked to 0..255 so the byte is read unsigned before the error-string lookup.
                msg.arg1 = data[0]&0xff;
                mySendMessage(msg);
            }
            pd.dismiss();
        }
    }

    private void mySendMessage(Message msg) {
        if (myHadler != null) {
            myHadler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int arg) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(arg);
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Every message is dropped once the reference is cleared.
     */
    private static class MyHadler extends Handler {

        WeakReference<BindAdminPasswordActivity> mWeakReference = null;


        public MyHadler(BindAdminPasswordActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWeakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                // Success is forwarded as a second message, so the add-reply path and the 9/11
                // path share one completion handler.
                case MSG_DEV_BIND_SUC:
                    sendEmptyMessage(MSG_UPDATE_DEVICE_OK);
                    break;
                case MAG_SET_NOTICE_LOCK_ADMINISTRATORS:
                    // Drops any further copies still queued from repeated taps, so one burst of
                    // taps sends a single request.
                    removeMessages(MAG_SET_NOTICE_LOCK_ADMINISTRATORS);
                    mWeakReference.get().setTimeoutTimer(20);
                    mWeakReference.get().isAdminPassword = false;
                    // Failure flags are reset here, before validation, so a timeout or disconnect
                    // during this attempt reports an add failure.
                    mWeakReference.get().isBtFail = true;
                    if (mWeakReference.get().isPassword(mWeakReference.get().etPassword1.getText().toString(), mWeakReference.get().etPassword2.getText().toString())) {
                        MyLog.i(TAG, "密码验证成功");
                        mWeakReference.get().password = mWeakReference.get().etPassword2.getText().toString().trim();
                        // Builds the add-password frame for the current lock's user IMEI, with the
                        // localized "administrator password" string as its name. sendMessage, from
                        // the base class, transmits listBytes.
                        mWeakReference.get().listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddPsd(RunStatus.currentLock.getUserIMEI(), mWeakReference.get().getString(R.string.administrator_password), mWeakReference.get().password, null, null, 1));
                        mWeakReference.get().sendMessage();
                        if (mWeakReference.get().pd.isShowing()) {
                            mWeakReference.get().pd.dismiss();
                        }
                        // Dismissed first so that show() always restarts a single progress dialog.
                        mWeakReference.get().pd.show();
                    }
                    break;
                case MSG_PSD_SET_FAIL:
                    if (msg.arg1 != 0) {
                        mWeakReference.get().setTimeoutTimerStop();
                        // Code 10 triggers deletion of all passwords and then a retry, via the
                        // FUNC_DEL_PSD branch in handlerBackMsg.
                        if (msg.arg1 == 10) {
                            mWeakReference.get().isAdminPassword = true;
                            sendEmptyMessage(MSG_DELETE_PSD_UPDATE);
                        }else if (msg.arg1 == 11 || msg.arg1 == 9) {
                            sendEmptyMessage(MSG_DEV_BIND_SUC);
                            return;
                        } else {
                            mWeakReference.get().dismissWaitingDialog();
                            if (mWeakReference.get().pd.isShowing()) {
                                mWeakReference.get().pd.dismiss();
                            }
                            mWeakReference.get().showToast(mWeakReference.get(), ErrorCode.getBleErrorString(mWeakReference.get(), msg.arg1));
                        }
                    }
                    break;
                case MSG_UPDATE_DEVICE_OK:
                    mWeakReference.get().setResult(RESULT_OK);

                    // Either Tuya bit sends the flow on to network setup, but only when
                    // FEATURE_DIRECTLY_CONFIGURING is also set; otherwise it just reports success.
                    // The activity finishes in every branch.
                    if ((mWeakReference.get().feature&ConstantValue.FEATURE_TUYA_WBRU)!=0 || (mWeakReference.get().feature&ConstantValue.FEATURE_TUYA_T31)!=0) {
                        if (mWeakReference.get().pd.isShowing()) {
                            mWeakReference.get().pd.dismiss();
                        }
                        if ((mWeakReference.get().feature & ConstantValue.FEATURE_DIRECTLY_CONFIGURING) != 0) {
                            Intent intent = new Intent(mWeakReference.get(), BindNetworkActivity.class);
                            intent.putExtra("lockDevice", mWeakReference.get().lockDevice);
                            intent.putExtra("gw", mWeakReference.get().gw);
                            mWeakReference.get().startActivity(intent);
                        } else {
                            mWeakReference.get().showToast(mWeakReference.get(), mWeakReference.get().getString(R.string.bind_lock_suc));
                        }
                        mWeakReference.get().finish();
                    }else {
                        mWeakReference.get().showToast(mWeakReference.get(), mWeakReference.get().getString(R.string.bind_lock_suc));
                        mWeakReference.get().finish();
                    }
                    break;
                case MSG_DELETE_PSD_UPDATE:
                    // 0xFFFF is passed as the password id to delete; its reply is handled in the
                    // FUNC_DEL_PSD branch.
                    mWeakReference.get().listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeletePsd(RunStatus.currentLock.getUserIMEI(),0xFFFF));
                    mWeakReference.get().sendMessage();
                    break;
                case MSG_BT_ADD_PSD_FAIL:
                    // Reached from the timer or from onDisconnect. Clearing isBtFail stops a later
                    // disconnect from reporting the same failure again.
                    mWeakReference.get().setTimeoutTimerStop();
                    mWeakReference.get().isBtFail = false;
                    mWeakReference.get().dismissWaitingDialog();
                    if (mWeakReference.get().pd.isShowing()) {
                        mWeakReference.get().pd.dismiss();
                    }
                    mWeakReference.get().showToast(mWeakReference.get(), mWeakReference.get().getString(R.string.administrator_password_fail));
                    break;
            }
        }
    }

    /**
     * Example: setTimeoutTimer(20) schedules MSG_BT_ADD_PSD_FAIL after 20 * 1000 = 20000 ms unless
     * setTimeoutTimerStop runs first.
     */
    private void setTimeoutTimer(long second) {
        setTimeoutTimerStop();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only posts to the handler, which does the
                // UI work on the main thread.
                mySendEmptyMessage(MSG_BT_ADD_PSD_FAIL);
            }
        }, second * 1000);
    }

    private void setTimeoutTimerStop() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        receiveBlData = true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer and clears queued messages, so no timeout or reply message reaches a
        // destroyed activity.
        setTimeoutTimerStop();
        instance.clear();
        if (myHadler != null) {
            myHadler.removeCallbacksAndMessages(null);
        }
        if (gwShareUsers != null) {
            gwShareUsers.clear();
            gwShareUsers = null;
        }
        super.onDestroy();
    }

    /**
     * Both entries must be non-empty, and at least one must be exactly six digits; then they must
     * be equal. Examples: "123456"/"123456" returns true, "123456"/"abc" shows new_pas_error, and
     * "12345"/"12345" shows admin_match_pass. Every false result also closes the progress dialogs.
     */
    private boolean isPassword(String password1, String password2) {
        MyLog.i(TAG, "isPassword");
        if (password1 == null || password1.equals("") || password2 == null || password2.equals("")) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            dismissWaitingDialog();
            showToast(this, this.getString(R.string.enter_pass));
            return false;
        }

        // matches() tests the whole string, so "1234567" or " 123456" does not count as six
        // digits.
        if (password1.matches("\\d{6}") || password2.matches("\\d{6}")) {
            if (password1.equals(password2)) {
                return true;
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            dismissWaitingDialog();
            showToast(this, this.getString(R.string.new_pas_error));
            return false;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
        dismissWaitingDialog();
        showToast(this, this.getString(R.string.admin_match_pass));
        return false;
    }

    /**
     * Sends one MQTT app-update notice per share user, with the gateway as content. A null list
     * sends nothing.
     */
    private void notifyShareUers() {
        for (int i = 0; gwShareUsers != null && i < gwShareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(gwShareUsers.get(i)),
                    MqttUtils.getContentAppUpdateData(gw));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        receiveBlData = false;
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        MyLog.i(TAG, "---onDisconnect");
        // Only counts as an add failure while a request is pending; after a timeout or failure
        // report, isBtFail is false.
        if (isBtFail) {
            mySendEmptyMessage(MSG_BT_ADD_PSD_FAIL);
        }
    }

}
