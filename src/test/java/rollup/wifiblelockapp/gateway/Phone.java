package rollup.wifiblelockapp.gateway;

import android.app.Activity;
import android.widget.ListView;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.gateway.GuideGatewayActivity;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapphjjd.R;

/** The user's steps to add a gateway: logged in, to the gateway scan screen, and the Wi-Fi pick there. */
final class Phone {
    private Phone() {
    }

    /** Logs in, then from the main screen to the gateway scan, with the gateway advertising. */
    static void toScan(AppDriver d, String user, GatewayStandIn gw) throws Exception {
        d.loginAs(user, "pass1234");
        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 5000);
        d.click(R.id.btn_wg);
        d.waitForTop(GuideGatewayActivity.class, 5000);
        gw.advertise();
        d.click(R.id.btn_ok);
    }

    /** On ScanGatewayActivity, once the gateway is linked: picks the network from the list and gives its password. */
    static void pickWifi(AppDriver d, String ssid, String password) throws Exception {
        Activity scan = d.top();
        ListView list = d.waitFor("the Wi-Fi list", 10000, () -> {
            ListView l = scan.findViewById(R.id.listeview);
            return scan.findViewById(R.id.rl_setwifi).isShown() && l.getAdapter().getCount() > 0 ? l : null;
        });
        d.chooseWifi(list, ssid, password);
    }
}
