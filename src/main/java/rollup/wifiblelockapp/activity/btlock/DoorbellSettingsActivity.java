package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Screen for what the lock does after its doorbell rings: take a picture
 * (ConstantValue.VALUE_ACTION_AFTER_DOORBELL_PIC) or record a video (_VIDEO). It first reads the
 * current value from the lock (byte 14 of the settings reply), then sends the chosen one; the
 * choice is saved locally only after the lock accepts it.
 */
public class DoorbellSettingsActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = DoorbellSettingsActivity.class.getSimpleName();
    private RadioGroup radioGroup = null;
    private Button backBtn = null;
    private Button okBtn = null;
    private int value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_doorbell);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        value = SpUtils.getActionAfterDoorbell(this);
        updateCheck();
        // The stored value is shown until the lock reports its own.
        pd.show();
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetLockSettings(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
    }

    /**
     * Checks the button of value without passing through onCheckedChanged; an unknown value checks
     * none.
     */
    private void updateCheck() {
        radioGroup.setOnCheckedChangeListener(null);
        radioGroup.check(value == 0 ? R.id.rbtn_1 : value == 1 ? R.id.rbtn_2 : -1);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_1:
                value = 0;
                break;
            case R.id.rbtn_2:
                value = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                pd.show();
                MyLog.i(TAG, "set action after doorbell value=" + value);
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetActionAfterDoorbell(RunStatus.currentLock.getUserIMEI(), value));
                sendMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS == type) {
            if (data[0] == 0 && data.length > 14) {
                value = data[14];
                SpUtils.setActionAfterDoorbell(this, value);
                updateCheck();
            } else if (data[0] != 0) {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL == type) {
            MyLog.i(TAG, "FUNC_SETTINGS_SET_AFTER_DOORBELL---" + data[0]);
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                SpUtils.setActionAfterDoorbell(this, value);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
        } else {
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * finish() is posted with runOnUiThread so it runs on the UI thread, whatever thread reports
     * the Bluetooth event.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }
}
