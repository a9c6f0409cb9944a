/*
 * Launch screen that decides how the app starts and then logs in automatically. On the first run
 * it hands off to the guide page. A vendor push payload is either handled at once or kept for
 * after login. Otherwise, once permissions are granted, it shows fingerprint or gesture unlock, or
 * goes straight to a background login. LoginThread posts the saved credentials to the server, then
 * fetches SDK credentials and a device list, logs into the Tuya home SDK and picks the current
 * home, writing the results into the static RunStatus.userInfo. Every outcome comes back as a
 * message to MyHandler, which opens the main screen or the login screen and finishes this
 * activity.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.PushHelpUtils;
import rollup.wifiblelockapp.utils.PushParsingUtil;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.utils.fingerprintutils.FingerManager;
import rollup.wifiblelockapp.utils.fingerprintutils.SimpleFingerCallback;
import rollup.wifiblelockapp.utils.gestureutils.GestureContentView;
import rollup.wifiblelockapp.utils.gestureutils.GestureDrawline;
import rollup.wifiblelockapphjjd.R;

public class LoadingActivity extends BaseActivity {

    private static final String TAG = LoadingActivity.class.getSimpleName();

    /**
     * Message codes posted to MyHandler from the UI listeners, the fingerprint and gesture
     * callbacks, LoginThread and the SDK callbacks. handleMessage switches on them to pick the
     * next screen.
     */
    private static final int MSG_LOGIN_SUCCESS = 1;
    private static final int MSG_LOGIN_ERROR_PSW_OR_ACCOUNT = 2;
    private static final int MSG_GOTO_LOGIN = 3;
    // 获取验证码成功
    private static final int MSG_GET_VERI_CODE_SUC = 4;

    /**
     * The handler shows a network toast, then re-posts MSG_GOTO_LOGIN so that the login-screen
     * navigation stays in one case.
     */
    private static final int MSG_NET_UNAVAILABLE = 5;

    /**
     * Opens the login screen with the extra "gestureProving" set to 2. It is sent when the user
     * taps the forgot-gesture link while the gesture pad is showing.
     */
    private static final int MSG_GET_PROVING_SUC = 6;
    /**
     * Carries extra detail for the error toast. arg1 holds a server error code, obj holds an SDK
     * error string, and arg2 holds a numeric SDK code. The handler checks them in that order.
     */
    private static final int MSG_LOGIN_ERROR_OTHER = 20;
    private static final int MSG_LOGIN_ERROR_TUYA = 21;

    /**
     * Created in onCreate only after the guide-page and online-push early returns. On those paths
     * it stays null, and mySendMessage and mySendEmptyMessage quietly drop anything posted.
     */
    private MyHandler myHandler = null;

    private RelativeLayout fingerRl;

    private RelativeLayout gestureRl;
    private LinearLayout forgetGestureLt;
    private LinearLayout gestureTipLt1;
    private FrameLayout mGestureContainer;
    private GestureContentView mGestureContentView;

    private ConstraintLayout loadingMainClt;
    private int gestureSign = 0;
    private TextView mTextPhoneNumber;
    private TextView mTextTip;
    private TextView mTextForget, mTextOther;
    // 0 是默认显示手势密码，1 是让用户输入账号密码
    private int switchBl = 0;

    /**
     * Cleared just before the home detail request and set again when that request succeeds or
     * fails. It is written only from SDK callbacks.
     */
    private boolean tuyaInterfaceHaveReturn = false;

    /**
     * Push payload waiting for login, with its source code in UMisTencent. A source of -1 means
     * none. Both are read in the MSG_LOGIN_SUCCESS case to decide how the main screen opens.
     */
    private String UMessage = null;
    private int UMisTencent = -1;

    /**
     * Raw extra-info response wrapped as "+++(...)". It is built even when the response is null,
     * which gives "+++(null)". It is passed to Utils.tuyaError when the SDK reports a wrong
     * password.
     */
    private String extraInfoGet = null;

    /**
     * Comes from the "forgetGesture" intent extra. When true, both fingerprint and gesture unlock
     * are skipped, and requestPermissionsOk goes straight to LoginThread for a saved login.
     */
    private volatile boolean forgetGesture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //程序启动，该变量置零
        MainApplication.killBySystem=0;

        // killBySystem is reset before super.onCreate, so it is cleared even if one of the early
        // returns below finishes the activity.
        super.onCreate(savedInstanceState);

        MyLog.e(TAG, "onCreate  " + SpUtils.getLaunchPage(this));

        // The guide page appears only once. The flag is cleared before the guide activity starts,
        // and the method returns before any layout is set, so the next launch comes straight here.
        if (SpUtils.getLaunchPage(this)) {
            SpUtils.setLaunchPage(this, false);
            MyLog.i(TAG, "进入引导页面");
            Intent intent = new Intent(this, LaunchPageActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // A "custom" extra is a vendor push payload. If the user is already logged in and the app
        // is in the foreground, MessagePush parses it and finishes this activity right away.
        // Otherwise it is stored in UMessage and handled after login.
        String messageCustom = getIntent().getStringExtra("custom");
        MyLog.i(TAG, "oppo -- messageCustom = " + messageCustom);
        if (messageCustom != null) {
            if (RunStatus.isLoginStatus && !RunStatus.isBackRunning) {
                MyLog.i(TAG, "厂商 -- 在线 = " + messageCustom);
                MessagePush(messageCustom, true);
                return;
            } else {
                MyLog.i(TAG, "厂商 -- 离线 = " + messageCustom);
                MessagePush(messageCustom, false);
            }

        }

        // Login status is reset here, so it becomes true again only in the handler's
        // MSG_LOGIN_SUCCESS case.
        RunStatus.isLoginStatus = false;
        setContentView(R.layout.activity_loading);

        // Intent extras are read only when MessagePush has not already filled both fields. For
        // example, a stored vendor payload has source 2 and a non-null message, so the extras are
        // skipped.
        if (UMisTencent <= -1 || UMessage == null) {
            UMisTencent = getIntent().getIntExtra("UMisTencent", -1);
            UMessage = getIntent().getStringExtra("UMessage");
        }
        forgetGesture = getIntent().getBooleanExtra("forgetGesture", false);

        MyLog.e(TAG, "UMisTencent = " + UMisTencent + " UMessage = " + UMessage);

        // The handler must exist before initView, because the listeners set up there post messages
        // to it.
        myHandler = new MyHandler(this);
        initView();

        // The login flow itself starts from requestPermissionsOk. The true branch here only writes
        // a log line.
        if (requestPermissions(permissionsNet)) {
            MyLog.i(TAG, "requestPermissions已授权存储权限");
        }
    }

    /**
     * With IsThirdPush, the payload is parsed at once with source 2 and the activity finishes.
     * Without it, the fields are set so that the extras check in onCreate keeps them for after
     * login.
     */
    private void MessagePush(String messageCustom,boolean IsThirdPush) {
        if (messageCustom != null && !TextUtils.isEmpty(messageCustom)) {
            if (IsThirdPush) {
                int UMisTencent = 2;//oppo推送
                PushParsingUtil.parsing(this, messageCustom, UMisTencent, false, true);
                finish();
            } else {
                if (!TextUtils.isEmpty(messageCustom)) {
                    UMisTencent = 2;//oppo推送
                    UMessage = messageCustom;
                }
            }
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();

        MyLog.i(TAG, "requestPermissionsOk请求存储权限成功");
        MyLog.e(TAG, "requestPermissionsOk  RunStatus.isLoginStatus = " + RunStatus.isLoginStatus);
        // Only a saved login triggers automatic unlock. Fingerprint comes before gesture, and with
        // neither enabled (or forgetGesture set) LoginThread runs directly. With no saved login,
        // the login screen opens.
        if (SpUtils.getLoginStatus(this)) {
            if (SpUtils.getAllowFinger(this) && !forgetGesture) {
                check();
            } else if (SpUtils.getAllowGesture(this) && !forgetGesture) {
                GestureVerifyActivity();
            } else {
                // The login runs on a worker thread because it makes blocking HTTP requests. Its
                // result comes back through the handler.
                new LoginThread().start();
            }
        } else {
            mySendEmptyMessage(MSG_GOTO_LOGIN);
        }
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        MyLog.e(TAG, "requestPermissionsFail");
        finish();
    }

    /**
     * Sets the default background, then switches to the gesture layout when gesture unlock is
     * enabled. Setting switchBl to 1 makes the forgot link mean "forgot gesture".
     */
    private void obtainExtraData() {
        loadingMainClt.setBackground(getDrawable(R.mipmap.welcomce_logo));
        if (SpUtils.getAllowGesture(this) && !forgetGesture) {
            gestureRl.setVisibility(View.VISIBLE);
            gestureTipLt1.setVisibility(View.VISIBLE);
            forgetGestureLt.setVisibility(View.VISIBLE);

            loadingMainClt.setBackground(getDrawable(R.color.title_bg_color));
            switchBl = 1;

            if (SpUtils.getAccount(this) != null) {

                // The account is shown when it is non-empty and not the literal text "null".
                // Otherwise the saved email is shown. Nothing is set when the stored account is
                // null.
                if (SpUtils.getAccount(this) != null && SpUtils.getAccount(this).length() > 0 && !SpUtils.getAccount(this).equals("null")) {
                    mTextPhoneNumber.setText(SpUtils.getAccount(this));
                } else {
                    mTextPhoneNumber.setText(SpUtils.getEmail(this));
                }
            }

        }
    }

    /**
     * 执行指纹识别功能
     */
    private void fingerView() {
        MyLog.i(TAG, "forgetGesture= " + forgetGesture);
        // Runs after obtainExtraData and overrides it. It hides the gesture pad and shows the
        // fingerprint area. When gesture unlock is also enabled, switchBl is set to 0 so the link
        // switches to gesture instead.
        if (SpUtils.getAllowFinger(this) && !forgetGesture) {
            loadingMainClt.setBackground(getDrawable(R.mipmap.welcomce));
            fingerRl.setVisibility(View.VISIBLE);
            gestureRl.setVisibility(View.GONE);
            forgetGestureLt.setVisibility(View.VISIBLE);

            if (SpUtils.getAllowGesture(this)) {
                mTextForget.setText(getText(R.string.other_gesture_loading));
                switchBl = 0;
            } else {
                mTextForget.setVisibility(View.GONE);
            }
        }
    }


    private void initView() {

        gestureSign = getIntent().getIntExtra("gesture", 1);
        fingerRl = (RelativeLayout) findViewById(R.id.rt_finger);
        gestureRl = (RelativeLayout) findViewById(R.id.rt_gesture);
        mTextPhoneNumber = (TextView) findViewById(R.id.text_phone_number);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        forgetGestureLt = (LinearLayout) findViewById(R.id.lt_forget_gesture);
        gestureTipLt1 = (LinearLayout) findViewById(R.id.gesture_tip_layout1);
        loadingMainClt = (ConstraintLayout) findViewById(R.id.ctl_loading_main);
        mTextOther = (TextView) findViewById(R.id.text_other_account);
        mTextForget = (TextView) findViewById(R.id.text_forget_gesture);

        //一开始都显示手势密码，其他账号登录、指纹识别分别处理
        obtainExtraData();
        // The order matters here: because fingerView runs second, the fingerprint layout wins when
        // both unlock methods are enabled.
        fingerView();

        setUpListeners();
    }

    private void setUpListeners() {
        fingerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

        // 忘记手势密码
        mTextForget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // switchBl 1 means the gesture pad is showing, so the tap asks to reset through
                // the login screen. switchBl 0 means the fingerprint is showing, so the tap swaps
                // to the gesture pad and sets 1. A second tap then counts as "forgot gesture".
                if (switchBl != 0) {
                    mySendEmptyMessage(MSG_GET_PROVING_SUC);
                } else {
                    fingerRl.setVisibility(View.GONE);
                    obtainExtraData();
                    GestureVerifyActivity();
                    mTextForget.setText(getText(R.string.forget_gesture_code));
                    switchBl = 1;
                }
            }
        });

        // Logging in with another account simply opens the login screen through the handler.
        mTextOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySendEmptyMessage(MSG_GOTO_LOGIN);
            }
        });

    }

    /**
     * 准备指纹识别
     */
    private void check() {
        // Below API level M nothing happens here, so the screen stays on the fingerprint layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (FingerManager.checkSupport(this)) {
                // If the hardware is missing, there is no lock screen, or no fingerprint is
                // enrolled, fingerprint unlock is switched off in the preferences and the login
                // screen opens. Later launches then skip this path.
                case DEVICE_UNSUPPORTED:
                case SUPPORT_WITHOUT_KEYGUARD:
                case SUPPORT_WITHOUT_DATA:
                    SpUtils.setAllowFinger(this, false);
                    mySendEmptyMessage(MSG_GOTO_LOGIN);
                    break;
                case SUPPORT:
                    // Builds and starts the system fingerprint prompt. A match toasts success and
                    // posts MSG_GET_VERI_CODE_SUC, which starts LoginThread. A mismatch only shows
                    // a toast.
                    FingerManager.build()
                            .setApplication(getApplication())
                            .setTitle(getString(R.string.fingerprint_authenticate))
                            .setDes(getString(R.string.press_fingerprint))
                            .setNegativeText(getString(com.tuya.sdk.log.R.string.cancel))
                            .setFingerCallback(new SimpleFingerCallback() {
                                @Override
                                public void onSucceed() {
                                    showToast(getString(R.string.suc));
                                    mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                                }

                                @Override
                                public void onFailed() {
                                    showToast(getString(R.string.finger_discern_not));
                                }

                                // Called when the enrolled fingerprints change. The stored
                                // fingerprint data is refreshed and check runs again, so the
                                // support test is repeated from the start.
                                @Override
                                public void onChange() {
                                    FingerManager.updateFingerData(LoadingActivity.this);
                                    check();
                                }
                            })
                            .create()
                            .startListener(this);
                    break;
            }
        }

    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    class LoginThread extends Thread {

        @Override
        public void run() {
            // Without network access nothing is sent. The handler shows a toast and then opens the
            // login screen.
            if (Utils.IsHaveInternet(LoadingActivity.this)) {
                // Saved credentials are copied into the shared user info. A successful server
                // reply overwrites account and email with the server's values.
                RunStatus.userInfo.account = SpUtils.getAccount(LoadingActivity.this);
                RunStatus.userInfo.psd = SpUtils.getPsd(LoadingActivity.this);
                RunStatus.userInfo.email = SpUtils.getEmail(LoadingActivity.this);

                // This one message carries the final outcome when it is sent at the end of run.
                // Every path that posts its own message returns first, so nothing is reported
                // twice.
                Message msg = Message.obtain();
                try {
                    Map<String, String> httpParams = new HashMap<>();
                    if (RunStatus.userInfo.account == null || RunStatus.userInfo.account.equals("null")) {
                        httpParams.put("user", RunStatus.userInfo.email);
                    } else if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0) {
                        httpParams.put("user", RunStatus.userInfo.account);
                    } else {
                        httpParams.put("user", RunStatus.userInfo.email);
                    }
                    httpParams.put("password", RunStatus.userInfo.psd);
                    httpParams.put("push", "2");
                    httpParams.put("company_id", "3");
                    httpParams.put("platform_id", "1");
                    // Device description sent with the login, shaped like
                    // "MANUFACTURER:MODEL:Android RELEASE".
                    httpParams.put("info", android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":Android " + android.os.Build.VERSION.RELEASE);

                    String str = HttpsUtils.sendPostResquest(LoadingActivity.this, "/iot/login", httpParams, "UTF-8");
                    MyLog.i(TAG, "str-->" + str);

                    JSONObject headJson;
                    String status = null;
                    // A null or empty body posts MSG_LOGIN_ERROR_OTHER with no detail and ends the
                    // thread, so the handler shows the generic failure toast.
                    if (str != null && str.length() > 0) {
                        // A JSON error here is only logged. If "status" could not be read, status
                        // stays null and the final else branch reports failure. If a later field
                        // fails, status is already "success" and the login goes on with whatever
                        // fields were read.
                        try {
                            headJson = new JSONObject(str);
                            status = headJson.getString("status");
                            if ("success".equals(status)) {
                                JSONObject senseJson;
                                senseJson = headJson.getJSONObject("user");
                                // Every user field is optional and is copied only when present, so
                                // a missing key keeps the previous value in RunStatus.userInfo.
                                if (senseJson.has("id")) {
                                    RunStatus.userInfo.id = senseJson.getInt("id");
                                }

                                if (senseJson.has("mobile")) {
                                    RunStatus.userInfo.account = senseJson.getString("mobile");
                                }

                                if (senseJson.has("city")) {
                                    RunStatus.userInfo.city = senseJson.getString("city");
                                }

                                if (senseJson.has("email")) {
                                    RunStatus.userInfo.email = senseJson.getString("email");
                                }

                                if (senseJson.has("device_count")) {
                                    RunStatus.userInfo.deviceCount = senseJson.getInt("device_count");
                                }

                                if (senseJson.has("allow_share")) {
                                    RunStatus.userInfo.allowshare = senseJson.getBoolean("allow_share");
                                }

                                JSONArray userListJson;
                                if (senseJson.has("user_devices")) {
                                    userListJson = senseJson.getJSONArray("user_devices");
                                    HttpsUtils.parseUserdevicelist(LoadingActivity.this, userListJson);
                                }

                                //如果有最新的事件代表有share登录进来
                                if (senseJson.has("event")) {
                                    RunStatus.userInfo.hasNewShare = true;
                                } else {
                                    RunStatus.userInfo.hasNewShare = false;
                                }

                                if (senseJson.has("token")) {
                                    RunStatus.userInfo.loginToken = senseJson.getString("token");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                        MyLog.i(TAG, "登录接口没有数据返回");
                        return;
                    }

                    // Only a successful login reaches this second request. It fetches the SDK
                    // credentials and the device list. JSON errors from here on fall to the outer
                    // catch and report MSG_LOGIN_ERROR_OTHER.
                    if ("success".equals(status)) {
                        Map<String, String> deviceInfo = new HashMap<>();
                        deviceInfo.put("type", "tuya");

                        String strExtraInfoGet = HttpsUtils.sendPostResquest(LoadingActivity.this, "/iot/extra_info_get", deviceInfo, "UTF-8");
                        MyLog.i(TAG, "strExtraInfoGet-->" + strExtraInfoGet);
                        extraInfoGet = "+++(" + strExtraInfoGet + ")";
                        if (strExtraInfoGet != null && strExtraInfoGet.length() > 0) {
                            JSONObject headJsonExtra = new JSONObject(strExtraInfoGet);

                            if ("success".equals(headJsonExtra.getString("status"))) {
                                RunStatus.userInfo.tuyaAcc = headJsonExtra.getString("tuya_user");
                                RunStatus.userInfo.tuyaPsd = headJsonExtra.getString("tuya_pwd");
                                //清除一下list
                                RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();

                                // getJSONArray throws when "devicelist" is missing. Each entry
                                // must also contain "sn" and "tuya_rotation_angle". A JSON null in
                                // "tuya_device" gives a null device id.
                                JSONArray tuyaHjjdDevJsons = headJsonExtra.getJSONArray("devicelist");
                                for (int w = 0; tuyaHjjdDevJsons != null && w < tuyaHjjdDevJsons.length(); w++) {
                                    TuyaHjjdDevBean tuyaHjjdDevBean = new TuyaHjjdDevBean();
                                    tuyaHjjdDevBean.sn = tuyaHjjdDevJsons.getJSONObject(w).getString("sn");
                                    if (!tuyaHjjdDevJsons.getJSONObject(w).isNull("tuya_device")) {
                                        tuyaHjjdDevBean.tuyaDevId = tuyaHjjdDevJsons.getJSONObject(w).getString("tuya_device");
                                    } else {
                                        tuyaHjjdDevBean.tuyaDevId = null;
                                    }
                                    // A missing "tuya_home_id" sets 0. A present but JSON-null
                                    // value leaves the bean's field untouched. Any other value is
                                    // read as a long.
                                    if (tuyaHjjdDevJsons.getJSONObject(w).has("tuya_home_id")) {

                                        if (tuyaHjjdDevJsons.getJSONObject(w).isNull("tuya_home_id")) {
                                        } else {
                                            tuyaHjjdDevBean.tuyaHomeId = tuyaHjjdDevJsons.getJSONObject(w).getLong("tuya_home_id");
                                        }
                                    } else {
                                        tuyaHjjdDevBean.tuyaHomeId = 0;
                                    }

                                    tuyaHjjdDevBean.angle = tuyaHjjdDevJsons.getJSONObject(w).getInt("tuya_rotation_angle");

                                    MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + tuyaHjjdDevBean.sn + "\t\ttuyaDevId-->" + tuyaHjjdDevBean.tuyaDevId + "\t\ttuyaHomeId" + tuyaHjjdDevBean.tuyaHomeId);
                                    RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaHjjdDevBean);

                                }


                                //登陆涂鸦
                                TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc, RunStatus.userInfo.tuyaPsd, false, new IUidLoginCallback() {
                                    @Override
                                    public void onSuccess(User user, final long homeId) {
                                        MyLog.i(TAG, " tuya homeId=" + homeId);
                                        // A current home chosen earlier in this process is kept,
                                        // and success is reported at once. Only when none is set
                                        // yet is the home list queried.
                                        if (RunStatus.currentHomeId == 0) {
                                            TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {

                                                @Override
                                                public void onSuccess(List<HomeBean> homeBeans) {
                                                    // Any home that matches a device's home id becomes
                                                    // current. The loop does not stop, so the last match
                                                    // wins. Its detail request is only logged. Homes
                                                    // that do not match and have status 2 are dismissed.
                                                    for (HomeBean homeBean : homeBeans) {
                                                        if (isActivieHomeId(homeBean.getHomeId())) {
                                                            tuyaInterfaceHaveReturn = false;
                                                            RunStatus.currentHomeId = homeBean.getHomeId();
                                                            MyLog.i(TAG, "TUYA  RunStatus.currentHomeId = homeBean.getHomeId() ==> HomeId=" + homeBean.getHomeId());
                                                            // 获取家庭详情
                                                            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
                                                                @Override
                                                                public void onSuccess(final HomeBean bean) {

                                                                    MyLog.i(TAG, "TUYA 获取家庭详细信息成功==> HomeId=" + bean.getHomeId() + " HomeStatus = " + bean.getHomeStatus() + " isAdmin = " + bean.isAdmin() + " getDeviceList().size() = " + bean.getDeviceList().size());

                                                                    for (int i = 0; i < bean.getDeviceList().size(); i++) {
                                                                        MyLog.i(TAG, "TUYA 获取家庭详细信息成功 ==> getDeviceList.devId = " + bean.getDeviceList().get(i).devId);
                                                                        MyLog.i(TAG, "TUYA 获取家庭详细信息成功 ==> getDeviceList.name = " + bean.getDeviceList().get(i).name);
                                                                        // Keeps only bit 0x1000 of the device attribute, so
                                                                        // the logged value is either 0 or 0x1000. It is used
                                                                        // only in the log.
                                                                        long attribute = bean.getDeviceList().get(i).getDevAttribute() & 0x1000;
                                                                        MyLog.e(TAG, "判断当前设备是否支持设置备用网络，1 表示支持，0 表示不支持。 = " + attribute);
                                                                    }

                                                                    tuyaInterfaceHaveReturn = true;
                                                                }

                                                                @Override
                                                                public void onError(String errorCode, String error) {
                                                                    MyLog.e(TAG, "TUYA 获取家庭详细信息失败！！！！errorCode=" + errorCode + ",error=" + error);
                                                                    tuyaInterfaceHaveReturn = true;
                                                                }
                                                            });

                                                        } else {
                                                            if (homeBean.getHomeStatus() == 2) {
                                                                // 解散家庭
                                                                TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).dismissHome(new IResultCallback() {
                                                                    @Override
                                                                    public void onError(String code, String error) {
                                                                        MyLog.e(TAG, "tuya删除家庭失败");
                                                                    }

                                                                    @Override
                                                                    public void onSuccess() {
                                                                        MyLog.i(TAG, "tuya 删除家庭成功");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                    // Success is posted right after the loop. It does
                                                    // not wait for the detail or dismiss callbacks to
                                                    // return.
                                                    mySendEmptyMessage(MSG_LOGIN_SUCCESS);
                                                }

                                                @Override
                                                public void onError(String errorCode, String error) {
                                                    MyLog.e(TAG, "TUYA 获取家庭列表失败！！！！errorCode=" + errorCode + ",error=" + error);
                                                    // A failed home-list query still counts as a
                                                    // successful login, so the user reaches the main
                                                    // screen.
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
                                        // SDK errors are sorted three ways. A wrong password is
                                        // reported through Utils.tuyaError and
                                        // MSG_LOGIN_ERROR_TUYA. A token failure puts the code
                                        // string in obj. Any other code goes in arg2, parsed as a
                                        // number.
                                        if (code.equals("USER_PASSWD_WRONG")) {
                                            Utils.tuyaError(LoadingActivity.this, RunStatus.userInfo.tuyaAcc, extraInfoGet);
                                            mySendEmptyMessage(MSG_LOGIN_ERROR_TUYA);
                                        } else if (code.equals("LOGIN_TOKEN_FAILED")) {
                                            Message errorMsg = new Message();
                                            errorMsg.what = MSG_LOGIN_ERROR_OTHER;
                                            errorMsg.arg1 = 0;
                                            errorMsg.obj = code;
                                            mySendMessage(errorMsg);
                                        } else {
                                            Message errorMsg = new Message();
                                            errorMsg.what = MSG_LOGIN_ERROR_OTHER;
                                            errorMsg.arg1 = 0;
                                            // 非数字错误码时按通用失败处理
                                            try {
                                                errorMsg.arg2 = Integer.parseInt(code);
                                            } catch (NumberFormatException e) {
                                                errorMsg.arg2 = 0;
                                            }
                                            mySendMessage(errorMsg);
                                        }
                                    }
                                });
                                // Returns so that the shared msg below is not sent; the SDK
                                // callbacks report the result instead.
                                return;

                            } else {
                                MyLog.i(TAG, "获取失败");
                                mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                                return;
                            }
                        } else {
                            MyLog.i(TAG, "没有数据返回");
                            mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
                            return;
                        }


                    } else if ("failure".equals(status)) {
                        MyLog.i(TAG, "登录失败 " + str);
                        headJson = new JSONObject(str);
                        int errorCode = 0;
                        try {
                            errorCode = headJson.getInt("code");
                            if (errorCode == 0) {
                                msg.what = MSG_LOGIN_ERROR_PSW_OR_ACCOUNT;
                            } else {
                                msg.what = MSG_LOGIN_ERROR_OTHER;
                                MyLog.i(TAG, "获取附加信息失败 code = " + errorCode);
                            }

                        } catch (Exception e) {
                            MyLog.i(TAG, "登录异常1 " + e);
                            msg.what = MSG_LOGIN_ERROR_OTHER;
                            MyLog.i(TAG, "登录异常1");
                        }


                        msg.arg1 = errorCode;
                    } else {
                        MyLog.i(TAG, "登录异常3 ");
                        msg.what = MSG_LOGIN_ERROR_OTHER;
                        MyLog.i(TAG, "登录异常2-没有数据返回");
                    }
                } catch (Exception e) {
                    MyLog.i(TAG, "登录异常2 " + e);
                    msg.what = MSG_LOGIN_ERROR_OTHER;
                    MyLog.i(TAG, "登录异常3");
                    e.printStackTrace();
                }

                mySendMessage(msg);
            } else {
                mySendEmptyMessage(MSG_NET_UNAVAILABLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending navigation messages are removed, so a destroyed activity does not start the
        // login or main screen from an old message.
        if (myHandler != null) {
            myHandler.removeMessages(MSG_GOTO_LOGIN);
            myHandler.removeMessages(MSG_LOGIN_ERROR_OTHER);
            myHandler.removeMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT);
            myHandler.removeMessages(MSG_LOGIN_SUCCESS);
        }

        super.onDestroy();
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. It is created on the main thread in onCreate, so posts from LoginThread and
     * the SDK callbacks are handled there.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoadingActivity> wkRf = null;

        public MyHandler(LoadingActivity loadingActivity) {
            wkRf = new WeakReference<>(loadingActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped. Every case below
            // relies on this check before calling wkRf.get().
            if (wkRf.get() == null) {
                return;
            }

            Intent intent;
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS: {

                    // On success the user is marked as logged in and push is set up. MQTT is
                    // started with the account, or the email when the account is empty or "null".
                    // If MQTT is already connected, it only registers again.
                    RunStatus.isLoginStatus = true;
                    // 初始化推送
                    PushHelpUtils.InitializePush(wkRf.get());

                    if (!MqttManager.getInstance().isConnected()) {
                        if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !RunStatus.userInfo.account.equals("null")) {
                            MqttManager.getInstance().init(RunStatus.userInfo.account);
                        } else {
                            MqttManager.getInstance().init(RunStatus.userInfo.email);
                        }
                    } else {
                        MqttManager.getInstance().register();
                    }

                    // Stale local media is removed on the main thread before the next screen
                    // opens. This uses the device list filled in by the login.
                    wkRf.get().deleteMedia();

                    // A pending push with a known source opens the main screen carrying that
                    // payload. With no pending payload, the main screen opens plainly.
                    if (wkRf.get().UMessage != null) {
                        if (wkRf.get().UMisTencent > -1) {
                            MainFragmentActivity.startThisActivity(wkRf.get(), wkRf.get().UMessage, false, wkRf.get().UMisTencent, true);
                        }
                    } else {
                        MainFragmentActivity.startThisActivity(wkRf.get(), null, false, -1, false);
                    }
                    wkRf.get().finish();
                    break;
                }

                // Both a wrong account or password and the plain "go to login" request open the
                // login screen without a toast.
                case MSG_LOGIN_ERROR_PSW_OR_ACCOUNT:
                case MSG_GOTO_LOGIN: {
                    MyLog.i(TAG, "如果未登录,或者自动登录出现错误，加载登录页面");
                    intent = new Intent(wkRf.get(), LoginActivity.class);
                    wkRf.get().startActivity(intent);
                    wkRf.get().finish();
                    break;
                }

                case MSG_LOGIN_ERROR_OTHER: {
                    // Toast priority: a positive arg1 shows the server error string, then an obj
                    // equal to the token-failure code shows a fixed app error, then a nonzero arg2
                    // shows the app error for it, and otherwise the generic text. For example,
                    // arg1 = 1003 shows the server string for 1003. After the toast the login
                    // screen always opens.
                    if (msg.arg1 > 0) {
                        wkRf.get().showToast(wkRf.get(), ErrorCode.getHttpErrorString(wkRf.get(), msg.arg1));
                    } else if (msg.obj != null) {
                        if (msg.obj.equals("LOGIN_TOKEN_FAILED")) {
                            wkRf.get().showToast(wkRf.get(), ErrorCode.getAppErrorString(wkRf.get(), -2563));
                        }
                    } else if (msg.arg2 != 0) {
                        wkRf.get().showToast(wkRf.get(), ErrorCode.getAppErrorString(wkRf.get(), msg.arg2));
                    } else {
                        wkRf.get().showToast(wkRf.get(), wkRf.get().getString(R.string.third_login_failed));
                    }

                    intent = new Intent(wkRf.get(), LoginActivity.class);
                    wkRf.get().startActivity(intent);
                    wkRf.get().finish();
                    break;
                }


                // 验证成功，开始登录
                case MSG_GET_VERI_CODE_SUC: {
                    // Fingerprint and gesture success both end here. A new LoginThread starts on
                    // the activity.
                    wkRf.get().new LoginThread().start();
                    break;
                }

                case MSG_GET_PROVING_SUC:
                    Intent intentF = new Intent(wkRf.get(), LoginActivity.class);
                    intentF.putExtra("gestureProving", 2);
                    wkRf.get().startActivity(intentF);
                    wkRf.get().finish();
                    break;

                // 网络不可用
                case MSG_NET_UNAVAILABLE:
                    wkRf.get().showToast(wkRf.get(), wkRf.get().getString(R.string.net_unavailable));
                    sendEmptyMessage(MSG_GOTO_LOGIN);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Both helpers skip sending when the handler was never created, as on the early-return paths
     * of onCreate. They are called from the UI thread, LoginThread and the SDK callbacks alike.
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
     * Linear scan of the device beans from the last extra-info reply. It returns true as soon as
     * one bean has this home id, and false for an empty list.
     */
    private boolean isActivieHomeId(long homeId) {
        boolean tuyaISTrue = false;
        for (TuyaHjjdDevBean tuyaHjjdDevBean : RunStatus.userInfo.tuyaHjjdDevBeans) {
            if (tuyaHjjdDevBean.tuyaHomeId == homeId) {
                tuyaISTrue = true;
                break;
            }
        }
        return tuyaISTrue;
    }

    /**
     * Clears local media for locks that the server no longer lists. The directory is deleted
     * first. Only when that succeeds are the stored media records and the message records, keyed
     * by Utils.montageStr of the SN, removed too.
     */
    private void deleteMedia() {
        MyLog.i(TAG, "同步相册数据");
        //筛选出需要删除的lockSn
        ArrayList<String> mlistFilter = filterLockSn();

        for (int i = 0; mlistFilter != null && i < mlistFilter.size(); i++) {


            String lockSn = mlistFilter.get(i);
            // The folder for each lock is the storage directory, then TUYA_MEDIA_DIR, then the SN,
            // then "/".
            String filePath = Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR + lockSn + "/";
            MyLog.i(TAG, "filePath = " + filePath);
            if (Utils.deleteDirectory(filePath)) {
                MyLog.i(TAG, "删除本地相册记录成功 = " + lockSn);
                Utils.deleteTuyaMedia(LoadingActivity.this, lockSn);
                Utils.deleteMsgRecord(LoadingActivity.this, Utils.montageStr(lockSn));
            } else {
                MyLog.i(TAG, "删除本地相册记录失败 = " + lockSn);
            }
        }

        MyLog.i(TAG, "不需要同步相册数据");
    }

    /**
     * Returns local media folder names that match no lock on the server. Example: lock address
     * "AA:BB:CC" becomes "AABBCC". Local folders ["AABBCC", "112233"] then give ["112233"]. A null
     * local list is returned as null, and deleteMedia checks for that.
     */
    private ArrayList<String> filterLockSn() {

        //得到本地所有目录名称
        ArrayList<String> localList = Utils.getAllFiles(Utils.getStorageDir() + ConstantValue.TUYA_MEDIA_DIR);

        ArrayList<String> netStrList = new ArrayList<>();

        if (localList != null) {

            //找到服务器所有SN
            for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                // Only devices of type TYPE_LOCK are collected, with the colons removed from the
                // address so it matches the folder names.
                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK) {
                    String snStr = RunStatus.userInfo.devices.get(i).getAddr().replace(":", "");
                    netStrList.add(snStr);
                }
            }

            //排除服务器上已有的SN
            for (int i = 0; i < localList.size(); i++) {
                //服务器上也有的不删除
                if (netStrList.contains(localList.get(i))) {
                    // After a removal the index steps back, so the element that shifted into slot
                    // i is checked too and not skipped.
                    localList.remove(i);
                    i--;
                }

            }

            //去重
            HashSet h = new HashSet(localList);
            // Duplicates are removed by passing through a HashSet. The list is refilled in the
            // set's order, not the original order.
            localList.clear();
            localList.addAll(h);

        }
        return localList;
    }


    /**
     * 展示手势密码
     */
    private void GestureVerifyActivity() {
        // Each call builds a new gesture view for the container. A correct pattern clears the
        // drawing at once and posts MSG_GET_VERI_CODE_SUC to start the login. A wrong one clears
        // the drawing after 1300 ms and shows the error tip with a shake animation.
        mGestureContentView = new GestureContentView(this, true, new GestureDrawline.GestureCallBack() {
            @Override
            public void checkedSuccess() {
                mGestureContentView.clearDrawlineState(0L);
                Toast.makeText(LoadingActivity.this, getString(R.string.suc), Toast.LENGTH_SHORT).show();
                mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
            }

            @Override
            public void checkedFail() {
                mGestureContentView.clearDrawlineState(1300L);
                mTextTip.setVisibility(View.VISIBLE);
                mTextTip.setText(Html.fromHtml(getString(R.string.gesture_psd_error)));

                // 左右移动动画
                Animation shakeAnimation = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.shake);
                mTextTip.startAnimation(shakeAnimation);
            }

            @Override
            public void onGestureCodeInput(String inputCode) {
            }
        });
        // 显示手势密码布局
        mGestureContentView.setParentView(mGestureContainer);
    }

}
