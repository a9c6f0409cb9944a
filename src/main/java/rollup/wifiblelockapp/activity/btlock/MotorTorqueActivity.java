/*
 * Plugs the motor-torque setting into LockChoiceSettingActivity. Byte 18 of the settings reply
 * becomes the checked value and is stored with SpUtils.setMotorTorque. OK sends
 * contentSetMotorTorque, and the answer is recognised by the FUNC_SETTINGS_SET_MOTOR_TORQUE reply
 * type.
 */
package rollup.wifiblelockapp.activity.btlock;

import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Screen for the lock's motor torque, ConstantValue.VALUE_MOTOR_LEVEL_0..2 (low, medium, high),
 * byte 18 of the settings reply (see LockChoiceSettingActivity).
 */
public class MotorTorqueActivity extends LockChoiceSettingActivity {

    /**
     * Three choices use every button from rbtn_1 to rbtn_3; a settings reply of 18 bytes or fewer
     * leaves the stored value shown.
     */
    public MotorTorqueActivity() {
        super(R.layout.activity_settings_motor_torque, 3, 18, "motor torque", "FUNC_SETTINGS_SET_MOTOR_TORQUE");
    }

    @Override
    protected int getStoredValue() {
        return SpUtils.getMotorTorque(this);
    }

    @Override
    protected void storeValue(int value) {
        SpUtils.setMotorTorque(this, value);
    }

    @Override
    protected byte getSetType() {
        return ConstantValue.FUNC_SETTINGS_SET_MOTOR_TORQUE;
    }

    @Override
    protected byte[] contentSet(String token, int value) {
        return BlueProfile.getInstance().contentSetMotorTorque(token, value);
    }
}
