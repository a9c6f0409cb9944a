/*
 * Checks the account tab's About, Settings and Help screens. Each test adds its own user to the
 * server, logs in through AppDriver, opens the account tab and walks one screen. About shows the
 * version text and the privacy link. Settings shows the privacy link and permission states that
 * follow changes made in the system settings. Help has questions that expand and collapse, and
 * feedback that reaches the server. readPrivacy is shared by About and Settings and leaves the
 * calling screen on top.
 */
package rollup.wifiblelockapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.AboutActivity;
import rollup.wifiblelockapp.activity.CommonProblemActivity;
import rollup.wifiblelockapp.activity.FeedbackActivity;
import rollup.wifiblelockapp.activity.MySettingsActivity;
import rollup.wifiblelockapp.activity.PermissionsActivity;
import rollup.wifiblelockapp.activity.PrivacyPolicyActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AboutHelpJobTest {

    /** The privacy policy opens over this screen and closes back to it. */
    private static void readPrivacy(AppDriver d, int row, Class<?> from) throws Exception {
        // row is the view id that opens the policy, and it differs per screen: tv_privacy on
        // About, rl_privacy_2 on Settings.
        d.click(row);
        d.waitForTop(PrivacyPolicyActivity.class, 2000);
        assertTrue(d.shows(d.app.getString(R.string.privacy_text)));
        d.click(R.id.btn_back);
        // Back from the policy must land on the screen given as from, not on the main screen.
        assertTrue(from.isInstance(d.top()));
    }

    /** About: the app's version, and the privacy policy. */
    @Test
    public void aboutShowsVersionAndPrivacy() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000051", null, "pass1234");
        d.loginAs("17000000051", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_about);
        d.waitForTop(AboutActivity.class, 2000);
        String version = d.app.getPackageManager().getPackageInfo(d.app.getPackageName(), 0).versionName;
        // The expected text is the current_version label followed directly by "v" and the
        // package's versionName, with no space between them.
        assertEquals(d.app.getString(R.string.current_version) + "v" + version, d.text(R.id.tv_version));
        readPrivacy(d, R.id.tv_privacy, AboutActivity.class);
    }

    /** Settings: the privacy policy, and the permissions with their states, changed in the system settings. */
    @Test
    public void settingsPrivacyAndPermissions() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000052", null, "pass1234");
        d.loginAs("17000000052", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_my_settings);
        d.waitForTop(MySettingsActivity.class, 2000);
        readPrivacy(d, R.id.rl_privacy_2, MySettingsActivity.class);
        d.click(R.id.rl_permissions);
        PermissionsActivity perms = d.waitForTop(PermissionsActivity.class, 2000);
        String granted = d.app.getString(R.string.perms_granted);
        assertEquals(granted, d.text(R.id.tv_location_state));
        assertEquals(granted, d.text(R.id.tv_microphone_state));
        d.click(R.id.rl_microphone);
        // d.outside collects intents that left the app; the last one is the one the microphone row
        // just sent.
        Intent settings = d.outside.get(d.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent's data must name this app's package, so the system opens this app's details
        // page.
        assertEquals(d.app.getPackageName(), settings.getData().getSchemeSpecificPart());
        // The system settings cover the app; the user turns the microphone off there and comes back.
        d.home();
        // The permission is denied while the app is in the background. Location stays granted, so
        // the check below shows that only the changed row updates.
        shadowOf(d.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        d.returnToApp();
        // perms is the activity captured before leaving, so this checks that the same screen
        // refreshed its texts after returning.
        assertEquals(d.app.getString(R.string.perms_denied), ((TextView) perms.findViewById(R.id.tv_microphone_state)).getText().toString());
        assertEquals(granted, ((TextView) perms.findViewById(R.id.tv_location_state)).getText().toString());
    }

    /** Help: the questions open and close; feedback goes to the server (not when empty). */
    @Test
    public void helpAndFeedback() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("17000000053", null, "pass1234");
        d.loginAs("17000000053", "pass1234");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_common_problem);
        CommonProblemActivity help = d.waitForTop(CommonProblemActivity.class, 2000);
        View answer = help.findViewById(R.id.rl_content_3);
        // The answer starts hidden, and each click on its question toggles it.
        assertEquals(View.GONE, answer.getVisibility());
        d.click(R.id.rl_problem_3);
        assertEquals(View.VISIBLE, answer.getVisibility());
        d.click(R.id.rl_problem_3);
        assertEquals(View.GONE, answer.getVisibility());
        d.click(R.id.rl_feedback);
        d.waitForTop(FeedbackActivity.class, 2000);
        // Sending with the content empty is refused with the feedback_empty toast.
        d.click(R.id.btn_ok);
        assertEquals(d.app.getString(R.string.feedback_empty), d.toast());
        d.type(R.id.et_content, "The lock beeps twice");
        d.type(R.id.et_contact, "i7@example.com");
        d.click(R.id.btn_ok);
        // After a successful send, the feedback screen closes back to the help screen, which can
        // take up to the server's answer.
        d.waitForTop(CommonProblemActivity.class, 10000);
        assertEquals(d.app.getString(R.string.feedback_suc), d.toast());
        // The server records each feedback as "mobile: content (contact)".
        assertTrue(StandIns.server().feedbacks.contains("17000000053: The lock beeps twice (i7@example.com)"));
        d.click(R.id.btn_back);
        // Back from help returns to the main screen.
        assertTrue(d.top() instanceof rollup.wifiblelockapp.activity.MainFragmentActivity);
    }
}
