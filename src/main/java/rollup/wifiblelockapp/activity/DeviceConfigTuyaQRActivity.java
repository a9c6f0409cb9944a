/*
 * Runs QR-code network setup for a Tuya device. It fetches an activation token for the current
 * home, builds a camera activator that returns a QR payload, and draws that payload with ZXing for
 * the device to scan. Success can come from three places: the SDK's activation callback, the OK
 * button, or a lock status frame over Bluetooth. All three post MSG_TUYA_DEVICE_CONFIG_SUC to the
 * handler, which starts DeviceGwSearchModeActivity once, passes on the setup extras and finishes.
 * Failures and Bluetooth disconnects either finish the screen or show a blocking dialog, and
 * onDestroy clears queued messages, the activator and any dialog.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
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
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * 涂鸦二维码配网Activity
 */

public class DeviceConfigTuyaQRActivity extends BlueBaseActivity implements View.OnClickListener {

    public static final String TAG = "DeviceConfigTuyaQRActivity";
    /**
     * Message codes for MyHadler; every callback, click and Bluetooth event goes through the
     * handler instead of acting directly.
     */
    private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 0x01;
    private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 0x02;
    private static final int MSG_SHOW_NETWORK_BL_OFF = 0x03;
    private static final int MSG_NOTIFICATION_FAIL = 0x04;
    private Button helpBtn = null;
    private Button okBtb = null;
    private Button okBtn;
    private Button backBtn;
    private String strSsid = null;
    private String strPassword = null;
    /**
     * 网关序号
     */
    private String gw = null;

    private int hotspotWifi;
    private MyHadler myHadler = null;
    private String qrcodeUrl = null;

    private LockDevice lockDevice;

    private ITuyaCameraDevActivator mTuyaActivator;
    private ImageView tuyaQRImage, codeImage;
    /**
     * Token from getActivatorToken; it is kept so it can be forwarded to the next screen.
     */
    private String mTokerQR;
    /**
     * Starts true and is cleared when the first success message is handled, so later Bluetooth
     * success frames are ignored; a failure message sets it back to true.
     */
    private boolean isMode = true;
    private boolean gwTuyaDeviceNo = false;
    private boolean networkBl = false;
    /**
     * True only when the Tuya SDK itself reported activation; the OK button and the Bluetooth path
     * set it false, and only when it is true is tuYaDeviceId forwarded.
     */
    private boolean networkBlNo = false;
    private String tuYaDeviceId = null;

    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_tuya_qr);
        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        myHadler = new MyHadler(this);
        initView();
        setNeedShowDisConnectToast(false);
    }

    private void initView() {
        tuyaQRImage = findViewById(R.id.image_tuya_qr);
        codeImage = findViewById(R.id.image_code);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn = (Button) findViewById(R.id.btn_back);
        helpBtn = (Button) findViewById(R.id.btn_help);

        // Sizes the image_code view from the screen; the QR bitmap itself is sized separately by
        // getQRcodeImageW.
        setImageWH(codeImage, 5, 3);
        // Token fetch starts as soon as the view is built; the QR image stays empty until the SDK
        // returns a QR payload.
        setNetworkQR(this, RunStatus.currentHomeId, strSsid, strPassword, 100);
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
    }

    /**
     * Both branches compute m = min(screen width, half screen height). The width is m - (m / div)
     * * 2 and the height is half-height / tall. On a 1080x1920 screen, m = 960, so with div 5 the
     * width is 960 - 192*2 = 576 and with tall 3 the height is 320. The integer division happens
     * before the doubling.
     */
    private void setImageWH(ImageView imageView, int div, int tall) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int heightTemp = size.y / 2;
        int screenWidth = 0;
        if (size.x < heightTemp) {
            screenWidth = size.x;
        } else {
            screenWidth = heightTemp;
        }
        int temp = 0;
        if (size.x >= heightTemp) {
            temp = heightTemp;
        } else {
            temp = size.x;
        }

        int ww = screenWidth - temp / div * 2;
        int tallValue = heightTemp / tall;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = ww;
        layoutParams.height = tallValue;

        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Same sizing rule as setImageWH without the height. With div 8 on a 1080x1920 screen: 960 -
     * 120*2 = 720 px, used as the side of the square QR bitmap.
     */
    private int getQRcodeImageW(int div) {
        int ww = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int heightTemp = size.y / 2;
        int screenWidth = 0;
        if (size.x < heightTemp) {
            screenWidth = size.x;
        } else {
            screenWidth = heightTemp;
        }
        int temp = 0;
        if (size.x >= heightTemp) {
            temp = heightTemp;
        } else {
            temp = size.x;
        }

        return screenWidth - temp / div * 2;
    }

    /**
     * Step one of setup. Only a token success goes on to startTuyaQR. A failure shows a toast and
     * posts the fail message, which finishes the activity.
     */
    private void setNetworkQR(Context context, long homeId, String ssid, String password, long timeOut) {
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                mTokerQR = token;
                Log.e(TAG, "二维码配网token获取成功：" + token + "\tssid=" + ssid + "\ttimeOut=" + timeOut);
                startTuyaQR(context, ssid, password, token, timeOut);
            }

            @Override
            public void onFailure(String code, String msg) {
                showToast(DeviceConfigTuyaQRActivity.this, getString(R.string.set_wifi_fail));
                Log.e(TAG, "errorCode=" + code + "\t\terrorMsg=" + msg + "\t\thomeId = " + homeId);
                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            }
        });
    }

    /**
     * Step two. The listener must be attached before the activator is built. createQRCode asks for
     * the payload that arrives in onQRCodeSuccess, and start begins waiting for the device to
     * activate.
     */
    private void startTuyaQR(Context mContext, String ssid, String passWord, String mTokerQR, long time) {
        TuyaCameraActivatorBuilder builder = new TuyaCameraActivatorBuilder()
                .setContext(mContext)
                .setSsid(ssid)
                .setPassword(passWord)
                .setToken(mTokerQR)
                .setTimeOut(time)
                .setListener(new ITuyaSmartCameraActivatorListener() {
                    @Override
                    public void onQRCodeSuccess(String qrcodeUrl) {
                        Bitmap bitmap = null;
                        try {
                            // If encoding throws WriterException, the trace is printed and the
                            // image stays blank; setup keeps running.
                            bitmap = createQRCode(qrcodeUrl, getQRcodeImageW(8));
                            tuyaQRImage.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        MyLog.e(TAG, "配网失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
                        // An SDK error does not finish the screen directly; it shows the timeout
                        // dialog, whose button finishes.
                        mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        MyLog.e(TAG, "配网成功");
                        networkBlNo = true;
                        // The device id is stored before the message is posted, so the handler can
                        // read it when it forwards extras.
                        tuYaDeviceId = devResp.getDevId();
                        mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
                    }
                });
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
        mTuyaActivator.createQRCode();
        mTuyaActivator.start();
    }

    /**
     * Encodes the string as a UTF-8 QR code with zero margin, so the bitmap has no quiet-zone
     * border. Set modules become opaque black. Every other pixel keeps the array's default 0,
     * which in ARGB_8888 is fully transparent, so the view's background shows through.
     */
    public static Bitmap createQRCode(String str, int widthAndHeight)
            throws WriterException {
        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;//黑
                }

            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep a finished
     * activity alive. Messages that arrive after it has been collected are dropped.
     */
    private static class MyHadler extends Handler {
        WeakReference<DeviceConfigTuyaQRActivity> activityRef = null;

        public MyHadler(DeviceConfigTuyaQRActivity act) {
            activityRef = new WeakReference<DeviceConfigTuyaQRActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TUYA_DEVICE_CONFIG_SUC:
                    activityRef.get().isMode = false;
                    // isNetwor makes the handoff happen once, even if the SDK callback, the OK
                    // button and a Bluetooth frame all post success.
                    if (!activityRef.get().isNetwor) {
                        activityRef.get().isNetwor = true;
                        Intent intent = new Intent(activityRef.get(), DeviceGwSearchModeActivity.class);
                        intent.putExtra("hotspotWifi", activityRef.get().hotspotWifi);
                        intent.putExtra("strSsid", activityRef.get().strSsid);
                        intent.putExtra("strPassword", activityRef.get().strPassword);
                        intent.putExtra("device", activityRef.get().lockDevice);
                        intent.putExtra("gw", activityRef.get().gw);
                        intent.putExtra("mTokerQR", activityRef.get().mTokerQR);
                        intent.putExtra("gwTuyaDeviceNo", activityRef.get().gwTuyaDeviceNo);
                        intent.putExtra("networkBl", activityRef.get().networkBl);
                        intent.putExtra("networkBlNo", activityRef.get().networkBlNo);
                        // tuYaDeviceId is only added when the SDK path succeeded; on the manual or
                        // Bluetooth path the next screen gets networkBlNo = false and no device
                        // id.
                        if (activityRef.get().networkBlNo) {
                            MyLog.e(TAG, "networkBlNo = " + activityRef.get().networkBlNo + " tuYaDeviceId" + activityRef.get().tuYaDeviceId);
                            intent.putExtra("tuYaDeviceId", activityRef.get().tuYaDeviceId);
                        }
                        activityRef.get().startActivity(intent);
                        activityRef.get().finish();
                    } else {
                        MyLog.i(TAG, "已触发点击");
                    }
                    break;
                case MSG_TUYA_DEVICE_CONFIG_FAIL:
                    activityRef.get().isMode = true;
                    activityRef.get().finish();
                    break;
                case MSG_SHOW_NETWORK_BL_OFF:
                    activityRef.get().showNetworkBlOffDialog();
                    break;
                case MSG_NOTIFICATION_FAIL:
                    activityRef.get().distrNtworkTimeoutDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces any visible dialog with a non-cancellable one whose only button finishes the
     * activity, so the user must leave the screen after a setup error.
     */
    private void distrNtworkTimeoutDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }

        dialog = DialogUtils.get1ButtonDialog(DeviceConfigTuyaQRActivity.this,
                getString(R.string.set_wifi_fail),
                getString(R.string.distr_ntwork_timeout_dialog),
                getString(R.string.ok),
                new DialogUtils.DialogButtonClickListener() {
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

    @Override
    public void onClick(View v) {
        // The OK button is the manual path. It marks the result as not coming from the SDK and
        // goes through the same one-time success handling.
        switch (v.getId()) {
            case R.id.btn_ok:
                networkBlNo = false;
                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_help:
                startActivity(new Intent(DeviceConfigTuyaQRActivity.this, DeviceHelpTipsActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "---onDestroy");
        // Removing queued messages stops a late success message from starting the next screen
        // after this one is gone.
        if (myHadler != null) {
            myHadler.removeCallbacksAndMessages(null);
        }
        if (mTuyaActivator != null) {
            // Shuts down the SDK activator so it stops waiting for activation.
            mTuyaActivator.onDestroy();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();

        MyLog.i(TAG, "配网状态==" + BlueProfileBackData.getInstance().getDataType());

        if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT == BlueProfileBackData.getInstance().getDataType()) {
            MyLog.i(TAG, "配网状态值==data[0]==" + data[0] + "data[1]==" + data[1]);

            if (data.length > 0 && (data[1] == 2 || data[1] == 3 || data[1] == 4) && data[0] == 1 && isMode) {
                networkBlNo = false;
                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
            } else if (data.length > 0 && data[0] == 0) {
                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            }
        }
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        mySendEmptyMessage(MSG_SHOW_NETWORK_BL_OFF);
    }

    /**
     * Like distrNtworkTimeoutDialog, it dismisses an open dialog before replacing it. It then
     * shows a non-cancellable tip whose OK button finishes the activity.
     */
    private void showNetworkBlOffDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();

        }
        dialog = DialogUtils.get1ButtonDialog(DeviceConfigTuyaQRActivity.this, getString(R.string.tip), getString(R.string.rewiring_network), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Starts classT with a single boolean extra named flagName.
     */
    private void setIntentStart(Class classT, boolean flag, String flagName) {
        Intent intent = new Intent(DeviceConfigTuyaQRActivity.this, classT);
        intent.putExtra(flagName, flag);
        startActivity(intent);
    }

    private void mySendMessage(Message msg) {
        if (myHadler != null) {
            myHadler.sendMessage(msg);
        }
    }

    /**
     * myHadler is created in onCreate before any request is made, so in practice messages are only
     * dropped if it is still null.
     */
    private void mySendEmptyMessage(int msg) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(msg);
        }
    }

    /**
     * Set by the handler when it hands off to the next screen, and never cleared afterwards.
     */
    private volatile boolean isNetwor = false;
}
