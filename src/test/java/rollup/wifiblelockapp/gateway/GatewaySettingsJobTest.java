package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GuideGatewayActivity;
import rollup.wifiblelockapp.activity.gateway.GwSettingsActivity;
import rollup.wifiblelockapp.activity.gateway.ScanGatewayActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class GatewaySettingsJobTest {
    /** Gateway settings: its Wi-Fi shown, its network set again over BluFi, the share entry, and deleting it. */
    @Test
    public void gatewaySettings() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000004", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:0E:00:04", 1, "Loft hub", null);
        s.addDevice(u.id, "AA:BB:CC:0E:04:01", 2, "Loft door", null);
        s.bindToGateway("AA:BB:CC:0E:04:01", "AA:BB:CC:0E:00:04");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:0E:00:04");
        gw.setWifi("Flat14", -70);
        // Office14 is a network the gateway can join with this password, with a stronger signal
        // than its current one; the phone must see it too, so it is added to the phone's scan
        // below.
        gw.addNetwork("Office14", "officepass14", -45);
        d.locationOn();
        d.wifiAround("Office14", 2462);
        d.loginAs("14000000004", "pass1234");
        d.waitFor("the list", 5000, () -> RunStatus.userInfo.devices.size() == 2);
        d.clickText("Loft hub");
        d.waitForTop(GateWayDetailActivity.class, 5000);
        d.click(R.id.btn_setttings);
        GwSettingsActivity settings = d.waitForTop(GwSettingsActivity.class, 5000);
        // The Wi-Fi name arrives after the screen opens, so the test polls instead of reading it
        // once.
        d.waitFor("the gateway's Wi-Fi", 5000, () -> "Flat14".equals(((TextView) settings.findViewById(R.id.tv_wifi_name)).getText().toString()));

        d.click(R.id.rl_share);
        // The share screen is handed the gateway's address in the addr extra.
        assertEquals("AA:BB:CC:0E:00:04", d.waitForTop(ShareListActivity.class, 5000).getIntent().getStringExtra("addr"));
        d.top().finish();
        d.waitForTop(GwSettingsActivity.class, 5000);

        d.click(R.id.btn_update_net);
        d.waitForTop(GuideGatewayActivity.class, 5000);
        // The gateway must advertise before OK is pressed, so the scan screen can find it.
        gw.advertise();
        d.click(R.id.btn_ok);
        d.waitForTop(ScanGatewayActivity.class, 5000);
        Phone.pickWifi(d, "Office14", "officepass14");
        d.waitForTop(GwSettingsActivity.class, 10000);
        // After the new network is set, the app returns to settings and shows the success toast.
        assertEquals(d.app.getString(R.string.suc), d.toast());
        d.waitFor("the gateway on the new network", 5000, () -> "Office14".equals(gw.getWifiName()) && gw.isConnected());

        d.click(R.id.btn_delete);
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(MainFragmentActivity.class, 5000);
        // Deleting the gateway also drops its bound lock on the server, and the app's list is left
        // empty.
        assertNull(s.device("AA:BB:CC:0E:00:04"));
        assertNull(s.device("AA:BB:CC:0E:04:01"));
        assertEquals(0, RunStatus.userInfo.devices.size());
        d.waitFor("the gateway disconnected", 5000, () -> !gw.isConnected());
    }
}
