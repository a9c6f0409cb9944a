/*
 * Pairs a lock's Wi-Fi module with the Tuya cloud by QR-code activation. It fetches an activator
 * token for the Tuya home linked to the lock's address, has the Tuya SDK produce a QR payload, and
 * draws it with ZXing while the SDK waits for the device. When activation succeeds, the new Tuya
 * device id goes into the shared RunStatus.userInfo list, and a background thread registers the
 * lock (and an optional gateway) with the app server, refreshes user data and renames the Tuya
 * device after the lock. Every outcome returns as a handler message that updates the dialog, shows
 * a toast and usually finishes the screen. A failed server registration removes the device from
 * Tuya and unbinds it from the server.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Started with the extras strSsid, strPassword, lockDevice, position and gateway. Its click
 * handling and Bluetooth callbacks feed the same handler as the Tuya and HTTP callbacks.
 */
public class WifiSettingTuyaActivity extends BlueBaseActivity implements View.OnClickListener {
    public static final String TAG = "WifiSettingTuyaActivity";

    private String strSsid = null;
    private String strPassword = null;
    private ImageView tuyaQRImage;
    private ImageView codeImage;
    private Button okBtn;
    private Button backBtn;
    private int hotspotWifi;
    private LockDevice lockDevice;

    private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 1;//设置配网信息成功
    private static final int MSG_DEV_BIND_SUC = 2;//绑定成功
    private static final int MSG_HTTPS_FAIL = 3;//绑定失败
    private static final int MSG_HTTP_UNBIND_FAIL = 4;//解绑失败
    private static final int MSG_DEV_CONFIG_SUC = 5;//设置设备名称成功
    private static final int MSG_SEND_WIFI_CMD_SUC = 6;//发送wifi指令成功
    private static final int MSG_WIFI_FAIL_TIME_OUT = 7;//设置wifi等待超时
    private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 24;//设置失败
    /**
     * Created in onCreate on the main thread, so every message posted from SDK callbacks, worker
     * threads or the timer is handled on the main thread.
     */
    private MyHadler myHadler = null;
    /**
     * Optional. When present, the bind step sends a second extra_info_set request for this gateway
     * address.
     */
    private String gateway; //网关

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity
     * strongly reachable after it is destroyed.
     */
    static private class MyHadler extends Handler {
        WeakReference<WifiSettingTuyaActivity> activityRef = null;

        public MyHadler(WifiSettingTuyaActivity activity) {
            activityRef = new WeakReference<WifiSettingTuyaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // The dialog is shown before its text is set, so it appears even if it was hidden.
                case MSG_TUYA_DEVICE_CONFIG_SUC://配网成功

                    activityRef.get().pd.show();
                    activityRef.get().pd.setMessage(activityRef.get().getString(R.string.config_network));
                    break;

                // The HTTP posts and the Tuya home lookup run on a new thread so they do not run
                // on the main thread. Results come back as handler messages.
                case MSG_DEV_BIND_SUC: {
                    activityRef.get().pd.setMessage(activityRef.get().getString(R.string.update_data));
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            try {
                                long homeId;
                                // Only locks with the WBRU or T31 feature bit are registered. For
                                // any other feature the thread ends without posting a message.
                                if((activityRef.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (activityRef.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
                                    String tuyaDevIdFinal = activityRef.get().tuyaHjjdDevBean.tuyaDevId;
                                    // Looks up the home by lock address in the cached list. If no
                                    // entry matches, the value is 0 and "0" is sent to the server.
                                    homeId = activityRef.get().getTuyaHomeid(activityRef.get().lockDevice.getDeviceAddr());
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("type", "tuya");
                                    map.put("device", activityRef.get().lockDevice.getDeviceAddr());
                                    map.put("tuya_device", tuyaDevIdFinal);
                                    MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + activityRef.get().lockDevice.getDeviceAddr() + "\t\ttuyaDevId-->" + tuyaDevIdFinal);
                                    // The home id is sent as a decimal string, so 12345 becomes
                                    // "12345".
                                    map.put("tuya_home_id", homeId + "");

                                    String infoRes = HttpsUtils.sendPostResquest(activityRef.get(), "/iot/extra_info_set", map, "UTF-8");
                                    MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + infoRes);
                                    // The gateway record carries the type and home id but no
                                    // tuya_device. Its reply is only logged.
                                    if (activityRef.get().gateway != null) {
                                        map.clear();
                                        map.put("type", "tuya");
                                        map.put("device", activityRef.get().gateway);
                                        MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + activityRef.get().lockDevice.getDeviceAddr() + "\t\ttuyaDevId-->" + tuyaDevIdFinal);
                                        map.put("tuya_home_id", homeId + "");
                                        String gatewayRes = HttpsUtils.sendPostResquest(activityRef.get(), "/iot/extra_info_set", map, "UTF-8");
                                        MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + gatewayRes);
                                    }
                                    // Only the lock's response decides the outcome. A null reply
                                    // counts as failure, and a non-JSON reply throws JSONException,
                                    // which is also reported to the handler as a failure.
                                    if (infoRes != null && "success".equals(new JSONObject(infoRes).getString("status"))) {
                                        // The cached user and device data is refreshed before the
                                        // Tuya home is queried.
                                        HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                                        MyLog.i(TAG, "uyaHomeSdk.newHomeInstance == tuyaHomeId 结果：" + homeId);
                                        // Gets the home's device list and renames the device whose
                                        // id matches the newly activated one to the lock's display
                                        // name. If no device matches, no message is posted.
                                        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
                                            @Override
                                            public void onSuccess(HomeBean bean) {
                                                for (DeviceBean deviceBean : bean.getDeviceList()) {
                                                    MyLog.i(TAG, " for (DeviceBean deviceBean : deviceList) == tuyaDevIdFinal 结果：" + tuyaDevIdFinal);
                                                    if (deviceBean.devId.equals(tuyaDevIdFinal)) {
                                                        ITuyaDevice newDeviceInstance = TuyaHomeSdk.newDeviceInstance(tuyaDevIdFinal);
                                                        MyLog.i(TAG, "uyaHomeSdk.newHomeInstance == tuyaDevIdFinal 结果：" + tuyaDevIdFinal);
                                                        newDeviceInstance.renameDevice(activityRef.get().lockDevice.getDeviceName(), new IResultCallback() {
                                                            @Override
                                                            public void onError(String errorCode, String errorMessage) {
                                                                MyLog.e(TAG, "TUYA 设备重命名失败, error=" + errorMessage);
                                                                sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                                                            }

                                                            @Override
                                                            public void onSuccess() {
                                                                sendEmptyMessage(MSG_DEV_CONFIG_SUC);
                                                            }
                                                        });
                                                        // Stops at the first match, so the rename is
                                                        // requested once.
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(String errorCode, String errorMsg) {
                                                sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                                            }
                                        });
                                    } else {
                                        sendEmptyMessage(MSG_HTTPS_FAIL);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendEmptyMessage(MSG_HTTPS_FAIL);
                            }
                        }
                    }.start();
                    break;
                }
                // The null check covers the activity already having been collected. deleteDevice
                // works asynchronously, so this dialog appears before the unbind result arrives.
                case MSG_HTTPS_FAIL: {
                    //绑定设备失败，解绑并删除设备
                    if (activityRef.get() == null) {
                        break;
                    }
                    // Starts the Tuya and server cleanup for the lock that failed to register.
                    activityRef.get().deleteDevice();

                    DialogUtils.get1ButtonDialog(activityRef.get(), activityRef.get().getString(R.string.tip), activityRef.get().getString(R.string.delete_device), activityRef.get().getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                            Intent i = new Intent(activityRef.get(), MainFragmentActivity.class);
                            activityRef.get().startActivity(i);
                            activityRef.get().finish();
                        }
                    });
                    break;
                }
                // Cancels any pending watchdog and closes the dialog before leaving. A non-zero
                // arg1 is a server error code or -2 for an empty reply from unbindToRuby, and it
                // is turned into a readable toast.
                case MSG_HTTP_UNBIND_FAIL: {
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                        activityRef.get().wifiSetTimeoutTime = null;
                    }
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }

                    if (msg.arg1 != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    activityRef.get().finish();
                    break;
                }
                // Final success path, reached after the Tuya rename succeeds.
                case MSG_DEV_CONFIG_SUC:
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                        activityRef.get().wifiSetTimeoutTime = null;
                    }
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    activityRef.get().finish();
                    break;

                // Restarts a 60-second watchdog. Any earlier timer is cancelled first, so at most
                // one timeout is pending.
                case MSG_SEND_WIFI_CMD_SUC:
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                    }

                    activityRef.get().wifiSetTimeoutTime = new Timer();
                    activityRef.get().wifiSetTimeoutTime.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendEmptyMessage(MSG_WIFI_FAIL_TIME_OUT);
                            activityRef.get().wifiSetTimeoutTime = null;
                        }
                    }, 60000);
                    break;

                // The value 7 equals MSG_WIFI_FAIL_TIME_OUT, so this handles the watchdog firing.
                // It leaves the screen open.
                case 7:
                    activityRef.get().pd.dismiss();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.time_out));
                    break;
                // Shared failure path for token, activation, rename, home-detail and
                // Bluetooth-reported errors. The screen closes after the toast.
                case MSG_TUYA_DEVICE_CONFIG_FAIL:
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                        activityRef.get().wifiSetTimeoutTime = null;
                    }
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(com.tuya.sdk.log.R.string.fail));
                    activityRef.get().finish();
                    break;
            }
        }
    }

    /**
     * Created in startTuyaQR and released in onDestroy.
     */
    private ITuyaCameraDevActivator mTuyaActivator;
    /**
     * Written both by the handler and by the timer thread when it fires. Every path that cancels
     * it also clears it to null, except the restart in MSG_SEND_WIFI_CMD_SUC.
     */
    private Timer wifiSetTimeoutTime = null;//wifi配网回调超时检测
    /**
     * Set when activation succeeds. The bind thread reads its tuyaDevId.
     */
    private TuyaHjjdDevBean tuyaHjjdDevBean = null;
    /**
     * Overwritten in onCreate with the intent extra, which defaults to 0 when absent.
     */
    private int position = -1; //设备在列表中的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings_tuya);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("lockDevice");
        position = getIntent().getIntExtra("position", 0);
        gateway = getIntent().getStringExtra("gateway");
        // Created before initView, because the token request started there reports failure through
        // this handler.
        myHadler = new MyHadler(this);

        initView();
    }


    private void initView() {
        tuyaQRImage = findViewById(R.id.image_tuya_qr);
        codeImage = findViewById(R.id.image_code);
        okBtn = findViewById(R.id.btn_ok);
        backBtn = findViewById(com.tuya.sdk.log.R.id.btn_back);

        // Sizes the second image relative to the screen, with a width divisor of 5 and a height
        // divisor of 3.
        setImageWH(codeImage, 5, 3);
        // Activation starts as soon as the view is built. The 100 timeout is passed unchanged to
        // the Tuya builder.
        setNetworkQR(WifiSettingTuyaActivity.this, getTuyaHomeid(lockDevice.getDeviceAddr()), strSsid, strPassword, 100);
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    /**
     * Width is m minus twice m/i, where m is the smaller of the screen width and half the screen
     * height. Height is half the screen height divided by i2. For a 1080x2340 screen: m =
     * min(1080, 1170) = 1080, width = 1080 - 216*2 = 648, height = 1170/3 = 390.
     */
    private void setImageWH(ImageView imageView, int i, int i2) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthScreen = size.x;
        int heightScreen = size.y / 2;
        int mWidthQRImage = (widthScreen < heightScreen ? widthScreen : heightScreen) - (widthScreen < heightScreen ? widthScreen : heightScreen) / i * 2;
        int mHeightQRImage = heightScreen / i2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = mWidthQRImage;
        layoutParams.height = mHeightQRImage;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Same width formula as setImageWH, using integer division. With quotient 8 on a 1080x2340
     * screen: 1080/8 = 135, so the result is 1080 - 270 = 810 pixels.
     */
    private int getQRcodeImageW(int quotient) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthScreen = size.x;
        int heightScreen = size.y / 2;
        return (widthScreen < heightScreen ? widthScreen : heightScreen) - (widthScreen < heightScreen ? widthScreen : heightScreen) / quotient * 2;
    }

    /**
     * First half of activation: asks Tuya for a token bound to the given home, then hands it with
     * the Wi-Fi credentials to startTuyaQR.
     */
    private void setNetworkQR(Context context, long homeId, String wifiSSID, String wifiPassword, long timeOut) {
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String s) {
                Log.e(TAG, "二维码配网token获取成功：" + s + "\tssid=" + wifiSSID + "\ttimeout=" + timeOut);

                startTuyaQR(context, wifiSSID, wifiPassword, s, timeOut);
            }

            // A token failure shows a toast and posts the failure message, which closes the
            // screen.
            @Override
            public void onFailure(String s, String s1) {
                showToast(WifiSettingTuyaActivity.this, getString(R.string.set_wifi_fail));
                Log.e(TAG, "errorCode=" + s + "\t\t" + "errorMsg=" + s1 + "\t\thomeId = " + homeId);
                myHadler.sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            }
        });
    }

    /**
     * The builder callbacks drive the rest of the flow. onQRCodeSuccess draws the payload, onError
     * posts failure, and onActiveSuccess records the device and starts the bind step.
     */
    private void startTuyaQR(Context context, String wifiSSID, String wifiPassword, String token, long timeOut) {
        TuyaCameraActivatorBuilder builder = new TuyaCameraActivatorBuilder()
                .setContext(context)
                .setSsid(wifiSSID)
                .setPassword(wifiPassword)
                .setToken(token)
                .setTimeOut(timeOut)
                .setListener(new ITuyaSmartCameraActivatorListener() {

                    @Override
                    public void onQRCodeSuccess(String s) {
                        try {
                            // The QR is rendered at the getQRcodeImageW(8) size. If encoding
                            // fails, the error is only logged and the image stays empty.
                            Bitmap mBitmap = createQRCode(s, getQRcodeImageW(8));
                            tuyaQRImage.setImageBitmap(mBitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s, String errorMsg) {
                        myHadler.sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        // The new entry holds only the Tuya device id. The bind thread later reads
                        // it through the tuyaHjjdDevBean field.
                        tuyaHjjdDevBean = new TuyaHjjdDevBean();
                        tuyaHjjdDevBean.tuyaDevId = devResp.getDevId();

                        MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + lockDevice.getDeviceAddr() + "\t\tdevResp.getDevId()-->" + devResp.getDevId());
                        // Adds the entry to the shared list that getTuyaHomeid and
                        // unbindDevFromTuyaAndDelete scan.
                        RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaHjjdDevBean);
                        myHadler.sendEmptyMessage(MSG_DEV_BIND_SUC);
                    }
                });
        // createQRCode produces the payload delivered to onQRCodeSuccess, and start begins the
        // activation that ends in onActiveSuccess or onError.
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
        mTuyaActivator.createQRCode();
        mTuyaActivator.start();
    }

    /**
     * Encodes the text as a size-by-size QR with UTF-8 and a zero quiet zone. The returned matrix
     * dimensions are used, not the requested size.
     */
    public static Bitmap createQRCode(String url, int size) throws WriterException {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black. Unset pixels keep the array's default 0, which
                // in ARGB_8888 is fully transparent, so the view background shows through.
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Only the back button id is matched here, and it closes the screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.tuya.sdk.log.R.id.btn_back) {
            finish();
        }

    }

    /**
     * Pending messages are removed first, so no handler case runs against the closing activity.
     * Then the activator is released and the watchdog cancelled.
     */
    @Override
    protected void onDestroy() {
        myHadler.removeCallbacksAndMessages(null);
        if (mTuyaActivator != null) {
            mTuyaActivator.onDestroy();
        }
        if (wifiSetTimeoutTime != null) {
            wifiSetTimeoutTime.cancel();
            wifiSetTimeoutTime = null;
        }
        // Resets the shared progress dialog text to the generic wait message.
        pd.setMessage(getString(R.string.wait));

        super.onDestroy();
    }

    //--------------------------蓝牙回调处理------------------------------------
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();

        byte profileType = BlueProfileBackData.getInstance().getDataType();
        MyLog.i(TAG, "配网状态==" + profileType);

        if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT == profileType) {
            MyLog.i(TAG, "配网状态值==" + "data[0]==" + data[0] + "data[1]==" + data[1]);
            if (data.length > 0 && data[1] == 2
                    && data[0] == 1) {
                myHadler.sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
            } else if (data.length > 0 && data[0] == 0) {
                myHadler.sendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            }
        }
    }

    /**
     * Linear scan of the cached Tuya entries by lock address. A null or empty address, a null
     * list, or no match all return 0. For example, an address matching an entry with tuyaHomeId 42
     * returns 42.
     */
    private long getTuyaHomeid(String sn) {
        for (int i = 0; sn != null && sn.length() > 0
                && RunStatus.userInfo.tuyaHjjdDevBeans != null
                && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }

        return 0;
    }

    /*
     * 绑定设备失败后，从涂鸦和服务器解绑并删除设备。
     * */
    private void deleteDevice() {
        if (Utils.IsHaveInternet(this)) {
            setNeedShowDisConnectToast(false);
            long tuyaHomeId = getTuyaHomeid(lockDevice.getDeviceAddr());
            if (tuyaHomeId > 0) {
                unbindDevFromTuyaAndDelete(tuyaHomeId, false, lockDevice.getDeviceAddr());
            }
        } else {
            showToast(this, getString(R.string.net_unavailable));
        }
    }

    /**
     * In one pass, counts the cached entries in this home and finds the index and Tuya id of the
     * entry whose sn equals lockMac; the last match wins. The count is taken before removal, so it
     * includes the lock itself. For example, a home holding only this lock gives 1, so the whole
     * home is dismissed. A home holding this lock and one other gives 2, so only the device is
     * removed.
     */
    private void unbindDevFromTuyaAndDelete(long tuyaHomeId, boolean showResultToast, String lockMac) {
        int homeDevCnt = 0;
        int tuyaDevIndex = -1;
        String tuyaDevId = null;
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == tuyaHomeId) {
                homeDevCnt++;
            }

            if (lockMac.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                tuyaDevIndex = i;
                tuyaDevId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
            }
        }

        // The cached entry is dropped before the Tuya calls, whatever their outcome.
        if (tuyaDevIndex >= 0) {
            RunStatus.userInfo.tuyaHjjdDevBeans.remove(tuyaDevIndex);
        }

        if (homeDevCnt <= 1) {
            // The server unbind runs whether dismissing the home succeeds or fails.
            TuyaHomeSdk.newHomeInstance(tuyaHomeId).dismissHome(new IResultCallback() {
                @Override
                public void onSuccess() {
                    unbindToRuby();
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    unbindToRuby();
                }
            });
        } else {
            if (tuyaDevId != null) {
                ITuyaDevice mTuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDevId);
                mTuyaDevice.removeDevice(new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        // Unlike the home-dismiss path, a failed device removal stops here and
                        // skips the server unbind.
                        myHadler.sendEmptyMessage(MSG_HTTP_UNBIND_FAIL);
                    }

                    @Override
                    public void onSuccess() {
                        unbindToRuby();
                    }
                });
            } else {
                // No cached Tuya id for this lock, so only the server binding is removed.
                unbindToRuby();
            }
        }
    }

    /**
     * Posts the lock address to /iot/unbind on a new thread. Status "success" closes the dialog
     * and the screen. Any other status with a code posts MSG_HTTP_UNBIND_FAIL carrying that code,
     * and a null or empty reply posts it with -2. A reply without status, or without code on
     * failure, or one that is not valid JSON, is only logged.
     */
    private void unbindToRuby() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                HashMap<String, String> map = new HashMap<>();
                map.put("device", lockDevice.getDeviceAddr());

                String res = HttpsUtils.sendPostResquest(WifiSettingTuyaActivity.this, "/iot/unbind", map, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + res);
                if (res != null && res.length() > 0) {
                    try {
                        JSONObject resObj = new JSONObject(res);
                        if (resObj.has("status")) {
                            if ("success".equals(resObj.getString("status"))) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                showToast(WifiSettingTuyaActivity.this, getString(R.string.delete_device_suc));
                                finish();
                            } else {
                                if (resObj.has("code")) {
                                    int errcode = Integer.valueOf(resObj.getString("code"));

                                    Message msg = new Message();
                                    msg.what = MSG_HTTP_UNBIND_FAIL;
                                    msg.arg1 = errcode;
                                    myHadler.sendMessage(msg);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_HTTP_UNBIND_FAIL;
                    msg.arg1 = -2;
                    myHadler.sendMessage(msg);
                }
            }
        }.start();
    }
}
