/*
 * Shows a menu with two rows that both open DoorbellSoundActivity, and the back button finishes
 * the screen. The boolean "isAlarm" extra tells the opened screen which sound to handle: true for
 * the alarm row, false for the doorbell row. The MQTT callbacks hand straight back to
 * BaseActivity.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapphjjd.R;

public class SoundActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SoundActivity.class.getSimpleName();

    private Button backBtn = null;
    private RelativeLayout doorRl = null, alarmRl = null;
    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound);
        // The device is read from the "device" extra, a different key from the "lockDevice" key
        // used by the sound-level settings screen.
        lockDevice = getIntent().getParcelableExtra("device");
        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        doorRl = (RelativeLayout) findViewById(R.id.rl_doorbell);
        alarmRl = (RelativeLayout) findViewById(R.id.rl_alarm);
        backBtn.setOnClickListener(this);
        doorRl.setOnClickListener(this);
        alarmRl.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_alarm:
                // Both rows start the same activity; only the isAlarm flag differs.
                intent = new Intent(this, DoorbellSoundActivity.class);
                intent.putExtra("isAlarm", true);
                startActivity(intent);
                break;
            case R.id.rl_doorbell:
                intent = new Intent(this, DoorbellSoundActivity.class);
                intent.putExtra("isAlarm", false);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Both MQTT overrides only delegate to BaseActivity and add no handling of their own.
     */
    @Override
    public void mqttUpdate(String topic, String result) {
        super.mqttUpdate(topic, result);
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        super.mqttRequestTimeout(topic);
    }
}
