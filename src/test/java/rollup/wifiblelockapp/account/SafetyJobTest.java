/*
 * Each test logs in a new account and opens SafeActivity from the account tab through toSafe, then
 * works one option: the password change, the gesture lock or fingerprint login. Results are
 * checked on the screen, in the values SpUtils stores and, for the password, on the user record of
 * StandIns.server(). Gestures are drawn with Accounts.draw as digit strings.
 */
package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.GestureEditActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ModifyPsdActivity;
import rollup.wifiblelockapp.activity.SafeActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class SafetyJobTest {

    /** Logs in and opens the safety screen from the account tab. */
    private static SafeActivity toSafe(AppDriver d, String account) throws Exception {
        StandIns.server().addUser(account, null, "pass1234");
        d.loginAs(account, "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_safe);
        // Returns the SafeActivity so a test can later check that it was destroyed.
        return d.waitForTop(SafeActivity.class, 2000);
    }

    /**
     * Fills in the old, new and repeated password and presses OK without waiting, so each caller
     * decides what to wait for.
     */
    private static void modifyPsd(AppDriver d, String old, String psd, String again) {
        d.type(R.id.et_old_psd, old);
        d.type(R.id.et_new_psd, psd);
        d.type(R.id.et_new_psd_again, again);
        d.click(R.id.btn_ok);
    }

    /** Change the password: the server takes the new one and the app keeps it for the next start. */
    @Test
    public void changePassword() throws Exception {
        AppDriver d = new AppDriver();
        toSafe(d, "17000000031");
        d.click(R.id.rl_modify_psd);
        d.waitForTop(ModifyPsdActivity.class, 2000);
        modifyPsd(d, "pass1234", "newpass9", "newpass9");
        // The wait of up to 10 s covers the server round trip; back on SafeActivity, both the
        // server and SpUtils.getPsd hold the new password.
        d.waitForTop(SafeActivity.class, 10000);
        assertEquals("newpass9", StandIns.server().user("17000000031").password);
        assertEquals("newpass9", SpUtils.getPsd(d.app));
    }

    /** The screen's checks (confirmation, same as now) and the server's refusal of a wrong old password. */
    @Test
    public void changePasswordRefusals() throws Exception {
        AppDriver d = new AppDriver();
        toSafe(d, "17000000032");
        d.click(R.id.rl_modify_psd);
        ModifyPsdActivity modify = d.waitForTop(ModifyPsdActivity.class, 2000);
        modifyPsd(d, "pass1234", "newpass9", "newpass8");
        // A mismatched repeat shows as an error on the repeat field itself, not as a toast.
        assertEquals(d.app.getString(R.string.new_pas_error), ((EditText) modify.findViewById(R.id.et_new_psd_again)).getError().toString());
        modifyPsd(d, "pass1234", "pass1234", "pass1234");
        assertEquals(d.app.getString(R.string.error_same_psd), d.toast());
        modifyPsd(d, "wrong123", "newpass9", "newpass9");
        // Only the wrong old password needs the server, hence the wait; the screen stays and the
        // server password is unchanged.
        d.waitForToast(R.string.err_http_password, 10000);
        assertTrue(d.top() instanceof ModifyPsdActivity);
        assertEquals("pass1234", StandIns.server().user("17000000032").password);
    }

    /**
     * Reads the switch from whatever screen is on top, so it is called only once SafeActivity is
     * back.
     */
    private static Switch gestureSwitch(AppDriver d) {
        return d.top().findViewById(R.id.switch_gesture);
    }

    /** The gesture: set (too short and unconfirmed tries refused), changed after drawing the old one, cleared. */
    @Test
    public void gestureSetChangeClear() throws Exception {
        AppDriver d = new AppDriver();
        toSafe(d, "17000000033");
        d.click(R.id.switch_gesture);
        GestureEditActivity edit = d.waitForTop(GestureEditActivity.class, 2000);
        TextView tip = edit.findViewById(R.id.text_tip);
        // A three-digit gesture, 123, is refused with the gesture_again_four tip.
        Accounts.draw(d, "123");
        assertEquals(d.app.getString(R.string.gesture_again_four), tip.getText().toString());
        // 1235 is taken as the pattern and 1236 does not confirm it, which gives
        // gesture_again_last. After the 1500 ms pause, drawing 1235 once more confirms it, so the
        // first pattern was kept.
        Accounts.draw(d, "1235");
        Accounts.draw(d, "1236");
        assertEquals(d.app.getString(R.string.gesture_again_last), tip.getText().toString());
        d.pass(1500);
        Accounts.draw(d, "1235");
        d.waitForTop(SafeActivity.class, 2000);
        assertTrue(gestureSwitch(d).isChecked());
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.rl_modify_gesture).getVisibility());
        assertEquals("1235", SpUtils.getGesturePsd(d.app));

        // To change the gesture, a wrong current one, 14789, first shows the tip; then the old
        // 1235 is drawn, then 14789 twice as the new pattern.
        d.click(R.id.rl_modify_gesture);
        d.waitForTop(GestureEditActivity.class, 2000);
        Accounts.draw(d, "14789");
        assertTrue(d.top().findViewById(R.id.text_tip).getVisibility() == View.VISIBLE);
        d.pass(1500);
        Accounts.draw(d, "1235");
        Accounts.draw(d, "14789");
        Accounts.draw(d, "14789");
        d.waitForTop(SafeActivity.class, 2000);
        assertEquals("14789", SpUtils.getGesturePsd(d.app));

        // Turning the switch off asks for the current gesture; drawing 14789 hides the change row
        // and clears both the permission and the stored gesture.
        d.click(R.id.switch_gesture);
        d.waitForTop(GestureEditActivity.class, 2000);
        Accounts.draw(d, "14789");
        d.waitForTop(SafeActivity.class, 2000);
        assertFalse(gestureSwitch(d).isChecked());
        assertEquals(View.GONE, d.top().findViewById(R.id.rl_modify_gesture).getVisibility());
        assertFalse(SpUtils.getAllowGesture(d.app));
        assertNull(SpUtils.getGesturePsd(d.app));
    }

    /** "Forgot gesture" while turning it off: a login with the password clears it. */
    @Test
    public void forgotGestureClearsItAfterLogin() throws Exception {
        AppDriver d = new AppDriver();
        SafeActivity safe = toSafe(d, "17000000034");
        // The gesture is put into SpUtils directly, so clicking the switch opens
        // GestureEditActivity to turn it off.
        SpUtils.setGesturePsd(d.app, "1235");
        SpUtils.setAllowGesture(d.app, true);
        d.click(R.id.switch_gesture);
        d.waitForTop(GestureEditActivity.class, 2000);
        d.click(R.id.text_forget_gesture);
        d.waitForTop(LoginActivity.class, 2000);
        d.type(R.id.et_psd, "pass1234");
        d.click(R.id.btn_login);
        d.waitForTop(MainFragmentActivity.class, 20000);
        // The safety screen opened before the forced login is destroyed, and both gesture values
        // are cleared.
        assertTrue(safe.isDestroyed());
        assertFalse(SpUtils.getAllowGesture(d.app));
        assertNull(SpUtils.getGesturePsd(d.app));
    }

    /** Fingerprint login: on after one accepted finger, then off; a phone without prints cannot turn it on. */
    @Test
    public void fingerprintOnOff() throws Exception {
        AppDriver d = new AppDriver();
        toSafe(d, "17000000035");
        Switch finger = d.top().findViewById(R.id.switch_finger);
        ShadowFingerprintManager fm = Accounts.fingerprints(d, false);
        // Before fingerprints are enrolled, the click only shows safe_finger_unsupported and the
        // switch stays off.
        d.click(R.id.switch_finger);
        assertEquals(d.app.getString(R.string.safe_finger_unsupported), d.toast());
        assertFalse(finger.isChecked());

        fm.setHasEnrolledFingerprints(true);
        d.click(R.id.switch_finger);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The switch turns on only after authentication: it is still off while the prompt shows,
        // and on once authenticationSucceeds has been called and settle has run the pending work.
        assertFalse(finger.isChecked());
        fm.authenticationSucceeds();
        d.settle();
        assertTrue(finger.isChecked());
        assertTrue(SpUtils.getAllowFinger(d.app));

        // Turning it off needs no finger: the click alone unchecks the switch and clears the
        // stored flag.
        d.click(R.id.switch_finger);
        assertFalse(finger.isChecked());
        assertFalse(SpUtils.getAllowFinger(d.app));
    }
}
