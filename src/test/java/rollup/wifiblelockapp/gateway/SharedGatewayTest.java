/*
 * Checks what a user may do with a gateway that was only shared to them. The owner's gateway, with
 * one bound lock, is shared to a second account. That account logs in, finds the lock controls,
 * the rename field and the share entry hidden, and deletes the gateway. Afterwards the server
 * still lists the owner as owner and keeps the lock on the gateway, so the delete removed only the
 * share.
 */
package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GwSettingsActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class SharedGatewayTest {
    /** A gateway shared to the user: no rename, moving out, adding or sharing; deleting it drops only the share. */
    @Test
    public void shareeCanOnlyLeave() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User owner = s.addUser("14000000011", null, "pass1234");
        CloudServer.User sharee = s.addUser("14000000012", null, "pass1234");
        s.addDevice(owner.id, "AA:BB:CC:0E:00:20", 1, "Shop hub", null);
        s.addDevice(owner.id, "AA:BB:CC:0E:20:01", 2, "Shop door", null);
        s.bindToGateway("AA:BB:CC:0E:20:01", "AA:BB:CC:0E:00:20");
        s.addShare("AA:BB:CC:0E:00:20", sharee.id);
        d.loginAs("14000000012", "pass1234");
        // Two devices are expected although only the gateway is shared, so the sharee's list also
        // holds the lock bound to it.
        d.waitFor("the list", 5000, () -> RunStatus.userInfo.devices.size() == 2);
        d.clickText("Shop hub");
        GateWayDetailActivity page = d.waitForTop(GateWayDetailActivity.class, 5000);
        assertFalse(page.findViewById(R.id.btn_delete_lock_1).isShown());
        assertFalse(page.findViewById(R.id.rl_lock_add).isShown());
        d.click(R.id.btn_gw_name);
        // Clicking the name button must not reveal the edit field for a sharee.
        assertFalse(page.findViewById(R.id.edit_gw_name).isShown());

        d.click(R.id.btn_setttings);
        GwSettingsActivity settings = d.waitForTop(GwSettingsActivity.class, 5000);
        assertFalse(settings.findViewById(R.id.rl_share).isShown());
        d.click(R.id.btn_delete);
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(MainFragmentActivity.class, 5000);
        // The app's list empties, while the checks below show the server records untouched.
        assertEquals(0, RunStatus.userInfo.devices.size());
        assertEquals(owner.id, s.device("AA:BB:CC:0E:00:20").owner);
        assertEquals("AA:BB:CC:0E:00:20", s.device("AA:BB:CC:0E:20:01").boundGw);
    }
}
