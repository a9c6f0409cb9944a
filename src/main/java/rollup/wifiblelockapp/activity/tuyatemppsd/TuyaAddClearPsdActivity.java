/*
 * Shows a password's name and validity, then at once asks the Tuya video lock manager for that
 * password's clearing code, naming the password by its name and unlock binding id. A success hides
 * OK and shows the code for copying. A failure leaves OK in place to send the same request again.
 * The extras are read once in onCreate and reused by every attempt.
 */
package rollup.wifiblelockapp.activity.tuyatemppsd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Gets the clearing code of a many-times offline password from the Tuya cloud; typed on the lock,
 * it deletes that password. The code is asked for at once and shown for copying.
 */
public class TuyaAddClearPsdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TuyaAddClearPsdActivity";
    private static final String KEY_TUYA_ID = "tuya_id";
    private static final String KEY_UNLOCK_BINDING_ID = "unlock_binding_id";
    private static final String KEY_PSD_NAME = "psd_name";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";

    private String tuyaDevId = null;
    /**
     * Together with tuyaDevId, these identify the password whose clearing code is asked for; all
     * three come from the extras and are only read afterwards.
     */
    private String unlockBindingId = null;
    private String psdName = null;
    private Button okBtn = null;
    private LinearLayout resultLl = null;
    private TextView psdTv = null;

    /** startTime and endTime: the password's validity in seconds */
    public static void startThisActivity(Activity activity, String tuyaDevId, String unlockBindingId, String psdName, long startTime, long endTime) {
        Intent intent = new Intent(activity, TuyaAddClearPsdActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaDevId);
        intent.putExtra(KEY_UNLOCK_BINDING_ID, unlockBindingId);
        intent.putExtra(KEY_PSD_NAME, psdName);
        intent.putExtra(KEY_START_TIME, startTime);
        intent.putExtra(KEY_END_TIME, endTime);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_add_psd);
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        unlockBindingId = getIntent().getStringExtra(KEY_UNLOCK_BINDING_ID);
        psdName = getIntent().getStringExtra(KEY_PSD_NAME);
        // Start and end arrive in seconds and are multiplied by 1000 before formatting.
        long startTime = getIntent().getLongExtra(KEY_START_TIME, 0);
        long endTime = getIntent().getLongExtra(KEY_END_TIME, 0);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.tuya_get_clear_psd);
        // No name is typed here because the password's name comes from the extras, and the time
        // pickers are hidden because the validity is only shown.
        findViewById(R.id.et_name).setVisibility(View.GONE);
        findViewById(R.id.tv_start_time).setVisibility(View.GONE);
        findViewById(R.id.tv_end_time).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_info)).setText(psdName + "\n" + getString(R.string.tuya_effcive_time_info) + " "
                + Utils.getTimeStringFromTimeStamp(startTime * 1000, "yyyy.MM.dd HH:mm") + " ~ "
                + Utils.getTimeStringFromTimeStamp(endTime * 1000, "yyyy.MM.dd HH:mm"));
        okBtn = (Button) findViewById(R.id.btn_ok);
        // OK is relabelled so that a retry after a failed request reads as the same action.
        okBtn.setText(R.string.tuya_get_clear_psd);
        resultLl = (LinearLayout) findViewById(R.id.ll_result);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        okBtn.setOnClickListener(this);
        // The request starts without waiting for a tap, so OK is needed only after an error.
        getClearCode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_copy:
                ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The code is copied as plain text with no label.
                c.setPrimaryClip(ClipData.newPlainText(null, psdTv.getText()));
                showToast(this, R.string.tuya_psd_had_copy);
                break;
            case R.id.btn_ok:
                getClearCode();
                break;
            default:
                break;
        }
    }

    private void getClearCode() {
        showWaitingDialog();
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager()
                .getClearCode(psdName, unlockBindingId, new ITuyaResultCallback<OfflineTempPasswordBean>() {
                    @Override
                    public void onSuccess(OfflineTempPasswordBean result) {
                        dismissWaitingDialog();
                        // Hiding OK after a success stops further requests for the same code from
                        // this screen.
                        okBtn.setVisibility(View.GONE);
                        resultLl.setVisibility(View.VISIBLE);
                        psdTv.setText(result.getPwd());
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "clear code errorCode = " + errorCode + " errorMessage = " + errorMessage);
                        // The button stays for another try.
                        dismissWaitingDialog();
                        showToast(TuyaAddClearPsdActivity.this, getString(R.string.error_tuya));
                    }
                });
    }
}
