package rollup.wifiblelockapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bean.UserInfo;
import rollup.wifiblelockapp.bean.VersionInfo;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.standin.MqttServiceBinding;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * Does the host's part that Robolectric leaves out: starts the stand-ins, binds Paho's MqttService,
 * starts what the app starts, keeps the activity stack's lifecycle and results, and waits for the
 * app's background threads while idling the main looper.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Set by home() until returnToApp(): what finishes meanwhile brings nothing to the front. */
    private boolean inBackground;
    /** Paused but still started: the activities under a translucent one. */
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
    /** Services the app started, by class. */
    private final Map<String, ServiceController<? extends Service>> services = new java.util.LinkedHashMap<>();
    /** How the user answers the system's permission dialog. */
    public boolean allowPermissions = true;
    private final Map<Activity, Object> answered = new WeakHashMap<>();
    /** What the app asked other apps (system settings, share, gallery...) to show. */
    public final List<Intent> outside = new ArrayList<>();
    /** The driver of the test that runs now, whose app ends with the test. */
    private static AppDriver running;

    public AppDriver() throws Exception {
        running = this;
        StandIns.start();
        MqttServiceBinding.bind(app);
        // The phone has Bluetooth LE, which the lock scans ask for.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A new process holds no Bluetooth link; the singleton outlives earlier tests in this JVM.
        rollup.wifiblelockapp.bluetooth.BluetoothLeClass.getInstance().clear();
        // Nor FileProvider's roots, which it keeps per process (each test has its own file dirs).
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nor the app's static run state (version found, user, current lock...) nor an MQTT link:
        // the earlier app's connection, subscriptions and request timeouts end with its process.
        freshRunStatus();
        endMqtt();
        // Nor the lock page's guard between lock operations, a static counted in real time.
        passTimeGuard(DeviceDetailActivity.class, null, "lastOptTimestamps");
    }

    /**
     * Ends the app of the test that has just run, as its process ends: its screens close, its services
     * stop and its MQTT and Bluetooth links go, so that no work it left reaches the next test's application.
     */
    static void endApp() throws Exception {
        AppDriver d = running;
        running = null;
        if (d == null) {
            return;
        }
        d.inBackground = true;
        while (!d.stack.isEmpty()) {
            ActivityController<? extends Activity> c = d.stack.remove(d.stack.size() - 1);
            if (!d.stopped.remove(c)) {
                if (!d.paused.remove(c)) {
                    c.pause();
                }
                c.stop();
            }
            c.destroy();
        }
        for (ServiceController<? extends Service> service : d.services.values()) {
            service.destroy();
        }
        endMqtt();
        rollup.wifiblelockapp.bluetooth.BluetoothLeClass.getInstance().clear();
    }

    private static void freshRunStatus() {
        RunStatus.currentLock = new LockDevice();
        RunStatus.userInfo = new UserInfo();
        RunStatus.showNoticefication = true;
        RunStatus.currentHomeId = 0;
        RunStatus.timeCancelCode = 0;
        RunStatus.timeBindingCode = 0;
        RunStatus.accountBindingCode = null;
        RunStatus.timeObtainCode = 0;
        RunStatus.accountCode = null;
        RunStatus.timeObtainCodeForget = 0;
        RunStatus.accountCodeForget = null;
        RunStatus.versionInfo = new VersionInfo();
        RunStatus.setDataChangeListen(null);
        RunStatus.tuyaDevIdVideo = null;
        RunStatus.counStartAcitivty = 0;
        RunStatus.isBackRunning = false;
        RunStatus.isLoginStatus = false;
    }

    private static void endMqtt() throws Exception {
        java.lang.reflect.Field clientField = MqttManager.class.getDeclaredField("mqttAndroidClient");
        clientField.setAccessible(true);
        MqttAndroidClient client = (MqttAndroidClient) clientField.get(MqttManager.getInstance());
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (IllegalArgumentException gone) {
            // its service no longer knows the connection
        }
        MqttManager.getInstance().setRollupMqttCallback(null);
        MqttManager.getInstance().release();
        java.lang.reflect.Field instance = MqttManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the manifest's launcher activity, as the phone's home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return settle();
    }

    /**
     * Starts the app as a returning user who has seen the guide, agreed to the privacy policy and
     * granted the app's permissions, and logs in on its login screen; returns the main screen.
     */
    public MainFragmentActivity loginAs(String account, String password) throws Exception {
        toLogin();
        return submitLogin(account, password);
    }

    /** Starts the app as a returning user who is logged out; returns its login screen. */
    public LoginActivity toLogin() throws Exception {
        returningUser();
        launch();
        return waitForTop(LoginActivity.class, 5000);
    }

    /** On the login screen: types the account and password and logs in; returns the main screen. */
    public MainFragmentActivity submitLogin(String account, String password) throws Exception {
        type(R.id.et_account, account);
        type(R.id.et_psd, password);
        click(R.id.btn_login);
        return waitForTop(MainFragmentActivity.class, 20000);
    }

    /** A returning user: has seen the guide, agreed to the privacy policy and granted the app's permissions. */
    public void returningUser() throws Exception {
        SpUtils.setLaunchPage(app, false);
        SpUtils.setPrivacyPolicyTip(app, true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** A returning user whose login is saved, as after logging in earlier; the app is not launched yet. */
    public void savedLogin(String account, String password) throws Exception {
        returningUser();
        SpUtils.setAccount(app, account);
        SpUtils.setPsd(app, password);
        SpUtils.setLoginStatus(app, true);
    }

    /** The phone's location service is on, as the Bluetooth and Wi-Fi scans ask. */
    public void locationOn() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** The phone is connected to this network, on this frequency in MHz. */
    public void wifiConnected(String ssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The networks the phone's Wi-Fi scan finds (SSID, frequency in MHz, ...), strongest first; all WPA2. */
    public void wifiAround(Object... ssidAndFrequency) {
        List<ScanResult> found = new ArrayList<>();
        for (int i = 0; i + 1 < ssidAndFrequency.length; i += 2) {
            found.add(ShadowScanResult.newInstance((String) ssidAndFrequency[i], String.format("02:00:00:00:09:%02x", i),
                    "[WPA2-PSK-CCMP][ESS]", -40 - i * 5, (Integer) ssidAndFrequency[i + 1]));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
    }

    /** Picks the network in a list of the Wi-Fi scan once it is there, and answers the password dialog with OK. */
    public void chooseWifi(ListView list, String ssid, String password) throws Exception {
        int position = waitFor("network " + ssid + " listed", 10000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (ssid.equals(((ScanResult) list.getAdapter().getItem(i)).SSID)) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        AlertDialog dialog = (AlertDialog) dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the row that opens a date and time picker, picks this day and hour in it and confirms. */
    public void pickDayAndHour(int row, Calendar when) {
        click(row);
        android.app.AlertDialog picker = (android.app.AlertDialog) dialog();
        View root = picker.getWindow().getDecorView();
        find(root, DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        find(root, TimePicker.class).setHour(when.get(Calendar.HOUR_OF_DAY));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets a screen's guard between taps, counted in real time, have passed: zeroes the time it keeps (a static one for a null screen). */
    public static void passTimeGuard(Class<?> screenClass, Object screen, String field) throws Exception {
        java.lang.reflect.Field f = screenClass.getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(screen, 0L);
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
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // the app's own services; Paho's MqttService is bound by MqttServiceBinding
                if (service.getComponent() != null && service.getComponent().getClassName().startsWith("rollup.wifiblelockapp.")) {
                    startService(service);
                }
                changed = true;
            }
            Intent stoppedService = shadowOf(app).getNextStoppedService();
            if (stoppedService != null) {
                ServiceController<? extends Service> sc = stoppedService.getComponent() == null ? null
                        : services.remove(stoppedService.getComponent().getClassName());
                if (sc != null) {
                    sc.destroy();
                }
                changed = true;
            }
            Activity top = top();
            ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top).getLastRequestedPermission();
            if (asked != null && answered.get(top) != asked) {
                answered.put(top, asked);
                int[] results = new int[asked.requestedPermissions.length];
                if (allowPermissions) {
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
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

    /**
     * Lets background threads run and the app's clock move with real time, idling the main looper,
     * until the condition holds (or fails after the timeout).
     */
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Waits until the app has this device online: a new app hears of its gateways (and of the
     * locks behind them) over MQTT a moment after login.
     */
    public void waitOnline(String sn, long timeoutMs) throws Exception {
        waitFor(sn + " online", timeoutMs, () -> {
            for (UserDevice device : new ArrayList<>(RunStatus.userInfo.devices)) {
                if (sn.equals(device.getAddr()) && device.getIsOnline() == 1) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Lets this much of the app's time pass (its delayed messages and timers), then settles. */
    public Activity pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle();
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

    /** Clicks the shown view that reads this text (or the nearest clickable view holding it). */
    public void clickText(String text) {
        View v = findText(top().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" shown in " + top());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /** The message of the app's dialog shown last, while it shows (null for none or a dialog without one). */
    public String dialogMessage() {
        TextView message = dialog() == null ? null : dialog().findViewById(R.id.dialog_msg);
        return message == null ? null : message.getText().toString();
    }

    /** The title of the app's dialog shown last, while it shows (null for none or a dialog without one, as the waiting one). */
    public String dialogTitle() {
        TextView title = dialog() == null ? null : dialog().findViewById(R.id.dialog_title);
        return title == null ? null : title.getText().toString();
    }

    /** The text of the app's last toast: that of its own toast view, else the toast's plain text; null for none. */
    public String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        TextView own = t.getView() == null ? null : t.getView().findViewById(R.id.txt_toast);
        return own != null ? own.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the app to show this toast. */
    public void waitForToast(int stringId, long timeoutMs) throws Exception {
        String want = app.getString(stringId);
        waitFor("toast \"" + want + "\" (latest: " + toast() + ")", timeoutMs, () -> want.equals(toast()));
    }

    /** Whether a shown view of the top activity reads this text. */
    public boolean shows(String text) {
        return shows(top(), text);
    }

    /** Whether a shown view of this activity reads this text. */
    public static boolean shows(Activity screen, String text) {
        return findText(screen.getWindow().getDecorView(), text) != null;
    }

    /** The text of the view with this id in the top activity. */
    public String text(int id) {
        return text(top().getWindow().getDecorView(), id);
    }

    /** The text of the view with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of this class under root (root itself included), or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException notInManifest) {
            // started as written
        }
        boolean singleTask = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && singleTop && !stack.isEmpty()
                && stack.get(stack.size() - 1).get().getClass().getName().equals(name) && !stack.get(stack.size() - 1).get().isFinishing()) {
            deliver(stack.get(stack.size() - 1), intent);
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean same = stack.get(i).get().getClass().getName().equals(name);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                stack.get(i).get().finish();
            } else if (((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask) && same && !stack.get(i).get().isFinishing()) {
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).get().finish();
                }
                if (singleTop) {
                    deliver(stack.get(i), intent);
                    return;
                }
                stack.get(i).get().finish();
                break;
            }
        }
        // As on a phone: the one below pauses, the new one starts, then the one below stops unless
        // the new one is translucent (it stays paused and visible).
        ActivityController<? extends Activity> below = null;
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
            below = stack.get(stack.size() - 1);
            if (!paused.contains(below) && !stopped.contains(below)) {
                below.pause();
                paused.add(below);
            }
        }
        ActivityController<? extends Activity> started;
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            started = Robolectric.buildActivity(cls, intent).setup();
            stack.add(started);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null && !translucent(started.get())) {
            stopAll();
        }
    }

    /** Hands a new intent to an existing activity, which comes to the top as the ones above it finish. */
    private void deliver(ActivityController<? extends Activity> c, Intent intent) {
        boolean shown = !stopped.contains(c) && !paused.contains(c);
        if (shown) {
            c.pause();
        }
        c.newIntent(intent);
        if (shown) {
            c.resume();
        }
        settle();
    }

    /** Stops every started activity below the top one. */
    private void stopAll() {
        for (int i = 0; i < stack.size() - 1; i++) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (paused.remove(c) && !c.get().isFinishing()) {
                c.stop();
                stopped.add(c);
            }
        }
    }

    private static boolean translucent(Activity a) {
        android.content.res.TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return t.getBoolean(0, false);
        } finally {
            t.recycle();
        }
    }

    /** The user presses Home: every shown activity of the app pauses and stops. */
    public void home() {
        inBackground = true;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!stopped.contains(c)) {
                if (!paused.remove(c)) {
                    c.pause();
                }
                c.stop();
                stopped.add(c);
            }
        }
        settle();
    }

    /** The user opens the app again from the recent apps: what was shown starts again, the top resumes. */
    public Activity returnToApp() {
        inBackground = false;
        int first = stack.size() - 1;
        while (first > 0 && translucent(stack.get(first).get())) {
            first--;
        }
        for (int i = Math.max(first, 0); i < stack.size(); i++) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (stopped.remove(c)) {
                c.restart();
                if (i == stack.size() - 1) {
                    c.resume();
                } else {
                    paused.add(c);
                }
            }
        }
        return settle();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            try {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, sc);
        }
        sc.withIntent(intent).startCommand(0, 1);
    }

    private void finish(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        boolean wasTop = index == stack.size();
        Activity done = c.get();
        boolean wasStopped = stopped.remove(c);
        if (!wasStopped && !paused.remove(c)) {
            c.pause();
        }
        if (wasTop && !stack.isEmpty()) {
            // As on a phone: the one below comes back before the finished one stops.
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without startActivityForResult: no result to hand back
            }
            if (!below.get().isFinishing() && !inBackground) {
                if (stopped.remove(below)) {
                    below.restart().resume();
                } else if (paused.remove(below)) {
                    below.resume();
                }
            }
        }
        if (!wasStopped) {
            c.stop();
        }
        c.destroy();
    }
}
