package rollup.wifiblelockapp.locksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.LockBodySettingsActivity;
import rollup.wifiblelockapp.activity.btlock.SettingsSoundActivity;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LockBodySettingsJobTest {
    /** feature: motor (low bits), face 0x100, picture and video 0x2000|0x4000, body sensor 0x10000 */
    private static final int FULL = 0x1 | 0x100 | 0x2000 | 0x4000 | 0x10000;

    /** From the lock's page: more settings reads the lock body's settings and opens its screen. */
    private static LockBodySettingsActivity openLockBody(BoundLock b) throws Exception {
        b.connect();
        b.d.click(R.id.rl_more_set);
        b.d.waitForTop(BtLockSeetingsActivity.class, 5000);
        b.d.click(R.id.rl_lock_body);
        return b.d.waitForTop(LockBodySettingsActivity.class, 5000);
    }

    /** The switches show the lock's values; each toggle is written to the lock. */
    @Test
    public void switchesReadAndWriteTheLock() throws Exception {
        BoundLock b = new BoundLock("11100000031", "AA:BB:CC:0B:31:01", FULL);
        byte[] s = b.lock.settings;
        s[1] = 1; // several credentials to open
        s[7] = 0; // body sensor
        s[9] = 1; // face recognition
        s[10] = 0; // self-firing lock
        s[15] = 1; // pick alarm
        s[19] = 0; // touch keys
        LockBodySettingsActivity body = openLockBody(b);
        assertEquals(View.GONE, body.findViewById(R.id.rl_keep_open).getVisibility());
        int[] switches = {R.id.switch_psd_multi, R.id.switch_body_sensor, R.id.switch_face_identify,
                R.id.switch_self_firing_lock, R.id.switch_pick_warn, R.id.switch_touching};
        int[] places = {1, 7, 9, 10, 15, 19};
        for (int i = 0; i < switches.length; i++) {
            CompoundButton sw = body.findViewById(switches[i]);
            assertTrue(sw.isShown());
            assertEquals(s[places[i]] == 1, sw.isChecked());
            int place = places[i], was = s[place];
            b.d.click(switches[i]);
            b.d.waitFor("written", 5000, () -> s[place] == 1 - was && !body.pd.isShowing());
        }
    }

    /** Each setting screen starts from the lock's current value and writes the chosen one. */
    @Test
    public void settingScreensReadAndWriteTheLock() throws Exception {
        BoundLock b = new BoundLock("11100000032", "AA:BB:CC:0B:32:01", FULL);
        byte[] s = b.lock.settings;
        s[2] = 6; // latch release level
        s[3] = 30; // auto-lock seconds (little-endian)
        s[8] = 1; // volume
        s[11] = 1; // motor direction
        s[12] = 5; // latch reset seconds
        openLockBody(b);
        s[14] = 1; // after the doorbell: video; these three screens ask the lock themselves
        s[16] = 1; // language
        s[18] = 2; // motor torque

        radio(b, R.id.rl_auto_lock, R.id.rbtn_2, R.id.rbtn_3);
        assertEquals(50, s[3]);
        radio(b, R.id.rl_rotation_direction, R.id.rbtn_2, R.id.rbtn_1);
        assertEquals(0, s[11]);
        radio(b, R.id.rl_sound_level, R.id.rbtn_2, R.id.rbtn_4);
        assertEquals(3, s[8]);
        radio(b, R.id.rl_doorbell, R.id.rbtn_2, R.id.rbtn_1);
        assertEquals(0, s[14]);
        radio(b, R.id.rl_language, R.id.rbtn_2, R.id.rbtn_1);
        assertEquals(0, s[16]);
        radio(b, R.id.rl_motorTorque, R.id.rbtn_3, R.id.rbtn_1);
        assertEquals(0, s[18]);
        step(b, R.id.rl_inclined_tongue_release, 6, R.id.btn_plus);
        assertEquals(7, s[2]);
        step(b, R.id.rl_inclined_tongue_reset_time, 5, R.id.btn_reduce);
        assertEquals(4, s[12]);
    }

    /** Opens a radio setting, waits for the current choice, picks another and saves it. */
    private static void radio(BoundLock b, int row, int current, int chosen) throws Exception {
        b.d.click(row);
        Activity screen = b.d.waitFor("screen", 5000, () -> b.d.top() instanceof LockBodySettingsActivity ? null : b.d.top());
        RadioGroup group = screen.findViewById(R.id.radiogroup);
        b.d.waitFor("current value", 5000, () -> group.getCheckedRadioButtonId() == current);
        b.d.click(chosen);
        b.d.click(R.id.btn_ok);
        b.d.waitForTop(LockBodySettingsActivity.class, 5000);
    }

    /** Opens a level setting, checks the current level, moves it one step and saves it. */
    private static void step(BoundLock b, int row, int current, int button) throws Exception {
        b.d.click(row);
        Activity screen = b.d.waitFor("screen", 5000, () -> b.d.top() instanceof LockBodySettingsActivity ? null : b.d.top());
        assertEquals(current, ((SeekBar) screen.findViewById(R.id.progressbar)).getProgress());
        b.d.click(button);
        b.d.click(R.id.btn_ok);
        b.d.waitForTop(LockBodySettingsActivity.class, 5000);
    }

    /**
     * A lock without a motor shows the keep-open switch instead of the motor settings. When the
     * lock refuses (it was bound again elsewhere), the switch goes back and a setting screen stays
     * open with the lock's error.
     */
    @Test
    public void refusedSettingIsUndone() throws Exception {
        BoundLock b = new BoundLock("11100000033", "AA:BB:CC:0B:33:01", 0);
        byte[] s = b.lock.settings;
        LockBodySettingsActivity body = openLockBody(b);
        assertEquals(View.GONE, body.findViewById(R.id.rl_auto_lock).getVisibility());
        CompoundButton keepOpen = body.findViewById(R.id.switch_keep_open);
        b.d.click(R.id.switch_keep_open);
        b.d.waitFor("kept open", 5000, () -> s[17] == 1 && !body.pd.isShowing());

        b.lock.token = "000000000000000";
        b.d.click(R.id.switch_keep_open);
        String refused = body.getString(R.string.err_ble_token);
        b.d.waitFor("refused", 5000, () -> refused.equals(b.d.toast()) && keepOpen.isChecked());
        assertEquals(1, s[17]);

        b.d.click(R.id.rl_sound_level);
        SettingsSoundActivity sound = b.d.waitForTop(SettingsSoundActivity.class, 5000);
        b.d.click(R.id.rbtn_4);
        ShadowToast.reset();
        b.d.click(R.id.btn_ok);
        b.d.waitFor("refused", 5000, () -> refused.equals(b.d.toast()));
        assertTrue(b.d.top() == sound && s[8] == 2);
    }
}
