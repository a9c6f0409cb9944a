/*
 * Lets the user tie a phone number or email to the account in two server steps, first asking for a
 * code and then submitting it. Clicks on the UI thread check the field and start request(), whose
 * worker thread posts the reply as a Message to MyHandler, which updates the screen and the shared
 * RunStatus fields. The resend wait is measured from RunStatus.timeBindingCode, not from a field
 * of the activity, so it carries over when the screen is closed and reopened. updateCountdown
 * reschedules itself each second through MSG_COUNTDOWN, and onDestroy clears the handler so
 * replies that arrive later are dropped.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Binds a phone number ("phone_email" 0) or an email (1) to the account: a verification code is
 * sent to it ("/iot/get_captcha", type "bind"; again after 60 s at the earliest), then
 * "/iot/bind_account" with the code. On success the new value is stored and RESULT_OK returned.
 */
public class UserBindingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes handled in MyHandler; MSG_FAIL carries the HTTP error code in arg1.
     */
    private static final int MSG_GET_CODE_SUC = 1;
    private static final int MSG_BIND_SUC = 2;
    private static final int MSG_FAIL = 3;
    private static final int MSG_COUNTDOWN = 4;

    /**
     * Set once in onCreate; it picks the validator, the input type and which user field a success
     * stores.
     */
    private boolean isEmail = false;
    /**
     * Every code or OK click overwrites this with what readAccount returned, null for a rejected
     * field, so the bind stores the value checked at the OK click.
     */
    private String account = null;
    private EditText accountEt = null;
    private EditText codeEt = null;
    private Button getCodeBtn = null;
    /**
     * Null after onDestroy; mySendMessage checks this before posting a reply.
     */
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_binding);
        // Any value but 1, a missing extra included, means phone.
        isEmail = getIntent().getIntExtra("phone_email", 0) == 1;
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(isEmail ? R.string.bind_acc_email_title : R.string.bind_acc_phone_title);
        accountEt = (EditText) findViewById(R.id.et_account);
        codeEt = (EditText) findViewById(R.id.et_code);
        getCodeBtn = (Button) findViewById(R.id.btn_get_code);
        accountEt.setHint(isEmail ? R.string.bind_acc_email_hint : R.string.bind_acc_phone_hint);
        accountEt.setInputType(isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        // The account the last code went to comes back while its countdown may still run.
        if (RunStatus.accountBindingCode != null && (isEmail ? Utils.isEmailAddr(RunStatus.accountBindingCode) : Utils.isPhoneNum(RunStatus.accountBindingCode))) {
            accountEt.setText(RunStatus.accountBindingCode);
        }
        getCodeBtn.setOnClickListener(this);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        // Runs at creation so a code sent on an earlier visit keeps the button disabled for the
        // rest of its wait.
        updateCountdown();
    }

    /** Shows the wait on the code button and ticks every second until 60 s have passed. */
    private void updateCountdown() {
        // Remaining wait in ms: with a 60 s interval and 12,500 ms since the code, left is 47,500.
        // A timestamp of 0 makes the elapsed time huge and left negative, so the button is
        // enabled.
        long left = RegistGetVerCodeActivity.CODE_INTERVAL - (System.currentTimeMillis() - RunStatus.timeBindingCode);
        // Drops any pending tick, so calls from onCreate, the send reply and the tick itself never
        // run two chains of ticks at once.
        myHandler.removeMessages(MSG_COUNTDOWN);
        if (left > 0) {
            getCodeBtn.setEnabled(false);
            // Rounds up, so 47,500 ms shows 48 and 500 ms shows 1, never 0 while the button is
            // still disabled.
            getCodeBtn.setText(getString(R.string.vercode_resend_in, (left + 999) / 1000));
            // Each tick recomputes from the clock instead of counting down, so late deliveries do
            // not add up.
            myHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
        } else {
            getCodeBtn.setEnabled(true);
            getCodeBtn.setText(R.string.vercode_get);
        }
    }

    /** Reads the account field; null (after a toast) if it is not a phone number or email as asked. */
    private String readAccount() {
        String acc = accountEt.getText().toString().trim();
        // The check follows isEmail, so an email typed on the phone screen is rejected.
        if (isEmail ? !Utils.isEmailAddr(acc) : !Utils.isPhoneNum(acc)) {
            showToast(this, getString(R.string.name_match_pass_error));
            return null;
        }
        // The network check runs only on a well-formed value.
        if (!Utils.IsHaveInternet(this)) {
            showToast(this, getString(R.string.net_unavailable));
            return null;
        }
        return acc;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_code:
                account = readAccount();
                if (account != null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user", account);
                    params.put("type", "bind");
                    // The button is disabled only when the success reply starts the countdown.
                    request("/iot/get_captcha", params, MSG_GET_CODE_SUC);
                }
                break;
            case R.id.btn_ok:
                // The account is checked before the code, so an empty code is reported only once
                // the account passes.
                String code = codeEt.getText().toString().trim();
                account = readAccount();
                if (account == null) {
                    return;
                }
                if (code.length() == 0) {
                    showToast(this, getString(R.string.vercode_empty));
                    return;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user", account);
                params.put("captcha", code);
                // Sends the account with the code and no type field.
                request("/iot/bind_account", params, MSG_BIND_SUC);
                break;
            default:
                break;
        }
    }

    /** Posts on a worker thread; a "success" reply sends sucWhat, anything else MSG_FAIL with the code. */
    private void request(final String path, final HashMap<String, String> params, final int sucWhat) {
        // Every reply branch in MyHandler dismisses this dialog.
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // postForMessage runs on this worker thread and returns the Message; MyHandler was
                // created in onCreate, so it handles the Message on the main thread.
                mySendMessage(HttpsUtils.postForMessage(UserBindingActivity.this, path, params, sucWhat, MSG_FAIL));
            }
        }.start();
    }

    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Removes pending ticks and undelivered replies so none runs after the screen is gone.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<UserBindingActivity> wf = null;

        public MyHandler(UserBindingActivity activity) {
            wf = new WeakReference<UserBindingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserBindingActivity activity = wf.get();
            // The activity has been collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_CODE_SUC:
                    activity.dismissWaitingDialog();
                    // Stored in RunStatus so that reopening the screen restores both the countdown
                    // and the field.
                    RunStatus.timeBindingCode = System.currentTimeMillis();
                    RunStatus.accountBindingCode = activity.account;
                    activity.showToast(activity, activity.getString(R.string.vercode_sent));
                    activity.updateCountdown();
                    break;
                case MSG_BIND_SUC:
                    activity.dismissWaitingDialog();
                    // Updates the in-memory user and the saved preference, in the email or the
                    // phone field as isEmail says.
                    if (activity.isEmail) {
                        RunStatus.userInfo.email = activity.account;
                        SpUtils.setEmail(activity, activity.account);
                    } else {
                        RunStatus.userInfo.account = activity.account;
                        SpUtils.setAccount(activity, activity.account);
                    }
                    // Cleared so the next visit starts with the code button enabled and an empty
                    // field.
                    RunStatus.timeBindingCode = 0;
                    RunStatus.accountBindingCode = null;
                    activity.showToast(activity, activity.getString(R.string.suc));
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    break;
                case MSG_FAIL:
                    activity.dismissWaitingDialog();
                    activity.showToast(activity, ErrorCode.getHttpErrorString(activity, msg.arg1));
                    break;
                case MSG_COUNTDOWN:
                    activity.updateCountdown();
                    break;
                default:
                    break;
            }
        }
    }
}
