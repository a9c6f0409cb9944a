package rollup.wifiblelockapp.account;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.utils.gestureutils.GestureDrawline;

/** What the account job tests share: drawing a gesture. */
final class Accounts {
    private Accounts() {
    }

    /** Draws a gesture ("1235": points numbered 1..9 by rows) on the pad shown in the top activity. */
    static void draw(AppDriver d, String code) {
        GestureDrawline pad = find(d.top().getWindow().getDecorView());
        if (pad == null || pad.getWidth() == 0) {
            throw new AssertionError("no gesture pad shown in " + d.top());
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < code.length(); i++) {
            int p = code.charAt(i) - '1';
            float x = pad.getWidth() * (p % 3 * 2 + 1) / 6f;
            float y = pad.getHeight() * (p / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == code.length() - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        d.settle();
    }

    private static GestureDrawline find(View v) {
        if (v instanceof GestureDrawline && v.isShown()) {
            return (GestureDrawline) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GestureDrawline found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
