package rollup.wifiblelockapp.lockusers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.FingerAddVideoActivity;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

/** What the lock-user tests share: their bound lock, and the list screens' rows. */
final class LockUsers {
    /** password, fingerprint, finger vein, card, face and iris */
    static final int ALL_KINDS = 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200;

    private LockUsers() {
    }

    /** A user (this mobile) owning a bound lock "Front door" in range that takes every kind of credential. */
    static BoundLock frontDoor(AppDriver d, String mobile, String mac) throws Exception {
        return new BoundLock(d, mobile, mac, "Front door", ALL_KINDS);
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
