package rollup.wifiblelockapp.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapphjjd.R;

/** What the lock tests share: the app's toasts, the phone's Wi-Fi surroundings, rows and dialogs. */
final class LockTests {
    private LockTests() {
    }

    /** The text of the app's latest toast (its own toast view), or null. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) {
            return null;
        }
        TextView tv = t.getView().findViewById(R.id.txt_toast);
        return tv == null ? null : tv.getText().toString();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Waits for the app to show this toast. */
    static void waitToast(AppDriver d, int id, long ms) throws Exception {
        String want = text(id);
        d.waitFor("toast \"" + want + "\" (latest: " + toast() + ")", ms, () -> want.equals(toast()));
    }

    /** The networks the phone's Wi-Fi scan finds: name, MHz; all WPA2. */
    static void wifiAround(Object... nameAndFrequency) {
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i + 1 < nameAndFrequency.length; i += 2) {
            ScanResult r = new ScanResult();
            r.SSID = (String) nameAndFrequency[i];
            r.BSSID = String.format("02:00:00:00:09:%02x", i);
            r.capabilities = "[WPA2-PSK-CCMP][ESS]";
            r.level = -40 - i * 5;
            r.frequency = (Integer) nameAndFrequency[i + 1];
            list.add(r);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(list);
    }

    /** Picks the network in the screen's list and answers the password dialog with OK. */
    static void chooseWifi(AppDriver d, ListView list, String ssid, String password) throws Exception {
        int pos = d.waitFor("network " + ssid + " listed", 5000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (ssid.equals(((ScanResult) list.getAdapter().getItem(i)).SSID)) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(null, pos, pos);
        d.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        editIn(dialog.getWindow().getDecorView()).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    private static EditText editIn(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Whether a shown view of the activity reads this text. */
    static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the device row reading this name once the main screen lists it. */
    static void openRow(AppDriver d, String name) throws Exception {
        d.waitFor(name + " listed", 10000, () -> shows(d.top(), name));
        d.clickText(name);
    }

    /**
     * The app's BLE link is a singleton that outlives a test's app; each test starts and ends
     * without one, as a freshly started app has none.
     */
    static void dropBleLink() {
        BluetoothLeClass.getInstance().clear();
    }

    /** Whether the lock's screen has the gateway's word that it holds the lock's BLE link. */
    static boolean gatewayHoldsLinkFor(DeviceDetailActivity detail) throws Exception {
        Field f = DeviceDetailActivity.class.getDeclaredField("isGwNoticeLock");
        f.setAccessible(true);
        return f.getInt(detail) == 1;
    }

    /**
     * The detail screen's 8-second guard between lock operations is a static of the screen and
     * counts real time; a test starts with it spent, whatever ran before.
     */
    static void forgetLastLockOperation() throws Exception {
        Field f = DeviceDetailActivity.class.getDeclaredField("lastOptTimestamps");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }
}
