/*
 * Plugs the voice-language setting into LockChoiceSettingActivity. The base screen reads byte 16
 * of the settings reply into its value and stores it with SpUtils.setLanguage. OK sends
 * contentSetLanguage for the current lock's user IMEI, and the answer is recognised by the
 * FUNC_SETTINGS_SET_LANGUAGE reply type.
 */
package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Screen for the lock's voice language, 0 (Chinese) or 1 (English), byte 16 of the settings reply
 * (see LockChoiceSettingActivity).
 */
public class LanguageSettingsActivity extends LockChoiceSettingActivity {

    /**
     * With two choices only rbtn_1 and rbtn_2 are mapped, so a reported byte of 2 or more checks
     * no button.
     */
    public LanguageSettingsActivity() {
        super(R.layout.activity_settings_language, 2, 16, "language", "FUNC_SETTINGS_SET_LANGUAGE");
    }

    @Override
    protected int getStoredValue() {
        return SpUtils.getLanguage(this);
    }

    @Override
    protected void storeValue(int value) {
        SpUtils.setLanguage(this, value);
    }

    @Override
    protected byte getSetType() {
        return ConstantValue.FUNC_SETTINGS_SET_LANGUAGE;
    }

    @Override
    protected byte[] contentSet(String token, int value) {
        return BlueProfile.getInstance().contentSetLanguage(token, value);
    }
}
