package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.view.View;

import rollup.wifiblelockapphjjd.R;

/**
 * Static privacy policy page. The only action is the back button, which closes it.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
