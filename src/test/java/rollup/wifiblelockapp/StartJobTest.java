/*
 * Drives a first launch end to end. It seeds the demo account on the server, launches the app,
 * passes the guide page and the privacy dialog on the login screen, and logs in. It then waits
 * until the main screen's device list has rows.
 */
package rollup.wifiblelockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.activity.LaunchPageActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class StartJobTest {
    /** Fresh install: guide, login screen with the privacy dialog, login, and the account's devices listed. */
    @Test
    public void freshInstallToDeviceList() throws Exception {
        AppDriver d = new AppDriver();
        AppStart.seedDemo();
        assertTrue(d.launch() instanceof LaunchPageActivity);
        d.click(R.id.btn_launch);
        d.waitForTop(LoginActivity.class, 5000);
        // The login screen opens with the privacy dialog; its right-hand button has to be clicked
        // before the form can be used.
        d.clickInDialog(R.id.dialog_btn_right);
        MainFragmentActivity main = d.submitLogin("13800000000", "demo1234");
        // The lambda yields null until the list has an adapter with at least one row, so waitFor
        // keeps polling until then.
        ListView list = d.waitFor("device list", 10000, () -> {
            ListView l = main.findViewById(R.id.listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        // Two devices: the gateway and the lock that seedDemo adds to the demo account.
        assertEquals(2, RunStatus.userInfo.devices.size());
    }
}
