package rollup.wifiblelockapp.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.gestureutils.GestureDrawline;
import rollup.wifiblelockapphjjd.R;

/** What the account job tests share: a returning user's start and the text of the last toast. */
final class Accounts {
    private Accounts() {
    }

    /** A returning user who has seen the guide and agreed to the privacy policy, prepared for launch. */
    static void returning(AppDriver d) throws Exception {
        SpUtils.setLaunchPage(d.app, false);
        SpUtils.setPrivacyPolicyTip(d.app, true);
        shadowOf(d.app).grantPermissions(d.app.getPackageManager().getPackageInfo(d.app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * The app's counters of started activities and of being in the background as in a new process:
     * earlier tests in this JVM leave their activities started. Called after the AppDriver has ended
     * the services of earlier runs, before the launch.
     */
    static void newProcess() {
        RunStatus.counStartAcitivty = 0;
        RunStatus.isBackRunning = false;
    }

    /** Starts the app as a returning user who is logged out; returns its login screen. */
    static LoginActivity toLogin(AppDriver d) throws Exception {
        returning(d);
        d.launch();
        return d.waitForTop(LoginActivity.class, 5000);
    }

    /** A returning user whose login is saved, as after logging in earlier; the app is not launched yet. */
    static void saved(AppDriver d, String account, String psd) throws Exception {
        returning(d);
        SpUtils.setAccount(d.app, account);
        SpUtils.setPsd(d.app, psd);
        SpUtils.setLoginStatus(d.app, true);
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

    /** Whether the top activity shows this text. */
    static boolean shows(AppDriver d, String text) {
        return shows(d.top().getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The message of the app's dialog shown last while it shows (not the waiting dialog), or null. */
    static String dialogMsg(AppDriver d) {
        TextView msg = d.dialog() == null ? null : d.dialog().findViewById(R.id.dialog_msg);
        return msg == null ? null : msg.getText().toString();
    }

    /** The text of the last toast shown (the app's toasts carry their own text view), or null. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() != null) {
            TextView tv = t.getView().findViewById(R.id.txt_toast);
            if (tv != null) {
                return tv.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
