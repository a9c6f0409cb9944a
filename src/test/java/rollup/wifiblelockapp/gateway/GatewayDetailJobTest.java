/*
 * Checks the gateway detail page against the server's data. Each test adds a gateway and locks
 * bound to it with bindToGateway, logs in, waits until RunStatus lists every device, and opens the
 * gateway by its name. The first test checks online status, how the name fits, the lock slots,
 * renaming, and opening a lock from its slot. The second test moves a lock out and checks that the
 * slots shift.
 */
package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class GatewayDetailJobTest {
    /** The gateway page: online over MQTT, renamed, its three locks listed, one opened. */
    @Test
    public void gatewayPage() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000002", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:0E:00:02", 1, "Hall hub", null);
        // Three locks are bound to the gateway, so the user's list holds four devices.
        for (int i = 1; i <= 3; i++) {
            s.addDevice(u.id, "AA:BB:CC:0E:02:0" + i, 2, "Door " + i, null);
            s.bindToGateway("AA:BB:CC:0E:02:0" + i, "AA:BB:CC:0E:00:02");
        }
        // The gateway connects before login so that its online state can arrive over MQTT.
        StandIns.gateway("AA:BB:CC:0E:00:02").awaitConnected(5000);
        d.loginAs("14000000002", "pass1234");
        d.waitFor("the list", 5000, () -> RunStatus.userInfo.devices.size() == 4);
        d.waitOnline("AA:BB:CC:0E:00:02", 10000);
        d.clickText("Hall hub");
        GateWayDetailActivity page = d.waitForTop(GateWayDetailActivity.class, 5000);
        TextView status = page.findViewById(R.id.tv_status);
        d.waitFor("online", 10000, () -> d.app.getString(R.string.online).equals(status.getText().toString()));
        TextView name = page.findViewById(R.id.tv_gw_name);
        assertEquals("Hall hub", name.getText().toString());
        // The first line's right edge, less any scroll, must not pass the view's width, which
        // means the name is not cut off.
        assertTrue("the name is drawn inside its view", name.getLayout().getLineRight(0) - name.getScrollX() <= name.getWidth());
        assertEquals("Door 3", ((TextView) page.findViewById(R.id.tv_addr_3)).getText().toString());
        // With three locks listed, rl_lock_add is not shown.
        assertFalse(page.findViewById(R.id.rl_lock_add).isShown());

        // The first click opens the name for editing and the second, after typing, saves it.
        d.click(R.id.btn_gw_name);
        d.type(R.id.edit_gw_name, "Porch hub");
        d.click(R.id.btn_gw_name);
        // The wait needs both the server's new name and tv_gw_name shown again, so the edit mode
        // has ended.
        d.waitFor("renamed", 5000, () -> "Porch hub".equals(s.device("AA:BB:CC:0E:00:02").name)
                && page.findViewById(R.id.tv_gw_name).isShown());
        assertEquals("Porch hub", ((TextView) page.findViewById(R.id.tv_gw_name)).getText().toString());

        // Slot 2 opens the lock ending 02:02. The gw_pos extra is the gateway's index in
        // RunStatus.userInfo.devices.
        d.click(R.id.rl_gw_lock_item_2);
        DeviceDetailActivity lock = d.waitForTop(DeviceDetailActivity.class, 5000);
        assertEquals("AA:BB:CC:0E:02:02", RunStatus.currentLock.getDeviceAddr());
        assertEquals("AA:BB:CC:0E:00:02", RunStatus.userInfo.devices.get(lock.getIntent().getIntExtra("gw_pos", -1)).getAddr());
    }

    /** Moving a lock out of the gateway: confirmed, /iot/gw_move_out, and the page lists the rest. */
    @Test
    public void moveLockOut() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000003", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:0E:00:03", 1, "Side hub", null);
        // Two locks are bound here, so three devices are listed.
        for (int i = 1; i <= 2; i++) {
            s.addDevice(u.id, "AA:BB:CC:0E:03:0" + i, 2, "Gate " + i, null);
            s.bindToGateway("AA:BB:CC:0E:03:0" + i, "AA:BB:CC:0E:00:03");
        }
        d.loginAs("14000000003", "pass1234");
        d.waitFor("the list", 5000, () -> RunStatus.userInfo.devices.size() == 3);
        d.clickText("Side hub");
        GateWayDetailActivity page = d.waitForTop(GateWayDetailActivity.class, 5000);
        // The first slot's delete button asks for confirmation, which the dialog's right button
        // gives.
        d.click(R.id.btn_delete_lock_1);
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitFor("moved out", 5000, () -> d.app.getString(R.string.gw_lock_unbinding_succeeded, "Gate 1").equals(d.dialogMessage()));
        // The moved lock's boundGw is now an empty string, while the other lock keeps the gateway.
        assertEquals("", s.device("AA:BB:CC:0E:03:01").boundGw);
        assertEquals("AA:BB:CC:0E:00:03", s.device("AA:BB:CC:0E:03:02").boundGw);
        // The remaining lock moves up into slot 1, and slot 2 is hidden.
        assertEquals("Gate 2", ((TextView) page.findViewById(R.id.tv_addr_1)).getText().toString());
        assertFalse(page.findViewById(R.id.rl_gw_lock_2).isShown());
    }
}
