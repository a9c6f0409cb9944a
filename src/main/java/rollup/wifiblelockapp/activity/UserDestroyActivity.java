/*
 * Deletes the logged-in account after the server checks a code sent to its phone or email. The
 * target comes from RunStatus.userInfo in onCreate rather than being typed in. Clicks start
 * request(), whose worker thread posts the reply to MyHandler on the main thread, and the final
 * request is sent only from the OK button of a confirm dialog. The resend wait uses
 * RunStatus.timeCancelCode, which is separate from the binding screen's timestamp, so a code sent
 * there does not block this one. updateCountdown re-arms itself each second via MSG_COUNTDOWN.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Cancels the logged-in account: a verification code goes to its phone or email
 * ("/iot/get_captcha", type "cancel"; again after 60 s at the earliest), and "/iot/cancel_account"
 * with the code deletes the account on the server, which tells the users it shared devices with.
 * The session then ends and the login page opens. "isTuYaLoginErr" marks the way in from a failed
 * video-service login, where the account is logged in on the server only.
 */
public class UserDestroyActivity extends BaseActivity implements View.OnClickListener {

    private static final int MSG_GET_CODE_SUC = 1;
    private static final int MSG_CANCEL_SUC = 2;
    private static final int MSG_FAIL = 3;
    private static final int MSG_COUNTDOWN = 4;

    /**
     * Only changes the info text; the requests are the same either way.
     */
    private boolean isTuYaLoginErr = false;
    /**
     * Fixed in onCreate and sent as user with the code request; the cancel request itself carries
     * only the code.
     */
    private String account = null;
    private EditText codeEt = null;
    private Button getCodeBtn = null;
    /**
     * Kept so a second OK click replaces the open dialog and onDestroy can dismiss it.
     */
    private Dialog dialog = null;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_destroy);
        isTuYaLoginErr = getIntent().getBooleanExtra("isTuYaLoginErr", false);
        myHandler = new MyHandler(this);
        // The code goes to the phone number when there is one, else to the email.
        account = RunStatus.userInfo.account;
        // An empty phone field and the literal text null both fall back to the email.
        if (account == null || account.length() == 0 || "null".equals(account)) {
            account = RunStatus.userInfo.email;
        }
        ((TextView) findViewById(R.id.tv_info)).setText(isTuYaLoginErr ? R.string.account_registration : R.string.destroy_info);
        ((TextView) findViewById(R.id.tv_account)).setText(getString(R.string.vercode_sent_to, account));
        codeEt = (EditText) findViewById(R.id.et_code);
        getCodeBtn = (Button) findViewById(R.id.btn_get_code);
        getCodeBtn.setOnClickListener(this);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        // Restores a wait still running from an earlier visit, using the shared timestamp.
        updateCountdown();
    }

    /** Shows the wait on the code button and ticks every second until 60 s have passed. */
    private void updateCountdown() {
        // With a 60 s interval and 30 s since the code, left is 30,000 and the label shows 30; a
        // timestamp of 0 leaves left negative and the button enabled.
        long left = RegistGetVerCodeActivity.CODE_INTERVAL - (System.currentTimeMillis() - RunStatus.timeCancelCode);
        // Keeps only one tick chain pending.
        myHandler.removeMessages(MSG_COUNTDOWN);
        if (left > 0) {
            getCodeBtn.setEnabled(false);
            getCodeBtn.setText(getString(R.string.vercode_resend_in, (left + 999) / 1000));
            myHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
        } else {
            getCodeBtn.setEnabled(true);
            getCodeBtn.setText(R.string.vercode_get);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_code:
                // The account is not checked here; only connectivity is.
                if (!Utils.IsHaveInternet(this)) {
                    showToast(this, getString(R.string.net_unavailable));
                    return;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user", account);
                params.put("type", "cancel");
                request("/iot/get_captcha", params, MSG_GET_CODE_SUC);
                break;
            case R.id.btn_ok:
                // Final because the dialog listener reads it; the code is taken at click time, so
                // edits made while the dialog is open are not sent.
                final String code = codeEt.getText().toString().trim();
                if (code.length() == 0) {
                    showToast(this, getString(R.string.vercode_empty));
                    return;
                }
                // Closes an older dialog before building a new one.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Only the OK button gets a listener, and the request is sent from it alone.
                dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.log_off), getString(R.string.destroy_confirm),
                        getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                            @Override
                            public void onClick() {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("captcha", code);
                                request("/iot/cancel_account", params, MSG_CANCEL_SUC);
                            }
                        });
                dialog.show();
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
                // The Message is built on the worker thread and handled on the main thread, where
                // MyHandler was created.
                mySendMessage(HttpsUtils.postForMessage(UserDestroyActivity.this, path, params, sucWhat, MSG_FAIL));
            }
        }.start();
    }

    private void mySendMessage(Message message) {
        // Null after onDestroy, so a late reply is dropped.
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Removes pending ticks and undelivered replies.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        // Closed here so the dialog window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<UserDestroyActivity> wf = null;

        public MyHandler(UserDestroyActivity activity) {
            wf = new WeakReference<UserDestroyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserDestroyActivity activity = wf.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_CODE_SUC:
                    activity.dismissWaitingDialog();
                    // Stamped only on success, so a failed request leaves the button enabled.
                    RunStatus.timeCancelCode = System.currentTimeMillis();
                    activity.showToast(activity, activity.getString(R.string.vercode_sent));
                    activity.updateCountdown();
                    break;
                case MSG_CANCEL_SUC:
                    activity.dismissWaitingDialog();
                    activity.showToast(activity, activity.getString(R.string.destroy_suc));
                    // Clears the session and opens the login page in a new task, also over the
                    // LoginActivity that opened this screen after a failed video-service login.
                    MainApplication.getInstance().logout(false);
                    activity.finish();
                    break;
                case MSG_FAIL:
                    activity.dismissWaitingDialog();
                    // arg1 holds the HTTP error code set by postForMessage.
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
