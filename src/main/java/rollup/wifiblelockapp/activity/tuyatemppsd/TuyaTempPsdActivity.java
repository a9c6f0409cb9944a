/*
 * Menu screen for one video lock's temporary passwords. It keeps the device id from its intent.
 * Each of its two rows opens TuyaTempPsdListActivity with that id and a list kind.
 */
package rollup.wifiblelockapp.activity.tuyatemppsd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapphjjd.R;

/**
 * Temporary password menu of a video lock: time-limited (many-times) and one-time passwords, each
 * listed by TuyaTempPsdListActivity.
 */
public class TuyaTempPsdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Must match the key that startThisActivity writes and onCreate reads.
     */
    private static final String KEY_TUYA_ID = "tuya_id";
    /** TuyaTempPsdListActivity's list kinds */
    private static final int PSD_MANY_TIMES = 3;
    /**
     * Passed as is to TuyaTempPsdListActivity, which decides what each number selects.
     */
    private static final int PSD_ONE_TIME = 8;
    private String tuyaDevId = null;

    public static void startThisActivity(Activity activity, String tuyaDevId) {
        Intent intent = new Intent(activity, TuyaTempPsdActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaDevId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_temp_psd);
        // Null if the extra was missing; forwarded unchanged to both lists.
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_many_times).setOnClickListener(this);
        findViewById(R.id.rl_one_time).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row click starts the list screen on top of this one; this menu stays open until
        // back is pressed.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_many_times:
                TuyaTempPsdListActivity.startThisActivity(this, tuyaDevId, PSD_MANY_TIMES);
                break;
            case R.id.rl_one_time:
                TuyaTempPsdListActivity.startThisActivity(this, tuyaDevId, PSD_ONE_TIME);
                break;
            default:
                break;
        }
    }
}
