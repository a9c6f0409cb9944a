/*
 * Lets a user set a password after a verification-code step, then signs them up or resets their
 * password on the server, logs them in, and logs in to the Tuya home SDK before opening the main
 * screen. A button click checks the two password fields and starts regist or forgetPsd on a
 * background thread. On success, both chain into LoginThread, which posts to /iot/login, fetches
 * the Tuya credentials and device list, and then calls the SDK login. Every outcome returns as a
 * message to MyHandler on the main thread, which clears the waiting dialog and then either
 * finishes login or shows registDialog. Results land in the shared RunStatus.userInfo and are
 * persisted through SpUtils.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.PushHelpUtils;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = RegistActivity.class.getSimpleName();
    /**
     * The three message kinds sent to MyHandler. All are nonzero, which LoginThread relies on when
     * it treats a what of 0 as "nothing to send".
     */
    private static final int MSG_REGIST_SUC = 1;
    private static final int MSG_REGIST_FAIL = 2;
    private static final int MSG_TUYA_ERROR_SUC = 3;
    /**
     * Read from the intent. True sends the click to forgetPsd instead of regist, and the value is
     * handed back unchanged by doBack.
     */
    private boolean isFromForgotPsd;
    /**
     * Account and verification code come from the previous screen. They are sent in each request
     * and passed back by doBack.
     */
    private String account;
    private String verCode;

    private MyHandler myHandler = null;
    private Button backBtn;
    private Button eye1Btn;
    private Button eye2Btn;
    private Button registBtn;

    private EditText psdEt;
    private EditText againPsdEt;
    /**
     * Set on the main thread when the register button is clicked, then read by the background
     * request threads and by MyHandler on success.
     */
    private String psd;

    /**
     * Holds the one failure dialog currently shown. registDialog cancels any previous one before
     * building a new one.
     */
    private Dialog dialog = null;

    /**
     * The boolean is stored under "isFromForgotPsd", so true means the reset-password path. The
     * extra keys must match the ones read in onCreate.
     */
    public static void startActivity(Activity activity, boolean isregist, String account, String verCode) {
        Intent intent = new Intent(activity, RegistActivity.class);
        intent.putExtra("isFromForgotPsd", isregist);
        intent.putExtra("acc", account);
        intent.putExtra("verCode", verCode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login status is cleared on entry and set back to true only when MyHandler receives
        // MSG_REGIST_SUC.
        RunStatus.isLoginStatus = false;
        // Android requires requestWindowFeature before setContentView; calling it afterwards
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_regist);
        this.isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd",
                false);
        this.account = getIntent().getStringExtra("acc");
        this.verCode = getIntent().getStringExtra("verCode");
        initView();
        // The handler is built on the main thread, so it binds to the main looper and all UI work
        // in handleMessage runs there.
        myHandler = new MyHandler(this);
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        registBtn = (Button) findViewById(R.id.btn_regist);
        eye1Btn = (Button) findViewById(R.id.btn_eye1);
        eye2Btn = (Button) findViewById(R.id.btn_eye2);
        psdEt= (EditText) findViewById(R.id.et_psd);
        againPsdEt= (EditText) findViewById(R.id.et_psd_again);

        backBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        eye1Btn.setOnClickListener(this);
        eye2Btn.setOnClickListener(this);
    }

    /**
     * Posts the sign-up on a new thread. On status "success" it copies the returned user fields
     * into RunStatus.userInfo and then starts the login chain. Otherwise it reports
     * MSG_REGIST_FAIL with the server code, with -2 for a malformed reply, or with -1 for an empty
     * reply.
     */
    private void regist() {
        new Thread() {

            public void run() {
                super.run();
                String str;
                HashMap<String, String> map=new HashMap<String, String>();
                map.put("user", account);
                map.put("password", psd);
                map.put("captcha", verCode);
                map.put("company_id", "3");
                str = HttpsUtils.sendPostResquest(RegistActivity.this, "/iot/signup", map,
                        "UTF-8");
                // A null or empty response skips parsing and reports arg1 -1 (the final else).
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            String stringstatus = jsonObject.getString("status");
                            if ("success".equals(stringstatus)) {
                                // getJSONObject throws when "user" is missing. The JSONException
                                // catch then turns that into arg1 -2.
                                JSONObject userobject = jsonObject
                                        .getJSONObject("user");
                                if (userobject.has("id")) {
                                    RunStatus.userInfo.id = userobject.getInt("id");
                                }
                                if (userobject.has("mobile")) {
                                    RunStatus.userInfo.account = userobject
                                            .getString("mobile");
                                    // Account and email are overwritten with null in storage when
                                    // the reply lacks them, while city is only written when
                                    // present.
                                    SpUtils.setAccount(RegistActivity.this,RunStatus.userInfo.account);
                                } else {
                                    SpUtils.setAccount(RegistActivity.this,null);
                                }
                                if (userobject.has("city")) {
                                    RunStatus.userInfo.city = userobject
                                            .getString("city");
                                    SpUtils.setCity(RegistActivity.this,RunStatus.userInfo.city);
                                }
                                if (userobject.has("email")) {
                                    RunStatus.userInfo.email = userobject
                                            .getString("email");
                                    SpUtils.setEmail(RegistActivity.this,RunStatus.userInfo.email);
                                } else {
                                    SpUtils.setEmail(RegistActivity.this,null);
                                }
                                if (userobject.has("device_count")) {
                                    RunStatus.userInfo.deviceCount = userobject
                                            .getInt("device_count");
                                }
                                if (userobject.has("allowshare")) {
                                    RunStatus.userInfo.allowshare = userobject
                                            .getBoolean("allowshare");
                                }
                                if (userobject.has("user_devices")) {
                                    JSONArray jsonArray=userobject.getJSONArray("user_devices");

                                    HttpsUtils.parseUserdevicelist(RegistActivity.this,jsonArray);
                                }
                                // Runs getExtraInfo and then LoginThread one after the other on
                                // their own thread. Both make blocking network calls, and
                                // LoginThread's result reaches the UI only through the handler.
                                new Thread() {
                                    public void run() {
                                        super.run();
                                        getExtraInfo();
                                        LoginThread(account, psd);
                                    }
                                }.start();
                            } else if (jsonObject.has("code")) {
                                // The code arrives as a string and is parsed to int. A non-numeric
                                // value throws NumberFormatException, which the generic catch
                                // below maps to -2.
                                int code = Integer.valueOf(jsonObject.getString("code"));

                                Message msg = new Message();
                                msg.what = MSG_REGIST_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                            } else {
                                MyLog.e(TAG, "https请求为返回code字段");
                                Message msg = new Message();
                                msg.what = MSG_REGIST_FAIL;
                                msg.arg1 = -2;
                                mySendMessage(msg);
                            }
                        } else {
                            MyLog.e(TAG, "https请求为返回status字段");
                            Message msg = new Message();
                            msg.what = MSG_REGIST_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.arg1 = -1;
                    msg.what = MSG_REGIST_FAIL;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Same flow as regist, but it sends new_password instead of password. A missing "user" object
     * is tolerated, and on success it goes straight to LoginThread without calling getExtraInfo.
     */
    private void forgetPsd() {
        new Thread() {

            public void run() {
                super.run();
                String str;
                HashMap<String, String> map=new HashMap<String, String>();
                map.put("user", account);
                map.put("new_password", psd);
                map.put("captcha", verCode);
                str = HttpsUtils.sendPostResquest(RegistActivity.this, "/iot/forget_pwd", map,
                        "UTF-8");
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            String stringstatus = jsonObject.getString("status");
                            if ("success".equals(stringstatus)) {
                                // Unlike the sign-up reply, the user object here is optional.
                                // Without it, nothing in RunStatus.userInfo changes before login.
                                if(jsonObject.has("user")){
                                    JSONObject userobject = jsonObject
                                            .getJSONObject("user");
                                    if (userobject.has("id")) {
                                        RunStatus.userInfo.id = userobject.getInt("id");
                                    }
                                    if (userobject.has("mobile")) {
                                        RunStatus.userInfo.account = userobject
                                                .getString("mobile");
                                        SpUtils.setAccount(RegistActivity.this,RunStatus.userInfo.account);
                                    } else {
                                        SpUtils.setAccount(RegistActivity.this,null);
                                    }
                                    if (userobject.has("city")) {
                                        RunStatus.userInfo.city = userobject
                                                .getString("city");
                                        SpUtils.setCity(RegistActivity.this,RunStatus.userInfo.city);
                                    }
                                    if (userobject.has("email")) {
                                        RunStatus.userInfo.email = userobject
                                                .getString("email");
                                        SpUtils.setEmail(RegistActivity.this,RunStatus.userInfo.email);
                                    } else {
                                        SpUtils.setEmail(RegistActivity.this,null);
                                    }
                                    if (userobject.has("device_count")) {
                                        RunStatus.userInfo.deviceCount = userobject
                                                .getInt("device_count");
                                    }
                                    if (userobject.has("allowshare")) {
                                        RunStatus.userInfo.allowshare = userobject
                                                .getBoolean("allowshare");
                                    }
                                    if (userobject.has("user_devices")) {
                                        JSONArray jsonArray=userobject.getJSONArray("user_devices");

                                        HttpsUtils.parseUserdevicelist(RegistActivity.this,jsonArray);
                                    }
                                }

                                new Thread() {

                                    public void run() {
                                        super.run();
                                        LoginThread(account, psd);
                                    }
                                }.start();
                            } else if (jsonObject.has("code")) {
                                // Same parsing as in regist: a non-numeric code becomes arg1 -2
                                // through the generic catch.
                                int code = Integer.valueOf(jsonObject.getString("code"));


                                Message msg = new Message();
                                msg.what = MSG_REGIST_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                            } else {
                                MyLog.e(TAG, "https请求为返回code字段");
                                Message msg = new Message();
                                msg.what = MSG_REGIST_FAIL;
                                msg.arg1 = -2;
                                mySendMessage(msg);
                            }
                        } else {
                            MyLog.e(TAG, "https请求为返回status字段");
                            Message msg = new Message();
                            msg.what = MSG_REGIST_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.arg1 = -1;
                    msg.what = MSG_REGIST_FAIL;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Linear scan of the device beans that LoginThread builds just before the Tuya login. For
     * example, beans with home ids 10 and 20 give true for 20 and false for 30.
     */
    private boolean isActivieHomeId(long homeId){
        boolean result=false;
        for (TuyaHjjdDevBean tuyaHjjdDevBean:RunStatus.userInfo.tuyaHjjdDevBeans) {
            if(tuyaHjjdDevBean.tuyaHomeId==homeId){
                result=true;
                break;
            }
        }
        return result;
    }

    /**
     * 登录
     */
    private void LoginThread(String acc, String psd) {
        // A freshly obtained Message has what == 0. It stays 0 on the success path, so the check
        // at the end sends nothing and the result comes from the Tuya callbacks instead.
        Message msg = Message.obtain();
        try {
            String str;
            HashMap<String, String> map=new HashMap<String, String>();
            // With a null account the "user" key is left out of the request entirely.
            if (acc != null) {
                map.put("user", acc);
            }
            map.put("password", psd);
            map.put("push", "2");
            map.put("company_id", "3");
            map.put("platform_id", "1");
            // Produces a string of the form MANUFACTURER:MODEL:Android RELEASE, built from the
            // device's Build fields.
            map.put("info", Build.MANUFACTURER + ":" + Build.MODEL
                    + ":" + "Android " + Build.VERSION.RELEASE);
            str = HttpsUtils.sendPostResquest(RegistActivity.this, "/iot/login", map,
                    "UTF-8");
            MyLog.i(TAG, "str length-->" + (str != null ? str.length() : 0));
            // Remains null when the response is empty, lacks "status" or fails to parse. That
            // falls to the final else and yields arg1 -2.
            String stringstatus = null;
            if (str != null && str.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // getString throws when "status" is absent. The inner catch swallows the
                    // exception, leaving stringstatus null.
                    stringstatus = jsonObject.getString("status");
                    if ("success".equals(stringstatus)) {
                        JSONObject userobject = jsonObject
                                .getJSONObject("user");
                        if (userobject.has("id")) {
                            RunStatus.userInfo.id = userobject.getInt("id");
                        }
                        if (userobject.has("mobile")) {
                            RunStatus.userInfo.account = userobject
                                    .getString("mobile");
                        }
                        if (userobject.has("city")) {
                            RunStatus.userInfo.city = userobject
                                    .getString("city");
                        }
                        if (userobject.has("email")) {
                            RunStatus.userInfo.email = userobject
                                    .getString("email");
                        }
                        if (userobject.has("device_count")) {
                            RunStatus.userInfo.deviceCount = userobject
                                    .getInt("device_count");
                        }
                        if (userobject.has("allow_share")) {
                            RunStatus.userInfo.allowshare = userobject
                                    .getBoolean("allow_share");
                        }
                        if (userobject.has("user_devices")) {
                            JSONArray jsonArray=userobject.getJSONArray("user_devices");

                            HttpsUtils.parseUserdevicelist(RegistActivity.this,jsonArray);

                        }

                        // Only the presence of "event" matters; its value is never read.
                        if (userobject.has("event")) {
                            RunStatus.userInfo.hasNewShare = true;
                        } else {
                            RunStatus.userInfo.hasNewShare = false;
                        }
                        if (userobject.has("token")) {
                            RunStatus.userInfo.loginToken = userobject.getString("token");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only a successful /iot/login continues to the extra-info request, and only a
            // successful extra-info reply leads to the Tuya login.
            if ("success".equals(stringstatus)) {
                HashMap<String, String> map2=new HashMap<String, String>();
                map2.put("type", "tuya");
                String strExtraInfoGet = HttpsUtils
                        .sendPostResquest(RegistActivity.this, "/iot/extra_info_get", map2,
                                "UTF-8");
                MyLog.i(TAG, "strExtraInfoGet length-->" + (strExtraInfoGet != null ? strExtraInfoGet.length() : 0));
                if (strExtraInfoGet != null && strExtraInfoGet.length() > 0) {
                    // JSON errors from here on are not caught locally. The outer catch turns them
                    // into MSG_REGIST_FAIL with arg1 -2.
                    JSONObject jsonObject = new JSONObject(strExtraInfoGet);
                    String statusss = jsonObject.getString("status");
                    if ("success".equals(statusss)) {
                        RunStatus.userInfo.tuyaAcc = jsonObject.getString("tuya_user");
                        RunStatus.userInfo.tuyaPsd = jsonObject.getString("tuya_pwd");

                        // The device list is replaced rather than appended on each login.
                        // isActivieHomeId later reads this new list from the Tuya callback.
                        RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("devicelist");
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            TuyaHjjdDevBean tuyaHjjdDevBean = new TuyaHjjdDevBean();
                            tuyaHjjdDevBean.sn = jsonArray.getJSONObject(i).getString("sn");
                            // isNull is true both for a missing key and for a JSON null, and
                            // either case stores a null device id.
                            if (!jsonArray.getJSONObject(i).isNull("tuya_device")) {
                                tuyaHjjdDevBean.tuyaDevId = jsonArray.getJSONObject(i).getString("tuya_device");
                            } else {
                                tuyaHjjdDevBean.tuyaDevId = null;
                            }
                            // Three cases: key missing sets 0, key present but null leaves the
                            // bean's field untouched, and a present value is read as a long.
                            if (jsonArray.getJSONObject(i).has("tuya_home_id")) {
                                if (!jsonArray.getJSONObject(i).isNull("tuya_home_id")) {
                                    tuyaHjjdDevBean.tuyaHomeId = jsonArray.getJSONObject(i).getLong("tuya_home_id");
                                }
                            } else {
                                tuyaHjjdDevBean.tuyaHomeId = 0;
                            }
                            // getInt throws when "tuya_rotation_angle" is missing or not numeric.
                            // That aborts the whole login, which ends in arg1 -2.
                            tuyaHjjdDevBean.angle=jsonArray.getJSONObject(i).getInt("tuya_rotation_angle");

                            MyLog.i("tuyaDevId", TAG + "\t\t" + "bean.sn" + tuyaHjjdDevBean.sn + "\t\t" + "tuyaDevId-->" + tuyaHjjdDevBean.tuyaDevId);
                            RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaHjjdDevBean);
                        }

                        // The Tuya credentials are persisted before the SDK login, so they are
                        // stored even if that login fails.
                        SpUtils.setTuyaAcc(RegistActivity.this, RunStatus.userInfo.tuyaAcc);
                        SpUtils.setTuyaPsd(RegistActivity.this, RunStatus.userInfo.tuyaPsd);
                        //登录涂鸦
                        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc,
                                RunStatus.userInfo.tuyaPsd, false, new IUidLoginCallback() {
                                    @Override
                                    public void onSuccess(User user, long homeId) {
                                        MyLog.i(TAG, "tuya homeId=" + homeId);
                                        // A currentHomeId of 0 means no home has been chosen yet,
                                        // so the home list is queried. Otherwise success is
                                        // reported at once.
                                        if (RunStatus.currentHomeId == 0) {
                                            //设置当前家庭ID
                                            TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
                                                @Override
                                                public void onSuccess(List<HomeBean> homeBeans) {
                                                    // Any home whose id matches a device bean becomes
                                                    // current, and a later match overwrites an earlier
                                                    // one. A non-matching home with status 2 is
                                                    // dismissed. The home-detail result is not used on
                                                    // success.
                                                    for (HomeBean bean : homeBeans) {
                                                        if (isActivieHomeId(bean.getHomeId())) {
                                                            RunStatus.currentHomeId = bean.getHomeId();
                                                            TuyaHomeSdk.newHomeInstance(bean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
                                                                @Override
                                                                public void onSuccess(HomeBean bean) {

                                                                }

                                                                @Override
                                                                public void onError(String errorCode, String errorMsg) {
                                                                    MyLog.e(TAG,"TUYA 获取家庭详细信息失败！！！！errorCode="+errorCode+",error="+errorMsg);
                                                                }
                                                            });
                                                        } else {
                                                            if (bean.getHomeStatus() == 2) {
                                                                TuyaHomeSdk.newHomeInstance(bean.getHomeId()).dismissHome(new IResultCallback() {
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

                                                    // Success is posted right after the loop, without
                                                    // waiting for the detail or dismiss callbacks
                                                    // started inside it.
                                                    mySendEmptyMessage(MSG_REGIST_SUC);
                                                }

                                                @Override
                                                public void onError(String s, String s1) {
                                                    MyLog.e(TAG,"TUYA 获取家庭列表失败！！！！errorCode="+s+",error="+s1);
                                                    //不管获取家庭列表成功与否，直接返回APP登录成功
                                                    mySendEmptyMessage(MSG_REGIST_SUC);
                                                }
                                            });
                                        } else {
                                            mySendEmptyMessage(MSG_REGIST_SUC);
                                        }
                                    }

                                    @Override
                                    public void onError(String code, String error) {
                                        MyLog.e(TAG, "tuya 注册失败，错误码 code:" + code + ",错误信息：" + error);
                                        // For code "103" the SDK's own error text is shown. Any
                                        // other code shows the generic third-party-login string.
                                        // Either way registDialog is forced to go to
                                        // LoginActivity.
                                        if (code.equals("103")) {
                                            Message msg2 = new Message();
                                            msg2.what = MSG_TUYA_ERROR_SUC;
                                            msg2.obj = error;
                                            mySendMessage(msg2);
                                        } else {
                                            mySendEmptyMessage(MSG_TUYA_ERROR_SUC);
                                        }
                                    }
                                });
                    } else {
                        // Sent without arg1, so MyHandler passes 0 to ErrorCode.getHttpErrorString
                        // and registDialog.
                        mySendEmptyMessage(MSG_REGIST_FAIL);
                    }
                } else {
                    mySendEmptyMessage(MSG_REGIST_FAIL);
                }
            } else if ("failure".equals(stringstatus)) {
                int code;
                // The response is parsed again here. A failure at this point is outside the inner
                // try and reaches the outer catch.
                JSONObject jsonObject = new JSONObject(str);
                try {
                    // A missing or non-integer "code" falls into the catch and gives -2 instead of
                    // a server code.
                    code = jsonObject.getInt("code");
                    msg.what = MSG_REGIST_FAIL;
                    msg.arg1 = code;
                } catch (Exception e) {
                    msg.what = MSG_REGIST_FAIL;
                    msg.arg1 = -2;
                }
            } else {
                msg.what = MSG_REGIST_FAIL;
                msg.arg1 = -2;
            }
        } catch (Exception e) {
            msg.what = MSG_REGIST_FAIL;
            msg.arg1 = -2;
            e.printStackTrace();
        }
        // Skips sending when no branch set what, which is the success path handed off to the Tuya
        // callbacks.
        if (msg.what != 0) {
            mySendMessage(msg);
        }
    }

    /**
     * 获取第三方信息
     */
    private void getExtraInfo() {
        // Requests the Tuya extra info once right after sign-up. Only the response length is
        // logged and the body is discarded; LoginThread fetches it again and parses it.
        HashMap<String, String> map2=new HashMap<String, String>();
        map2.put("type", "tuya");

        String strExtraInfoGet = HttpsUtils
                .sendPostResquest(RegistActivity.this, "/iot/extra_info_get", map2,
                        "UTF-8");
        MyLog.i(TAG, "注册成功后 - strExtraInfoGet length = " + (strExtraInfoGet != null ? strExtraInfoGet.length() : 0));
    }

    /**
     * The null check drops messages from background threads that finish after onDestroy has
     * cleared the handler.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Same guard as mySendMessage, for messages that carry only a what code.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "onDestroy");
        // The waiting dialog is closed here too, because a request still running at destroy will
        // never reach the handler.
        dismissWaitingDialog();
        if (myHandler != null) {
            // Clears queued messages before dropping the reference, so nothing already posted is
            // handled against a finishing activity.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * 静态handler类防止内存泄漏
     */
    private static class MyHandler extends Handler {

        //持有弱引用RegistActivity,GC回收时会被回收掉
        private WeakReference<RegistActivity> activityRef = null;

        public MyHandler(RegistActivity activity) {
            // Holding only a weak reference lets the activity be collected while a background
            // request is still running.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            //引用RegistActivity为空时结束handleMessage()
            if (activityRef.get() == null) {
                return;
            }
            // The waiting dialog opened on click is dismissed for every message type before the
            // outcome is handled.
            activityRef.get().dismissWaitingDialog();
            switch (msg.what) {
                case MSG_TUYA_ERROR_SUC:
                    if (msg.obj != null) {
                        // Passing true makes the OK button go to LoginActivity whatever the code.
                        activityRef.get().registDialog(String.valueOf(msg.obj), 0, true);
                    } else {
                        activityRef.get().registDialog(activityRef.get().getString(R.string.third_login_failed), 0, true);
                    }
                    break;

                case MSG_REGIST_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    RunStatus.isLoginStatus = true;
                    // The password is stored only here, after the server login and the Tuya step
                    // have both reported success.
                    RunStatus.userInfo.psd = activityRef.get().psd;
                    SpUtils.setPsd(activityRef.get(),activityRef.get().psd);
                    SpUtils.setLoginStatus(activityRef.get(),true);

                    // The entered account is classified by Utils.isEmailAddr and stored as either
                    // the email or the phone account.
                    if (Utils.isEmailAddr(activityRef.get().account)) {
                        RunStatus.userInfo.email = activityRef.get().account;
                        SpUtils.setEmail(activityRef.get(),activityRef.get().account);
                        MyLog.i(activityRef.get().TAG, "登录MQTT服务器 email = " + RunStatus.userInfo.email);
                    } else {
                        RunStatus.userInfo.account = activityRef.get().account;
                        SpUtils.setAccount(activityRef.get(),activityRef.get().account);
                        MyLog.i(activityRef.get().TAG, "登录MQTT服务器 account = " + RunStatus.userInfo.account);
                    }
                    PushHelpUtils.InitializePush(activityRef.get());
                    // Starts MQTT with the account when not connected; otherwise it re-registers
                    // on the existing connection.
                    if (!MqttManager.getInstance().isConnected()) {
                        MqttManager.getInstance().init(activityRef.get().account);
                    } else {
                        MqttManager.getInstance().register();
                    }

                    // Resets the four verification-code fields in RunStatus for both the sign-up
                    // and the forgot-password flows once login succeeds.
                    RunStatus.timeObtainCode = 0;
                    RunStatus.accountCode = null;
                    RunStatus.timeObtainCodeForget = 0;
                    RunStatus.accountCodeForget = null;

                    MainFragmentActivity.startThisActivity(activityRef.get(), null, false,-1,false);
                    activityRef.get().finish();
                    break;

                case MSG_REGIST_FAIL:
                    // arg1 drives both the error text and the navigation choice in registDialog.
                    // For example, -1 and -2 show their mapped text and leave the user on this
                    // screen.
                    activityRef.get().registDialog(ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1),
                            msg.arg1,
                            false);
                    break;
            }
        }
    }

    /**
     * 点击返回按键
     */
    @Override
    public void onBackPressed() {
        // The back key behaves like the back button and returns to the code-entry screen instead
        // of simply closing.
        doBack();
    }

    /**
     * 实现返回上一个界面
     */
    private void doBack() {
        // Reopens the code-entry screen with the same mode, account and code, so its state can be
        // restored.
        RegistInputVerCodeActivity.startActivity(
                this, isFromForgotPsd, account, verCode);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                doBack();
                break;
            case R.id.btn_eye1:
                // The check compares against the visible-password variation alone, which is
                // exactly what the else branch sets. Any other input type switches the field to
                // visible.
                if(psdEt.getInputType()==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    psdEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    eye1Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                }else{
                    psdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye1Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_eye2:
                if(againPsdEt.getInputType()==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    againPsdEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    eye2Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                }else{
                    againPsdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye2Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_regist:
                // Nothing is validated or sent while offline; only a toast is shown.
                if (Utils.IsHaveInternet(RegistActivity.this)) {
                    psd = psdEt.getText().toString();
                    String rePsd = againPsdEt.getText().toString();
                    // The two fields are compared first. For example, "abc123" against "abc124"
                    // shows the mismatch toast before the format is checked.
                    if (psd != null && rePsd != null && !psd.equals(rePsd)) {
                        showToast(RegistActivity.this,getString(R.string.new_pas_error));
                    } else if (psd == null || rePsd == null) {
                        showToast(RegistActivity.this, getString(R.string.enter_pass));
                    } else {
                        // \w allows letters, digits and underscore, 6 to 16 characters. For
                        // example, "abc12" (5 characters) is rejected, while "abc_123" is
                        // accepted.
                        if (!psd.matches("^\\w{6,16}$")) {
                            showToast(RegistActivity.this,getString(R.string.match_pass));
                        } else {
                            // Shown before the request starts. MyHandler dismisses it on whichever
                            // message arrives first.
                            showWaitingDialog();
                            if (isFromForgotPsd) {
                                forgetPsd();
                            } else {
                                regist();
                            }
                        }
                    }
                } else {
                    showToast(RegistActivity.this, getString(R.string.net_unavailable));
                }
                break;
        }
    }

    /**
     * 显示失败弹窗
     *
     * @param code
     * @param isForceLoginActivity 是否强制进入LoginActivity
     */
    private void registDialog(String msg, final int code, final boolean isForceLoginActivity) {
        // Any dialog already showing is cancelled, so at most one failure dialog exists at a time.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(RegistActivity.this,
                    getString(R.string.tip),
                    msg,
                    getString(R.string.ok),
                    new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            // Code 1 or the force flag goes to LoginActivity, and codes 51 and 52
                            // go to the code-entry screen. Any other code causes no navigation.
                            if (code == 1 ||
                                    isForceLoginActivity) {
                                Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
                                RegistActivity.this.startActivity(intent);
                                RegistActivity.this.finish();
                            } else if (code == 51 ||
                                    code == 52) {
                                Intent intent = new Intent(RegistActivity.this, RegistInputVerCodeActivity.class);
                                RegistActivity.this.startActivity(intent);
                                RegistActivity.this.finish();
                            }
                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                // The dialog cannot be closed by tapping outside or by back, so the user must
                // press OK and take the navigation above.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        }
    }
}
