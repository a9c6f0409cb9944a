/*
 * Each test logs in an account added to StandIns.server(), ends the session one way and checks the
 * result with assertLoggedOut. The three ways are the account tab's logout button, the settings
 * screen's logout button, and a newer login elsewhere that is noticed when the app comes back from
 * the background. Each test uses its own AppDriver and its own account number.
 */
package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.CheckStatusActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MySettingsActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LogoutJobTest {

    /**
     * Logged out means all of these hold: LoginActivity is on top within 5 s, the account field
     * still holds the account, the stored login status is false and the MQTT connection is down.
     */
    private static void assertLoggedOut(AppDriver d, String account) throws Exception {
        d.waitForTop(LoginActivity.class, 5000);
        assertEquals(account, d.text(R.id.et_account));
        assertFalse(SpUtils.getLoginStatus(d.app));
        assertFalse(MqttManager.getInstance().isConnected());
    }

    /** Log out from the account tab: back to the login screen with the account kept in the form. */
    @Test
    public void logoutFromAccountTab() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000021", null, "pass1234");
        d.loginAs("17000000021", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.btn_logout);
        assertLoggedOut(d, "17000000021");
    }

    /** Log out from the settings screen. */
    @Test
    public void logoutFromSettings() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000022", null, "pass1234");
        d.loginAs("17000000022", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_my_settings);
        d.waitForTop(MySettingsActivity.class, 2000);
        d.click(R.id.btn_logout);
        assertLoggedOut(d, "17000000022");
    }

    /** The account logged in elsewhere while the app was in the background: the check on return logs out. */
    @Test
    public void newerLoginFoundOnReturnForcesLogout() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000024", null, "pass1234");
        d.loginAs("17000000024", "pass1234");
        d.home();
        // Waiting for RunStatus.isBackRunning makes sure the app has registered going to the
        // background before the other login, so the later return is handled as a return from it.
        d.waitFor("app in background", 5000, () -> RunStatus.isBackRunning);
        new OtherPhone().loginAndTell("17000000024", "pass1234");
        d.pass(1000);
        d.returnToApp();
        d.waitForTop(CheckStatusActivity.class, 5000);
        // The notice is found by comparing the dialog message with the logout_tip string, for up
        // to 10 s after CheckStatusActivity came on top.
        d.waitFor("logout notice", 10000, () -> d.app.getString(R.string.logout_tip).equals(d.dialogMessage()));
        d.clickInDialog(R.id.dialog_btn_right);
        assertLoggedOut(d, "17000000024");
    }
}
