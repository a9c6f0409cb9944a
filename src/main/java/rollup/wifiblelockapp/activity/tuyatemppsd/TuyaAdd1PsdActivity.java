/*
 * Works out a six-hour window that starts at the current whole hour and shows it, with the count
 * of one-time passwords already issued for that same window. On OK it asks the Tuya video lock
 * manager for a single-use offline password under the typed name. On success the name field is
 * locked, OK is hidden and the password is shown with a copy button. On failure the form stays as
 * it was for another try.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Issues a one-time offline password of a video lock through the Tuya cloud. It is valid for six
 * hours from the current whole hour; effctTime (seconds) and count tell how many one-time
 * passwords the list already holds for one period, shown when that period is the current one.
 */
public class TuyaAdd1PsdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TuyaAdd1PsdActivity";
    private static final String KEY_TUYA_ID = "tuya_id";
    private static final String KEY_EFFECT_TIME = "effct_time";
    private static final String KEY_COUNT = "count";
    /**
     * One hour in milliseconds; the product 3,600,000 fits in an int before it is widened to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private String tuyaDevId = null;
    private EditText nameEt = null;
    private Button okBtn = null;
    private LinearLayout resultLl = null;
    private TextView psdTv = null;
    /** start of the validity, the current whole hour in ms */
    private long startTime;

    public static void startThisActivity(Activity activity, String tuyaDevId, long effctTime, int count) {
        Intent intent = new Intent(activity, TuyaAdd1PsdActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaDevId);
        intent.putExtra(KEY_EFFECT_TIME, effctTime);
        intent.putExtra(KEY_COUNT, count);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_add_psd);
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        long effctTime = getIntent().getLongExtra(KEY_EFFECT_TIME, 0);
        int count = getIntent().getIntExtra(KEY_COUNT, 0);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.tuya_tmp_once);
        // The start and end pickers are hidden because the window is fixed, not chosen.
        findViewById(R.id.tv_start_time).setVisibility(View.GONE);
        findViewById(R.id.tv_end_time).setVisibility(View.GONE);
        nameEt = (EditText) findViewById(R.id.et_name);
        okBtn = (Button) findViewById(R.id.btn_ok);
        resultLl = (LinearLayout) findViewById(R.id.ll_result);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // Integer division drops the minutes and seconds: at 10:47:30 this floors to 10:00:00, so
        // the window runs from 10:00 to 16:00.
        startTime = System.currentTimeMillis() / HOUR * HOUR;
        String info = getString(R.string.tuya_effcive_time_info) + " " + Utils.getFormatTimeYMDHM(startTime)
                + " ~ " + Utils.getFormatTimeYMDHM(startTime + 6 * HOUR);
        // effctTime is in seconds and startTime in ms, so the count is shown only when both name
        // the same hour; for example, an effctTime of 36,000 matches a startTime of 36,000,000.
        if (count > 0 && effctTime * 1000 == startTime) {
            info += "\n" + getString(R.string.tuya_tmp_once_issued, count);
        }
        ((TextView) findViewById(R.id.tv_info)).setText(info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_copy:
                ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The field is filled only by a successful request, and its text is copied as
                // plain text with no label.
                c.setPrimaryClip(ClipData.newPlainText(null, psdTv.getText()));
                showToast(this, R.string.tuya_psd_had_copy);
                break;
            case R.id.btn_ok:
                String name = nameEt.getText().toString().trim();
                // The name is trimmed, so a name made only of spaces is refused before any cloud
                // call.
                if (name.length() == 0) {
                    showToast(this, getString(R.string.add_cred_name_empty));
                } else {
                    getPassword(name);
                }
                break;
            default:
                break;
        }
    }

    private void getPassword(String name) {
        showWaitingDialog();
        // The SDK takes seconds, so both ends of the window are divided by 1000, and
        // OfflineTypeEnum.SINGLE asks for a one-time password.
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager()
                .getOfflineTempPassword(startTime / 1000, (startTime + 6 * HOUR) / 1000, OfflineTypeEnum.SINGLE, "", name, "",
                        new ITuyaResultCallback<OfflineTempPasswordBean>() {
                            @Override
                            public void onSuccess(OfflineTempPasswordBean result) {
                                dismissWaitingDialog();
                                // Locking the name and hiding OK stops a second password from
                                // being issued from this screen.
                                nameEt.setEnabled(false);
                                okBtn.setVisibility(View.GONE);
                                resultLl.setVisibility(View.VISIBLE);
                                psdTv.setText(result.getPwd());
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                MyLog.e(TAG, "offline password errorCode = " + errorCode + " errorMessage = " + errorMessage);
                                dismissWaitingDialog();
                                // The form stays enabled, so the user can send the request again.
                                showToast(TuyaAdd1PsdActivity.this, getString(R.string.error_tuya));
                            }
                        });
    }
}
