/*
 * The gesture and fingerprint switches always reflect the values stored in SpUtils. A click on the
 * gesture switch does not change the value here: it starts GestureEditActivity in a mode and
 * re-reads the stored state on return. Turning fingerprint login off takes effect at once, while
 * turning it on waits for a successful FingerManager check. The password and cancellation rows
 * simply open their own screens.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.fingerprintutils.FingerManager;
import rollup.wifiblelockapp.utils.fingerprintutils.SimpleFingerCallback;
import rollup.wifiblelockapphjjd.R;

/**
 * Account security: change the login password, the gesture lock and fingerprint login that
 * LoadingActivity asks for at start-up, and cancelling the account.
 */
public class SafeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The request code onActivityResult matches to re-read the gesture state.
     */
    private static final int REQUEST_GESTURE = 1000;
    /** GestureEditActivity's "gesture" modes */
    private static final int GESTURE_SET = 0;
    /**
     * Sent as the "gesture" extra, together with GESTURE_SET, to choose what GestureEditActivity
     * does.
     */
    private static final int GESTURE_MODIFY = 1;
    private static final int GESTURE_OFF = 2;

    private Switch gestureSwitch = null;
    private Switch fingerSwitch = null;
    /**
     * This row is shown only while the gesture lock is on.
     */
    private View modifyGestureRl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);
        gestureSwitch = (Switch) findViewById(R.id.switch_gesture);
        fingerSwitch = (Switch) findViewById(R.id.switch_finger);
        modifyGestureRl = findViewById(R.id.rl_modify_gesture);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
        findViewById(R.id.rl_modify_psd).setOnClickListener(this);
        findViewById(R.id.rl_destroy).setOnClickListener(this);
        modifyGestureRl.setOnClickListener(this);
        // Clicks, not checked-state changes, so that updateView can set the switches quietly.
        gestureSwitch.setOnClickListener(this);
        fingerSwitch.setOnClickListener(this);
        // Sets the switches and the row from the stored settings before any click.
        updateView();
    }

    /** The switches always show the stored settings; a click only asks for a change. */
    private void updateView() {
        boolean gesture = SpUtils.getAllowGesture(this);
        gestureSwitch.setChecked(gesture);
        // Hiding the modify row while the gesture lock is off means GESTURE_MODIFY can only be
        // started while a gesture exists.
        modifyGestureRl.setVisibility(gesture ? View.VISIBLE : View.GONE);
        fingerSwitch.setChecked(SpUtils.getAllowFinger(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_modify_psd:
                startActivity(new Intent(this, ModifyPsdActivity.class));
                break;
            case R.id.rl_destroy:
                startActivity(new Intent(this, UserDestroyActivity.class));
                break;
            case R.id.switch_gesture:
                // Turning on draws a new gesture; turning off must first draw the current one.
                startGesture(SpUtils.getAllowGesture(this) ? GESTURE_OFF : GESTURE_SET);
                // A Switch has already toggled itself by the time onClick runs; re-reading the
                // stored value puts it back until GestureEditActivity reports a change.
                updateView();
                break;
            case R.id.rl_modify_gesture:
                startGesture(GESTURE_MODIFY);
                break;
            case R.id.switch_finger:
                // Turning off needs no check and is stored at once.
                if (SpUtils.getAllowFinger(this)) {
                    SpUtils.setAllowFinger(this, false);
                } else {
                    enableFinger();
                }
                // Undoes the switch's own toggle: after enableFinger it stays off until onSucceed
                // stores true and calls updateView again.
                updateView();
                break;
            default:
                break;
        }
    }

    private void startGesture(int mode) {
        Intent intent = new Intent(this, GestureEditActivity.class);
        intent.putExtra("gesture", mode);
        startActivityForResult(intent, REQUEST_GESTURE);
    }

    /** Fingerprint login is turned on only after one successful check. */
    private void enableFinger() {
        // Fingerprint APIs need Android 6.0 (API 23) or later, and any checkSupport result other
        // than SUPPORT is refused with the same message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || FingerManager.checkSupport(this) != FingerManager.SupportResult.SUPPORT) {
            showToast(this, getString(R.string.safe_finger_unsupported));
            return;
        }
        FingerManager.build()
                .setApplication(getApplication())
                .setTitle(getString(R.string.fingerprint_authenticate))
                .setDes(getString(R.string.press_fingerprint))
                .setNegativeText(getString(R.string.cancel))
                .setFingerCallback(new SimpleFingerCallback() {
                    @Override
                    public void onSucceed() {
                        // Only here does fingerprint login become stored as on.
                        SpUtils.setAllowFinger(SafeActivity.this, true);
                        updateView();
                    }

                    @Override
                    public void onFailed() {
                        showToast(SafeActivity.this, getString(R.string.finger_discern_not));
                    }

                    @Override
                    public void onChange() {
                        // On a change of the enrolled fingerprints, the stored data is refreshed
                        // and the check is started again from the beginning.
                        FingerManager.updateFingerData(SafeActivity.this);
                        enableFinger();
                    }
                })
                .create()
                .startListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GestureEditActivity stores the new state itself before returning RESULT_OK.
        if (requestCode == REQUEST_GESTURE) {
            // Re-read whatever resultCode is, so a cancelled edit leaves the switch showing the
            // unchanged stored value.
            updateView();
        }
    }
}
