/*
 * Checks the rules of adding a gateway on the failure and edge paths. They cover which Wi-Fi bands
 * are offered, the timeout after a wrong password, a dual-band network chosen from its 5 GHz side,
 * a gateway the account already owns, and the limit reached after three gateways. Each test builds
 * its own driver, user and gateway from StandIns, so the tests share no state.
 */
package rollup.wifiblelockapp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.gateway.GuideGatewayActivity;
import rollup.wifiblelockapp.activity.gateway.ScanGatewayActivity;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AddGatewayRulesTest {
    /** 5 GHz networks are not offered; with a wrong password the gateway never reports, and after 30 s the setup fails back to the guide. */
    @Test
    public void wrongWifiPasswordTimesOut() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("14000000006", null, "pass1234");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:0E:00:06");
        gw.addNetwork("Home14b", "rightpass14", -50);
        d.locationOn();
        // 5180 MHz is a 5 GHz channel and 2412 MHz a 2.4 GHz one, so only Home14b can be offered,
        // which the count of 1 below checks.
        d.wifiAround("Fast14", 5180, "Home14b", 2412);
        Phone.toScan(d, "14000000006", gw);
        d.waitForTop(ScanGatewayActivity.class, 5000);
        // This password differs from the one the gateway knows, so the gateway never reports back.
        Phone.pickWifi(d, "Home14b", "wrongpass14");
        ListView list = d.top().findViewById(R.id.listeview);
        assertEquals(1, list.getAdapter().getCount());
        String failed = d.app.getString(R.string.distr_ntwork_timeout_dialog);
        // At most 40 rounds of one simulated second each gives 40 s, more than the 30 s timeout. A
        // short real sleep between advances gives work on other threads time to run.
        for (int s = 0; s < 40 && !failed.equals(d.dialogMessage()); s++) {
            Thread.sleep(20);
            d.pass(1000);
        }
        assertEquals(failed, d.dialogMessage());
        // A setup that timed out must leave nothing bound on the server.
        assertNull(StandIns.server().device("AA:BB:CC:0E:00:06"));
        d.clickInDialog(R.id.dialog_btn_right);
        // The dialog's right button leads back to the guide.
        d.waitForTop(GuideGatewayActivity.class, 5000);
    }

    /** With the phone on the 5 GHz band of a dual-band network, its 2.4 GHz band is offered and taken. */
    @Test
    public void dualBandNetworkTaken() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("14000000017", null, "pass1234");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:0E:00:17");
        gw.addNetwork("Duo14", "duopass14", -50);
        d.locationOn();
        // The same network name is on both bands, and the phone is joined on the 5 GHz side.
        d.wifiAround("Duo14", 5180, "Duo14", 2437);
        d.wifiConnected("Duo14", 5180);
        Phone.toScan(d, "14000000017", gw);
        d.waitForTop(ScanGatewayActivity.class, 5000);
        Phone.pickWifi(d, "Duo14", "duopass14");
        d.waitFor("the gateway added", 20000, () -> d.app.getString(R.string.add_new_gw_suc).equals(d.dialogMessage()));
        // The gateway is given Duo14, taken on its 2.4 GHz band.
        assertEquals("Duo14", gw.getWifiName());
    }

    /** A gateway the account already has is refused once the scan finds it. */
    @Test
    public void boundGatewayRefused() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000009", null, "pass1234");
        // The account already owns this gateway's address before the scan starts.
        s.addDevice(u.id, "AA:BB:CC:0E:00:09", 1, "Barn hub", null);
        d.locationOn();
        d.wifiAround("Home14", 2437);
        Phone.toScan(d, "14000000009", StandIns.gateway("AA:BB:CC:0E:00:09"));
        // The refusal happens after the scan and sends the user back to the main screen with the
        // has_binded_the_gw toast.
        d.waitForTop(MainFragmentActivity.class, 5000);
        assertEquals(d.app.getString(R.string.has_binded_the_gw), d.toast());
    }

    /** A fourth gateway is refused at once. */
    @Test
    public void fourthGatewayRefused() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("14000000010", null, "pass1234");
        // Three gateways are already owned, with addresses ending 10, 11 and 12.
        for (int i = 0; i < 3; i++) {
            s.addDevice(u.id, "AA:BB:CC:0E:00:1" + i, 1, "Hub " + i, null);
        }
        d.loginAs("14000000010", "pass1234");
        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 5000);
        d.click(R.id.btn_wg);
        // The limit is checked on tapping the gateway button, so the screen never leaves
        // SelectAddDevice.
        assertTrue(d.top() instanceof SelectAddDevice);
        assertEquals(d.app.getString(R.string.no_add_limit_gw), d.toast());
    }
}
