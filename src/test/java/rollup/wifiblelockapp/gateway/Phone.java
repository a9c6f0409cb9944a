package rollup.wifiblelockapp.gateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapphjjd.R;

/** The phone's side: its Bluetooth, location and the Wi-Fi it sees, the user's Wi-Fi pick, and what it shows. */
final class Phone {
    private Phone() {
    }

    /** A phone with Bluetooth LE and location on that sees these 2.4 GHz networks (SSID, frequency pairs). */
    static void ready(AppDriver d, Object... networks) {
        shadowOf(d.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(d.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i + 1 < networks.length; i += 2) {
            list.add(ShadowScanResult.newInstance((String) networks[i], "00:11:22:33:44:" + (10 + i),
                    "[WPA2-PSK-CCMP][ESS]", -50 - i, (Integer) networks[i + 1]));
        }
        shadowOf((WifiManager) d.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(list);
    }

    /** On ScanGatewayActivity, once the gateway is linked: picks the network from the list and gives its password. */
    static void pickWifi(AppDriver d, String ssid, String password) throws Exception {
        Activity scan = d.top();
        ListView list = d.waitFor("the Wi-Fi list", 10000, () -> {
            ListView l = scan.findViewById(R.id.listeview);
            return scan.findViewById(R.id.rl_setwifi).isShown() && l.getAdapter().getCount() > 0 ? l : null;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((ScanResult) list.getAdapter().getItem(i)).SSID)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        d.settle();
        AlertDialog dialog = (AlertDialog) d.dialog();
        edit(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    /** The text of the dialog shown last, while it shows (null for none or a dialog without text). */
    static String message(AppDriver d) {
        Dialog dialog = d.dialog();
        TextView msg = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_msg);
        return msg == null ? null : msg.getText().toString();
    }

    /** The text of the toast shown last. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
