/*
 * Lets the signed-in user change their password. It checks the new-password fields, then posts the
 * old and new password to "/iot/password" on a worker thread. The result comes back to the main
 * thread through MyHandler, which holds the activity only through a WeakReference. On success, the
 * new password is written to RunStatus.userInfo and to SpUtils, and the screen closes. On failure,
 * it shows the ErrorCode text for the reply's code, or for -2. The show/hide label switches all
 * three fields between plain and masked text.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class ModifyPsdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ModifyPsdActivity.class.getSimpleName();

    /**
     * Values the worker thread puts in Message.what; the handler switches on them to pick the
     * success or failure branch.
     */
    private final static int MSG_MODIFY_PSD_SUC = 0x01;//修改密码成功
    private final static int MSG_MODIFY_PSD_FAIL = 0x02;//修改密码失败

    private Button backBtn = null;
    private Button okBtn = null;
    private TextView showTv = null;
    private EditText oldPsdEt = null;
    private EditText newPsdEt = null;
    private EditText newAgainPsdEt = null;
    /**
     * When true, the fields show plain text. A tv_show click flips it, and updatePsdShow applies
     * it.
     */
    private boolean isShowPsd = false;
    /**
     * Created in onCreate and set to null in onDestroy. Workers send through mySendMessage, which
     * drops the message once this is null.
     */
    private MyHandler myHandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_psd);
        initView();
        // Created on the main thread, so it uses the main looper and handleMessage can touch the
        // views.
        myHandler = new MyHandler(ModifyPsdActivity.this);
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        showTv = (TextView) findViewById(R.id.tv_show);
        oldPsdEt = (EditText) findViewById(R.id.et_old_psd);
        newPsdEt = (EditText) findViewById(R.id.et_new_psd);
        newAgainPsdEt = (EditText) findViewById(R.id.et_new_psd_again);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        showTv.setOnClickListener(this);
    }


    /**
     * Applies isShowPsd to all three password fields together, so they never mix masked and plain
     * text.
     */
    private void updatePsdShow() {
        if (isShowPsd) {
            showTv.setText(R.string.hide);
            oldPsdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPsdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newAgainPsdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showTv.setText(R.string.show);
            oldPsdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPsdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newAgainPsdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts each cursor back at the end of its text after the switch, so typing continues after
        // the existing characters.
        oldPsdEt.setSelection(oldPsdEt.getText().length());
        newPsdEt.setSelection(newPsdEt.getText().length());
        newAgainPsdEt.setSelection(newAgainPsdEt.getText().length());
    }

    private void modify() {
        final String oldPsd = oldPsdEt.getText().toString();
        final String password = newPsdEt.getText().toString();
        String newAgainPsd = newAgainPsdEt.getText().toString();
        if ("".equals(password)) {
            showToast(this, getString(R.string.enter_pass));
        } else if ("".equals(newAgainPsd)) {
            showToast(this, getString(R.string.enter_pass));
        } else if (!password.equals(newAgainPsd)) {
            newAgainPsdEt.setError(getString(R.string.new_pas_error));
        } else if (password.equals(RunStatus.userInfo.psd)) {
            showToast(this, getString(R.string.error_same_psd));
        } else {
            // The waiting dialog stays up until the handler dismisses it, on either the success or
            // the failure branch.
            showWaitingDialog();
            // The request runs off the main thread. oldPsd and password are final so this
            // anonymous thread can capture them.
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    // what starts as MSG_MODIFY_PSD_FAIL with arg1 -2, so a reply without "status",
                    // or a failure without "code", is still reported as a failure.
                    Message message = new Message();
                    message.what = MSG_MODIFY_PSD_FAIL;
                    message.arg1 = -2;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("old_password", oldPsd);
                    params.put("new_password", password);
                    String result = HttpsUtils.sendPostResquest(ModifyPsdActivity.this, "/iot/password", params, "UTF-8");
                    // A null or empty reply skips parsing and goes to the else branch, which
                    // reports -2.
                    if (result != null && result.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                // Only an exact "success" counts as success. Any other status is a
                                // failure.
                                if ("success".contentEquals(status)) {//成功
                                    message.what = MSG_MODIFY_PSD_SUC;
                                } else {//失败
                                    if (jsonObject.has("code")) {
                                        // The code arrives as a string and is parsed to an int for
                                        // arg1; for example, "12" becomes 12.
                                        int reason = Integer.valueOf(jsonObject.getString("code"));
                                        message.what = MSG_MODIFY_PSD_FAIL;
                                        message.arg1 = reason;
                                        MyLog.i(TAG, "修改密码失败：res=" + result);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is reported like an empty reply, with
                            // -2.
                            message.what = MSG_MODIFY_PSD_FAIL;
                            message.arg1 = -2;
                            e.printStackTrace();
                        } finally {
                            // The finally block sends the message once, whether parsing finished
                            // or threw JSONException.
                            mySendMessage(message);
                        }
                    } else {
                        message.what = MSG_MODIFY_PSD_FAIL;
                        message.arg1 = -2;
                        mySendMessage(message);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // Offline is caught before modify runs, so no waiting dialog or thread is started.
                if (!Utils.IsHaveInternet(this)) {
                    showToast(this, getString(R.string.net_unavailable));
                    return;
                }
                modify();
                break;
            case R.id.tv_show:
                isShowPsd = !isShowPsd;
                updatePsdShow();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears queued messages so none reach a destroyed activity. Setting the field to null
        // makes later sends from the worker a no-op.
        if (null != myHandler) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void mySendMessage(Message message) {
        // The field is read once into a local, so the null check and the send use the same
        // reference even if onDestroy clears the field in between.
        MyHandler handler = myHandler;
        if (null != handler) {
            handler.sendMessage(message);
        }
    }

    /**
     * 发送空消息
     */
    private void mySendEmptyMessage(int what) {
        if (null != myHandler) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static, and holds the activity only weakly, so a queued message does not keep a finished
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ModifyPsdActivity> wf = null;

        public MyHandler(ModifyPsdActivity activity) {
            wf = new WeakReference<ModifyPsdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is ignored.
            if (null == wf.get()) {
                return;
            }
            switch (msg.what) {
                case MSG_MODIFY_PSD_SUC:
                    // The saved password is read back from the field when the reply arrives, not
                    // taken from the value that was sent.
                    RunStatus.userInfo.psd = wf.get().newPsdEt.getText().toString();//保存到全局变量
                    SpUtils.setPsd(wf.get(), RunStatus.userInfo.psd);//保存到SP
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;
                case MSG_MODIFY_PSD_FAIL:
                    wf.get().dismissWaitingDialog();
                    // arg1 holds the server's code, or -2 when no usable reply or code was found.
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    break;
            }
        }
    }
}
