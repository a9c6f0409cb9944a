package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GwImportLockActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class GatewayImportLockJobTest {
    /** Adding a lock to the gateway: only own locks on no gateway are offered; /iot/gw_move_in; shown on the gateway page. */
    @Test
    public void importLock() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000005", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:0E:00:05", 1, "Shed hub", null);
        s.addDevice(u.id, "AA:BB:CC:0E:05:01", 2, "Shed door", null);
        s.addDevice(u.id, "AA:BB:CC:0E:00:15", 1, "Attic hub", null);
        s.addDevice(u.id, "AA:BB:CC:0E:05:02", 2, "Attic door", null);
        // Attic door is already bound to Attic hub, so the picker must leave it out.
        s.bindToGateway("AA:BB:CC:0E:05:02", "AA:BB:CC:0E:00:15");
        CloudServer.User other = s.addUser("14000000013", null, "pass1234");
        s.addDevice(other.id, "AA:BB:CC:0E:05:03", 2, "Their door", null);
        // Their door belongs to another account and is only shared, so it shows in the device list
        // but not in the picker.
        s.addShare("AA:BB:CC:0E:05:03", u.id);
        d.loginAs("14000000005", "pass1234");
        // Five rows: the four own devices plus the shared one.
        d.waitFor("the list", 5000, () -> RunStatus.userInfo.devices.size() == 5);
        d.clickText("Shed hub");
        d.waitForTop(GateWayDetailActivity.class, 5000);
        d.click(R.id.rl_lock_add);
        GwImportLockActivity pick = d.waitForTop(GwImportLockActivity.class, 5000);
        ListView list = pick.findViewById(R.id.listview);
        // Of the five devices, only Shed door is an own lock on no gateway, so exactly one row is
        // expected.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        d.click(R.id.btn_search);
        // Waits for the success dialog whose message is the formatted string filled with the
        // chosen lock's name.
        d.waitFor("added", 5000, () -> d.app.getString(R.string.gw_lock_binding_sucs, "Shed door").equals(d.dialogMessage()));
        assertEquals("AA:BB:CC:0E:00:05", s.device("AA:BB:CC:0E:05:01").boundGw);
        d.clickInDialog(R.id.dialog_btn_right);
        GateWayDetailActivity page = d.waitForTop(GateWayDetailActivity.class, 5000);
        // tv_addr_1 is the first lock slot on the gateway's detail page.
        assertEquals("Shed door", ((TextView) page.findViewById(R.id.tv_addr_1)).getText().toString());
    }
}
