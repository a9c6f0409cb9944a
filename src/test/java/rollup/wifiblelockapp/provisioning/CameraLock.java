package rollup.wifiblelockapp.provisioning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.standin.TuyaCloud;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.btlock.BindActivity;
import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.ScanLockActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one camera lock in range, and a phone on its home Wi-Fi (2.4 GHz, with a 5 GHz
 * network also in reach). Tests seed further, then connect() logs in from the launcher, opens the
 * lock's page and makes the Bluetooth link ready, with the page's first query answered.
 */
final class CameraLock {
    static final String PASSWORD = "pass1111";
    static final String HOME_WIFI = "HomeNet", FAST_WIFI = "HomeNet-5G";
    final AppDriver d;
    final CloudServer server;
    final CloudServer.User user;
    final CloudServer.Device device;
    final StandInLock lock;

    /** The lock bound to the account already. */
    CameraLock(String mobile, String mac, int feature) throws Exception {
        this(mobile, mac, feature, true);
    }

    /** bound: the lock is the account's already; else it is new, waiting to be bound (device null). */
    CameraLock(String mobile, String mac, int feature, boolean bound) throws Exception {
        d = new AppDriver();
        server = StandIns.server();
        user = server.addUser(mobile, null, PASSWORD);
        lock = new StandInLock(mac, "IUPLOCK" + mac.substring(15));
        lock.feature = feature;
        lock.joinMs = 1000;
        lock.battery = 77;
        if (bound) {
            device = server.addDevice(user.id, mac, 2, "Door " + mac.substring(12), null);
            device.feature = feature;
            lock.token = device.token;
            lock.pairing = false;
        } else {
            device = null;
        }
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_WIFI);
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        List<ScanResult> air = new ArrayList<>();
        air.add(ShadowScanResult.newInstance(HOME_WIFI, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2437));
        air.add(ShadowScanResult.newInstance(FAST_WIFI, "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -45, 5180));
        shadowOf(wifi).setScanResults(air);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.WifiSettings";
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
    }

    /** A user the owner shares the lock with. */
    CloudServer.User shareWith(String mobile) {
        CloudServer.User friend = server.addUser(mobile, null, PASSWORD);
        server.addShare(device.sn, friend.id);
        return friend;
    }

    /**
     * The account's Tuya home with the lock in it as a Tuya device (as after an earlier network
     * set-up), told to the server; returns the Tuya devId.
     */
    String addTuyaHome() throws Exception {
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
        return (String) got[1];
    }

    /** Login from the launcher, "+", and the new lock found and bound under this name; returns on the screen after binding. */
    void bind(String name) throws Exception {
        shadowOf(d.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(d.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        lock.advertise();
        d.loginAs(user.mobile, PASSWORD);
        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 5000);
        d.click(R.id.btn_lock);
        d.waitForTop(BindTipsActivity.class, 5000);
        d.click(R.id.btn_ok);
        ListView found = d.waitForTop(ScanLockActivity.class, 5000).findViewById(R.id.listview_lock);
        d.waitFor("the lock found", 10000, () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        found.performItemClick(found, 0, 0);
        d.settle();
        d.waitForTop(BindActivity.class, 5000);
        d.waitFor("BLE ready", 10000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.type(R.id.et_name, name);
        d.click(R.id.btn_ok);
    }

    /** Login from the launcher, the lock's page, and the Bluetooth link made ready from it. */
    DeviceDetailActivity connect() throws Exception {
        lock.advertise();
        d.loginAs(user.mobile, PASSWORD);
        d.waitFor("device list", 10000, () -> {
            ListView l = d.top().findViewById(R.id.listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        d.clickText(device.name);
        DeviceDetailActivity detail = d.waitForTop(DeviceDetailActivity.class, 5000);
        d.click(R.id.rl_content_bl);
        d.waitFor("BLE ready", 10000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.waitFor("the lock's first answer", 5000, () -> RunStatus.currentLock.getBattery() == lock.battery);
        return detail;
    }

    /** What the lock's camera reads off the QR code in the view (dark modules on a clear ground). */
    static String readQr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight(), m = 8, W = w + 2 * m;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] seen = new int[W * (h + 2 * m)];
        Arrays.fill(seen, Color.WHITE);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                seen[(y + m) * W + x + m] = Color.alpha(px[y * w + x]) == 0 ? Color.WHITE : px[y * w + x];
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(W, h + 2 * m, seen)))).getText();
    }

    /** Hears what is published on the topic (as another user's phone would), until closed. */
    static MqttClient listen(String topic, BlockingQueue<String> into) throws Exception {
        MqttClient c = new MqttClient("ssl://broker.example:" + StandIns.MQTT_PORT, "t" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        c.connect(options);
        c.subscribe(topic, 1, (t, msg) -> into.add(new String(msg.getPayload(), "UTF-8")));
        return c;
    }

    /** The text of the app's last toast (it shows its own toast view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    /** The title of the app's dialog (not a waiting one) once one shows. */
    String dialogTitle(long timeoutMs) throws Exception {
        return d.waitFor("a dialog", timeoutMs, () -> {
            TextView title = d.dialog() == null ? null : d.dialog().findViewById(R.id.dialog_title);
            return title == null ? null : title.getText().toString();
        });
    }

    /** The text of a view of the top screen. */
    String text(int id) {
        return ((TextView) d.top().findViewById(id)).getText().toString();
    }
}
