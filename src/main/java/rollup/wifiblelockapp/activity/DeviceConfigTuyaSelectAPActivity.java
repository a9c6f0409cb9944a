/*
 * Screen in the device-pairing flow that sends the user to the system Wi-Fi settings and then
 * forwards the pairing data to DeviceGwSearchModeActivity. onCreate reads the Wi-Fi credentials,
 * device and gateway flags from the launching intent, and the determine button later passes them
 * on unchanged together with mToken. The first tap on the ok button asks the Tuya SDK for an
 * activator token for RunStatus.currentHomeId. On success it stores the token and opens Wi-Fi
 * settings. On failure it posts a delayed message to MyHadler, which shows a failure dialog whose
 * button finishes the activity. onClickbool and isFind are shared between the click handler and
 * onClickSetting to control repeat taps.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

//tuya设备添加
public class DeviceConfigTuyaSelectAPActivity extends BlueBaseActivity implements View.OnClickListener {

    public static final String TAG = DeviceConfigTuyaSelectAPActivity.class.getSimpleName();
    /**
     * Created in onCreate; it only carries the delayed failure message that opens the timeout
     * dialog.
     */
    private MyHadler myHadler = null;
    private static final int MSG_NOTIFICATION_TIEM = 0x1;

    private Button backBtn = null;
    private LinearLayout hotspotLt = null;
    private Button okBtn = null;
    private Button determineBtn = null;
    private ImageView hotspotNameImage = null;
    /**
     * True until onClickSetting runs once; after that the ok button reopens Wi-Fi settings without
     * asking for a new token.
     */
    private boolean onClickbool = true;
    private int hotspotWifi;

    private String strSsid = null;
    private String strPassword = null;
    private String gw = null;
    private boolean gwTuyaDeviceNo = false;
    private boolean networkBl = false; //网关是否可用
    /**
     * Set only by the token success callback; it stays null if the determine button is tapped
     * before a token arrives, and is forwarded as is.
     */
    private String mToken;
    /**
     * Failure dialog; it is replaced each time it is shown and dismissed in onDestroy.
     */
    private Dialog dialog = null; //分配网络提示失败
    /**
     * Guard that lets the determine button start the next screen once; onClickSetting clears it
     * again.
     */
    private volatile boolean isFind = false;
    private LockDevice lockDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_tuya_select_ap);

        // Missing extras fall back to 0 or false; missing strings and the device stay null and are
        // forwarded as null.
        hotspotWifi = getIntent().getIntExtra("hotspotWifi",0);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);

        myHadler = new MyHadler(this);
        initView();

        //本界面不提示连接失败信息
        setNeedShowDisConnectToast(false);
    }

    private void initView(){
        backBtn = findViewById(R.id.btn_back);
        okBtn = findViewById(R.id.btn_ok);
        hotspotLt = findViewById(R.id.lt_hotspot);
        determineBtn = findViewById(R.id.btn_determine);
        hotspotNameImage = findViewById(R.id.image_hotspot_name);

        // Stays hidden until the ok button has been tapped at least once.
        determineBtn.setVisibility(View.GONE);
        //开启热点的WiFi名
        setImageHotspotWH(hotspotNameImage);

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        determineBtn.setOnClickListener(this);
    }

    /**
     * Takes the smaller of screen width and half the screen height, removes a quarter of it, and
     * uses half of half the height as the height. For a 1080x1920 screen: p_y=960, width=960,
     * b_width=960/8*2=240, width=720, height=480. The cast requires the image's parent to be a
     * RelativeLayout.
     */
    private void setImageHotspotWH(ImageView image){
        //动态设置文本背景图片的宽高
        Display d = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int p_x = p.x;
        int p_y = p.y / 2;
        int width = p_x >= p_y ? p_y : p_x;        //获取小的
        // Uses the same smaller value as the line above; integer division makes /8*2 round down to
        // a multiple of 2.
        int b_width = p_x < p_y ? p_x / 8 * 2 : p_y / 8 * 2;

        width = width - b_width;
        int height = p_y / 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.width = width;
        params.height = height;
        image.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                //前往设置 WiFi
                okBtn.setText(getString(R.string.wifi_Reconnect));
                determineBtn.setVisibility(View.VISIBLE);
                // The first tap fetches a token before opening settings; later taps only reopen
                // settings.
                if (onClickbool)
                    setNetworkAP();
                else
                    onClickSetting();
                break;
            case R.id.btn_determine:
                MyLog.i(TAG, "mToken = " + mToken);
                // Stops a fast double tap from starting the next screen twice before finish takes
                // effect.
                if (!isFind) {
                    isFind = true;
                    Intent intent = new Intent(this, DeviceGwSearchModeActivity.class);
                    intent.putExtra("hotspotWifi", hotspotWifi);
                    intent.putExtra("strSsid", strSsid);
                    intent.putExtra("strPassword", strPassword);
                    intent.putExtra("device", lockDevice);
                    intent.putExtra("gw", gw);
                    intent.putExtra("gwTuyaDeviceNo", gwTuyaDeviceNo);
                    intent.putExtra("networkBl", networkBl);
                    intent.putExtra("mToken", mToken);
                    startActivity(intent);

                    // Finishing removes this screen, so going back from the next screen does not
                    // return here.
                    finish();
                }
                break;
        }
    }

    //获取配网token，成功后前往设置 WiFi
    private void setNetworkAP(){
        long homeId = RunStatus.currentHomeId;
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                mToken = token;

                onClickSetting();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                MyLog.e(TAG, "errorCode=" + errorCode + "\t\terrorMsg=" + errorMsg + "\t\thomeId = " + homeId);

                if (myHadler != null){
                    // Waits 500 ms, then MyHadler calls distrNtworkTimeoutDialog.
                    myHadler.sendEmptyMessageDelayed(MSG_NOTIFICATION_TIEM, 500);
                }
            }
        });
    }

    //前往设置 WiFi
    private void onClickSetting(){
        // From now on the ok button skips the token request. Clearing isFind lets the determine
        // button work again after the user returns from settings.
        onClickbool = false;
        isFind = false;

        Intent intents = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Checking resolveActivity avoids ActivityNotFoundException on devices where no app
        // handles the Wi-Fi settings action.
        if (intents.resolveActivity(getPackageManager()) != null) {
            startActivity(intents);
        }else{
            Intent intent0 = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (intent0.resolveActivity(getPackageManager()) != null) {
                startActivity(intent0);
            }
        }
    }


    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "---onDestroy");

        onClickbool = true;
        // Dismisses a still-visible failure dialog so its window is not leaked when the activity
        // goes away.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog.cancel();
        }
        super.onDestroy();
    }

    private void distrNtworkTimeoutDialog(){
        // The dialog cannot be shown on a finishing or destroyed activity.
        if(isFinishing() || isDestroyed()){
            return;
        }

        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may start finishing before the posted
                // runnable runs.
                if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                    return;
                }

                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    dialog.cancel();
                    dialog = null;
                }
                dialog = DialogUtils.get1ButtonDialog((android.app.Activity) activity,
                        getString(R.string.set_wifi_fail), //标题
                        getString(R.string.distr_ntwork_timeout_dialog), //内容
                        getString(R.string.ok), //按钮文本
                        new DialogUtils.DialogButtonClickListener() {//确定点击事件
                            @Override
                            public void onClick() {
                                finish();
                            }
                        });
                if (!dialog.isShowing()) {
                    dialog.show();
                    // The dialog cannot be closed by tapping outside or by the back key, so only
                    // its button, which finishes the activity, closes it.
                    dialog.setCanceledOnTouchOutside(false); //点击Dialog外部区域不关闭Dialog
                    dialog.setCancelable(false);
                }
            }
        });
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
    }

    /**
     * Static and holding only a weak reference, so a pending delayed message does not keep a
     * finished activity in memory.
     */
    private static class MyHadler extends Handler{
        WeakReference<DeviceConfigTuyaSelectAPActivity> wf = null;
        public MyHadler(DeviceConfigTuyaSelectAPActivity deviceConfigTuyaSelectAPActivity){
            wf = new WeakReference<DeviceConfigTuyaSelectAPActivity>(deviceConfigTuyaSelectAPActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg){
            super.handleMessage(msg);

            // The activity has been garbage-collected, so the message is dropped.
            if (wf.get() == null)
                return;

            switch (msg.what){
                case MSG_NOTIFICATION_TIEM:
                    wf.get().distrNtworkTimeoutDialog();
                    break;
            }
        }
    }
}
