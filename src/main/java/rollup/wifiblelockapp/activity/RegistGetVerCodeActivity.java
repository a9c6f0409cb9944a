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
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * First step of registering or of resetting a forgotten password: the phone number or email gets
 * a verification code ("/iot/get_captcha", type "signup" or "forget_pwd"), then
 * RegistInputVerCodeActivity takes over. A code asked for less than 60 s ago for the same account
 * is not asked for again.
 */
public class RegistGetVerCodeActivity extends BaseActivity implements View.OnClickListener {

    private static final int MSG_GET_CODE_SUC = 1;
    private static final int MSG_GET_CODE_FAIL = 2;
    /** a new code may be asked for this long after the last one */
    public static final long CODE_INTERVAL = 60 * 1000;

    private boolean isFromForgotPsd;
    private String account;
    private EditText accountEt = null;
    private MyHandler myHandler = null;

    public static void startActivity(Activity activity, boolean isFromForgotPsd, String account) {
        Intent intent = new Intent(activity, RegistGetVerCodeActivity.class);
        intent.putExtra("isFromForgotPsd", isFromForgotPsd);
        intent.putExtra("acc", account);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_get_ver_code);
        isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd", false);
        account = getIntent().getStringExtra("acc");
        if (account == null) {
            account = isFromForgotPsd ? RunStatus.accountCodeForget : RunStatus.accountCode;
        }
        myHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.tv_title)).setText(isFromForgotPsd ? R.string.vercode_title_forget : R.string.vercode_title_regist);
        accountEt = (EditText) findViewById(R.id.et_account);
        if (account != null) {
            accountEt.setText(account);
        }
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                doBack();
                break;
            case R.id.btn_next:
                account = accountEt.getText().toString().trim();
                if (!Utils.isEmailAddr(account) && !Utils.isPhoneNum(account)) {
                    showToast(this, getString(R.string.name_match_pass_error));
                } else if (codeWait(isFromForgotPsd, account) > 0) {
                    // The code sent moments ago is still on its way.
                    gotoInput();
                } else if (!Utils.IsHaveInternet(this)) {
                    showToast(this, getString(R.string.net_unavailable));
                } else {
                    getCode();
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
        params.put("type", isFromForgotPsd ? "forget_pwd" : "signup");
        new Thread() {
            @Override
            public void run() {
                super.run();
                mySendMessage(HttpsUtils.postForMessage(RegistGetVerCodeActivity.this, "/iot/get_captcha", params, MSG_GET_CODE_SUC, MSG_GET_CODE_FAIL));
            }
        }.start();
    }

    /**
     * Remaining wait in ms before another code for account may be asked for (0 when none): the
     * last code of the kind went to the same account less than CODE_INTERVAL ago.
     */
    static long codeWait(boolean isFromForgotPsd, String account) {
        if (!account.equals(isFromForgotPsd ? RunStatus.accountCodeForget : RunStatus.accountCode)) {
            return 0;
        }
        long passed = System.currentTimeMillis() - (isFromForgotPsd ? RunStatus.timeObtainCodeForget : RunStatus.timeObtainCode);
        return Math.max(0, CODE_INTERVAL - passed);
    }

    /** Keeps when and to which account the last code of the kind was sent. */
    static void codeSent(boolean isFromForgotPsd, String account) {
        if (isFromForgotPsd) {
            RunStatus.timeObtainCodeForget = System.currentTimeMillis();
            RunStatus.accountCodeForget = account;
        } else {
            RunStatus.timeObtainCode = System.currentTimeMillis();
            RunStatus.accountCode = account;
        }
    }

    private void gotoInput() {
        RegistInputVerCodeActivity.startActivity(this, isFromForgotPsd, account, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /** LoginActivity finished itself when it opened this screen, so it is started again. */
    private void doBack() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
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

    private static class MyHandler extends Handler {
        private WeakReference<RegistGetVerCodeActivity> wf = null;

        public MyHandler(RegistGetVerCodeActivity activity) {
            wf = new WeakReference<RegistGetVerCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegistGetVerCodeActivity activity = wf.get();
            if (activity == null) {
                return;
            }
            activity.dismissWaitingDialog();
            switch (msg.what) {
                case MSG_GET_CODE_SUC:
                    codeSent(activity.isFromForgotPsd, activity.account);
                    activity.gotoInput();
                    break;
                case MSG_GET_CODE_FAIL:
                    activity.showToast(activity, ErrorCode.getHttpErrorString(activity, msg.arg1));
                    break;
                default:
                    break;
            }
        }
    }
}
