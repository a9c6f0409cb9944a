/*
 * Runs the sign-in screen, first showing a privacy prompt whose acceptance initializes the Tuya
 * SDKs, Fresco and Umeng push. It pre-fills the account from stored preferences and validates
 * input on the main thread. It then hands the network work to LoginThread. That thread posts to
 * /iot/login and fills the shared RunStatus.userInfo. On success it fetches Tuya credentials and
 * the device list from /iot/extra_info_get, then signs into Tuya and may pick a current home.
 * Every outcome returns as a message code to MyHandler on the main thread, which dismisses the
 * waiting dialog and either reports the error or starts MQTT and opens the main screen.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.tuya.utils.FrescoManager;
import rollup.wifiblelockapp.umeng.PushHelper;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.PushHelpUtils;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 描述：登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = LoginActivity.class.getSimpleName();//SimpleName
    private EditText accountEditText = null;
    private EditText psdEditText = null;
    private TextView fogotTextView = null;
    private TextView showTextView = null;
    private Button logoinBtn = null;
    private Button registBtn = null;
    private LinearLayout ll = null;

    /**
     * Toggled by the tv_show click; updatePsdShow reads it to choose between masked and plain
     * password text.
     */
    private boolean isShowPsd = false;
    /**
     * The four MSG_ codes are the only values MyHandler switches on; any other code would still
     * dismiss the waiting dialog but do nothing else.
     */
    private static final int MSG_LOGIN_SUCCESS = 1;                              //登录成功
    private static final int MSG_LOGIN_ERROR_PSW_OR_ACCOUNT = 2;                 //用户名或者密码错误或者其他异常
    private static final int MSG_LOGIN_ERROR_OTHER = 20;                         //其他错误
    private static final int MSG_LOGIN_ERROR_TUYA = 21;                          //TUYA返回用户名密码错误
    private MyHandler myHandler = null;
    /**
     * Taken from the "gestureProving" intent extra, defaulting to 0. When it is 1, a successful
     * login clears the stored gesture password and opens the main screen as a new task instead of
     * finishing this one.
     */
    private int gestureProving = 0;
    /**
     * Set to false just before a Tuya home-detail request and back to true in either of that
     * request's callbacks.
     */
    private boolean tuyaInterfaceHaveReturn = false;                            //tuya接口已经返回
    /**
     * One slot shared by the privacy dialog and the logout dialog; whichever is showing is
     * dismissed before the slot is reassigned, and onDestroy closes it.
     */
    private Dialog dialog = null;

    /**
     * Written on the main thread by login() and read by LoginThread as the "user" parameter;
     * volatile makes the write visible to that thread.
     */
    private volatile String acc = null;

    /**
     * Written by LoginThread once /iot/login succeeds, always wrapped as "+++(" + response + ")",
     * so a null response becomes "+++(null)"; MyHandler passes it to Utils.tuyaError on a Tuya
     * password error.
     */
    private String extraInfoGet = null;             //extra_info_get 接口返回内容，TUYA登录失败时一并上报

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e(TAG, "onCreate");
        setContentView(R.layout.activity_login);
        // Cleared on every entry to this screen; only MSG_LOGIN_SUCCESS sets it back to true.
        RunStatus.isLoginStatus = false;
        initView();
        privacyPolicyDialog();
        // Created in onCreate on the main thread, so its messages are handled there even when
        // background threads or SDK callbacks send them.
        myHandler = new MyHandler(this);
        requestPermissions(permissionsNet);
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "onDestroy");
        // Closing the dialog here keeps it from outliving the activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        if (myHandler != null) {
            if (myHandler.hasMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT)) {
                myHandler.removeMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT);
            }
            if (myHandler.hasMessages(MSG_LOGIN_SUCCESS)) {
                myHandler.removeMessages(MSG_LOGIN_SUCCESS);
            }
            if (myHandler.hasMessages(MSG_LOGIN_ERROR_OTHER)) {
                myHandler.removeMessages(MSG_LOGIN_ERROR_OTHER);
            }
            // Removes every pending message, including MSG_LOGIN_ERROR_TUYA, which the checks
            // above do not name.
            myHandler.removeCallbacksAndMessages(null);
            // With the handler nulled, mySendMessage and mySendEmptyMessage silently drop any
            // result that LoginThread or a Tuya callback delivers after the screen is gone.
            myHandler = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化页面
     */
    private void initView() {
        //是否是用户手势密码验证失败进来
        Intent intent = getIntent();
        gestureProving = intent.getIntExtra("gestureProving", 0);

        accountEditText = (EditText) findViewById(R.id.et_account);
        psdEditText = (EditText) findViewById(R.id.et_psd);
        fogotTextView = (TextView) findViewById(R.id.tv_forget);
        showTextView = (TextView) findViewById(R.id.tv_show);
        logoinBtn = (Button) findViewById(R.id.btn_login);
        registBtn = (Button) findViewById(R.id.btn_regist);
        ll = (LinearLayout) findViewById(R.id.ll);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;

        int screenHeigh = dm.heightPixels;
        MyLog.i(TAG, "heightPixels = " + screenHeigh);
        RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) ll.getLayoutParams();
        // Pushes the input block down by one eleventh of the screen height, e.g. 2200 px tall
        // gives a 200 px top margin (integer division).
        llParams.topMargin = screenHeigh / 11;

        String name = SpUtils.getAccount(this);
        String email = SpUtils.getEmail(this);
        MyLog.e(TAG, "name = " + name);
        MyLog.e(TAG, "email = " + email);

        // Pre-fills only when a stored account name or stored email is non-empty.
        if ((name != null) && (name.length() > 0) || ((email != null && email.length() > 0))) {
            // A stored email that passes Utils.isEmailAddr wins over the stored account name.
            if ((email != null) && (Utils.isEmailAddr(email))) {
                accountEditText.setText(email);
                accountEditText.setSelection(email.length());
            } else {
                accountEditText.setText(name);
                accountEditText.setSelection(name.length());
            }
        }

        // Focus goes to the password because the account field is usually pre-filled.
        psdEditText.requestFocus();


        fogotTextView.setOnClickListener(this);
        showTextView.setOnClickListener(this);
        logoinBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);

        // Applies the initial masked state, since isShowPsd starts false.
        updatePsdShow();
    }

    /**
     * 隐私协议弹窗显示
     */
    private void privacyPolicyDialog() {
        // Shown only while the stored consent flag is false. Because the dialog cannot be
        // cancelled, the user must pick a button: refusing stores false and closes the screen, and
        // agreeing stores true and starts SDK and push setup.
        if (!SpUtils.getPrivacyPolicyTip(this)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.getButton2Dialog2(this, getString(R.string.tip),
                    getString(R.string.privacy_policy_tips),
                    getString(R.string.no_agree),
                    getString(R.string.privacy_agree), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            SpUtils.setPrivacyPolicyTip(LoginActivity.this, false);
                            finish();
                        }
                    }, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            SpUtils.setPrivacyPolicyTip(LoginActivity.this, true);
                            initTuya();
                            //同意隐私政策后才初始化优盟推送
                            PushHelper.preInit(LoginActivity.this);
                            if (UMUtils.isMainProgress(LoginActivity.this)) {
                                // 主进程中在子线程进行初始化操作
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PushHelper.init(getApplicationContext());
                                    }
                                }).start();

                            } else {
                                // 其他进程直接调用PushHelper.init初始化
                                PushHelper.init(getApplicationContext());
                            }
                            // Registration with Umeng push follows init; its success token and
                            // failure code are only logged.
                            PushAgent.getInstance(getApplicationContext()).register(new UPushRegisterCallback() {
                                @Override
                                public void onSuccess(String deviceToken) {
                                    // 注册成功会返回device token
                                    MyLog.d("MainActivity", "deviceToken:" + deviceToken);
                                }

                                @Override
                                public void onFailure(String s, String s1) {
                                    MyLog.d("MainActivity", "code:" + s + " msg:" + s1);
                                }
                            });
                        }
                    });
            // Both cancel paths are turned off so the only way out is one of the two buttons.
            if (!dialog.isShowing()) {
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        }
    }

    private void initTuya() {
        // The Tuya home SDK is initialized with the Application rather than the activity; Optimus
        // and Fresco follow.
        TuyaHomeSdk.init(getApplication());
        // The SDK debug mode is false on both branches; a debug-enabled MyLog only adds the
        // MyLog.isWriteFile() call.
        if (MyLog.isDebugEnable()) {
            TuyaHomeSdk.setDebugMode(false);
            MyLog.isWriteFile();
        } else {
            TuyaHomeSdk.setDebugMode(false);
        }
        TuyaOptimusSdk.init(LoginActivity.this);
        FrescoManager.initFresco(this);
    }

    /**
     * 显示和隐藏密码
     */
    private void updatePsdShow() {
        if (isShowPsd) {
            showTextView.setText(R.string.hide);
            // HideReturnsTransformationMethod shows the text in plain form, while
            // PasswordTransformationMethod masks it.
            psdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showTextView.setText(R.string.show);
            psdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the caret back at the end of the text after the display mode changes.
        psdEditText.setSelection(psdEditText.getText().length());
    }

    /**
     * 登录按钮点击回调
     */
    private void login() {
        // Empty fields stop here with a toast, before any network request or waiting dialog.
        if (accountEditText.getText().length() == 0) {
            showToast(this, getString(R.string.str_account_input_hint));
            return;
        }
        if (psdEditText.getText().length() == 0) {
            showToast(this, getString(R.string.enter_pass));
            return;
        }
        //key as lower case

        acc = accountEditText.getEditableText().toString().trim().toLowerCase();

        // An email-shaped entry is stored as userInfo.email, anything else as userInfo.account.
        // The other field keeps its previous value until the server response overwrites it.
        if (Utils.isEmailAddr(acc)) {
            RunStatus.userInfo.email = acc;
        } else {
            RunStatus.userInfo.account = acc;
        }
        // Leading and trailing spaces are stripped from the password before it is sent and later
        // saved.
        RunStatus.userInfo.psd = psdEditText.getEditableText().toString().trim();
        // Whatever message LoginThread finally sends, MyHandler dismisses this waiting dialog
        // first.
        showWaitingDialog();
        new LoginThread().start();
    }

    /**
     * 判断Tuya的ID是否是有效的HjjdID
     *
     * @param tuyaId Tuya的Id
     * @return true -- 有效
     */
    private boolean isActivieHomeId(long tuyaId) {
        // Linear scan of the device list that LoginThread rebuilt from /iot/extra_info_get just
        // before the Tuya login, so the list is set when the home-list callback calls this.
        // Devices whose record had no tuya_home_id key hold 0.
        for (TuyaHjjdDevBean tuyaBean : RunStatus.userInfo.tuyaHjjdDevBeans) {
            if (tuyaBean.tuyaHomeId == tuyaId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Login and register require connectivity, but the forgot-password link does not. Register
        // and forgot both open RegistGetVerCodeActivity, differing only in the boolean flag (true
        // for forgot), and both finish this screen.
        switch (v.getId()) {
            case R.id.btn_login:
                if (Utils.IsHaveInternet(this)) {
                    login();
                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.btn_regist:
                if (Utils.IsHaveInternet(this)) {
                    RegistGetVerCodeActivity.startActivity(this, false, null);
                    finish();
                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.tv_forget:
                RegistGetVerCodeActivity.startActivity(this, true, null);
                finish();
                break;
            case R.id.tv_show:
                isShowPsd = !isShowPsd;
                updatePsdShow();
                break;
            default:
                MyLog.e(TAG, "click unknown view!!!!");
                break;
        }
    }

    /**
     * Reached only from MSG_LOGIN_ERROR_TUYA. The single button opens UserDestroyActivity with
     * isTuYaLoginErr set, and this screen stays open behind it.
     */
    private void showLogoutDialog() {
        MyLog.i(TAG, "showLogoutDialog显示");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip),
                getString(R.string.account_registration), getString(R.string.log_off), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        //跳转到注销账号页面
                        Intent intent = new Intent(LoginActivity.this, UserDestroyActivity.class);
                        intent.putExtra("isTuYaLoginErr", true);
                        startActivity(intent);
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Called from LoginThread and from Tuya callbacks; the null check drops results once onDestroy
     * has cleared the handler.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static, holding only a WeakReference, so queued messages do not keep a destroyed
     * LoginActivity alive.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoginActivity> activityRef = null;

        public MyHandler(LoginActivity loginActivity) {
            activityRef = new WeakReference<LoginActivity>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means there is no UI left to update, so the message is ignored.
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().dismissWaitingDialog();
            switch (msg.what) {
                case MSG_LOGIN_ERROR_PSW_OR_ACCOUNT:
                case MSG_LOGIN_ERROR_OTHER:
                    // Messages sent with mySendEmptyMessage carry arg1 0 and show the generic
                    // failure text. Messages from the end of LoginThread carry a nonzero code,
                    // e.g. a server failure with code 2 gives arg1 2, and an exception leaves the
                    // default -2; both map through ErrorCode.
                    if (msg.arg1 != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    } else {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.third_login_failed));
                    }
                    break;
                case MSG_LOGIN_ERROR_TUYA:
                    // Reports the Tuya account together with the saved extra-info response, then
                    // offers the account-removal dialog.
                    Utils.tuyaError(activityRef.get(), RunStatus.userInfo.tuyaAcc, activityRef.get().extraInfoGet);
                    activityRef.get().showLogoutDialog();
                    break;
                case MSG_LOGIN_SUCCESS:
                    RunStatus.isLoginStatus = true;
                    // 开启推送
                    PushHelpUtils.InitializePush(activityRef.get());
                    //保存登录成功状态
                    SpUtils.setLoginStatus(activityRef.get(), true);
                    // A fresh connection uses the account unless it is empty or the literal string
                    // "null", in which case the email is used; an existing connection is only
                    // re-registered.
                    if (!MqttManager.getInstance().isConnected()) {
                        if ((RunStatus.userInfo.account != null) && (RunStatus.userInfo.account.length() > 0) && (!RunStatus.userInfo.account.equals("null"))) {
                            MqttManager.getInstance().init(RunStatus.userInfo.account);
                        } else {
                            MqttManager.getInstance().init(RunStatus.userInfo.email);
                        }
                    } else {
                        MqttManager.getInstance().register();
                    }


                    // Clears the verification-code timers and accounts used by the registration
                    // and forgot-password flows.
                    RunStatus.timeObtainCode = 0;
                    RunStatus.accountCode = null;
                    RunStatus.timeObtainCodeForget = 0;
                    RunStatus.accountCodeForget = null;

                    //手势密码验证失败进入时，清除手势密码
                    if (activityRef.get().gestureProving == 1) {
                        //free gesture psd
                        SpUtils.setAllowGesture(activityRef.get(), false);
                        // In the gesture case this screen is not finished here; the main screen is
                        // started as a new task instead.
                        SpUtils.setGesturePsd(activityRef.get(), null);
                        //进入主页面
                        MainFragmentActivity.startThisActivityWithNewTask(activityRef.get(), null, false, -1, false);
                    } else {
                        //进入主页面
                        MainFragmentActivity.startThisActivity(activityRef.get(), null, false, -1, false);
                        //关闭当前页面
                        activityRef.get().finish();
                    }
                    break;
            }
        }

    }

    /**
     * Non-static inner class so it can read acc and write extraInfoGet on the enclosing activity.
     */
    class LoginThread extends Thread {
        @Override
        public void run() {
            // This message is sent only by the paths that fall through to the end. The
            // empty-response and success paths return early and report through empty messages
            // instead.
            Message msg = Message.obtain();
            // Stays -2 unless a "failure" response supplies its own code, so fall-through errors
            // always have a nonzero arg1.
            int errorCode = -2;
            try {
                Map<String, String> maps = new HashMap();
                maps.put("user", acc);
                maps.put("password", RunStatus.userInfo.psd);
                maps.put("push", "2");
                maps.put("company_id", "3");
                maps.put("platform_id", "1");
                // Device description sent as "MANUFACTURER:MODEL:Android RELEASE".
                maps.put("info", android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" + "Android " + android.os.Build.VERSION.RELEASE);

                String str = HttpsUtils.sendPostResquest(LoginActivity.this, "/iot/login", maps, "UTF-8");
                MyLog.i(TAG, "str length-->" + (str == null ? 0 : str.length()));
                String status = null;
                // A null or empty response is reported as MSG_LOGIN_ERROR_OTHER with arg1 0 and
                // ends the thread.
                if ((str != null) && (str.length() > 0)) {
                    JSONObject jsonObject;
                    // Parse errors are caught here, not in the outer catch. If parsing fails after
                    // status was read as "success" (for example, no "user" object), status stays
                    // "success" and login continues with the fields already stored.
                    try {
                        jsonObject = new JSONObject(str);
                        status = jsonObject.getString("status");
                        if ("success".equals(status)) {
                            JSONObject user = jsonObject.getJSONObject("user");
                            if (user.has("id")) {
                                RunStatus.userInfo.id = user.getInt("id");
                            }

                            // A missing mobile or email clears the stored value, so the next
                            // visit's pre-fill falls back to the other one.
                            if (user.has("mobile")) {
                                RunStatus.userInfo.account = user.getString("mobile");
                                SpUtils.setAccount(LoginActivity.this, RunStatus.userInfo.account);
                            } else {
                                SpUtils.setAccount(LoginActivity.this, null);
                            }

                            if (user.has("city")) {
                                RunStatus.userInfo.city = user.getString("city");
                                SpUtils.setCity(LoginActivity.this, RunStatus.userInfo.city);
                            }

                            if (user.has("email")) {
                                RunStatus.userInfo.email = user.getString("email");
                                SpUtils.setEmail(LoginActivity.this, RunStatus.userInfo.email);
                            } else {
                                SpUtils.setEmail(LoginActivity.this, null);
                            }

                            if (user.has("device_count")) {
                                RunStatus.userInfo.deviceCount = user.getInt("device_count");
                            }
                            if (user.has("allow_share")) {
                                RunStatus.userInfo.allowshare = user.getBoolean("allow_share");
                            }
                            if (user.has("user_devices")) {
                                JSONArray userDevicesArray = user.getJSONArray("user_devices");
                                HttpsUtils.parseUserdevicelist(LoginActivity.this, userDevicesArray);
                            }
                            // Only the presence of "event" counts; its value is not read.
                            if (user.has("event")) {
                                RunStatus.userInfo.hasNewShare = true;
                            } else {
                                RunStatus.userInfo.hasNewShare = false;
                            }
                            if (user.has("token")) {
                                RunStatus.userInfo.loginToken = user.getString("token");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                    return;
                }

                // The password is saved only after the server reports success.
                if ("success".equals(status)) {
                    //登录成功，保存密码
                    SpUtils.setPsd(LoginActivity.this, RunStatus.userInfo.psd);
                    //登录成功后，请求extra info接口，获取TUYA账号和设备列表
                    Map<String, String> maps2 = new HashMap();
                    maps2.put("type", "tuya");
                    String strExtraInfoGet = HttpsUtils.sendPostResquest(LoginActivity.this, "/iot/extra_info_get", maps2, "UTF-8");
                    MyLog.i(TAG, "strExtraInfoGet length-->" + (strExtraInfoGet == null ? 0 : strExtraInfoGet.length()));
                    extraInfoGet = "+++(" + strExtraInfoGet + ")";
                    if ((strExtraInfoGet != null) && (strExtraInfoGet.length() > 0)) {
                        JSONObject jsonExtraInfoObject;
                        // Unlike the first response, a parse error here is not caught locally and
                        // ends in the outer catch as MSG_LOGIN_ERROR_OTHER with arg1 -2.
                        jsonExtraInfoObject = new JSONObject(strExtraInfoGet);
                        status = jsonExtraInfoObject.getString("status");
                        if ("success".equals(status)) {
                            RunStatus.userInfo.tuyaAcc = jsonExtraInfoObject.getString("tuya_user");
                            RunStatus.userInfo.tuyaPsd = jsonExtraInfoObject.getString("tuya_pwd");
                            // The list is rebuilt on every login, so isActivieHomeId sees only
                            // this response's devices.
                            RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
                            JSONArray devicesArray = jsonExtraInfoObject.getJSONArray("devicelist");
                            for (int i = 0; devicesArray != null && i < devicesArray.length(); i++) {
                                TuyaHjjdDevBean tuyaBean;
                                tuyaBean = new TuyaHjjdDevBean();
                                tuyaBean.sn = devicesArray.getJSONObject(i).getString("sn");
                                // A JSON null tuya_device becomes a Java null. A missing
                                // tuya_home_id key gives 0, while a key present with null leaves
                                // the new bean's own default.
                                if (!devicesArray.getJSONObject(i).isNull("tuya_device")) {
                                    tuyaBean.tuyaDevId = devicesArray.getJSONObject(i).getString("tuya_device");
                                } else {
                                    tuyaBean.tuyaDevId = null;
                                }
                                if (devicesArray.getJSONObject(i).has("tuya_home_id")) {
                                    //{"tuya_home_id":null}
                                    if (!devicesArray.getJSONObject(i).isNull("tuya_home_id")) {
                                        tuyaBean.tuyaHomeId = devicesArray.getJSONObject(i).getLong("tuya_home_id");
                                    }
                                } else {
                                    tuyaBean.tuyaHomeId = 0;
                                }
                                RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaBean);
                                // The bean is already in the list, so setting angle afterwards
                                // still updates that entry; a missing tuya_rotation_angle throws
                                // to the outer catch.
                                tuyaBean.angle = devicesArray.getJSONObject(i).getInt("tuya_rotation_angle");
                            }
                            //Tuya Login or Register
                            TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc,
                                    RunStatus.userInfo.tuyaPsd, false, new IUidLoginCallback() {
                                        @Override
                                        public void onSuccess(User user, long homeId) {
                                            MyLog.i(TAG, "tuya homeId=" + homeId);
                                            MyLog.i(TAG, "tuya RunStatus.currentHomeId=" + RunStatus.currentHomeId);
                                            // Only when no current home is set is the home list
                                            // queried; otherwise Tuya login alone counts as
                                            // success. The thread has already returned by the time
                                            // these callbacks fire, so their results reach the UI
                                            // only through the handler.
                                            if (RunStatus.currentHomeId == 0) {
                                                //查询家庭列表
                                                TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
                                                    @Override
                                                    public void onSuccess(List<HomeBean> homeBeans) {

                                                        // Each home found in the device list becomes the
                                                        // current home, so with several matches the last one
                                                        // wins. Unmatched homes with status 2 are dismissed.
                                                        for (HomeBean tuyaHomeBean : homeBeans) {
                                                            if (isActivieHomeId(tuyaHomeBean.getHomeId())) {
                                                                tuyaInterfaceHaveReturn = false;
                                                                RunStatus.currentHomeId = tuyaHomeBean.getHomeId();
                                                                //获取家庭详细操作
                                                                TuyaHomeSdk.newHomeInstance(tuyaHomeBean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
                                                                    @Override
                                                                    public void onSuccess(HomeBean bean) {
                                                                        MyLog.i(TAG, "TUYA 获取家庭详细信息成功==> =" + bean.getHomeId());
                                                                        tuyaInterfaceHaveReturn = true;
                                                                    }

                                                                    @Override
                                                                    public void onError(String errorCode, String error) {
                                                                        MyLog.e(TAG, "TUYA 获取家庭详细信息失败！！！！errorCode=" + errorCode + ",error=" + error);
                                                                        tuyaInterfaceHaveReturn = true;
                                                                    }
                                                                });
                                                            } else {
                                                                if (tuyaHomeBean.getHomeStatus() == 2) {
                                                                    //删除该家庭
                                                                    TuyaHomeSdk.newHomeInstance(tuyaHomeBean.getHomeId()).dismissHome(new IResultCallback() {
                                                                        @Override
                                                                        public void onSuccess() {
                                                                            MyLog.i(TAG, "tuya 删除家庭成功");
                                                                        }

                                                                        @Override
                                                                        public void onError(String code, String error) {
                                                                            MyLog.e(TAG, "tuya删除家庭失败");
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }

                                                        // Success is sent right after the loop, without
                                                        // waiting for the home-detail or dismiss callbacks.
                                                        mySendEmptyMessage(MSG_LOGIN_SUCCESS);
                                                    }

                                                    @Override
                                                    public void onError(String s, String s1) {
                                                        MyLog.e(TAG, "TUYA 获取家庭列表失败！！！！errorCode=" + s + ",error=" + s1);
                                                        // A failed home-list query is still reported as a
                                                        // successful login.
                                                        mySendEmptyMessage(MSG_LOGIN_SUCCESS);
                                                    }
                                                });


                                            } else {
                                                mySendEmptyMessage(MSG_LOGIN_SUCCESS);
                                            }
                                        }

                                        @Override
                                        public void onError(String code, String error) {
                                            MyLog.e(TAG, "tuya 注册失败，错误码 code:" + code + ",错误信息：" + error);
                                            // Only USER_PASSWD_WRONG leads to the Tuya error and
                                            // account-removal path; every other Tuya error becomes
                                            // MSG_LOGIN_ERROR_OTHER with arg1 0.
                                            if (code.equals("USER_PASSWD_WRONG")) {
                                                //TUYA用户密码不正确
                                                mySendEmptyMessage(MSG_LOGIN_ERROR_TUYA);
                                            } else {
                                                //其他错误
                                                mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                                            }
                                        }
                                    });
                        } else {
                            // An extra-info status other than success, or an empty response, is
                            // reported with arg1 0.
                            mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                        }
                    } else {
                        mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                    }
                    // Returns so the fall-through message below is not sent as well; the outcome
                    // is reported by the messages above or by the Tuya callbacks.
                    return;
                } else if ("failure".equals(status)) {
                    //登录失败，根据错误码区分
                    JSONObject json = new JSONObject(str);
                    errorCode = json.getInt("code");
                    if (errorCode == 2) {
                        msg.what = MSG_LOGIN_ERROR_PSW_OR_ACCOUNT;
                    } else {
                        msg.what = MSG_LOGIN_ERROR_OTHER;
                    }
                } else {
                    //其他错误
                    msg.what = MSG_LOGIN_ERROR_OTHER;
                }
            } catch (Exception e) {
                msg.what = MSG_LOGIN_ERROR_OTHER;
                e.printStackTrace();
            }
            // Sent with whatever code was set, so MyHandler always takes the ErrorCode text path
            // for these messages.
            msg.arg1 = errorCode;
            mySendMessage(msg);
        }

    }

}
