package rollup.wifiblelockapp.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.utils.gestureutils.GestureDrawline;

/** What the account job tests share: the phone's fingerprint reader and drawing a gesture. */
final class Accounts {
    private Accounts() {
    }

    /** The phone's fingerprint reader with or without enrolled prints, behind a secure lock screen. */
    static ShadowFingerprintManager fingerprints(AppDriver d, boolean enrolled) {
        ShadowFingerprintManager fm = Shadow.extract(d.app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setHasEnrolledFingerprints(enrolled);
        shadowOf((KeyguardManager) d.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        return fm;
    }

    /** Draws a gesture ("1235": points numbered 1..9 by rows) on the pad shown in the top activity. */
    static void draw(AppDriver d, String code) {
        GestureDrawline pad = AppDriver.find(d.top().getWindow().getDecorView(), GestureDrawline.class);
        if (pad == null || !pad.isShown() || pad.getWidth() == 0) {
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
}
