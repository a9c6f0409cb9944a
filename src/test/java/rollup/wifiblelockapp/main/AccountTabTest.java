/*
 * Tests the main screen after login in three ways. First, the notification request is shown when
 * system notifications are off and leads to the app's system settings. Second, a refusal is kept
 * across logout and login. Third, each entry of the "Me" tab opens its own screen.
 * `notificationsOff` registers the account on the server, turns notifications off through
 * Robolectric, and only then logs in.
 */
package rollup.wifiblelockapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.AboutActivity;
import rollup.wifiblelockapp.activity.CommonProblemActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.MediaRecordsActivity;
import rollup.wifiblelockapp.activity.ModifyUserInfoActivity;
import rollup.wifiblelockapp.activity.MySettingsActivity;
import rollup.wifiblelockapp.activity.SafeActivity;
import rollup.wifiblelockapp.activity.ShareDeviceListActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AccountTabTest {
    /**
     * Creates a fresh driver whose account exists on the server and whose system notifications are
     * off, then logs in with "pass1234".
     */
    private static AppDriver notificationsOff(String account) throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser(account, null, "pass1234");
        // This must come before `loginAs`, since the tests expect the dialog as soon as the main
        // screen appears.
        shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        d.loginAs(account, "pass1234");
        return d;
    }

    /** With notifications off the main screen asks for them and leads to the app's system settings. */
    @Test
    public void notificationPermissionDialog() throws Exception {
        AppDriver d = notificationsOff("18000000501");
        // The dialog's title, message, left button and right button, in that order.
        assertEquals(List.of("Allow notifications", "Turn on notifications to get doorbell calls, unlock messages and lock alarms.",
                "Not allow", "Allow"), Screen.dialogShown(d));
        // The right button is "Allow" in the list above.
        d.clickInDialog(R.id.dialog_btn_right);
        // The newest entry of `d.outside` is the settings intent just sent.
        Intent settings = d.outside.get(d.outside.size() - 1);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:rollup.wifiblelockapphjjd", settings.getDataString());
    }

    /** "Not allow" is remembered: the next main screen does not ask again. */
    @Test
    public void notificationRefusalRemembered() throws Exception {
        AppDriver d = notificationsOff("18000000502");
        Screen.dialogShown(d);
        // The left button is "Not allow".
        d.clickInDialog(R.id.dialog_btn_left);
        d.click(R.id.rbtn_account);
        d.click(R.id.btn_logout);
        d.waitForTop(LoginActivity.class, 5000);
        // Only the password is typed. Since login then succeeds, the account field must still hold
        // "18000000502" from before the logout.
        d.type(R.id.et_psd, "pass1234");
        d.click(R.id.btn_login);
        d.waitForTop(MainFragmentActivity.class, 20000);
        // Lets 500 ms pass so a late dialog would have time to appear before the null check.
        d.pass(500);
        assertNull(d.dialog());
    }

    /** Each entry of the "Me" tab opens its screen; the tab shows the account. */
    @Test
    public void accountEntriesOpenTheirScreens() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("18000000503", null, "pass1234");
        d.loginAs("18000000503", "pass1234");
        d.click(R.id.rbtn_account);
        assertEquals("18000000503", d.text(R.id.tv_account));
        // Pairs of row id and expected screen. The picture and video rows both open
        // `MediaRecordsActivity` and are told apart by the "isVideo" extra.
        Object[][] entries = {{R.id.rl_safe, SafeActivity.class}, {R.id.rl_share, ShareDeviceListActivity.class},
                {R.id.rl_about, AboutActivity.class}, {R.id.rl_pic, MediaRecordsActivity.class},
                {R.id.rl_video, MediaRecordsActivity.class}, {R.id.rl_common_problem, CommonProblemActivity.class},
                {R.id.rl_my_settings, MySettingsActivity.class}, {R.id.rl_account, ModifyUserInfoActivity.class}};
        for (Object[] entry : entries) {
            d.click((Integer) entry[0]);
            Activity opened = d.top();
            assertTrue(entry[1] + " opened " + opened, ((Class<?>) entry[1]).isInstance(opened));
            // "isVideo" must be true only for the video row. For the picture row, for example,
            // both sides are false.
            assertEquals(entry[0].equals(R.id.rl_video), opened.getIntent().getBooleanExtra("isVideo", false));
            // Going back before the next entry means every click starts from the "Me" tab again.
            opened.onBackPressed();
            d.settle();
            assertTrue(d.top() instanceof MainFragmentActivity);
        }
    }
}
