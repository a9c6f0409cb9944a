/*
 * Runs the full add-gateway flow. The setup creates a user on the server from StandIns, a gateway
 * that knows one network, and a phone that sees that network with location on. The test goes
 * through the guide, the scan and the Wi-Fi choice, then checks the binding on the server, the
 * gateway's Wi-Fi and connection, the device list, and the detail page.
 */
package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.gateway.ScanGatewayActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AddGatewayJobTest {
    /** Add device, gateway: the guide, the scan finds it, its Wi-Fi is set, it is bound and named, and it is listed. */
    @Test
    public void addGateway() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000001", null, "pass1234");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:0E:00:01");
        gw.addNetwork("Home14", "wifipass14", -50);
        d.locationOn();
        // 2437 MHz lies in the 2.4 GHz band, so this network is offered to the gateway.
        d.wifiAround("Home14", 2437);
        Phone.toScan(d, "14000000001", gw);
        d.waitForTop(ScanGatewayActivity.class, 5000);
        Phone.pickWifi(d, "Home14", "wifipass14");
        // The wait allows 20 s because Wi-Fi setup and binding both have to finish before the
        // success dialog appears.
        d.waitFor("the gateway added", 20000, () -> d.app.getString(R.string.add_new_gw_suc).equals(d.dialogMessage()));
        d.clickInDialog(R.id.dialog_btn_left);
        d.waitForTop(MainFragmentActivity.class, 5000);
        CloudServer.Device bound = s.device("AA:BB:CC:0E:00:01");
        assertEquals(u.id, bound.owner);
        // The server holds the name the app gave the gateway when it bound it.
        assertEquals("My gateway-0001", bound.name);
        assertEquals("Home14", gw.getWifiName());
        // The gateway must also join the chosen network within 5 s.
        assertTrue(gw.awaitConnected(5000));
        d.waitFor("the gateway listed", 5000, () -> RunStatus.userInfo.devices.size() == 1);
        d.clickText("My gateway-0001");
        d.waitForTop(GateWayDetailActivity.class, 5000);
    }
}
