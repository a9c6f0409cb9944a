package rollup.wifiblelockapp.gateway;

import android.app.Activity;
import android.widget.ListView;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapphjjd.R;

/** The user's Wi-Fi pick for a gateway on the gateway scan screen. */
final class Phone {
    private Phone() {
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
