package rollup.wifiblelockapp.main;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.utils.listVewutils.MyListView;
import rollup.wifiblelockapphjjd.R;

/** What the user sees and does on the main screen, read the way the user reads it. */
final class Screen {
    private Screen() {
    }

    /** Waits until the app has subscribed to its notice topics at the broker (it logs each request and each answer). */
    static void noticesSubscribed(AppDriver d, String account) throws Exception {
        d.waitFor("subscribed to the notices", 10000, () -> {
            int asked = 0, done = 0;
            boolean last = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MqttManager")) {
                asked += item.msg.startsWith("订阅主题") ? 1 : 0;
                last |= item.msg.endsWith("app/" + account + "/update");
                done += item.msg.equals("Subscribed!") ? 1 : 0;
            }
            return last && done >= asked;
        });
    }

    /** How often the app has logged this text under this tag (the update check logs each outcome). */
    static int logged(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** The texts shown under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The device list's rows as text, once it shows the given text. */
    static List<String> listShowing(AppDriver d, String text) throws Exception {
        return d.waitFor("device list showing " + text, 10000, () -> {
            MyListView list = d.top().findViewById(R.id.listview);
            List<String> t = list == null ? null : texts(list);
            return t != null && t.contains(text) ? t : null;
        });
    }

    /** Scrolls the list to its top, drags it down and lets go. */
    static void pullDown(AppDriver d, MyListView list) {
        list.scrollListBy(-10 * Math.max(list.getHeight(), 1));
        d.settle();
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    /** Waits for a dialog with a button and returns its texts. */
    static List<String> dialogShown(AppDriver d) throws Exception {
        return d.waitFor("a dialog", 10000, () -> {
            Dialog dl = d.dialog();
            View button = dl == null ? null : dl.findViewById(R.id.dialog_btn_right);
            return button != null && button.isShown() ? texts(dl.getWindow().getDecorView()) : null;
        });
    }
}
