package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Shows whether the app may use location (BLE scanning), the microphone (talking to a video lock),
 * storage (pictures and videos) and notifications. A row opens the app's system settings, where
 * they are changed; the states are read again on return.
 */
public class PermissionsActivity extends BaseActivity implements View.OnClickListener {

    private TextView locationTv = null;
    private TextView microphoneTv = null;
    private TextView storageTv = null;
    private TextView notificationTv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        locationTv = (TextView) findViewById(R.id.tv_location_state);
        microphoneTv = (TextView) findViewById(R.id.tv_microphone_state);
        storageTv = (TextView) findViewById(R.id.tv_storage_state);
        notificationTv = (TextView) findViewById(R.id.tv_notification_state);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_location).setOnClickListener(this);
        findViewById(R.id.rl_microphone).setOnClickListener(this);
        findViewById(R.id.rl_storage).setOnClickListener(this);
        findViewById(R.id.rl_notification).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each row reads granted only when every permission of its array is granted.
        locationTv.setText(hasAllPermissions(this, permissionsLocation) ? R.string.perms_granted : R.string.perms_denied);
        microphoneTv.setText(hasAllPermissions(this, permissionsMicrophone) ? R.string.perms_granted : R.string.perms_denied);
        storageTv.setText(hasAllPermissions(this, permissionsStorage) ? R.string.perms_granted : R.string.perms_denied);
        notificationTv.setText(Utils.isNotifyEnabled(this) ? R.string.perms_granted : R.string.perms_denied);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
