/*
 * Runs the Wi-Fi pairing screen for a lock: it starts a Tuya SDK activation (AP, EZ or camera QR
 * mode, chosen by the "hotspotWifi" extra), shows a countdown and a frame animation, and then
 * drives binding through the handler. Each step posts the next message to MyHadler. Activation
 * success leads to a share-list lookup, which leads to renaming the device and reading its
 * rotation angle. That leads to adding family members and uploading the ids to the server, then to
 * a success dialog. Any failure, or the countdown running out, ends in the timeout dialog. Network
 * calls run on plain threads, and results are passed back through the shared fields and handler
 * messages.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.AnimationsContainer;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Extras read in onCreate decide the path. "networkBlNo" skips activation and starts binding with
 * a device id from the intent. "networkBl" resolves the gateway serial from the lock's address.
 * "gw" is then preferred over the lock address in every server lookup and upload.
 */
public class DeviceGwSearchModeActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = DeviceGwSearchModeActivity.class.getSimpleName();

    /**
     * Views are looked up once in initView, so they must not be touched before onCreate has run
     * it.
     */
    private Button backBtn = null;
    private ImageView searchBicImage = null;
    private RelativeLayout findRl = null;
    private TextView timeTv = null, tipTv = null;
    /**
     * strSsid and strPassword feed every activator. mToken is used only in AP mode and mTokerQR
     * only in QR or BT mode. When gw is non-empty, the share lookups use it instead of the lock
     * address, and an extra upload is made under its name.
     */
    private String strSsid = null, strPassword = null, gw = null, mToken, mTokerQR = null;
    private AnimationsContainer.FramesSequenceAnimation animation;

    private MyHadler myHadler = null;
    /**
     * Countdown state shown as "MM:SS". With 2 and 60, the first tick shows 02:59. Each minute
     * block lasts 59 one-second delays, so the timeout fires about 177 seconds after start, and
     * ":00" is never displayed.
     */
    private long mMin = 2, mSecond = 60;
    /**
     * Counts binding retries from MSG_DEV_REGIST_FAIL. When it reaches 10, retries stop and the
     * timeout dialog follows. The countdown also sets it to 10 when time runs out.
     */
    private int retryCount = 0;
    private boolean onClickbool = true;
    /**
     * Copied from the intent. Only when it and gwDeviceis are both true are the users from the
     * share list added as auto-accepting Tuya family members.
     */
    private boolean gwTuyaDeviceNo = false;
    /**
     * Set by getIsGwOrLockShare: true when the server's "userlist" for the device is non-empty.
     */
    private boolean gwDeviceis = false;
    /**
     * deviceUser and shareUsers both receive each "userlist" entry. deviceUser is trimmed as
     * members are added, and shareUsers is used for the MQTT notices. shareDevice holds the
     * mobiles and emails from "reqlist".
     */
    private ArrayList<String> deviceUser = null, shareUsers = null, shareDevice = null;
    /**
     * Filled by setTuyaBen on activation, or from the intent when networkBlNo is set. The home id
     * comes from RunStatus.currentHomeId in both cases, and binding only proceeds while it is
     * above zero.
     */
    private String tuyaDevId = null;
    private long tuyaHomeId = 0;
    /**
     * blTuyaFamily becomes true after the first auto-accepted member removes its entry from
     * deviceUser; later removals then shift their index down by one.
     */
    private boolean blTuyaFamily = false, networkBl = false, networkBlNo = false;
    /**
     * One of the REQ_CODE_* values, default 0. Any value outside those four starts no activator,
     * so only the countdown timeout can end the screen.
     */
    private int hotspotWifi;
    private ITuyaActivator mTuyaActivator;
    private ITuyaCameraDevActivator mTuyaActivatorQR;
    private LockDevice lockDevice;
    /**
     * A single dialog slot shared by the success and timeout dialogs, so that showing one first
     * dismisses the other.
     */
    private Dialog dialog = null;

    /**
     * Request codes carried in "hotspotWifi" that select the pairing mode in initView. QR and BT
     * share the camera QR activator.
     */
    private static final int REQ_CODE_AP   = 1000;
    private static final int REQ_CODE_EZ   = 1001;
    private static final int REQ_CODE_QR   = 1002;
    private static final int REQ_CODE_BT   = 1003;

    /**
     * Handler message codes. MSG_DEV_REGIST_SUC is not handled in handleMessage's switch, and
     * MSG_UPDATE_TIEM is the countdown tick.
     */
    private static final int MSG_DEV_REGIST_FAIL = 1;
    private static final int MSG_DEV_REGIST_SUC = 2;
    private static final int MSG_DEV_BIND_SUC = 3;
    private static final int MSG_UPDATE_TIEM = 4;
    private static final int MSG_NOTIFICATION_TIEM = 5;
    private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 6;
    private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 7;
    private static final int MSG_UPLOAD_ADDITIONAL = 8;
    private static final int MSG_SUC_AND_FINISH = 9;
    private static final int MSG_SUC_SHARE_USER_LIST = 10;

    /**
     * Rotation angle reported by the device API; it stays -1 until the response has been parsed in
     * getTuyaRotateAngel.
     */
    private int tuyaAngle = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e(TAG, "---onCreate");
        setContentView(R.layout.activity_gw_search_mode);
        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        mTokerQR = getIntent().getStringExtra("mTokerQR");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        networkBlNo = getIntent().getBooleanExtra("networkBlNo", false);
        mToken = getIntent().getStringExtra("mToken");
        if (networkBlNo) {
            tuyaDevId = getIntent().getStringExtra("tuYaDeviceId");
            // The device was activated before this screen opened, so only its id and the current
            // home are needed to go straight to binding.
            tuyaHomeId = RunStatus.currentHomeId;
        }
        // Created on the main thread, so every message is handled on the UI thread; that is why
        // each network step in the handler spawns its own thread.
        myHadler = new MyHadler(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "---onDestroy");
        stopAnimation();
        if (null != myHadler) {
            // Drops pending ticks and delayed steps. Nulling the field makes mySendEmptyMessage
            // and the myHadler != null guards skip any later posts from callbacks still in flight.
            myHadler.removeCallbacksAndMessages(null);
            myHadler = null;
        }
        // Activators are stopped here so that an activation still running cannot call back into a
        // finished activity.
        if (null != mTuyaActivator)
            mTuyaActivator.onDestroy();
        if (null != mTuyaActivatorQR)
            mTuyaActivatorQR.onDestroy();
        if (deviceUser != null) {
            deviceUser.clear();
            deviceUser = null;
        }
        if (shareUsers != null) {
            shareUsers.clear();
            shareUsers = null;
        }
        if (shareDevice != null) {
            shareDevice.clear();
            shareDevice = null;
        }
        // Dismissed here so that the window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        MyLog.e(TAG, "---onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        MyLog.e(TAG, "---onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyLog.e(TAG, "---onRestart");
    }

    @Override
    protected void onPause() {
        MyLog.e(TAG, "---onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyLog.e(TAG, "---onResume");
        super.onResume();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        searchBicImage = findViewById(R.id.image_search_bic);
        findRl = findViewById(R.id.rl_find);
        timeTv = findViewById(R.id.tv_time);
        tipTv = findViewById(R.id.tv_search_tic);
        tipTv.setText(R.string.config_network);

        // Built only once; startAnimation and stopAnimation dereference it without a null check,
        // so this must run before either of them.
        if (null == animation) {
            animation = AnimationsContainer.getInstance(R.array.gw_search, 15).createProgressDialogAnim(searchBicImage);
        }
        findRl.setVisibility(View.VISIBLE);
        setImageSearchWH(searchBicImage);

        startAnimation();

        // Sent before any activation starts, so the countdown runs even when no activator is
        // started or the token is missing.
        mySendEmptyMessage(MSG_UPDATE_TIEM);
        MyLog.i(TAG, "hotspotWifi = " + hotspotWifi);
        // AP mode needs the token passed in the intent. When it is null nothing starts, and the
        // screen ends only by timeout.
        if (0 != hotspotWifi && REQ_CODE_AP == hotspotWifi) {
            if (null != mToken) {
                setNetwork(mToken, REQ_CODE_AP);
            } else
                MyLog.i(TAG, "热点配网Toke获取失败");
        } else if (REQ_CODE_EZ == hotspotWifi) {
            final long homeId = RunStatus.currentHomeId;

            // EZ mode asks the SDK for a token bound to the current home and starts activation
            // only from the success callback; a token failure goes straight to the timeout dialog.
            TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {

                @Override
                public void onSuccess(String token) {
                    setNetwork(token, REQ_CODE_EZ);
                }

                @Override
                public void onFailure(String s, String s1) {
                    MyLog.e(TAG, "errorCode=" + s + "\t\terrorMsg=" + s1 + "\t\thomeId = " + homeId);
                    mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                }

            });
        } else if (REQ_CODE_QR == hotspotWifi || REQ_CODE_BT == hotspotWifi) {
            // The 5000 ms delay matches setTuyaBen, so an already activated device and a freshly
            // activated one enter binding the same way.
            if (networkBlNo) {
                if (myHadler != null)
                    myHadler.sendEmptyMessageDelayed(MSG_SUC_SHARE_USER_LIST, 5000);
            } else
                setNetworkQR(this, strSsid, strPassword, mTokerQR, 100);
        }

        backBtn.setOnClickListener(this);

        // The lists are created only here; handler and network code treat them as possibly null,
        // because onDestroy clears and nulls them.
        deviceUser = new ArrayList<>();
        shareUsers = new ArrayList<>();
        shareDevice = new ArrayList<>();

        if (networkBl) {
            // lockDevice must be non-null here. The result may be null when no device matches, and
            // then the lock address is used for the server lookups.
            gw = getGwAddress(lockDevice.getDeviceAddr());
        }
    }

    private String getGwAddress(String mac) {
        String mac_ = null;

        // Linear scan of the cached user devices. It returns the bound gateway serial of the first
        // device whose address equals mac, or null.
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (mac.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                mac_ = RunStatus.userInfo.devices.get(i).getBoundGwSn();
                MyLog.i(TAG, "获取到网关地址：" + RunStatus.userInfo.devices.get(i).getAddr());
                break;
            }
        }

        return mac_;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * Starts classs with one boolean extra under the given key.
     */
    private void setIntentStart(Class classs, boolean hap, String key) {
        Intent intent_ = new Intent(this, classs);
        intent_.putExtra(key, hap);
        startActivity(intent_);
    }

    /**
     * Common landing point for AP, EZ and QR success. Delaying MSG_SUC_SHARE_USER_LIST by 5000 ms
     * leaves a gap between activation and the first server lookups.
     */
    private void setTuyaBen(DeviceBean devResp) {
        tuyaDevId = devResp.getDevId();
        tuyaHomeId = RunStatus.currentHomeId;/*TUYA缓存中的当前家庭Id*/
        MyLog.i(TAG, "tuyaDevId-->" + tuyaDevId + " tuyaExampleDevBean.tuyaHomeId-->" + tuyaHomeId + " tuyaExampleDevBean.sn-->" + RunStatus.currentLock.getDeviceAddr());
        if (myHadler != null)
            myHadler.sendEmptyMessageDelayed(MSG_SUC_SHARE_USER_LIST, 5000);
    }

    /**
     * Builds the camera QR activator with the intent's token. Unlike setNetwork, this success
     * callback binds the device without a product id check.
     */
    private void setNetworkQR(Context context, String ssid, String password, String token, long timeOut) {
        MyLog.e(TAG, "setNetwork -- hotspotWifi = " + hotspotWifi);
        TuyaCameraActivatorBuilder builder = new TuyaCameraActivatorBuilder().setContext(context).setSsid(ssid)
                .setPassword(password).setToken(token).setTimeOut(timeOut)
                .setListener(new ITuyaSmartCameraActivatorListener() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        MyLog.i(TAG, "Activate errorCode -->" + errorCode + " error-->" + errorMsg);
                        // Any activation error skips retries and shows the timeout dialog after
                        // 500 ms.
                        if (myHadler != null)
                            myHadler.sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        MyLog.i(TAG, "Activate success");
                        setTuyaBen(devResp);
                    }

                    @Override
                    public void onQRCodeSuccess(String qrcodeUrl) {

                    }
                });

        // Kept in a field so that onDestroy can stop it.
        mTuyaActivatorQR = TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
        mTuyaActivatorQR.start();
    }

    /**
     * tag selects the mode: 0 or REQ_CODE_EZ gives EZ through newMultiActivator, and any other
     * non-zero value gives AP through newActivator. For example, 1000 gives AP and 1001 gives EZ.
     */
    private void setNetwork(String token, int tag) {
        MyLog.e(TAG, "setNetwork -- hotspotWifi = " + tag);

        ActivatorBuilder builder = new ActivatorBuilder().setSsid(strSsid).setContext(this)
                .setPassword(strPassword).setTimeOut(100).setToken(token)
                .setListener(new ITuyaSmartActivatorListener() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        MyLog.i(TAG, "Activate errorCode -->" + errorCode + " error-->" + errorMsg);
                        if (myHadler != null)
                            myHadler.sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        MyLog.i(TAG, "Activate success --- " + devResp.getDevId() + " name = " + devResp.name + " devResp.getMac() = " + devResp.getMac() + " devResp.getOwnerId() = " + devResp.getOwnerId() + " 设备类型缩写 = " + devResp.getProductBean().getCategory() + " 产品 ID = " + devResp.getProductId());
                        MyLog.e(TAG, "涂鸦uuid = " + devResp.getUuid() + " devResp.getUiName = " + devResp.getUiName());
                        //只绑定支持的产品
                        if (isProductId(devResp.getProductId())) {
                            setTuyaBen(devResp);
                        }
                    }

                    @Override
                    public void onStep(String step, Object data) {
                        MyLog.i(TAG, step + " --> " + data.toString());
                    }
                });

        if (tag != 0 && REQ_CODE_EZ != tag) {
            builder.setActivatorModel(ActivatorModelEnum.TY_AP);
            mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(builder);
        } else {
            builder.setActivatorModel(ActivatorModelEnum.TY_EZ);
            mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newMultiActivator(builder);//一触即连
        }
        mTuyaActivator.start();
    }

    //判断是否为支持的产品 id
    private boolean isProductId(String productId) {
        // Returns true only when productId equals one of the eight configured constants; the first
        // match ends the scan.
        boolean blIsProductId = false;

        String[] ids = {ConstantValue.TUYA_PRODUCTID_1, ConstantValue.TUYA_PRODUCTID_2, ConstantValue.TUYA_PRODUCTID_3, ConstantValue.TUYA_PRODUCTID_4, ConstantValue.TUYA_PRODUCTID_5, ConstantValue.TUYA_PRODUCTID_6, ConstantValue.TUYA_PRODUCTID_7, ConstantValue.TUYA_PRODUCTID_8};
        for (int i = 0; i < ids.length; i++) {
            if (productId.equals(ids[i])) {
                blIsProductId = true;
                MyLog.i(TAG, "需要的产品id = " + productId);
                break;
            }
        }
        return blIsProductId;
    }

    private void setImageSearchWH(ImageView view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Both ternaries pick min(x, y/2), so the side is m - (m/7)*2 with integer division. On a
        // 1080x2160 screen, m = 1080 and 1080/7 = 154, giving 1080 - 308 = 772 px square.
        int i = (point.x >= point.y / 2 ? point.y / 2 : point.x) - (point.x < point.y / 2 ? point.x : point.y / 2) / 7 * 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = i;
        params.height = i;
        view.setLayoutParams(params);
    }

    private void setImageHotspotWH(ImageView view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The same minimum, reduced by two eighths: 1080 - 135*2 = 810 px wide on 1080x2160. The
        // height is a quarter of the screen height, 540 px there.
        int i = (point.x >= point.y / 2 ? point.y / 2 : point.x) - (point.x < point.y / 2 ? point.x : point.y / 2) / 8 * 2;
        int i2 = point.y / 2 / 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = i;
        params.height = i2;
        view.setLayoutParams(params);
    }

    private void startAnimation() {
        // Stopping first makes repeated calls restart the sequence instead of stacking two runs.
        stopAnimation();
        if (!animation.isRunning())
            animation.start();
    }

    private void stopAnimation() {
        if (animation.isRunning())
            animation.stop();
    }

    private void onClickSetting() {
        // Opens the system Wi-Fi settings only when some activity resolves the intent, so
        // startActivity is never called without a target.
        onClickbool = false;
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        }
    }

    private String getTv(long i) {
        // Pads to two digits for the countdown: 5 becomes "05", while 10 and 59 stay unchanged.
        if (i >= 10) {
            return "" + i;
        } else {
            return "0" + i;
        }
    }

    private void networkSucDialog() {
        // Checked once before posting and again inside the runnable, because the activity may
        // finish between the post and the run.
        if (!this.isFinishing() && !this.isDestroyed()) {
            final DeviceGwSearchModeActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog.cancel();
                            dialog = null;
                        }
                        // The OK button opens the main screen and finishes this one. The dialog
                        // cannot be cancelled, so OK is the only way out.
                        dialog = DialogUtils.get1ButtonDialog(activity, getString(R.string.network_suc), getString(R.string.network_suc_tip), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                            @Override
                            public void onClick() {
                                MainFragmentActivity.startThisActivity(activity, null, false, -1, false);
                                finish();
                            }
                        });
                        if (!dialog.isShowing()) {
                            dialog.show();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                        }
                    }
                }
            });
        }
    }

    private void sucAndFinish() {
        // Clears the shared Bluetooth state before the success dialog appears.
        BluetoothLeClass.getInstance().clear();
        stopAnimation();
        networkSucDialog();
    }

    //通知分享用户有设备被分享
    private void notifyShareUers() {
        // Sends one MQTT notice per user on the server's share list, naming the lock address, so
        // those users learn that the device was re-added.
        for (int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(shareUsers.get(i)), MqttUtils.getContentAppUpdateData(lockDevice.getDeviceAddr()));
        }
    }

    //添加设备前判断是否是分享的设备
    private boolean getIsGwOrLockShare(String gw) {
        boolean blIsShare = false;
        // Makes a blocking HTTPS POST, so it must run off the main thread; the handler always
        // calls it from a new Thread.
        String path = "/iot/share_userlist";
        HashMap<String, String> params = new HashMap<>();
        params.put("device", gw);
        String res = HttpsUtils.sendPostResquest(this, path, params, "UTF-8");
        MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + res);
        // A null or empty response posts MSG_TUYA_DEVICE_CONFIG_FAIL and returns false. A JSON
        // error or a non-success status returns false with no message, which leaves the flow to
        // end when the countdown runs out.
        if (null != res && res.length() > 0) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(res);
                String status = jObj.getString("status");
                if ("success".equals(status)) {
                    JSONArray jArray = jObj.getJSONArray("userlist");
                    // A non-empty list marks the device as shared and copies each entry into both
                    // deviceUser and shareUsers. Either way, the return value comes from the
                    // follow-up share_reqlist lookup.
                    if (null != jArray && jArray.length() > 0) {
                        //分享设备
                        gwDeviceis = true;
                        for (int i = 0; i < jArray.length(); i++) {
                            MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + jArray.getString(i));
                            if (deviceUser != null && shareUsers != null) {
                                deviceUser.add(jArray.getString(i));
                                shareUsers.add(jArray.getString(i));
                            }
                        }
                    } else {
                        //未分享设备
                        gwDeviceis = false;
                    }
                    //继续查询已经分享出去的记录
                    blIsShare = getIsGwOrLockRecord(gw);

                } else {
                    gwDeviceis = false;
                    blIsShare = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //异常错误
            blIsShare = false;
            mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
        }

        return blIsShare;
    }

    //判断是否分享设备给其他用户
    private boolean getIsGwOrLockRecord(String gw) {
        boolean blIsShareRecord = false;
        // Returns true whenever the status is "success", even when "reqlist" is absent or empty;
        // only a true result lets MSG_DEV_BIND_SUC be sent.
        String path = "/iot/share_reqlist";
        HashMap<String, String> params = new HashMap<>();
        params.put("device", gw);
        String res = HttpsUtils.sendPostResquest(this, path, params, "UTF-8");
        MyLog.i(TAG, "PATH_SHARE_REQLIST res = " + res);
        if (null != res && res.length() > 0) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(res);

                if (jObj.has("status")) {
                    String status = jObj.getString("status");
                    if ("success".equals(status)) {
                        if (jObj.has("reqlist")) {
                            JSONArray jArray = jObj.getJSONArray("reqlist");
                            ArrayList<String> shareList = shareDevice;

                            // Each entry can add its mobile, its email, both or neither. A value
                            // that is empty or the literal text "null" is skipped, so an entry
                            // with mobile "null" and a non-empty email adds just the email.
                            for (int i = 0; shareList != null && i < jArray.length(); i++) {
                                JSONObject object = jArray.getJSONObject(i);

                                if (object.has("mobile")) {
                                    String mobile = object.getString("mobile");

                                    if (!mobile.equals("null") && mobile.length() > 0)
                                        shareList.add(mobile);
                                }
                                if (object.has("email")) {
                                    String email = object.getString("email");

                                    if (!email.equals("null") && email.length() > 0)
                                        shareList.add(email);
                                }
                            }
                        }

                        blIsShareRecord = true;
                    } else {
                        blIsShareRecord = false;
                    }
                } else {
                    blIsShareRecord = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty response both returns false and schedules the timeout dialog.
            mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            MyLog.e(TAG, "PATH_SHARE_REQLIST未获取到数据!!!!");
            blIsShareRecord = false;
        }

        return blIsShareRecord;
    }

    //根据 ruby 账户获取 tuya 账户
    private void getTuyaAccByRubyAcc(final String user, final long homeId, final int subscript, final boolean autoAccept) {
        //第一步：调远程接口获取tuya 账号
        final Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Step one: look up the Tuya account linked to the given app user on the server.
                // Only a "success" status with a "tuya_user" value proceeds to adding the member.
                String path1 = "/iot/extra_info_get";
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("type", "tuya");
                params1.put("user", user);
                String res1 = HttpsUtils.sendPostResquest(DeviceGwSearchModeActivity.this, path1, params1, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_GET 请求结果:" + res1);
                if (null != res1 && res1.length() > 0) {
                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(res1);

                        if (jObj.has("status")) {
                            String status = jObj.getString("status");

                            if ("success".equals(status)) {
                                String tuyaUser = jObj.getString("tuya_user");
                                //第二步：设置tuya家庭用户为管理员
                                MemberWrapperBean.Builder builder2 = new MemberWrapperBean.Builder();
                                // The member is added as an admin with role 1, country code "86"
                                // and a fixed nickname; autoAccept decides whether the invitation
                                // needs to be accepted.
                                builder2.setAccount(tuyaUser);
                                builder2.setAdmin(true);//是否是管理员
                                builder2.setAutoAccept(autoAccept);//是否自动接受入家庭邀请
                                builder2.setCountryCode("86");
                                builder2.setHomeId(homeId);
                                builder2.setRole(1);
                                builder2.setNickName("exampleUsers");
                                MemberWrapperBean memberBean2 = builder2.build();
                                TuyaHomeSdk.getMemberInstance().addMember(memberBean2, new ITuyaDataCallback<MemberBean>() {
                                    @Override
                                    public void onSuccess(MemberBean result) {
                                        MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求结果: result.getHomeId= " + result.getHomeId());

                                        // Only auto-accepted adds trim deviceUser, and never below
                                        // one entry. If callbacks arrive in index order, [a,b,c]
                                        // first loses index 0 (a), and the next success for
                                        // subscript 1 removes index 0 again (b), because later
                                        // removals shift the index down by one.
                                        if (autoAccept && deviceUser != null && deviceUser.size() > 1) {
                                            if (!blTuyaFamily) {
                                                deviceUser.remove(subscript);
                                            } else {
                                                if (subscript - 1 >= 0) {
                                                    deviceUser.remove(subscript - 1);
                                                } else {
                                                    deviceUser.remove(0);
                                                }
                                            }
                                            blTuyaFamily = true;
                                        }
                                    }

                                    @Override
                                    public void onError(String errorCode, String errorMsg) {
                                        MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求失败结果: errorCode= " + errorCode + " errorMessage " + errorMsg);

                                        // A user who is already in the family group counts as
                                        // done; any other add error shows the timeout dialog.
                                        if (errorCode.equals("USER_IS_IN_FAMILY_GROUP")) {
                                            //失败 - 当前选择的用户已经是自己管理的亲友组成员
                                            return;
                                        } else if (myHadler != null)
                                            mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                                        return;
                                    }
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when the status is missing or not "success", or the JSON fails
                    // to parse; a successful lookup returns earlier.
                    mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                } else {
                    //异常错误
                    mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                }
            }
        };
        thread.start();
    }

    //删除涂鸦家庭
    private void deleteTuyaFamily(final long homeId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Dissolves the whole Tuya home by id; the result is only logged.
                TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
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
        }.start();
    }

    /**
     * Static, holding only a weak reference, so that delayed messages do not keep a destroyed
     * activity reachable; each case re-reads the reference after the null check.
     */
    private static class MyHadler extends Handler {
        WeakReference<DeviceGwSearchModeActivity> activityRef = null;

        public MyHadler(DeviceGwSearchModeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null)
                return;
            switch (msg.what) {
                case MSG_DEV_REGIST_FAIL:
                    // Up to ten retries, each restarting binding from the share-list lookup after
                    // 2 s. After that, the timeout dialog is shown.
                    if (activityRef.get().retryCount < 10) {
                        MyLog.i(TAG, "注册失败重试中，正在尝试:" + activityRef.get().retryCount);
                        activityRef.get().retryCount++;
                        sendEmptyMessageDelayed(MSG_SUC_SHARE_USER_LIST, 2000);
                    } else {
                        MyLog.i(TAG, "配网失败:");
                        //失败弹窗
                        sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                    }
                    break;

                case MSG_UPDATE_TIEM:
                    // Decrements first, then shows the time and re-posts after 1 s. At zero it
                    // either rolls over to the next lower minute with an immediate tick, or ends
                    // in the timeout dialog.
                    activityRef.get().mSecond--;
                    if (activityRef.get().mSecond > 0) {
                        String stg_m = activityRef.get().getTv(activityRef.get().mMin);
                        String stg_s = activityRef.get().getTv(activityRef.get().mSecond);
                        String strTime = stg_m + ":" + stg_s;
                        activityRef.get().timeTv.setText(strTime);
                        sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
                    } else {
                        if (activityRef.get().mMin > 0) {
                            activityRef.get().mMin--;
                            activityRef.get().mSecond = 60;
                            sendEmptyMessage(MSG_UPDATE_TIEM);
                        } else {
                            activityRef.get().stopAnimation();
                            // Forces the retry limit, so a late MSG_DEV_REGIST_FAIL shows the
                            // dialog instead of restarting binding.
                            activityRef.get().retryCount = 10;
                            sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                            MyLog.i(TAG, "设备绑定失败:");
                        }
                    }
                    break;

                case MSG_DEV_BIND_SUC:
                    //先设置设备名称，再获取拍照角度
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // Only locks with one of the two Tuya feature bits are renamed and
                            // bound; for any other lock no message follows, and the countdown ends
                            // the screen.
                            if ((activityRef.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0
                                    || (activityRef.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
                                MyLog.i(TAG, "tuyaDevId = " + activityRef.get().tuyaDevId + " tuyaHomeId = " + activityRef.get().tuyaHomeId);
                                // set device name
                                if (activityRef.get().tuyaHomeId > 0) {
                                    // Read once into a final variable so that the callbacks
                                    // compare against the id captured at this point.
                                    final String tuyaDevIdFinal = activityRef.get().tuyaDevId;
                                    TuyaHomeSdk.newHomeInstance(activityRef.get().tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                                        @Override
                                        public void onSuccess(HomeBean bean) {
                                            MyLog.i(TAG, "查询家庭信息成功 getHomeId = " + bean.getHomeId() + " getName = " + bean.getName() + " homeBean.getDeviceList().size() = " + bean.getDeviceList().size());
                                            List<DeviceBean> deviceBeans = bean.getDeviceList();
                                            for (DeviceBean result : deviceBeans) {
                                                MyLog.i(TAG, "tuyaDevIdFinal = " + tuyaDevIdFinal + " devId = " + result.getDevId());
                                                // If the new device is not in the home's device
                                                // list, nothing is sent and the countdown decides
                                                // the outcome.
                                                if (result.getDevId().equals(tuyaDevIdFinal)) {
                                                    TuyaHomeSdk.newDeviceInstance(tuyaDevIdFinal).renameDevice(activityRef.get().lockDevice.getDeviceName(), new IResultCallback() {
                                                        @Override
                                                        public void onError(String code, String error) {
                                                            MyLog.e(TAG, "TUYA 设备重命名失败, error=" + error);
                                                            sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            // Rename must succeed before the angle is fetched.
                                                            // Every failure on this path goes to
                                                            // MSG_DEV_REGIST_FAIL and its retries.
                                                            activityRef.get().getTuyaRotateAngel(bean.getHomeId(), tuyaDevIdFinal);
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(String errorCode, String errorMsg) {
                                            MyLog.e(TAG, "TUYA 查询家庭信息失败, errorCode=" + errorCode + "\terrorMsg=" + errorMsg);
                                            sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                        }
                                    });
                                } else {
                                    // A home id of zero means setTuyaBen or the intent gave no
                                    // home, which counts as a failed registration.
                                    sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                }
                            }
                        }
                    }.start();

                    break;

                case MSG_TUYA_DEVICE_CONFIG_FAIL:
                    sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                    break;

                case MSG_SUC_SHARE_USER_LIST:
                    // The lists are cleared before each attempt so that retries do not duplicate
                    // users from earlier lookups.
                    activityRef.get().tipTv.setText(activityRef.get().getString(R.string.update_data));
                    if (activityRef.get().deviceUser != null)
                        activityRef.get().deviceUser.clear();
                    if (activityRef.get().shareUsers != null)
                        activityRef.get().shareUsers.clear();
                    if (activityRef.get().shareDevice != null)
                        activityRef.get().shareDevice.clear();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            //有网关优先网关
                            boolean succ = false;
                            // A known gateway is queried instead of the lock, because shares are
                            // recorded against the gateway when one exists.
                            if (activityRef.get().gw != null && activityRef.get().gw.length() > 0) {
                                succ = activityRef.get().getIsGwOrLockShare(activityRef.get().gw);
                            } else {
                                succ = activityRef.get().getIsGwOrLockShare(activityRef.get().lockDevice.getDeviceAddr());
                            }
                            // Only a true result advances the flow; on false, either the lookup
                            // already posted a failure or the countdown will time out.
                            if (succ) {
                                sendEmptyMessage(MSG_DEV_BIND_SUC);
                            }
                        }
                    }.start();
                    break;

                case MSG_UPLOAD_ADDITIONAL:
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            //上传完本地添加成功的设备
                            HashMap<String, String> params = new HashMap<>();
                            // Uploads the link between the lock address and the Tuya device, home
                            // and angle. The POST result is only logged, so a failed upload still
                            // leads to success.
                            params.put("type", "tuya");
                            params.put("device", activityRef.get().lockDevice.getDeviceAddr());
                            params.put("tuya_device", activityRef.get().tuyaDevId);
                            MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + activityRef.get().lockDevice.getDeviceAddr() + "\t\ttuyaDevId-->" + activityRef.get().tuyaDevId + "\t\ttuyaHomeId = " + activityRef.get().tuyaHomeId);
                            params.put("tuya_home_id", "" + activityRef.get().tuyaHomeId);
                            params.put("tuya_rotation_angle", "" + activityRef.get().tuyaAngle);
                            String res = HttpsUtils.sendPostResquest(activityRef.get(), "/iot/extra_info_set", params, "UTF-8");
                            MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + res);

                            //带网关的设备要上传到网关名下
                            if (activityRef.get().gw != null && activityRef.get().gw.length() > 0) {
                                // For a gateway lock, a second record maps the gateway serial to
                                // the same Tuya home.
                                params.clear();
                                params.put("type", "tuya");
                                params.put("device", activityRef.get().gw);
                                MyLog.i(TAG, "device = gw = " + activityRef.get().gw);
                                params.put("tuya_home_id", "" + activityRef.get().tuyaHomeId);
                                res = HttpsUtils.sendPostResquest(activityRef.get(), "/iot/extra_info_set", params, "UTF-8");
                                MyLog.i(TAG, "PATH_EXTRA_INFO_SET 带网关 结果：" + res);
                            }

                            // Refreshes the cached device list, which getGwAddress reads on later
                            // pairings, before success is reported.
                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());

                            MqttManager.getInstance().getHeart();
                            sendEmptyMessage(MSG_SUC_AND_FINISH);
                        }
                    }.start();

                    break;

                case MSG_SUC_AND_FINISH:
                    // Stopping the tick prevents the countdown from replacing the success dialog
                    // with the timeout dialog.
                    removeMessages(MSG_UPDATE_TIEM);
                    activityRef.get().notifyShareUers();
                    activityRef.get().sucAndFinish();
                    break;

                case MSG_NOTIFICATION_TIEM:
                    // Removing the tick stops a second timeout dialog from being queued when an
                    // error arrives before the countdown ends.
                    removeMessages(MSG_UPDATE_TIEM);
                    activityRef.get().stopAnimation();
                    //显示弹窗
                    activityRef.get().distrNtworkTimeoutDialog();
                    break;
            }
        }
    }

    //分配网络超时弹窗
    private void distrNtworkTimeoutDialog() {
        // Same guard and single-dialog handling as networkSucDialog, but OK only finishes this
        // screen.
        if (!this.isFinishing() && !this.isDestroyed()) {
            final DeviceGwSearchModeActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog.cancel();
                            dialog = null;
                        }
                        dialog = DialogUtils.get1ButtonDialog(activity, getString(R.string.set_wifi_fail), getString(R.string.distr_ntwork_timeout_dialog), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        });
                        if (!dialog.isShowing()) {
                            dialog.show();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Both helpers drop the message once onDestroy has nulled the handler.
     */
    private void mySendMessage(Message msg) {
        if (null != myHadler)
            myHadler.sendMessage(msg);
    }

    private void mySendEmptyMessage(int what) {
        if (null != myHadler)
            myHadler.sendEmptyMessage(what);
    }

    /**
     * Queries the rotation angle through the SDK's generic API request. A parsed "angle" triggers
     * the member adds and the upload; a response without "angle" sends nothing, so the countdown
     * ends the screen.
     */
    private void getTuyaRotateAngel(final long tuyaHomeId, final String tuyaDeviceId) {
        Map<String, Object> postData = new HashMap<>();
        postData.put("devId", tuyaDeviceId);

        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.rotate.get", "1.0", postData, String.class, new ITuyaDataCallback<String>() {

            @Override
            public void onSuccess(String devicePhotoRotateAngel) {
                MyLog.w(TAG, "tuya.m.device.lock.media.rotate.get=" + devicePhotoRotateAngel);

                try {
                    JSONObject jobj = new JSONObject(devicePhotoRotateAngel);
                    if (jobj.has("angle")) {
                        tuyaAngle = jobj.getInt("angle");
                        MyLog.i(TAG, "视频旋转角度=" + tuyaAngle);
                        //第一步：判断是否是分享给其他用户的
                        MyLog.e(TAG, "判断设备是否被分享= gwDeviceis " + gwDeviceis + " gwTuyaDeviceNo = " + gwTuyaDeviceNo);
                        //被分享记录对应的 tuya家庭成员添加
                        if (shareDevice != null) {
                            // Users that this device was shared to are invited without
                            // auto-accept, passing their list index.
                            for (int i = 0; i < shareDevice.size(); i++) {
                                MyLog.i(TAG, "获取被分享 记录对应的tuya账号 user == " + shareDevice.get(i) + " homeId = " + tuyaHomeId);
                                getTuyaAccByRubyAcc(shareDevice.get(i), tuyaHomeId, i, false);
                            }
                        }

                        if (gwDeviceis) {
                            // Users on the server's share list are added with auto-accept only
                            // when the device is shared and the intent set gwTuyaDeviceNo.
                            if (gwTuyaDeviceNo) {
                                //分享账号对应的 tuya家庭成员添加
                                for (int i = 0; deviceUser != null && i < deviceUser.size(); i++) {
                                    MyLog.i(TAG, "获取被分享账号对应的tuya账号 user == " + deviceUser.get(i) + " homeId = " + tuyaHomeId);
                                    getTuyaAccByRubyAcc(deviceUser.get(i), tuyaHomeId, i, true);
                                }
                            }
                        }
                        // Sent right after the member-add threads start, so the upload runs
                        // alongside them and does not wait for their results.
                        if (myHadler != null)
                            mySendEmptyMessage(MSG_UPLOAD_ADDITIONAL);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // An angle request error is treated as a registration failure and retried from the
                // share-list lookup.
                MyLog.e(TAG, "getDevicePhotoRotateAngel errorCode==" + errorCode + ",errorMessage=" + errorMessage);
                if (myHadler != null)
                    mySendEmptyMessage(MSG_DEV_REGIST_FAIL);
            }
        });
    }

}
