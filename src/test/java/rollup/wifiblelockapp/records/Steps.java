package rollup.wifiblelockapp.records;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.listVewutils.MyListView;
import rollup.wifiblelockapphjjd.R;

/** Steps the records, messages, media and offline-password tests share. */
final class Steps {
    static final String PASSWORD = "pass1234";

    private Steps() {
    }

    /** A new account (this mobile) owning one lock with these feature bits. */
    static CloudServer.Device lockOf(String mobile, String sn, String name, int feature) {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser(mobile, null, PASSWORD);
        CloudServer.Device dev = s.addDevice(u.id, sn, 2, name, null);
        dev.feature = feature;
        return dev;
    }

    /** Logs in and opens the named lock from the device list. */
    static DeviceDetailActivity openLock(AppDriver d, String mobile, String name) throws Exception {
        d.loginAs(mobile, PASSWORD);
        MyListView list = d.top().findViewById(R.id.listview);
        d.waitFor("the device list", 5000, () -> list.getChildCount() > 1 ? true : null);
        d.clickText(name);
        return d.waitForTop(DeviceDetailActivity.class, 5000);
    }

    /** Pulls the list down from its top and lets go, as a finger does to refresh it. */
    static void pull(ListView lv) {
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** The rows of a list without its header and footer. */
    static int rows(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }
}
