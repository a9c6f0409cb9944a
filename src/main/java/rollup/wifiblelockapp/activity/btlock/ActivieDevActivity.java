/*
 * Sends the lock an activation code over Bluetooth and records it once the lock accepts it.
 * onClick builds the frame with BlueProfile, stores it in the inherited listBytes and calls
 * sendMessage. The reply comes back through handlerBackMsg, which reads the status from data[0]
 * after the base class has run. The code field is prefilled from preferences keyed by the lock's
 * address, and the screen closes when the base class reports blClosed or onDisconnect.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
 * Activates the current lock: shows the lock's serial number (the "barcode" extra, read from the
 * FUNC_GET_ACTIVATION reply) and sends the activation code issued for it with FUNC_SET_ACTIVATION.
 * An accepted code is kept per lock address and the screen returns RESULT_OK.
 */
public class ActivieDevActivity extends BlueBaseActivity implements View.OnClickListener {

    private static final String TAG = ActivieDevActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button okBtn = null;
    private EditText codeEt = null;
    /**
     * Kept until the reply, since handlerBackMsg saves the code that was sent, not whatever the
     * field holds by then.
     */
    private String code = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activie_dev);
        String barcode = getIntent().getStringExtra("barcode");
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        codeEt = (EditText) findViewById(R.id.et_code);
        TextView barcodeTv = (TextView) findViewById(R.id.tv_barcode);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        // Without a serial number no code can have been issued.
        if (barcode == null || barcode.length() == 0) {
            barcodeTv.setText(R.string.no_barcode);
            // Only OK is disabled; back still works.
            okBtn.setEnabled(false);
        } else {
            barcodeTv.setText(getString(R.string.active_barcode, barcode));
        }
        // Each lock address has its own saved code, and the field stays empty when none is saved.
        String savedCode = SpUtils.getActiveCode(this, RunStatus.currentLock.getDeviceAddr());
        if (savedCode != null) {
            codeEt.setText(savedCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                code = codeEt.getText().toString().trim();
                if (code.length() == 0) {
                    showToast(this, getString(R.string.active_code_empty));
                    return;
                }
                // Dismissed in handlerBackMsg when the FUNC_SET_ACTIVATION reply arrives.
                pd.show();
                // The frame holds the lock's user token and the trimmed code.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetActivation(RunStatus.currentLock.getUserIMEI(), code));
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
        // Replies of other types get no handling here beyond the base class.
        if (ConstantValue.FUNC_SET_ACTIVATION == type) {
            MyLog.i(TAG, "FUNC_SET_ACTIVATION---" + data[0]);
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // A status of 0 means accepted; any other status becomes an error text and the screen
            // stays open for another try.
            if (data[0] == 0) {
                SpUtils.setActivieCode(this, RunStatus.currentLock.getDeviceAddr(), code);
                showToast(this, getString(R.string.active_suc));
                setResult(RESULT_OK);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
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
        // The screen ends once the connection is gone, since no reply can arrive.
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }
}
