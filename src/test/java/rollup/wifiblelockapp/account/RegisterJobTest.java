/*
 * Registration and the forgotten-password flow go through the same three screens:
 * RegistGetVerCodeActivity takes the phone number, RegistInputVerCodeActivity the code and
 * RegistActivity the password. The helpers chain in that order, toCode, then enterCode, then
 * setPassword, and the code is read back from StandIns.server().captcha. The tests check where
 * each server refusal leads and that the server's stored user matches.
 */
package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.RegistActivity;
import rollup.wifiblelockapp.activity.RegistGetVerCodeActivity;
import rollup.wifiblelockapp.activity.RegistInputVerCodeActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class RegisterJobTest {

    /** From the login screen's "register" or "forgot" to the code screen; returns the code sent. */
    private static String toCode(AppDriver d, int entry, String account) throws Exception {
        d.toLogin();
        d.click(entry);
        d.waitForTop(RegistGetVerCodeActivity.class, 2000);
        d.type(R.id.et_account, account);
        d.click(R.id.btn_next);
        d.waitForTop(RegistInputVerCodeActivity.class, 5000);
        // captcha returns the code the server issued for the account; null, as checked at the end
        // of existingAccountGetsNoCode, means none was sent.
        String code = StandIns.server().captcha(account);
        assertNotNull(code);
        return code;
    }

    /** ... and on to RegistActivity with the code. */
    private static void toPassword(AppDriver d, int entry, String account) throws Exception {
        enterCode(d, toCode(d, entry, account));
    }

    /**
     * The code screen moves on to RegistActivity even for a wrong code;
     * wrongCodeGoesBackToCodeScreen only sees the refusal after the password is submitted.
     */
    private static void enterCode(AppDriver d, String code) throws Exception {
        d.type(R.id.et_code, code);
        d.click(R.id.btn_next);
        d.waitForTop(RegistActivity.class, 2000);
    }

    /**
     * Types the same password twice so the confirmation matches, and does not wait: each caller
     * waits for the screen or message it expects.
     */
    private static void setPassword(AppDriver d, String psd) {
        d.type(R.id.et_psd, psd);
        d.type(R.id.et_psd_again, psd);
        d.click(R.id.btn_regist);
    }

    /** Register: phone number, the code sent to it, a password, and the new account's main screen. */
    @Test
    public void registerReachesMainScreen() throws Exception {
        AppDriver d = new AppDriver();
        toPassword(d, R.id.btn_regist, "17000000001");
        setPassword(d, "newpass1");
        d.waitForTop(MainFragmentActivity.class, 20000);
        assertEquals("newpass1", StandIns.server().user("17000000001").password);
    }

    /** Forgot password: a new password by code; then only the new one logs in. */
    @Test
    public void forgotPasswordReplacesIt() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000002", null, "oldpass1");
        toPassword(d, R.id.tv_forget, "17000000002");
        setPassword(d, "newpass2");
        d.waitForTop(MainFragmentActivity.class, 20000);
        d.click(R.id.rbtn_account);
        d.click(R.id.btn_logout);
        d.waitForTop(LoginActivity.class, 5000);
        assertEquals("17000000002", d.text(R.id.et_account));
        d.type(R.id.et_psd, "oldpass1");
        d.click(R.id.btn_login);
        // The old password is refused with a toast and the login screen stays on top, which shows
        // the reset replaced it on the server.
        d.waitForToast(R.string.err_http_password, 10000);
        assertTrue(d.top() instanceof LoginActivity);
        d.type(R.id.et_psd, "newpass2");
        d.click(R.id.btn_login);
        d.waitForTop(MainFragmentActivity.class, 20000);
    }

    /** A wrong code (51) leads back to the code screen for the same account; the right one then registers. */
    @Test
    public void wrongCodeGoesBackToCodeScreen() throws Exception {
        AppDriver d = new AppDriver();
        String code = toCode(d, R.id.btn_regist, "17000000003");
        enterCode(d, "x" + code);
        setPassword(d, "newpass3");
                assertEquals(d.app.getString(R.string.err_http_captcha_wrong), d.waitFor("error", 10000, () -> d.dialogMessage()));
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(RegistInputVerCodeActivity.class, 2000);
        // The code screen is shown again for the same number, its tv_account text built from
        // vercode_sent_to with 17000000003.
        assertEquals(d.app.getString(R.string.vercode_sent_to, "17000000003"),
                d.text(R.id.tv_account));
        // The code first issued is entered again and now accepted, so the refused attempt did not
        // use it up.
        enterCode(d, code);
        setPassword(d, "newpass3");
        d.waitForTop(MainFragmentActivity.class, 20000);
    }

    /** An account registered meanwhile by someone else (1) leads to the login screen. */
    @Test
    public void takenAccountGoesToLogin() throws Exception {
        AppDriver d = new AppDriver();
        toPassword(d, R.id.btn_regist, "17000000004");
        // The account is added only after the code was issued, so the refusal comes at the final
        // register step.
        StandIns.server().addUser("17000000004", null, "other123");
        setPassword(d, "newpass4");
                assertEquals(d.app.getString(R.string.err_http_account), d.waitFor("error", 10000, () -> d.dialogMessage()));
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(LoginActivity.class, 2000);
        // The other user's password is still other123, so the refused registration changed nothing
        // on the server.
        assertEquals("other123", StandIns.server().user("17000000004").password);
    }

    /** Registering an account that exists gets no code: the server's error on the first screen. */
    @Test
    public void existingAccountGetsNoCode() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000005", null, "pass1234");
        d.toLogin();
        d.click(R.id.btn_regist);
        d.waitForTop(RegistGetVerCodeActivity.class, 2000);
        // A ten-digit number, one short of the eleven-digit accounts used here, is refused with
        // name_match_pass_error, read at once without waiting.
        d.type(R.id.et_account, "1700000000");
        d.click(R.id.btn_next);
        assertEquals(d.app.getString(R.string.name_match_pass_error), d.toast());
        d.type(R.id.et_account, "17000000005");
        d.click(R.id.btn_next);
        // The existing account gets err_http_account as a toast, not as a dialog like in
        // takenAccountGoesToLogin, and the first screen stays on top.
        d.waitForToast(R.string.err_http_account, 10000);
        assertTrue(d.top() instanceof RegistGetVerCodeActivity);
        assertEquals(null, StandIns.server().captcha("17000000005"));
    }
}
