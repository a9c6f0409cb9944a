package rollup.wifiblelockapp.locksettings;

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

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one BLE lock that is in range. Tests seed the server, gateway and lock further,
 * then open() logs in from the launcher, opens the lock and connects to it as the user does.
 */
final class BoundLock {
    static final String PASSWORD = "pass1111";
    final AppDriver d;
    final CloudServer server;
    final CloudServer.User user;
    final CloudServer.Device device;
    final StandInLock lock;
    /** who logs in: the owner, or a user the lock is shared with */
    CloudServer.User viewer;
    /** the lock's gateway, if it has one */
    private String gateway;

    BoundLock(String mobile, String mac, int feature) throws Exception {
        d = new AppDriver();
        server = StandIns.server();
        user = server.addUser(mobile, null, PASSWORD);
        device = server.addDevice(user.id, mac, 2, "Door " + mac.substring(12), null);
        device.feature = feature;
        lock = new StandInLock(mac, "IUPLOCK" + mac.substring(15));
        lock.token = device.token;
        lock.pairing = false;
        lock.feature = feature;
        viewer = user;
    }

    /** A user the owner shares the lock with. */
    CloudServer.User shareWith(String mobile) {
        CloudServer.User friend = server.addUser(mobile, null, PASSWORD);
        server.addShare(device.sn, friend.id);
        return friend;
    }

    /** A gateway of the same owner, online, with the lock bound to it. */
    CloudServer.Device addGateway(String sn) throws Exception {
        CloudServer.Device gw = server.addDevice(user.id, sn, 1, "Hall", null);
        server.bindToGateway(device.sn, sn);
        StandIns.gateway(sn).awaitConnected(10000);
        gateway = sn;
        return gw;
    }

    /**
     * Makes the account's Tuya home with the lock in it as a Tuya device (as after the lock's
     * network set-up), and tells the server; the gateway, if given, is in the same home. Returns
     * the Tuya devId.
     */
    String addTuyaHome(String gwSn) throws Exception {
        final Object[] got = new Object[2];
        TuyaCloud.login(user.tuyaUser, user.tuyaPwd, new IUidLoginCallback() {
            public void onSuccess(User u, long homeId) {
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
        server.setExtra(device.sn, (String) got[1], (Long) got[0], 0);
        if (gwSn != null) {
            server.setExtra(gwSn, "", (Long) got[0], 0);
        }
        return (String) got[1];
    }

    /** Login from the launcher and the lock's page. */
    Activity open() throws Exception {
        lock.advertise();
        d.loginAs(viewer.mobile, PASSWORD);
        d.waitFor("device list", 10000, () -> {
            ListView l = d.top().findViewById(R.id.listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        if (gateway != null) {
            d.waitOnline(gateway, 10000);
        }
        d.clickText(device.name);
        return d.waitForTop(DeviceDetailActivity.class, 5000);
    }

    /**
     * Whether the lock's page has the gateway's answers to what it asked on opening. An answer that
     * comes while another request on the same reply topic waits drops that request's reply.
     */
    static boolean gatewayAnswered(DeviceDetailActivity page) throws Exception {
        Field f = DeviceDetailActivity.class.getDeclaredField("isGwNoticeLock");
        f.setAccessible(true);
        return f.getInt(page) == 1;
    }

    /** open(), then the Bluetooth link made ready from the page (with the page's first query answered). */
    DeviceDetailActivity connect() throws Exception {
        DeviceDetailActivity detail = (DeviceDetailActivity) open();
        d.click(R.id.rl_content_bl);
        d.waitFor("BLE ready", 10000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.pass(1000);
        return detail;
    }

    /** Hears what is published on the topic (as another user's phone would), until closed. */
    static MqttClient listen(String topic, BlockingQueue<String> into) throws Exception {
        MqttClient c = new MqttClient("ssl://broker.example:" + StandIns.MQTT_PORT, "t" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        c.connect(options);
        c.subscribe(topic, 1, (t, m) -> into.add(new String(m.getPayload(), "UTF-8")));
        return c;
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

    /** The text of the app's last toast (it shows its own toast view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_toast)).getText().toString();
    }
}
