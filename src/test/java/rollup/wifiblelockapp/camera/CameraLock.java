package rollup.wifiblelockapp.camera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.standin.TuyaCloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one camera lock in range whose camera module has joined the account's Tuya
 * home (as after the lock's network set-up). open() logs in from the launcher and opens its row.
 */
final class CameraLock {
    static final String PASSWORD = "pass1616";
    static final int T31 = ConstantValue.FEATURE_TUYA_T31 | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_WIFI | 1;
    static final int WBRU = ConstantValue.FEATURE_TUYA_WBRU | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_WIFI | 1;
    final AppDriver d;
    final CloudServer server;
    final CloudServer.User user;
    final CloudServer.Device device;
    final StandInLock lock;
    String tuyaDevId;
    long homeId;
    /** the lock's gateway, if it has one */
    private String gateway;

    CameraLock(String mobile, String mac, int feature) throws Exception {
        // A new app process: no Bluetooth link, no lock operation just done, no screen started.
        BluetoothLeClass.getInstance().clear();
        RunStatus.counStartAcitivty = 0;
        RunStatus.isBackRunning = false;
        forget(DeviceDetailActivity.class, "lastOptTimestamps");
        d = new AppDriver();
        server = StandIns.server();
        user = server.addUser(mobile, null, PASSWORD);
        device = server.addDevice(user.id, mac, 2, "Cam " + mac.substring(12), null);
        device.feature = feature;
        lock = new StandInLock(mac, "IUPLOCK" + mac.substring(15));
        lock.token = device.token;
        lock.pairing = false;
        lock.feature = feature;
        final Object[] got = new Object[2];
        TuyaCloud.login(user.tuyaUser, user.tuyaPwd, new IUidLoginCallback() {
            public void onSuccess(User u, long home) {
                TuyaCloud.createHome("Home", new ITuyaHomeResultCallback() {
                    public void onSuccess(HomeBean bean) {
                        got[0] = bean.getHomeId();
                        TuyaCloud.getActivatorToken(bean.getHomeId(), new ITuyaActivatorGetToken() {
                            public void onSuccess(String token) {
                                got[1] = TuyaCloud.activate(token, device.name);
                            }

                            public void onFailure(String code, String error) {
                            }
                        });
                    }

                    public void onError(String code, String error) {
                    }
                });
            }

            public void onError(String code, String error) {
            }
        });
        d.waitFor("Tuya device", 5000, () -> got[1]);
        homeId = (Long) got[0];
        tuyaDevId = (String) got[1];
        lock.tuyaDevId = tuyaDevId;
        TuyaCloud.setLowPower(tuyaDevId, true);
        server.setExtra(device.sn, tuyaDevId, homeId, 0);
    }

    /** A gateway of the owner, online, with the lock bound to it. */
    void addGateway(String sn) throws Exception {
        server.addDevice(user.id, sn, 1, "Hall", null);
        server.bindToGateway(device.sn, sn);
        StandIns.gateway(sn).awaitConnected(10000);
        gateway = sn;
    }

    /** Login from the launcher, then the lock's row; returns the lock's page. */
    Activity open() throws Exception {
        lock.advertise();
        d.loginAs(user.mobile, PASSWORD);
        d.waitFor("device list", 10000, () -> {
            ListView l = d.top().findViewById(R.id.listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        if (gateway != null) {
            d.waitOnline(gateway, 10000);
        }
        d.clickText(device.name);
        return d.waitFor("lock page", 5000, () -> d.top() instanceof DeviceDetailActivity ? d.top() : null);
    }

    /** Connects Bluetooth from the lock's page and waits for the lock's first answer. */
    void connect() throws Exception {
        d.click(R.id.rl_content_bl);
        d.waitFor("BLE ready", 10000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.pass(1000);
    }

    /** Ends the test's Bluetooth link: the singleton outlives the app. */
    void close() {
        BluetoothLeClass.getInstance().clear();
    }

    /** Waits for the app to show this toast. */
    void waitToast(int id, long ms) throws Exception {
        String want = RuntimeEnvironment.getApplication().getString(id);
        d.waitFor("toast \"" + want + "\" (latest: " + toast() + ")", ms, () -> want.equals(toast()));
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) {
            return null;
        }
        TextView tv = t.getView().findViewById(R.id.txt_toast);
        return tv == null ? null : tv.getText().toString();
    }

    /** Whether a shown view of the top screen reads this text. */
    boolean shows(String text) {
        return shows(d.top().getWindow().getDecorView(), text);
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

    /** Lets a time guard of the screens (counted in real time) have passed. */
    static void forget(Class<?> cls, String field) throws Exception {
        forget(cls, null, field);
    }

    static void forget(Class<?> cls, Object screen, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(screen, 0L);
    }
}
