/*
 * Offers network setup for a lock that has just been bound. Locks with feature bit 0x8000 are
 * first asked over Bluetooth for their activation status. The reply is parsed in handlerBackMsg
 * into activeStatus and a barcode, then handed to MyHadler. An active lock goes straight to
 * network setup. An inactive one gets a dialog that leads to ActivieDevActivity with the barcode.
 * networkWay picks the setup screen from FEATURE_DIRECTLY_CONFIGURING and closes this one.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class BindNetworkActivity extends BlueBaseActivity implements View.OnClickListener {

    private Button backBtn = null;
    private LinearLayout networkLt = null;
    private Button completeBtn = null;
    private Button distributionNetworkBtn = null;

    private static final String TAG = BindNetworkActivity.class.getSimpleName();
    private static final int MSG_GET_ACTIVE_SUC = 1;
    private static final int MSG_WIFI_FAIL = 2;
    private ImageView lockBoundImage = null;

    private LockDevice lockDevice = null;
    private String gw = null;

    /**
     * Kept so that showNewNotActivatedDialog can dismiss a previous copy before showing a new one.
     */
    private Dialog dialog = null;
    /**
     * Value of the activation reply's second byte; only 1 is treated as activated.
     */
    private int activeStatus;
    private String barcode;
    private MyHadler myHadler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_bind_network);
        lockDevice = getIntent().getParcelableExtra("lockDevice");
        gw = getIntent().getStringExtra("gw");
        myHadler = new MyHadler(BindNetworkActivity.this);
        initView();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        networkLt = findViewById(R.id.lt_network);
        completeBtn = findViewById(R.id.btn_complete);
        distributionNetworkBtn = findViewById(R.id.btn_distribution_network);
        lockBoundImage = findViewById(R.id.image_lock_bound);
        setImageLockBoundWH(lockBoundImage);
        backBtn.setOnClickListener(this);
        completeBtn.setOnClickListener(this);
        distributionNetworkBtn.setOnClickListener(this);
    }

    /**
     * The side is the smaller of the screen width and half its height, minus two sixths of that,
     * using integer division. Example: on 1080x2340, min(1080, 1170) = 1080; 1080 / 6 * 2 = 360;
     * the image becomes 720x720.
     */
    private void setImageLockBoundWH(ImageView lockBoundImage) {
        Display display = getWindowManager().getDefaultDisplay();
        //得到屏幕的宽度和高度
        Point outSize = new Point();
        display.getSize(outSize);
        int screenWidth = outSize.x;
        int screenHeight = outSize.y;
        int width = (screenWidth < screenHeight / 2 ? screenWidth : screenHeight / 2) / 6 * 2;
        int height = width;
        int screenWH = screenWidth < screenHeight / 2 ? screenWidth : screenHeight / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lockBoundImage.getLayoutParams();
        layoutParams.width = screenWH - width;
        layoutParams.height = screenWH - height;
        lockBoundImage.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.btn_complete:
                finish();
                break;
            case R.id.btn_distribution_network:
                // With bit 0x8000 set, network setup waits for the activation reply; pd stays up
                // until MyHadler handles it.
                if ((lockDevice.getFeature()&0x8000)!=0){
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
                    sendMessage();
                }else {
                    networkWay();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        instance.clear();
        if (myHadler != null) {
            myHadler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        // 获取激活信息
        if (ConstantValue.FUNC_GET_ACTIVATION == dataType) {
            if (data[0] == 0) {
                activeStatus = (data[1]&0xff);
                StringBuffer b = new StringBuffer();
                // Reads at most 15 bytes, indices 2 to 16, and stops at the first zero byte. So
                // "AB" followed by a zero gives barcode "AB".
                for (int j = 2; j < 17; j++) {
                    if (data[j] == 0) {
                        break;
                    } else {
                        b.append((char) data[j]);
                    }
                }
                barcode = b.toString();
                MyLog.i(TAG, "设备激活状态 = " + activeStatus +" barcode = "+barcode);
                mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
            } else {
                Message msg = new Message();
                msg.what = MSG_WIFI_FAIL;
                // The failure code is masked to read unsigned before lookup.
                msg.arg1 = (data[0]&0xff);
                mySendMessage(msg);
            }
        }
    }

    private static class MyHadler extends Handler {

        WeakReference<BindNetworkActivity> mWeakReference = null;


        public MyHadler(BindNetworkActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held weakly; messages that arrive after it has been collected are
            // ignored.
            if (mWeakReference.get() == null) {
                return;
            }

            switch (msg.what){
                case MSG_GET_ACTIVE_SUC:
                    if (mWeakReference.get().pd.isShowing()) {
                        mWeakReference.get().pd.dismiss();
                    }
                    if (mWeakReference.get().activeStatus ==1){
                        mWeakReference.get().networkWay();
                    }else {
                        mWeakReference.get().showNewNotActivatedDialog();
                    }
                    break;
                case MSG_WIFI_FAIL:
                    if (mWeakReference.get().pd.isShowing()) {
                        mWeakReference.get().pd.dismiss();
                    }
                    // The value -2562 is looked up among app error strings; any other code is
                    // looked up among Bluetooth error strings.
                    if (-2562 == msg.arg1){
                        mWeakReference.get().showToast(mWeakReference.get(),ErrorCode.getAppErrorString(mWeakReference.get(),msg.arg1));
                    }else {
                        mWeakReference.get().showToast(mWeakReference.get(),ErrorCode.getBleErrorString(mWeakReference.get(),msg.arg1));
                    }

                    break;
            }
        }
    }

    /**
     * 提示设备未激活弹窗
     *
     */
    private void showNewNotActivatedDialog() {
        // A new dialog replaces any visible one, so only one is shown at a time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, BindNetworkActivity.this.getString(R.string.tip),
                getString(R.string.device_not_activated),
                getString(R.string.cancel), BindNetworkActivity.this.getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Activation needs the barcode from the reply; when it is empty, a
                        // no_barcode toast is shown instead.
                        if (barcode!=null&&barcode.length()>0) {
                            Intent intent = new Intent(BindNetworkActivity.this, ActivieDevActivity.class);
                            intent.putExtra("barcode", barcode);
                            startActivity(intent);
                        }else {
                            showToast(BindNetworkActivity.this,getString(R.string.no_barcode));
                        }
                    }
                });
        // Touching outside does not dismiss it; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void networkWay(){
        // Both setup screens get the same lockDevice and gw. Finishing here means back navigation
        // skips this screen.
        if ((lockDevice.getFeature()&ConstantValue.FEATURE_DIRECTLY_CONFIGURING)!=0){
            DeviceDistributionNetworkActivity.startThisActivity(BindNetworkActivity.this,lockDevice,gw,false,true);
        }else {
            DeviceGwNetworkModeActivity.startThisActivity(BindNetworkActivity.this,lockDevice,gw,false,true);
        }
        finish();
    }

    private void mySendMessage(Message msg) {
        if (myHadler != null) {
            myHadler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int arg) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(arg);
        }
    }
}
