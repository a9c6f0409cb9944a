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
import rollup.wifiblelockapphjjd.R;

/**
 * Screen for one lock setting chosen from a few values 0, 1, ..., one radio button each (rbtn_1,
 * rbtn_2, ...). It first reads the current value from the lock (one byte of the settings reply),
 * then sends the chosen one; the choice is saved locally only after the lock accepts it.
 * Subclasses give the layout, the number of values, the byte of the reply, the set command and
 * where the value is kept locally.
 */
public abstract class LockChoiceSettingActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /** the buttons of the values 0, 1, 2 */
    private static final int[] CHOICE_IDS = {R.id.rbtn_1, R.id.rbtn_2, R.id.rbtn_3};
    private final int layoutRes;
    /** how many values there are, at most CHOICE_IDS.length */
    private final int choices;
    /** where the value is in the reply to FUNC_SETTINGS_GET_ALL_PARAMS */
    private final int replyIndex;
    /** what is set, for the log */
    private final String logName;
    /** the set command's name, for the log */
    private final String setTypeName;
    private RadioGroup radioGroup = null;
    private Button backBtn = null;
    private Button okBtn = null;
    private int value;

    protected LockChoiceSettingActivity(int layoutRes, int choices, int replyIndex, String logName, String setTypeName) {
        this.layoutRes = layoutRes;
        this.choices = choices;
        this.replyIndex = replyIndex;
        this.logName = logName;
        this.setTypeName = setTypeName;
    }

    /** the value kept locally */
    protected abstract int getStoredValue();

    protected abstract void storeValue(int value);

    /** read each time it is needed, as ConstantValue's codes are not final */
    protected abstract byte getSetType();

    protected abstract byte[] contentSet(String token, int value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        value = getStoredValue();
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
        radioGroup.check(value >= 0 && value < choices ? CHOICE_IDS[value] : -1);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < choices; i++) {
            if (CHOICE_IDS[i] == checkedId) {
                value = i;
            }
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
                MyLog.i(TAG, "set " + logName + " value=" + value);
                listBytes = BlueProfile.getInstance().requestData(contentSet(RunStatus.currentLock.getUserIMEI(), value));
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
            if (data[0] == 0 && data.length > replyIndex) {
                value = data[replyIndex];
                storeValue(value);
                updateCheck();
            } else if (data[0] != 0) {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
        } else if (getSetType() == type) {
            MyLog.i(TAG, setTypeName + "---" + data[0]);
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                storeValue(value);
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
