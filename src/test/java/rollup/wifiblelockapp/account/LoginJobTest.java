package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import com.tuya.smart.standin.TuyaCloud;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.LoadingActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LoginJobTest {

    /** Log in: the screen's own checks, the server's error, then the main screen with the cloud services up. */
    @Test
    public void loginChecksThenReachesMain() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer.User u = StandIns.server().addUser("17000000011", null, "pass1234");
        d.toLogin();
        d.type(R.id.et_account, "");
        d.click(R.id.btn_login);
        assertEquals(d.app.getString(R.string.str_account_input_hint), d.toast());
        d.type(R.id.et_account, "17000000011");
        d.type(R.id.et_psd, "");
        d.click(R.id.btn_login);
        assertEquals(d.app.getString(R.string.enter_pass), d.toast());
        d.type(R.id.et_psd, "wrong123");
        d.click(R.id.btn_login);
        d.waitForToast(R.string.err_http_password, 10000);
        assertTrue(d.top() instanceof LoginActivity);
        d.type(R.id.et_psd, "pass1234");
        d.click(R.id.btn_login);
        d.waitForTop(MainFragmentActivity.class, 20000);
        assertEquals(u.tuyaUser, TuyaCloud.uid());
        d.waitFor("MQTT up", 10000, () -> MqttManager.getInstance().isConnected());
        assertTrue(SpUtils.getLoginStatus(d.app));
    }

    /** A saved login logs in by itself at start; an email account is saved with the phone as "null", as login leaves it. */
    @Test
    public void savedLoginLogsInAtStart() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser(null, "i7saved@example.com", "pass1234");
        d.savedLogin("null", "pass1234");
        SpUtils.setEmail(d.app, "i7saved@example.com");
        assertTrue(d.launch() instanceof LoadingActivity);
        d.waitForTop(MainFragmentActivity.class, 20000);
        assertEquals("i7saved@example.com", RunStatus.userInfo.email);
    }

    /** A saved password changed elsewhere: the server's error, then the login screen. */
    @Test
    public void savedLoginWithOldPasswordGoesToLogin() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000013", null, "newer123");
        d.savedLogin("17000000013", "pass1234");
        d.launch();
        d.waitForTop(LoginActivity.class, 10000);
        assertEquals(d.app.getString(R.string.err_http_password), d.toast());
        assertEquals("17000000013", d.text(R.id.et_account));
    }

    /** Fingerprint login on: the app asks for a finger first, a wrong one is refused, the right one logs in. */
    @Test
    public void fingerprintAsksFirst() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000014", null, "pass1234");
        d.savedLogin("17000000014", "pass1234");
        SpUtils.setAllowFinger(d.app, true);
        ShadowFingerprintManager fm = Accounts.fingerprints(d, true);
        d.launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        fm.authenticationFails();
        d.pass(3000);
        assertTrue(d.top() instanceof LoadingActivity);
        fm.authenticationSucceeds();
        d.waitForTop(MainFragmentActivity.class, 20000);
        assertFalse(prompt.isShowing());
    }

    /** Fingerprint login on a phone with no prints enrolled is turned off and the login screen opens. */
    @Test
    public void fingerprintWithoutPrintsTurnsItOff() throws Exception {
        AppDriver d = new AppDriver();
        d.savedLogin("17000000015", "pass1234");
        SpUtils.setAllowFinger(d.app, true);
        Accounts.fingerprints(d, false);
        d.launch();
        d.waitForTop(LoginActivity.class, 5000);
        assertFalse(SpUtils.getAllowFinger(d.app));
    }

    /** A gesture set: the app asks for it first; a wrong one is refused, the right one logs in. */
    @Test
    public void gestureAsksFirst() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000016", null, "pass1234");
        d.savedLogin("17000000016", "pass1234");
        SpUtils.setAllowGesture(d.app, true);
        SpUtils.setGesturePsd(d.app, "1235");
        d.launch();
        assertEquals("17000000016", d.text(R.id.text_phone_number));
        Accounts.draw(d, "1478");
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.text_tip).getVisibility());
        d.pass(2000);
        assertTrue(d.top() instanceof LoadingActivity);
        Accounts.draw(d, "1235");
        d.waitForTop(MainFragmentActivity.class, 20000);
    }

    /** "Forgot gesture" leads to the login screen, which logs in with the password. */
    @Test
    public void forgotGestureGoesToLogin() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000017", null, "pass1234");
        d.savedLogin("17000000017", "pass1234");
        SpUtils.setAllowGesture(d.app, true);
        SpUtils.setGesturePsd(d.app, "1235");
        d.launch();
        d.click(R.id.text_forget_gesture);
        d.waitForTop(LoginActivity.class, 5000);
        d.type(R.id.et_psd, "pass1234");
        d.click(R.id.btn_login);
        d.waitForTop(MainFragmentActivity.class, 20000);
    }
}
