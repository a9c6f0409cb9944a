/*
 * Collects the feedback text and an optional contact, checks that the text is not empty and that
 * the network is up, then posts both on a worker thread. The worker hands the Message built by
 * HttpsUtils.postForMessage to a Handler bound to the main thread. That handler dismisses the
 * waiting dialog and either thanks the user and closes the screen, or shows the HTTP error carried
 * in arg1. The handler is cleared in onDestroy, so a reply that arrives after the screen has
 * closed is dropped.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Sends the user's feedback and optional contact details to "/iot/feedback" ("content",
 * "contact").
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These are passed to postForMessage as the message codes for success and failure;
     * handleMessage treats any code other than MSG_FEEDBACK_SUC as a failure.
     */
    private static final int MSG_FEEDBACK_SUC = 1;
    private static final int MSG_FEEDBACK_FAIL = 2;

    private EditText contentEt = null;
    private EditText contactEt = null;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        myHandler = new MyHandler(this);
        contentEt = (EditText) findViewById(R.id.et_content);
        contactEt = (EditText) findViewById(R.id.et_contact);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // Trimmed first, so text made only of spaces counts as empty and is never sent.
                String content = contentEt.getText().toString().trim();
                if (content.length() == 0) {
                    showToast(this, getString(R.string.feedback_empty));
                } else if (!Utils.IsHaveInternet(this)) {
                    showToast(this, getString(R.string.net_unavailable));
                } else {
                    // The contact is trimmed too and goes into the params even when it is empty.
                    send(content, contactEt.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    private void send(String content, String contact) {
        showWaitingDialog();
        // Declared final so the anonymous worker thread can capture it.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("contact", contact);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // postForMessage blocks this worker thread, not the UI thread; its result is only
                // handed over here.
                mySendMessage(HttpsUtils.postForMessage(FeedbackActivity.this, "/iot/feedback", params, MSG_FEEDBACK_SUC, MSG_FEEDBACK_FAIL));
            }
        }.start();
    }

    /**
     * myHandler is null after onDestroy, so a late result is discarded rather than delivered.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Removing queued messages keeps handleMessage from running against a destroyed
            // activity.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Static with a WeakReference, so a queued Message does not keep the finished activity alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FeedbackActivity> wf = null;

        public MyHandler(FeedbackActivity activity) {
            wf = new WeakReference<FeedbackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedbackActivity activity = wf.get();
            // The activity has already been collected, so there is nothing left to update.
            if (activity == null) {
                return;
            }
            activity.dismissWaitingDialog();
            if (msg.what == MSG_FEEDBACK_SUC) {
                activity.showToast(activity, activity.getString(R.string.feedback_suc));
                activity.finish();
            } else {
                // arg1 carries the error code that ErrorCode turns into text.
                activity.showToast(activity, ErrorCode.getHttpErrorString(activity, msg.arg1));
            }
        }
    }
}
