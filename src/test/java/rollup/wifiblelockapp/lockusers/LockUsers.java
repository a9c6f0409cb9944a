package rollup.wifiblelockapp.lockusers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.FingerAddVideoActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/** What the lock-user tests share: a bound lock opened from the app's start, and the list screens' rows. */
final class LockUsers {
    /** password, fingerprint, finger vein, card, face and iris */
    static final int ALL_KINDS = 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200;

    private LockUsers() {
    }

    /** A user with a bound lock "Front door" in range, bound to the gateway gwSn unless null (after new AppDriver()). */
    static StandInLock seed(String mobile, String mac, String gwSn) {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser(mobile, null, "pass1234");
        CloudServer.Device dev = s.addDevice(u.id, mac, 2, "Front door", null);
        dev.feature = ALL_KINDS;
        if (gwSn != null) {
            s.addDevice(u.id, gwSn, 1, "Hall gateway", null);
            s.bindToGateway(mac, gwSn);
        }
        StandInLock lock = new StandInLock(mac, "IUPLOCK" + mac.substring(mac.length() - 2));
        lock.token = dev.token;
        lock.pairing = false;
        lock.advertise();
        return lock;
    }

    /** Logs in, opens the lock's page and connects to it over BLE. */
    static DeviceDetailActivity open(AppDriver d, String mobile) throws Exception {
        d.loginAs(mobile, "pass1234");
        d.clickText("Front door");
        DeviceDetailActivity detail = d.waitForTop(DeviceDetailActivity.class, 5000);
        d.click(R.id.rl_content_bl);
        d.waitFor("the lock connected", 10000, () -> BluetoothLeClass.getInstance().getBleStatus()
                == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.pass(300);
        return detail;
    }

    /** The names in the top list screen's rows. */
    static List<String> names(AppDriver d) {
        RecyclerView list = d.top().findViewById(R.id.animrfrecyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_top);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** How many entries the top list screen holds (shown or not). */
    static int rows(AppDriver d) {
        RecyclerView list = d.top().findViewById(R.id.animrfrecyclerview);
        return list.getAdapter().getItemCount();
    }

    /** Waits until the list shows exactly these names. */
    static void waitForNames(AppDriver d, String... expected) throws Exception {
        d.waitFor("rows " + java.util.Arrays.toString(expected), 5000,
                () -> names(d).equals(java.util.Arrays.asList(expected)));
    }

    /** Deletes the row with this name, confirming the dialog. */
    static void delete(AppDriver d, String name) {
        RecyclerView list = d.top().findViewById(R.id.animrfrecyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.tv_top);
            if (t != null && t.getText().toString().equals(name)) {
                row.findViewById(R.id.btn_delete).performClick();
                d.settle();
                d.clickInDialog(R.id.dialog_btn_right);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The text of the toast shown last. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    /** Clears the whole list, confirming the dialog. */
    static void clearAll(AppDriver d) {
        d.click(R.id.btn_clear);
        d.clickInDialog(R.id.dialog_btn_right);
    }

    /**
     * From a list screen: the add row, a name, Start, then the card / finger / face / eye held to
     * the lock (as often as it asks) until the list screen is back on top.
     */
    static void enrol(AppDriver d, StandInLock lock, int addRow, int list, String name, String what) throws Exception {
        Activity listScreen = d.top();
        d.click(addRow);
        if (d.top() instanceof FingerAddVideoActivity) {
            d.click(R.id.btn_ok);
        }
        d.type(R.id.et_name, name);
        d.click(R.id.btn_ok);
        d.waitFor("the lock waiting", 5000, () -> lock.present(list, what));
        for (int i = 1; list == StandInLock.FINGERPRINTS && i < lock.pressesNeeded; i++) {
            d.settle();
            lock.present(list, what);
        }
        d.waitFor("back on the list", 5000, () -> d.top() == listScreen);
    }
}
