/*
 * Static screen showing the activity_device_frequency layout; its only handled click, the back
 * button, finishes the activity.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import rollup.wifiblelockapphjjd.R;

public class DeviceFrequencyActivity extends BaseActivity implements View.OnClickListener{
    public static final String TAG = DeviceFrequencyActivity.class.getSimpleName();

    private Button backBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_frequency);
        // The cast assumes btn_back in this layout is a Button.
        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Adds nothing to the base class teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
