package rollup.wifiblelockapp.activity.gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapphjjd.R;

/**
 * Gateway binding tutorial, the way into ScanGatewayActivity. The "isUpdateWifi" extra (default
 * false) says the gateway is already bound and only its Wi-Fi changes; it is passed on.
 */
public class GuideGatewayActivity extends BaseActivity implements View.OnClickListener {
    private boolean isUpdateWifi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_gateway);
        isUpdateWifi = getIntent().getBooleanExtra("isUpdateWifi", false);
        ((TextView) findViewById(R.id.tv_title)).setText(isUpdateWifi ? R.string.guide_gw_title_update : R.string.guide_gw_title);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                Intent intent = new Intent(this, ScanGatewayActivity.class);
                intent.putExtra("isUpdateWifi", isUpdateWifi);
                startActivity(intent);
                // ScanGatewayActivity comes back here by starting this screen again.
                finish();
                break;
            default:
                break;
        }
    }
}
