package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Screen for what the lock does after its doorbell rings: take a picture
 * (ConstantValue.VALUE_ACTION_AFTER_DOORBELL_PIC) or record a video (_VIDEO), byte 14 of the
 * settings reply (see LockChoiceSettingActivity).
 */
public class DoorbellSettingsActivity extends LockChoiceSettingActivity {

    public DoorbellSettingsActivity() {
        super(R.layout.activity_settings_doorbell, 2, 14, "action after doorbell", "FUNC_SETTINGS_SET_AFTER_DOORBELL");
    }

    @Override
    protected int getStoredValue() {
        return SpUtils.getActionAfterDoorbell(this);
    }

    @Override
    protected void storeValue(int value) {
        SpUtils.setActionAfterDoorbell(this, value);
    }

    @Override
    protected byte getSetType() {
        return ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL;
    }

    @Override
    protected byte[] contentSet(String token, int value) {
        return BlueProfile.getInstance().contentSetActionAfterDoorbell(token, value);
    }
}
