// Stands in for a Wi-Fi gateway: answers rollup/<token>/request/{info,lock,action} over MQTT and reports on /device/urc;
// before it has Wi-Fi it advertises over BLE and takes its network over BluFi.
package rollup.wifiblelockapp.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocketFactory;

import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;
import rollup.wifiblelockapp.bluetooth.BlueProfile;

/**
 * Connected while bound (it has a token) and online. Its Will is the retained offline report; once
 * connected it publishes the retained online report with the state of the locks bound to it. Locks
 * are in range, charged and idle until a test says otherwise.
 */
public class GatewayStandIn {
    private static final String BROKER = "ssl://broker.example:" + StandIns.MQTT_PORT;
    private static SSLSocketFactory socketFactory;

    private static class Lock {
        boolean online = true, busy, locked = true, held;
        int battery = 100;
        final List<ScheduledFuture<?>> pending = new ArrayList<>();
    }

    public final String sn;
    private final CloudServer cloud;
    private final ScheduledExecutorService worker;
    private final Map<String, Lock> locks = new HashMap<>();
    private volatile String token;
    private volatile boolean online = true;
    private volatile String wifiName = "HomeWiFi";
    private volatile int wifiRssi = -55;
    /** the tone (0..3) the gateway plays for the doorbell and for an alarm */
    private final Map<String, Integer> ringtones = new HashMap<>();
    private MqttClient client;
    private final Map<String, Object[]> networks = new LinkedHashMap<>();
    private volatile ScheduledFuture<?> announcing;

    GatewayStandIn(CloudServer cloud, String sn) {
        this.cloud = cloud;
        this.sn = sn;
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "gateway " + sn);
            t.setDaemon(true);
            return t;
        });
        pool.setRemoveOnCancelPolicy(true);
        worker = pool;
    }

    // ---------------------------------------------------------------- control for tests

    /** Power or network: offline drops the connection without a goodbye, so the broker sends the Will. */
    public void setOnline(boolean on) {
        online = on;
        worker.execute(this::reconnect);
    }

    public boolean isConnected() {
        MqttClient c = client;
        return c != null && c.isConnected();
    }

    /** Waits until the gateway is connected and subscribed (or the time runs out). */
    public boolean awaitConnected(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return isConnected();
    }

    /** Whether the lock is in the gateway's Bluetooth range. */
    public void setLockOnline(String lockSn, boolean on) {
        synchronized (locks) {
            lock(lockSn).online = on;
        }
        refresh();
    }

    public void setLockBattery(String lockSn, int percent) {
        synchronized (locks) {
            lock(lockSn).battery = percent;
        }
    }

    public void setLockBusy(String lockSn, boolean busy) {
        synchronized (locks) {
            lock(lockSn).busy = busy;
        }
    }

    public boolean isLocked(String lockSn) {
        synchronized (locks) {
            return lock(lockSn).locked;
        }
    }

    /** type "doorbell" or "alarm"; null until set (the gateway plays tone 0). */
    public Integer getRingtone(String type) {
        synchronized (ringtones) {
            return ringtones.get(type);
        }
    }

    /** Whether the gateway holds the lock's BLE link (asked with conn_ble, let go with disconn_ble). */
    public boolean holdsLink(String lockSn) {
        synchronized (locks) {
            return lock(lockSn).held;
        }
    }

    public void setWifi(String name, int rssi) {
        wifiName = name;
        wifiRssi = rssi;
    }

    /** A Wi-Fi network within the gateway's reach, with the password it takes. */
    public void addNetwork(String ssid, String password, int rssi) {
        synchronized (networks) {
            networks.put(ssid, new Object[]{password, rssi});
        }
    }

    public String getWifiName() {
        return wifiName;
    }

    /**
     * Powered on and waiting for its Wi-Fi over BluFi: shows up in running and later LE scans as
     * "BLUFI_" and the last four hex digits of its address, and is the far side of BluFi links to it.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(sn);
        String name = "BLUFI_" + sn.replace(":", "").substring(8);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        BlufiClient.setFarSide(sn, blufi);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        StandInLock.inScans(adapter, device, adv, name, -60);
    }

    /** The first report of a freshly provisioned, still unbound gateway (rollup/null/device/urc). */
    public void announce() {
        StandIns.publish("rollup/null/device/urc", CloudServer.json("type", "lwt_msg", "sn", sn, "status", "online").toString(), false);
    }

    // ---------------------------------------------------------------- BluFi

    /**
     * Station mode only: joins the network when it is in reach and the password is its own, and
     * drops off the old one otherwise. Once joined, a bound gateway connects to the broker again;
     * an unbound one reports itself every second until the app binds it (a minute at most).
     */
    private final BlufiClient.FarSide blufi = new BlufiClient.FarSide() {
        @Override
        public BlufiVersionResponse version() {
            return new BlufiVersionResponse(1, 3);
        }

        @Override
        public List<BlufiScanResult> scan() {
            // Lists only the networks that tests added with addNetwork, in the order they were
            // added, with the signal strength given there, rather than networks picked up by a
            // radio scan.
            List<BlufiScanResult> list = new ArrayList<>();
            synchronized (networks) {
                for (Map.Entry<String, Object[]> e : networks.entrySet()) {
                    list.add(new BlufiScanResult(e.getKey(), (Integer) e.getValue()[1]));
                }
            }
            return list;
        }

        @Override
        public BlufiStatusResponse configure(BlufiConfigureParams params) {
            if (params.getOpMode() != BlufiParameter.OP_MODE_STA || params.getStaSSIDBytes() == null) {
                return null;
            }
            String ssid = new String(params.getStaSSIDBytes(), StandardCharsets.UTF_8);
            Object[] network;
            synchronized (networks) {
                network = networks.get(ssid);
            }
            boolean joined = network != null && network[0].equals(params.getStaPassword() == null ? "" : params.getStaPassword());
            if (joined) {
                setWifi(ssid, (Integer) network[1]);
            }
            worker.execute(() -> {
                if (announcing != null) {
                    announcing.cancel(false);
                    announcing = null;
                }
                online = joined;
                reconnect();
                if (joined && token == null) {
                    final int[] left = {60};
                    announcing = worker.scheduleWithFixedDelay(() -> {
                        if (token == null && left[0]-- > 0) {
                            announce();
                        } else if (announcing != null) {
                            announcing.cancel(false);
                        }
                    }, 300, 1000, TimeUnit.MILLISECONDS);
                }
            });
            return new BlufiStatusResponse(BlufiParameter.OP_MODE_STA,
                    joined ? BlufiStatusResponse.STA_CONNECTED : BlufiStatusResponse.STA_DISCONNECTED, ssid);
        }
    };

    // ---------------------------------------------------------------- from the server

    void setToken(String newToken) {
        worker.execute(() -> {
            if (newToken == null && token != null && isConnected()) {
                publish(topic("/device/urc"), "", true);
                disconnect(true);
            }
            token = newToken;
            reconnect();
        });
    }

    void refresh() {
        worker.execute(this::publishPresence);
    }

    void stop() {
        worker.execute(() -> disconnect(true));
        worker.shutdown();
        try {
            worker.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- MQTT

    private String topic(String subPath) {
        return "rollup/" + token + subPath;
    }

    private void reconnect() {
        disconnect(false);
        if (token == null || !online) {
            return;
        }
        try {
            synchronized (GatewayStandIn.class) {
                if (socketFactory == null) {
                    socketFactory = StandIns.sslContext(StandIns.file("stubs/peers/server.crt"),
                            StandIns.file("stubs/peers/server.key")).getSocketFactory();
                }
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setSocketFactory(socketFactory);
            options.setCleanSession(true);
            options.setKeepAliveInterval(30);
            options.setWill(topic("/device/urc"), presence("offline").getBytes(StandardCharsets.UTF_8), 1, true);
            MqttClient c = new MqttClient(BROKER, "gw" + sn.replace(":", ""), new MemoryPersistence());
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    worker.execute(() -> handle(topic, payload));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken t) {
                }
            });
            c.connect(options);
            c.subscribe(topic("/request/#"), 1);
            client = c;
            publishPresence();
        } catch (Exception e) {
            System.err.println("gateway " + sn + " cannot connect: " + e);
        }
    }

    /** graceful: a normal DISCONNECT (no Will); otherwise the link just drops. */
    private void disconnect(boolean graceful) {
        MqttClient c = client;
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (graceful) {
                c.disconnect(500);
            } else {
                c.disconnectForcibly(0, 500, false);
            }
        } catch (Exception ignored) {
            // already gone
        }
        try {
            c.close(true);
        } catch (Exception ignored) {
            // already closed
        }
    }

    private void publish(String topic, String payload, boolean retained) {
        MqttClient c = client;
        if (c == null || !c.isConnected()) {
            return;
        }
        try {
            c.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
        } catch (Exception e) {
            System.err.println("gateway " + sn + " publish failed: " + e);
        }
    }

    private void publishPresence() {
        if (token != null) {
            publish(topic("/device/urc"), presence("online"), true);
        }
    }

    private String presence(String status) {
        return ("online".equals(status) ? CloudServer.json("type", "lwt_msg", "sn", sn, "status", status, "locklist", lockList())
                : CloudServer.json("type", "lwt_msg", "sn", sn, "status", status)).toString();
    }

    private JSONArray lockList() {
        JSONArray list = new JSONArray();
        for (String lockSn : cloud.locksOf(sn)) {
            synchronized (locks) {
                list.put(CloudServer.json("sn", lockSn, "status", lock(lockSn).online ? "online" : "offline"));
            }
        }
        return list;
    }

    private Lock lock(String lockSn) {
        Lock l = locks.get(lockSn);
        if (l == null) {
            l = new Lock();
            locks.put(lockSn, l);
        }
        return l;
    }

    // ---------------------------------------------------------------- requests

    private void handle(String topic, String payload) {
        String prefix = topic("/request/");
        if (token == null || !topic.startsWith(prefix)) {
            return;
        }
        String kind = topic.substring(prefix.length());
        String reply = topic("/respons/" + kind);
        JSONObject req;
        try {
            req = new JSONObject(payload);
        } catch (Exception e) {
            return;
        }
        String target = req.optString("sn");
        boolean mine = cloud.locksOf(sn).contains(target);
        synchronized (locks) {
            Lock l = lock(target);
            if ("info".equals(kind) && "ringtone".equals(req.optString("mode"))) {
                ringtone(req, reply);
            } else if ("info".equals(kind)) {
                info(req.optString("mode"), target, mine, l, reply);
            } else if ("lock".equals(kind) && "add_psd".equals(req.optString("cmd"))) {
                addPsd(req, target, mine, l, reply);
            } else if ("lock".equals(kind)) {
                lockCmd(req.optString("cmd"), target, mine, l, reply);
            } else if ("action".equals(kind)) {
                action(req.optString("cmd"), target, mine, l, reply);
            }
        }
    }

    private void info(String mode, String target, boolean mine, Lock l, String reply) {
        switch (mode) {
            case "heartbeat":
                publish(reply, CloudServer.json("mode", mode, "sn", sn, "locklist", lockList()).toString(), false);
                break;
            case "query":
                if (sn.equals(target)) {
                    publish(reply, CloudServer.json("mode", mode, "sn", sn, "wifi_name", wifiName, "wifi_rssi", wifiRssi).toString(), false);
                } else if (mine && l.online) {
                    publish(reply, CloudServer.json("mode", mode, "sn", target, "battery", l.battery).toString(), false);
                } else {
                    publish(reply, CloudServer.json("mode", mode, "sn", target, "status", "failure").toString(), false);
                }
                break;
            case "conn_ble":
            case "disconn_ble":
                boolean ok = mine && ("disconn_ble".equals(mode) || l.online && !l.busy);
                if (ok) {
                    l.held = "conn_ble".equals(mode);
                }
                publish(reply, CloudServer.json("mode", mode, "sn", target, "status", ok ? "success" : "failure").toString(), false);
                break;
            case "blufi":
                publish(reply, CloudServer.json("mode", mode, "status", "success").toString(), false);
                break;
            default:
                break; // "doorbell": the lock stops ringing, nothing to answer
        }
    }

    /** Reads the doorbell or alarm tone, or sets it when the request has a value 0..3. */
    private void ringtone(JSONObject req, String reply) {
        String type = req.optString("type");
        boolean ok = sn.equals(req.optString("sn")) && ("doorbell".equals(type) || "alarm".equals(type));
        int value;
        synchronized (ringtones) {
            if (ok && req.has("value")) {
                int v = req.optInt("value", -1);
                ok = v >= 0 && v <= 3;
                if (ok) {
                    ringtones.put(type, v);
                }
            }
            Integer tone = ringtones.get(type);
            value = tone == null ? 0 : tone;
        }
        publish(reply, (ok ? CloudServer.json("mode", "ringtone", "sn", sn, "type", type, "value", value, "status", "success")
                : CloudServer.json("mode", "ringtone", "sn", req.optString("sn"), "type", type, "status", "failure")).toString(), false);
    }

    private void lockCmd(String cmd, String target, boolean mine, Lock l, String reply) {
        if ("cancel".equals(cmd)) {
            for (ScheduledFuture<?> f : l.pending) {
                f.cancel(false);
            }
            l.pending.clear();
            publish(reply, CloudServer.json("type", "lock_msg", "sn", target, "sub_type", cmd, "status", "success").toString(), false);
            return;
        }
        if (!"open".equals(cmd) && !"close".equals(cmd)) {
            return;
        }
        publish(reply, CloudServer.json("type", "lock_msg", "sn", target, "sub_type", cmd, "status", "waiting_connect").toString(), false);
        final String urc = topic("/device/urc");
        String fault = !mine ? "device_noexist" : !l.online ? "connect_failure" : l.busy ? "device_busy" : null;
        if (fault != null) {
            publish(urc, CloudServer.json("type", "ble_msg", "sn", target, "status", fault).toString(), false);
            return;
        }
        l.pending.add(worker.schedule(() -> publish(urc, CloudServer.json("type", "lock_msg", "sn", target, "sub_type", cmd,
                "status", "waiting_response").toString(), false), 300, TimeUnit.MILLISECONDS));
        l.pending.add(worker.schedule(() -> {
            synchronized (locks) {
                l.locked = "close".equals(cmd);
                l.pending.clear();
            }
            publish(urc, CloudServer.json("type", "lock_msg", "sn", target, "sub_type", cmd, "status", "success").toString(), false);
        }, 600, TimeUnit.MILLISECONDS));
    }

    /**
     * Adds a password to a lock in range over the gateway's Bluetooth link, with the lock's token
     * as the server knows it; one reply: success (with the new id), psd_exist (the lock knows the
     * digits), failure (another status from the lock), or why the lock was not reached.
     */
    private void addPsd(JSONObject req, String target, boolean mine, Lock l, String reply) {
        StandInLock radio = StandInLock.at(target);
        String fault = !mine ? "device_noexist" : !l.online || radio == null ? "connect_failure" : l.busy ? "device_busy" : null;
        if (fault != null) {
            publish(reply, CloudServer.json("type", "lock_msg", "sn", target, "sub_type", "add_psd", "status", fault).toString(), false);
            return;
        }
        long start = req.optLong("start"), end = req.optLong("end");
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        byte[] content = BlueProfile.getInstance().contentAddPsd(cloud.device(target).token, req.optString("name"),
                req.optString("psd"), format.format(new Date(start * 1000)), format.format(new Date(end * 1000)), start == 0 ? 1 : 0);
        radio.relay(content, data -> worker.execute(() -> {
            String status = data == null ? "device_busy" : data[0] == 0 ? "success" : data[0] == 10 ? "psd_exist" : "failure";
            int id = "success".equals(status) && data.length > 2 ? ((data[1] & 0xff) << 8) + (data[2] & 0xff) : -1;
            publish(reply, (id < 0 ? CloudServer.json("type", "lock_msg", "sn", target, "sub_type", "add_psd", "status", status)
                    : CloudServer.json("type", "lock_msg", "sn", target, "sub_type", "add_psd", "status", status, "id", id)).toString(), false);
        }));
    }

    private void action(String cmd, String target, boolean mine, Lock l, String reply) {
        if (!"photo".equals(cmd) && !"video".equals(cmd) && !"remote_video".equals(cmd)) {
            return;
        }
        String status = !mine ? "device_noexist" : !l.online ? "connect_failure" : l.busy ? "device_busy" : "success";
        if ("success".equals(status) && !"remote_video".equals(cmd)) {
            try {
                cloud.addFile(target, "video".equals(cmd), "video".equals(cmd) ? video() : jpeg(0));
            } catch (Exception e) {
                status = "failure";
            }
        }
        String s = status;
        StandInLock radio = StandInLock.at(target);
        worker.schedule(() -> {
            publish(reply, CloudServer.json("cmd", cmd, "sn", target, "status", s).toString(), false);
            if (!"success".equals(s) && !"failure".equals(s)) { // the lock was not reached over Bluetooth
                publish(reply, CloudServer.json("type", "ble_msg", "sn", target, "status", s).toString(), false);
            }
            if ("remote_video".equals(cmd) && "success".equals(s) && radio != null) {
                radio.wakeCamera(); // the lock wakes its camera module for the live view
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- the lock's camera

    private static byte[] jpeg(int frame) throws Exception {
        // Draws a synthetic 320x240 frame instead of a captured photo: a flat background with one
        // block that moves 8 pixels right for each frame number, so frame 0 puts it at x=120 and
        // frame 4 at x=152.
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 60, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(200, 180, 120));
        g.fillRect(120 + frame * 8, 60, 80, 150);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    /** A short Motion-JPEG AVI clip (RIFF: hdrl, movi, idx1). */
    private static byte[] video() throws Exception {
        // Builds the clip from five of those synthetic frames at 5 frames per second, which is one
        // second of footage, instead of recorded video.
        int frames = 5, w = 320, h = 240, fps = 5;
        List<byte[]> jpegs = new ArrayList<>();
        int movi = 4;
        for (int i = 0; i < frames; i++) {
            byte[] j = jpeg(i);
            jpegs.add(j);
            movi += 8 + j.length + (j.length & 1);
        }
        ByteBuffer b = ByteBuffer.allocate(12 + 12 + 64 + 12 + 64 + 48 + 8 + movi + 8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF").putInt(b.capacity() - 8);
        fourcc(b, "AVI ");
        fourcc(b, "LIST").putInt(4 + 64 + 12 + 64 + 48);
        fourcc(b, "hdrl");
        fourcc(b, "avih").putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames).putInt(0)
                .putInt(1).putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(4 + 64 + 48);
        fourcc(b, "strl");
        fourcc(fourcc(fourcc(b, "strh").putInt(56), "vids"), "MJPG").putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(0).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        fourcc(fourcc(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24), "MJPG")
                .putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(movi);
        int moviStart = b.position();
        fourcc(b, "movi");
        int[] offsets = new int[frames];
        for (int i = 0; i < frames; i++) {
            offsets[i] = b.position() - moviStart;
            fourcc(b, "00dc").putInt(jpegs.get(i).length).put(jpegs.get(i));
            if ((jpegs.get(i).length & 1) == 1) {
                b.put((byte) 0);
            }
        }
        fourcc(b, "idx1").putInt(16 * frames);
        for (int i = 0; i < frames; i++) {
            fourcc(b, "00dc").putInt(0x10).putInt(offsets[i]).putInt(jpegs.get(i).length);
        }
        return b.array();
    }

    private static ByteBuffer fourcc(ByteBuffer b, String code) {
        return b.put(code.getBytes(StandardCharsets.US_ASCII));
    }
}
