/*
 * Tests the app's update offer against the version the server publishes. `start` registers an
 * account, and sets the server's version, its forced-version field, its notes and its package
 * bytes. It also sets whether the app may install packages, and then logs in. Results are seen
 * through dialogs and outgoing intents. Some checks finish without any dialog; those are observed
 * by counting `CheckUpdate` log lines through `checked`, with the count taken just before the
 * check is triggered. After each test the server is set back to V1.0, which the up-to-date case
 * treats as current.
 */
package rollup.wifiblelockapp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.DownloadActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.MySettingsActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AppUpdateTest {
    @After
    public void installedVersionAgain() {
        // Puts V1.0 back with no forced list, notes or package, so one test's newer version is not
        // offered in the next.
        StandIns.server().setVersion("V1.0", null, null, null);
    }

    private static AppDriver start(String account, String version, String forced, byte[] apk, boolean mayInstall) throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser(account, null, "pass1234");
        StandIns.server().setVersion(version, forced, "fixes", apk);
        // False makes accepting an offer lead to the "Permission needed" dialog instead of a
        // download.
        shadowOf(d.app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        d.loginAs(account, "pass1234");
        return d;
    }

    /** The update check logs "no update" when the server has nothing newer, and the listener logs each offer. */
    private static final String NO_UPDATE = "没有更新", OFFER = "DownLoadListener";

    private static void checked(AppDriver d, String outcome, int before) throws Exception {
        // Succeeds only when more matching lines exist than `before`. Because callers take
        // `before` just before the check is triggered, an earlier line cannot end the wait.
        d.waitFor("the update check", 5000, () -> Screen.logged("CheckUpdate", outcome) > before);
        d.settle();
    }

    private static TextView settingsRow(AppDriver d) throws Exception {
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_my_settings);
        // Opens the "Me" tab and then My settings, and returns the row that shows the update
        // status.
        return d.waitForTop(MySettingsActivity.class, 5000).findViewById(R.id.tv_check_updates);
    }

    /** A newer version is offered at the start and in the settings, downloaded, and handed to the installer. */
    @Test
    public void downloadAndInstall() throws Exception {
        byte[] apk = new byte[200000];
        // The fixed seed 8 gives the same 200000 bytes on every run, compared byte for byte after
        // the download.
        new Random(8).nextBytes(apk);
        AppDriver d = start("18000000401", "V1.1", null, apk, true);
        // The dialog's first text is its title. The leading "V" of "V1.1" is not shown.
        assertEquals("New version 1.1", Screen.dialogShown(d).get(0));
        // The start-up offer is dismissed, so the same offer can be followed from the settings
        // row.
        d.clickInDialog(R.id.dialog_btn_left);

        TextView row = settingsRow(d);
        assertEquals(d.app.getString(R.string.apply_discovering_new_version), row.getText().toString());
        d.click(R.id.rl_check_updates);
        assertTrue(Screen.dialogShown(d).contains(d.app.getString(R.string.apply_download_now)));
        d.clickInDialog(R.id.dialog_btn_right);
        DownloadActivity install = d.waitForTop(DownloadActivity.class, 10000);
        // The package is saved in `Utils.buildPath()` as "SmartLockApp_" plus the version plus
        // ".apk".
        File downloaded = new File(Utils.buildPath(), "SmartLockApp_V1.1.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertEquals(List.of("Install update", "The update has been downloaded. Install it now?",
                "Delete the downloaded package after installing", "Install", "Cancel"), Screen.dialogShown(d));
        // Clicking the checkbox turns off the setting that deletes the package after installing.
        d.dialog().findViewById(R.id.dialog_checkbox).performClick();
        assertFalse(SpUtils.getDeletingInstallationPackage(d.app));
        d.clickInDialog(R.id.dialog_btn_left);
        // The left button closes the download screen and returns to the settings.
        assertTrue(d.top() instanceof MySettingsActivity);

        d.click(R.id.rl_check_updates);
        d.waitForTop(DownloadActivity.class, 5000);
        Screen.dialogShown(d);
        // On this second pass the right button hands the downloaded package to the installer.
        d.clickInDialog(R.id.dialog_btn_right);
        Intent installer = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The package is shared through a content URI of the app's provider, with the install
        // package MIME type and read access granted.
        assertEquals("content://rollup.wifiblelockapphjjd.provider/external_files/download/SmartLockApp_V1.1.apk",
                installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Once one version was downloaded and offered again, a newer version is downloaded before it is handed to install. */
    @Test
    public void newerVersionDownloadedAfterAnEarlierOne() throws Exception {
        AppDriver d = start("18000000405", "V1.5", null, null, true);
        // V1.5 is offered twice, then V1.6. Each later round must download again before the
        // install dialog.
        String[] offered = {"V1.5", "V1.5", "V1.6"};
        for (int i = 0; i < offered.length; i++) {
            if (i > 0) {
                // The install is cancelled; back from the settings the main screen checks again.
                Screen.dialogShown(d);
                d.clickInDialog(R.id.dialog_btn_left);
                // Each round publishes 150000 zero bytes as the package for the version offered in
                // that round.
                StandIns.server().setVersion(offered[i], null, null, new byte[150000]);
                settingsRow(d);
                d.click(R.id.btn_back);
            }
            // `substring(1)` drops the "V", so "V1.6" shows as "New version 1.6".
            assertEquals("New version " + offered[i].substring(1), Screen.dialogShown(d).get(0));
            d.clickInDialog(R.id.dialog_btn_right);
            d.waitForTop(DownloadActivity.class, 10000);
        }
        // The V1.6 file holds exactly the 150000 bytes published. This shows the newer package was
        // downloaded rather than the V1.5 one being reused.
        assertEquals(150000, new File(Utils.buildPath(), "SmartLockApp_V1.6.apk").length());
    }

    /** Without leave to install apps the user is sent to grant it; granted, the offer comes back, refused, it fails. */
    @Test
    public void installPermissionAskedFirst() throws Exception {
        AppDriver d = start("18000000402", "V1.2", null, null, false);
        Screen.dialogShown(d);
        // Accepting the offer without leave to install brings up the permission dialog instead of
        // a download.
        d.clickInDialog(R.id.dialog_btn_right);
        assertEquals(List.of("Permission needed", "To install the update, allow this app to install unknown apps.", "Go to settings"),
                Screen.dialogShown(d));
        d.clickInDialog(R.id.dialog_btn_right);
        Intent settings = d.outside.get(d.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:rollup.wifiblelockapphjjd", settings.getDataString());

        Activity main = d.top();
        // Handing RESULT_CANCELED to the main screen stands for the user refusing in settings. A
        // fail toast follows and no dialog is shown.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        d.settle();
        assertEquals(d.app.getString(R.string.fail), d.toast());
        assertNull(d.dialog());
        // With RESULT_OK the offer is shown again.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("New version 1.2", Screen.dialogShown(d).get(0));
    }

    /** No offer when up to date; "do not remind me" silences the start; a forced update can't be cancelled. */
    @Test
    public void whenTheOfferShows() throws Exception {
        AppDriver d = start("18000000403", "V1.0", null, null, true);
        TextView row = settingsRow(d);
        // V1.0 on the server is treated as not newer, so the row reports the latest version.
        assertEquals(d.app.getString(R.string.apply_latest_version), row.getText().toString());
        int checks = Screen.logged("CheckUpdate", NO_UPDATE);
        d.click(R.id.rl_check_updates);
        // The manual check runs and logs no update, and no dialog follows.
        checked(d, NO_UPDATE, checks);
        assertNull(d.dialog());

        StandIns.server().setVersion("V1.3", null, null, null);
        // The server now has V1.3. Going back to the main screen checks again and shows the offer.
        d.click(R.id.btn_back);
        Screen.dialogShown(d);
        // The checkbox is the "do not remind me" option, ticked before dismissing.
        d.dialog().findViewById(R.id.dialog_checkbox).performClick();
        d.clickInDialog(R.id.dialog_btn_left);
        d.click(R.id.rl_my_settings);
        int offers = Screen.logged("CheckUpdate", OFFER);
        d.click(R.id.btn_back);
        d.waitForTop(MainFragmentActivity.class, 1000);
        // A later check still logs an offer, but after the tick above no dialog appears.
        checked(d, OFFER, offers);
        assertNull(d.dialog());

        // The forced field names V1.0 and V1.1, V1.0 being the version the checks above treat as
        // installed.
        StandIns.server().setVersion("V1.4", "V1.0;V1.1", null, null);
        d.click(R.id.rl_my_settings);
        d.click(R.id.rl_check_updates);
        assertEquals(List.of("New version 1.4", "A new version of the app is available. Update now?", "Download now"), Screen.dialogShown(d));
        // Only "Download now" is shown and the left button is gone, so this offer cannot be
        // dismissed. It still appears from the settings even though start-up reminders were
        // silenced.
        assertEquals(View.GONE, d.dialog().findViewById(R.id.dialog_btn_left).getVisibility());
    }

    /** Versions compare part by part as numbers: installed 1.10 is newer than 1.9 on the server, so nothing is offered. */
    @Test
    public void twoDigitVersionPartsCompareAsNumbers() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("18000000406", null, "pass1234");
        StandIns.server().setVersion("V1.9", null, null, null);
        // Sets the installed version to "1.10" before login. Compared as text, "1.9" would sort
        // after "1.10"; compared part by part as numbers, 10 is greater than 9.
        shadowOf(d.app.getPackageManager()).getInternalMutablePackageInfo(d.app.getPackageName()).versionName = "1.10";
        int checks = Screen.logged("CheckUpdate", NO_UPDATE);
        d.loginAs("18000000406", "pass1234");
        checked(d, NO_UPDATE, checks);
        assertNull(d.dialog());
    }

    /** Packages older than the app are deleted at the check while "delete the package" is on, and kept once it is off. */
    @Test
    public void oldPackagesDeletedWhenAsked() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("18000000404", null, "pass1234");
        File old = new File(Utils.buildPath(), "SmartLockApp_V0.9.apk");
        File current = new File(Utils.buildPath(), "SmartLockApp_V1.0.apk");
        // `createNewFile` returns false if a file is already there, so leftover packages would
        // fail this line.
        assertTrue(old.createNewFile() && current.createNewFile());
        d.loginAs("18000000404", "pass1234");
        // The check at login deletes V0.9, which is older than the app.
        d.waitFor("old package deleted", 5000, () -> !old.exists());
        // The V1.0 package matches the app's version, so it is kept.
        assertTrue(current.exists());

        assertTrue(old.createNewFile());
        // With the delete setting off, the next check must leave old packages alone.
        SpUtils.setDeletingInstallationPackage(d.app, false);
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_my_settings);
        int checks = Screen.logged("CheckUpdate", NO_UPDATE);
        d.click(R.id.btn_back);
        // Coming back from the settings triggers a check. Waiting for its log line shows the check
        // ran before the file is looked at.
        checked(d, NO_UPDATE, checks);
        assertTrue(old.exists());
    }
}
