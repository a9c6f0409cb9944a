/*
 * The account and the kind of code come from the extras, or, when "acc" is missing, from
 * RunStatus: whichever kind got a code more recently is used. With no account from either source,
 * it goes back to the first step. The resend button follows the wait shared with
 * RegistGetVerCodeActivity through codeWait and codeSent on RunStatus. A self-posted MSG_COUNTDOWN
 * tick on the same handler that receives resend results re-reads that wait every second. Next
 * passes the typed code on unchecked, and Back returns to the first step with the account.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Second step of registering or of resetting a password: the code sent to the account is typed in
 * and handed to RegistActivity, which sends it with the new password. The code can be sent again
 * once 60 s have passed. Started without extras (RegistActivity after a wrong or expired code), it
 * takes the account that got the latest code.
 */
public class RegistInputVerCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Codes 1 and 2 are handed to postForMessage; MSG_COUNTDOWN is only ever posted by
     * updateCountdown itself.
     */
    private static final int MSG_GET_CODE_SUC = 1;
    private static final int MSG_GET_CODE_FAIL = 2;
    private static final int MSG_COUNTDOWN = 3;

    private boolean isFromForgotPsd;
    private String account;
    private EditText codeEt = null;
    private Button resendBtn = null;
    private MyHandler myHandler = null;

    public static void startActivity(Activity activity, boolean isFromForgotPsd, String account, String verCode) {
        Intent intent = new Intent(activity, RegistInputVerCodeActivity.class);
        intent.putExtra("isFromForgotPsd", isFromForgotPsd);
        intent.putExtra("acc", account);
        intent.putExtra("verCode", verCode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = getIntent().getStringExtra("acc");
        if (account != null) {
            isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd", false);
        } else {
            // For example, a forget-password code at time 2000 and a signup code at 1000 select
            // the forget-password kind. Equal times select signup, because the comparison is
            // strict.
            isFromForgotPsd = RunStatus.timeObtainCodeForget > RunStatus.timeObtainCode;
            account = isFromForgotPsd ? RunStatus.accountCodeForget : RunStatus.accountCode;
        }
        // No account is known for the chosen kind, so a code must be asked for first; the early
        // return skips setContentView and every view lookup.
        if (account == null) {
            RegistGetVerCodeActivity.startActivity(this, isFromForgotPsd, null);
            finish();
            return;
        }
        setContentView(R.layout.activity_regist_input_ver_code);
        // This must be created before updateCountdown, which posts to it.
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(isFromForgotPsd ? R.string.vercode_title_forget : R.string.vercode_title_regist);
        ((TextView) findViewById(R.id.tv_account)).setText(getString(R.string.vercode_sent_to, account));
        codeEt = (EditText) findViewById(R.id.et_code);
        // RegistGetVerCodeActivity passes null here, so the field only comes prefilled when a
        // caller supplies a code.
        String verCode = getIntent().getStringExtra("verCode");
        if (verCode != null) {
            codeEt.setText(verCode);
        }
        resendBtn = (Button) findViewById(R.id.btn_resend);
        resendBtn.setOnClickListener(this);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
        // Right after the first step sends a code, this shows roughly the full 60 s wait.
        updateCountdown();
    }

    /** Shows the wait on the resend button and ticks every second until it is over. */
    private void updateCountdown() {
        // The wait is 0 when the account differs from the one stored for this kind, or when the
        // interval has already passed.
        long left = RegistGetVerCodeActivity.codeWait(isFromForgotPsd, account);
        // Clears any pending tick so that a resend success followed by this call never leaves two
        // tick chains running.
        myHandler.removeMessages(MSG_COUNTDOWN);
        if (left > 0) {
            resendBtn.setEnabled(false);
            // Rounds up to whole seconds: 59001 ms left gives (59001+999)/1000 = 60, and 1 ms
            // gives 1. The disabled button therefore never reads 0.
            resendBtn.setText(getString(R.string.vercode_resend_in, (left + 999) / 1000));
            // Each tick recomputes the wait from the clock instead of counting down, so late ticks
            // do not make the number drift.
            myHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
        } else {
            resendBtn.setEnabled(true);
            resendBtn.setText(R.string.vercode_resend);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                doBack();
                break;
            case R.id.btn_resend:
                // No wait check is done here; the button is only enabled once codeWait reaches 0.
                getCode();
                break;
            case R.id.btn_next:
                String code = codeEt.getText().toString().trim();
                if (code.length() == 0) {
                    showToast(this, getString(R.string.vercode_empty));
                } else {
                    // The code is not verified on this screen; RegistActivity sends it together
                    // with the new password.
                    RegistActivity.startActivity(this, isFromForgotPsd, account, code);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void getCode() {
        showWaitingDialog();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("user", account);
        // Same user and type parameters as the first step, so the resend asks for the same kind of
        // code.
        params.put("type", isFromForgotPsd ? "forget_pwd" : "signup");
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The request blocks only this worker thread; its result reaches the UI through
                // mySendMessage.
                mySendMessage(HttpsUtils.postForMessage(RegistInputVerCodeActivity.this, "/iot/get_captcha", params, MSG_GET_CODE_SUC, MSG_GET_CODE_FAIL));
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    private void doBack() {
        // Passing the account back lets the first step show it, and that step skips a new request
        // while the wait is still running.
        RegistGetVerCodeActivity.startActivity(this, isFromForgotPsd, account);
        finish();
    }

    private void mySendMessage(Message message) {
        // A local copy, so the null check and the send use the same reference even if onDestroy
        // clears the field in between.
        MyHandler handler = myHandler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // This also stops the countdown ticks, which would otherwise keep rescheduling
            // themselves.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private WeakReference<RegistInputVerCodeActivity> wf = null;

        public MyHandler(RegistInputVerCodeActivity activity) {
            wf = new WeakReference<RegistInputVerCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegistInputVerCodeActivity activity = wf.get();
            if (activity == null) {
                return;
            }
            // Only the two network results dismiss the waiting dialog; countdown ticks never open
            // it.
            switch (msg.what) {
                case MSG_GET_CODE_SUC:
                    activity.dismissWaitingDialog();
                    // Records the send time, which restarts the 60 s wait for this screen and for
                    // the first step alike.
                    RegistGetVerCodeActivity.codeSent(activity.isFromForgotPsd, activity.account);
                    activity.showToast(activity, activity.getString(R.string.vercode_sent));
                    // Starts the countdown display again from the new time.
                    activity.updateCountdown();
                    break;
                case MSG_GET_CODE_FAIL:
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
