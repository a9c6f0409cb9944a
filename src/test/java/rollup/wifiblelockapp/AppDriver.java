package rollup.wifiblelockapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;

import rollup.wifiblelockapp.standin.MqttServiceBinding;
import rollup.wifiblelockapp.standin.StandIns;

/**
 * Does the host's part that Robolectric leaves out: starts the stand-ins, binds Paho's MqttService,
 * starts what the app starts, keeps the activity stack's lifecycle and results, and waits for the
 * app's background threads while idling the main looper.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** What the app asked other apps (system settings, share, gallery...) to show. */
    public final List<Intent> outside = new ArrayList<>();

    public AppDriver() throws Exception {
        StandIns.start();
        MqttServiceBinding.bind(app);
    }

    /** Starts the manifest's launcher activity, as the phone's home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return settle();
    }

    /** The activity on top, after what the app has started or finished so far is carried out. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Carries out started and finished activities until nothing changes; returns the top one. */
    public Activity settle() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                } else {
                    outside.add(next);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    finish(i);
                    changed = true;
                }
            }
        }
        return top();
    }

    /** Idles the main looper and lets background threads run until the condition holds (or fails after the timeout). */
    public <T> T waitFor(String what, long timeoutMs, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top is " + top());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an activity of this class is on top. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A waitForTop(Class<A> cls, long timeoutMs) throws Exception {
        return (A) waitFor(cls.getSimpleName() + " on top", timeoutMs, () -> cls.isInstance(top()) ? top() : null);
    }

    /** Clicks the view with this id in the top activity. */
    public void click(int id) {
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " in " + top());
        }
        v.performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** The dialog shown last, if it is still showing. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks a view with this id in the dialog shown last. */
    public void clickInDialog(int id) {
        Dialog d = dialog();
        if (d == null) {
            throw new AssertionError("no dialog showing over " + top());
        }
        d.findViewById(id).performClick();
        settle();
    }

    /** Draws the top activity's window into a PNG file. */
    public File screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean same = stack.get(i).get().getClass().getName().equals(name);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                stack.get(i).get().finish();
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && same) {
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).get().finish();
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    settle();
                    stack.get(i).newIntent(intent);
                    return;
                }
                stack.get(i).get().finish();
                break;
            }
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause().stop();
                stopped.add(top);
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        boolean wasTop = index == stack.size();
        Activity done = c.get();
        if (!stopped.remove(c)) {
            c.pause().stop();
        }
        c.destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without startActivityForResult: no result to hand back
            }
            if (!below.get().isFinishing() && stopped.remove(below)) {
                below.restart().resume();
            }
        }
    }
}
