/*
 * Lets the user pick a lock sound setting and sends it to the lock over Bluetooth. onCreate reads
 * the LockDevice extra, then initView uses a feature bit to choose between two radio groups and
 * preselects the value saved in SpUtils. Both groups feed onCheckedChanged, which maps the checked
 * button to the shared int value. OK sends that value in a set-sound-level request. handlerBackMsg
 * saves it under the matching SpUtils key only when the first reply byte is 0, then closes the
 * screen; Bluetooth closing or disconnecting also finishes it.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class SettingsSoundActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
    /**
     * Current selection: 0..3 for the four sound levels, or 0 and 1 for the two buzzer options.
     * The same number is sent to the lock and, on success, persisted.
     */
    private int value;
    private RadioButton rBtn1 = null, rBtn2 = null, rBtn3 = null, rBtn4 = null;
    private RadioGroup radioGroup = null;
    private RadioGroup buzzerRadioGroup = null;
    private RadioButton circuitRbtn = null, changerRbtn = null;
    private Button backBtn = null, okBtn = null;
    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sound);
        // The caller must put a LockDevice under the key "lockDevice", because initView reads its
        // feature bits right away.
        lockDevice = getIntent().getParcelableExtra("lockDevice");
        initView();
        // Listeners are attached after initView's toggle() calls, so the preselection does not
        // pass through onCheckedChanged; initView assigns value directly instead.
        setListener();
    }

    private void initView() {
        rBtn1 = (RadioButton) findViewById(R.id.rbtn_1);
        rBtn2 = (RadioButton) findViewById(R.id.rbtn_2);
        rBtn3 = (RadioButton) findViewById(R.id.rbtn_3);
        rBtn4 = (RadioButton) findViewById(R.id.rbtn_4);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        buzzerRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_buzzer);
        circuitRbtn = (RadioButton) findViewById(R.id.rbtn_circuit);
        changerRbtn = (RadioButton) findViewById(R.id.rbtn_changer);
        // feature bit 0x100000: the lock uses the buzzer options instead of sound levels
        if ((lockDevice.getFeature() & ConstantValue.FEATURE_FENGMING) != 0) {
            buzzerRadioGroup.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.GONE);
            // A stored 0 checks the changer button and a stored 1 checks the circuit button; any
            // other number matches neither case.
            value = SpUtils.getSountLevelBuzzer(this);
            switch (value) {
                case 0:
                    changerRbtn.toggle();
                    break;
                case 1:
                    circuitRbtn.toggle();
                    break;
                default:
                    break;
            }
            // Values above 1 show the circuit option, and value is set to match it.
            if (value > 1) {
                circuitRbtn.toggle();
                value = 1;
            }
        } else {
            radioGroup.setVisibility(View.VISIBLE);
            buzzerRadioGroup.setVisibility(View.GONE);
            // Stored levels 0, 1, 2 and 3 check rBtn1 to rBtn4. Any other number checks nothing,
            // but value keeps that number as read.
            value = SpUtils.getSountLevel(this);
            switch (value) {
                case 0:
                    rBtn1.toggle();
                    break;
                case 1:
                    rBtn2.toggle();
                    break;
                case 2:
                    rBtn3.toggle();
                    break;
                case 3:
                    rBtn4.toggle();
                    break;
                default:
                    break;
            }
        }
    }

    private void setListener() {
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        // One listener serves both groups; the button ids differ, so onCheckedChanged tells them
        // apart without looking at group.
        buzzerRadioGroup.setOnCheckedChangeListener(this);
    }


    /**
     * Builds a set-sound-level frame from the lock's user IMEI and the current value, stores it in
     * the inherited listBytes, then calls sendMessage(). The progress dialog shown first is
     * dismissed in handlerBackMsg or onDestroy.
     */
    private void sendRequest() {
        pd.show();
        Log.i(TAG, "setOnCheckedChangeListener value=" + value);
        listBytes = BlueProfile.getInstance().requestData(
                BlueProfile.getInstance().contentSetSoundLevel(lockDevice.getUserIMEI(), value));
        sendMessage();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The buzzer options reuse 0 and 1, so value alone cannot tell which group set it;
        // handlerBackMsg checks the feature bit again to pick the storage key.
        switch (checkedId) {
            case R.id.rbtn_1:
                value = 0;
                break;
            case R.id.rbtn_2:
                value = 1;
                break;
            case R.id.rbtn_3:
                value = 2;
                break;
            case R.id.rbtn_4:
                value = 3;
                break;
            case R.id.rbtn_changer:
                value = 0;
                break;
            case R.id.rbtn_circuit:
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
                // Only OK sends anything; changing a radio button just updates value.
                sendRequest();
                break;
            default:
                break;
        }

    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // A reply of any other type only dismisses the dialog and leaves the stored setting
        // unchanged.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_SET_SOUND_LEVEL == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_SOUND_LEVEL---imei匹配：" + data[0]);
            // A first byte of 0 means success, and only then is the new value saved and the screen
            // closed. Any other byte is turned into text by ErrorCode and the screen stays open
            // for another try.
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_FENGMING) != 0) {
                    SpUtils.setSountLevelBuzzer(this, value);
                } else {
                    SpUtils.setSountLevel(this, value);
                }
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
            if (pd.isShowing())
                pd.dismiss();
        } else {
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing())
                pd.dismiss();
        }
    }

    /**
     * Wraps finish() in runOnUiThread so the two Bluetooth callbacks below can close the screen
     * from whatever thread calls them.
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
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so one still open for a pending request
        // is not left attached to the closing window.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }


}
