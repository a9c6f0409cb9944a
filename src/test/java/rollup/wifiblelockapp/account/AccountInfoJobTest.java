/*
 * Tests binding a phone or an email to an account, and cancelling the account. sentCode waits for
 * the "code sent" toast and then reads the code the server issued for that phone or email, so it
 * must follow a click on the get-code button. toInfo logs in and opens the account info screen
 * from the account tab. After each step the tests check both the screen texts and the server's
 * user and device records. This includes refusals, which must leave those records unchanged.
 */
package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.standin.TuyaCloud;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ModifyUserInfoActivity;
import rollup.wifiblelockapp.activity.SafeActivity;
import rollup.wifiblelockapp.activity.UserBindingActivity;
import rollup.wifiblelockapp.activity.UserDestroyActivity;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AccountInfoJobTest {

    /** Waits for the screen to tell that the code was sent; returns the code the server sent. */
    private static String sentCode(AppDriver d, String account) throws Exception {
        // Reading after the toast means the server has already issued the code for this account.
        d.waitForToast(R.string.vercode_sent, 10000);
        return StandIns.server().captcha(account);
    }

    /** Logs in and opens the account info screen from the account tab. */
    private static ModifyUserInfoActivity toInfo(AppDriver d, String account) throws Exception {
        d.loginAs(account, "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_account);
        return d.waitForTop(ModifyUserInfoActivity.class, 2000);
    }

    /** Account info shows the bound email; a phone number is bound with the code sent to it, and the Me tab shows it. */
    @Test
    public void bindPhone() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser(null, "i7bind@example.com", "pass1234");
        ModifyUserInfoActivity info = toInfo(d, "i7bind@example.com");
        // For an email-only account, the email is shown, the bind-email row is hidden, and the
        // phone text is empty.
        assertEquals("i7bind@example.com", d.text(R.id.et_email));
        assertEquals(View.GONE, info.findViewById(R.id.User_bd_email).getVisibility());
        assertEquals("", d.text(R.id.tv_account));
        d.click(R.id.User_bd_phone);
        d.waitForTop(UserBindingActivity.class, 2000);
        d.type(R.id.et_account, "17000000041");
        d.click(R.id.btn_get_code);
        String code = sentCode(d, "17000000041");
        d.type(R.id.et_code, code);
        d.click(R.id.btn_ok);
        d.waitForTop(ModifyUserInfoActivity.class, 10000);
        // The info screen shows the new phone at once and hides its bind-phone row. The server's
        // user, looked up by email, now has this mobile.
        assertEquals("17000000041", d.text(R.id.tv_account));
        assertEquals(View.GONE, info.findViewById(R.id.User_bd_phone).getVisibility());
        assertEquals("17000000041", StandIns.server().user("i7bind@example.com").mobile);
        d.click(R.id.btn_back);
        d.waitForTop(MainFragmentActivity.class, 2000);
        // Here tv_account is the Me tab's view on the main screen, a different view that shares
        // the id.
        assertEquals("17000000041", d.text(R.id.tv_account));
    }

    /** Binding refuses a malformed email, an email of another account and a wrong code. */
    @Test
    public void bindRefusals() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000042", null, "pass1234");
        StandIns.server().addUser(null, "i7taken@example.com", "pass1234");
        toInfo(d, "17000000042");
        d.click(R.id.User_bd_email);
        d.waitForTop(UserBindingActivity.class, 2000);
        // For a malformed address the toast is read at once, with no wait, so the screen itself
        // refuses it before any request.
        d.type(R.id.et_account, "i7bad@example");
        d.click(R.id.btn_get_code);
        assertEquals(d.app.getString(R.string.name_match_pass_error), d.toast());
        d.type(R.id.et_account, "i7taken@example.com");
        d.click(R.id.btn_get_code);
        // An email already held by another account is refused by the server, which takes a wait.
        d.waitForToast(R.string.err_http_account, 10000);
        d.type(R.id.et_account, "i7new@example.com");
        d.click(R.id.btn_get_code);
        String code = sentCode(d, "i7new@example.com");
        // Once a code has been sent, the get-code button stays disabled.
        assertTrue(!d.top().findViewById(R.id.btn_get_code).isEnabled());
        // Prefixing "x" makes the code wrong; the account's email must still be null afterwards.
        d.type(R.id.et_code, "x" + code);
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.err_http_captcha_wrong, 10000);
        assertNull(StandIns.server().user("17000000042").email);
        // The right code still binds after a wrong try.
        d.type(R.id.et_code, code);
        d.click(R.id.btn_ok);
        d.waitForTop(ModifyUserInfoActivity.class, 10000);
        assertEquals("i7new@example.com", d.text(R.id.et_email));
    }

    /** Cancel the account from the safety screen: code, confirmation, and the login screen; the account is gone. */
    @Test
    public void cancelAccount() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("17000000043", null, "pass1234");
        // The account owns a device, so the check at the end can show that cancelling also removes
        // the account's devices.
        s.addDevice(u.id, "AA:BB:CC:07:00:43", 2, "Door 43", null);
        d.loginAs("17000000043", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_safe);
        d.waitForTop(SafeActivity.class, 2000);
        d.click(R.id.rl_destroy);
        d.waitForTop(UserDestroyActivity.class, 2000);
        // The screen names the account's phone that the code goes to.
        assertEquals(d.app.getString(R.string.vercode_sent_to, "17000000043"), d.text(R.id.tv_account));
        d.click(R.id.btn_get_code);
        String code = sentCode(d, "17000000043");
        d.type(R.id.et_code, code);
        d.click(R.id.btn_ok);
        // Submitting the code first asks for confirmation in a dialog; its right button confirms.
        assertEquals(d.app.getString(R.string.destroy_confirm), d.dialogMessage());
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(LoginActivity.class, 10000);
        // Cancelling removes both the user and the device the user owned.
        assertNull(s.user("17000000043"));
        assertNull(s.device("AA:BB:CC:07:00:43"));
    }

    /** The video service refuses the account's password: the login screen offers to cancel the account. */
    @Test
    public void cancelAccountAfterVideoServiceRefusal() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("17000000044", null, "pass1234");
        // Someone holds the account's video-service name with another password.
        TuyaCloud.login(u.tuyaUser, "other-password", new IUidLoginCallback() {
            @Override
            public void onSuccess(User user, long homeId) {
            }

            @Override
            public void onError(String code, String error) {
            }
        });
        // Logging in is typed by hand from the login screen, so the refusal dialog that follows
        // can be read.
        d.toLogin();
        d.type(R.id.et_account, "17000000044");
        d.type(R.id.et_psd, "pass1234");
        d.click(R.id.btn_login);
        // waitFor polls dialogMessage until a dialog shows, then its text must be
        // account_registration.
        assertEquals(d.app.getString(R.string.account_registration), d.waitFor("refusal", 10000, () -> d.dialogMessage()));
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(UserDestroyActivity.class, 2000);
        // The cancel screen repeats the reason it was opened for.
        assertEquals(d.app.getString(R.string.account_registration), d.text(R.id.tv_info));
        d.click(R.id.btn_get_code);
        String code = sentCode(d, "17000000044");
        d.type(R.id.et_code, "x" + code);
        d.click(R.id.btn_ok);
        // Each submit shows the confirm dialog first, so it is confirmed before the server checks
        // the code.
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForToast(R.string.err_http_captcha_wrong, 10000);
        // A wrong code leaves the account on the server.
        assertNotNull(s.user("17000000044"));
        d.type(R.id.et_code, code);
        d.click(R.id.btn_ok);
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(LoginActivity.class, 10000);
        // With the right code, the user is removed and the login screen returns.
        assertNull(s.user("17000000044"));
    }
}
