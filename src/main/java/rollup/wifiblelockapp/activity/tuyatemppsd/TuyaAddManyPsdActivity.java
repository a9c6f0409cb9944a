/*
 * Lets the user name a many-times offline password for one video lock, pick its start and end
 * hours, and ask the lock SDK's video lock manager for it. The two pickers write startTime and
 * endTime. onClick checks them with the name before getPassword sends both times as seconds. On
 * success the callback freezes the form and shows the returned password, which the copy button
 * puts on the clipboard. The device id arrives as an intent extra set by startThisActivity, and
 * every request uses it.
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

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.Calendar;
import java.util.Date;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Issues a many-times offline password of a video lock, valid between two whole hours, through
 * the Tuya cloud, then shows it for copying. The list screen reloads when it is shown again.
 */
public class TuyaAddManyPsdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TuyaAddManyPsdActivity";
    /**
     * Intent extra key shared by startThisActivity and onCreate; both must use the same string or
     * the device id arrives as null.
     */
    private static final String KEY_TUYA_ID = "tuya_id";
    /**
     * One hour in ms, 3,600,000; the product is computed in int, fits well below
     * Integer.MAX_VALUE, and is widened to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * Null when the activity was started without the extra; passed as is to the SDK in
     * getPassword.
     */
    private String tuyaDevId = null;
    private EditText nameEt = null;
    private TextView startTv = null;
    private TextView endTv = null;
    private Button okBtn = null;
    private LinearLayout resultLl = null;
    private TextView psdTv = null;
    private TimePickerView startPickerView = null;
    private TimePickerView endPickerView = null;
    /** whole hours in ms, 0 until picked */
    private long startTime = 0;
    /**
     * Same units and 0 sentinel as startTime; an end never picked stays 0, which the end check in
     * onClick rejects because any picked start is larger.
     */
    private long endTime = 0;

    /**
     * Entry point for other screens: the caller starts this activity with the lock's device id as
     * its only extra.
     */
    public static void startThisActivity(Activity activity, String tuyaDevId) {
        Intent intent = new Intent(activity, TuyaAddManyPsdActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaDevId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_add_psd);
        // Read before any click can reach getPassword, which needs it for the SDK call.
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.tuya_tmp_many);
        findViewById(R.id.tv_info).setVisibility(View.GONE);
        nameEt = (EditText) findViewById(R.id.et_name);
        startTv = (TextView) findViewById(R.id.tv_start_time);
        endTv = (TextView) findViewById(R.id.tv_end_time);
        okBtn = (Button) findViewById(R.id.btn_ok);
        resultLl = (LinearLayout) findViewById(R.id.ll_result);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        startTv.setOnClickListener(this);
        endTv.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        Calendar nowTime = Calendar.getInstance();
        Calendar maxTime = Calendar.getInstance();
        // 可选范围截止到明年年底
        maxTime.set(nowTime.get(Calendar.YEAR) + 1, 11, 31, 23, 59, 59);
        // The type flags show year, month, day and hour columns and hide minutes and seconds,
        // which matches the hour flooring in the listener.
        startPickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Floors the pick to a multiple of HOUR since the epoch: 1,000,000,000,000 ms
                // becomes 277,777 × 3,600,000 = 999,997,200,000 ms, dropping the 2,800,000 ms past
                // the hour.
                startTime = date.getTime() / HOUR * HOUR;
                startTv.setText(getString(R.string.offpsd_start_time) + ":\t\t" + Utils.getFormatTimeYMDHM(startTime));
            }
        }).setType(new boolean[]{true, true, true, true, false, false})
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();
        endPickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Floored the same way as the start, so the difference between the two ends is
                // always a whole number of hours.
                endTime = date.getTime() / HOUR * HOUR;
                endTv.setText(getString(R.string.offpsd_end_time) + ":\t\t" + Utils.getFormatTimeYMDHM(endTime));
            }
        }).setType(new boolean[]{true, true, true, true, false, false})
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();
    }

    @Override
    public void onClick(View v) {
        // One listener serves back, both time fields, copy and OK, dispatched by view id.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_start_time:
                startPickerView.show();
                break;
            case R.id.tv_end_time:
                endPickerView.show();
                break;
            case R.id.btn_copy:
                ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the password view holds at that moment, as plain text with no
                // label.
                c.setPrimaryClip(ClipData.newPlainText(null, psdTv.getText()));
                showToast(this, R.string.tuya_psd_had_copy);
                break;
            case R.id.btn_ok:
                // Trimmed, so a name made only of spaces counts as empty.
                String name = nameEt.getText().toString().trim();
                if (name.length() == 0) {
                    showToast(this, getString(R.string.add_cred_name_empty));
                } else if (startTime == 0) {
                    showToast(this, getString(R.string.select_start));
                } else if (endTime <= startTime) {
                    showToast(this, getString(R.string.info_time));
                } else {
                    getPassword(name);
                }
                break;
            default:
                break;
        }
    }

    private void getPassword(String name) {
        // Shown before the call; both callback branches dismiss it.
        showWaitingDialog();
        // Times go to the SDK in seconds: 999,997,200,000 ms becomes 999,997,200. MULTIPLE is the
        // type for a many-times password; the two empty strings are passed as is.
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager()
                .getOfflineTempPassword(startTime / 1000, endTime / 1000, OfflineTypeEnum.MULTIPLE, "", name, "",
                        new ITuyaResultCallback<OfflineTempPasswordBean>() {
                            @Override
                            public void onSuccess(OfflineTempPasswordBean result) {
                                dismissWaitingDialog();
                                // Disabling the inputs and hiding OK leave no way to send a second
                                // request from this screen.
                                nameEt.setEnabled(false);
                                startTv.setEnabled(false);
                                endTv.setEnabled(false);
                                okBtn.setVisibility(View.GONE);
                                resultLl.setVisibility(View.VISIBLE);
                                // The result area with the password becomes visible only here.
                                psdTv.setText(result.getPwd());
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                // The inputs stay enabled after an error, so the user can change
                                // them and press OK again.
                                MyLog.e(TAG, "offline password errorCode = " + errorCode + " errorMessage = " + errorMessage);
                                dismissWaitingDialog();
                                showToast(TuyaAddManyPsdActivity.this, getString(R.string.error_tuya));
                            }
                        });
    }
}
