// Stands in for a BLE smart lock: advertises, accepts the GATT link and answers the app's BlueProfile frames.
package rollup.wifiblelockapp.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tuya.smart.standin.TuyaCloud;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import rollup.wifiblelockapp.bluetooth.BlueGattAttributes;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.config.ConstantValue;

/**
 * A lock on Robolectric's Bluetooth shadows. Create it with its address and advertised name,
 * call advertise(), then let the app scan and connect; the main looper must be idled for its
 * answers. Its state is public: tests read it and change it (feature, pairing, settings, lists).
 * Frame layout as BlueProfile describes it; every command but bind needs the bound token.
 */
public class StandInLock {
    /**
     * A stored password, card, fingerprint or vein, face or iris; secret is the password's digits,
     * or what the lock read at enrolment (card number, finger, face, eye), by which it knows it again.
     */
    public static class Entry {
        public final int id;
        public final String name, secret;
        public final long start, end;

        Entry(int id, String name, String secret, long start, long end) {
            this.id = id;
            this.name = name;
            this.secret = secret;
            this.start = start;
            this.end = end;
        }
    }

    /** kind: ConstantValue.RECORD_TYPE_*; type: LOCK_RECORD_ / OPT_RECORD_ / WARN_RECORD_ code. */
    public static class Record {
        public final int kind, type, id;
        public final long time;
        public final String name;

        Record(int kind, int type, int id, long time, String name) {
            this.kind = kind;
            this.type = type;
            this.id = id;
            this.time = time;
            this.name = name;
        }
    }

    public static final int PASSWORDS = 0, CARDS = 1, FINGERPRINTS = 2, FACES = 3, IRISES = 4;
    private static final int[] ADD_OPT = {ConstantValue.OPT_RECORD_ADD_PSD, ConstantValue.OPT_RECORD_ADD_IC,
            ConstantValue.OPT_RECORD_ADD_FINGER, ConstantValue.OPT_RECORD_ADD_FACE, ConstantValue.OPT_RECORD_ADD_IRIS};
    private static final int[] DEL_ALL_OPT = {ConstantValue.OPT_RECORD_DEL_ALL_PSD, ConstantValue.OPT_RECORD_DEL_ALL_IC,
            ConstantValue.OPT_RECORD_DEL_ALL_FINGER, ConstantValue.OPT_RECORD_DEL_ALL_FACE, ConstantValue.OPT_RECORD_DEL_ALL_IRIS};
    private static final int[] MAX = {ConstantValue.MAX_PSD_NUMS, ConstantValue.MAX_IC_NUMS,
            ConstantValue.MAX_FINGER_NUMS, ConstantValue.MAX_FACE_NUMS, ConstantValue.MAX_IRIS_NUM};

    public final String address, name;
    public int feature = ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_FP_MASK
            | ConstantValue.FEATURE_CARD_MASK | 1;
    /** bound token, null until the first bind */
    public String token;
    /** advertised as ready to bind (manufacturer data byte 1); a bind ends it */
    public boolean pairing = true;
    public boolean locked = true, activated = true;
    public int battery = 90;
    public String firmware = "V1.0.0", moduleVersion = "", barcode = "LK0000000000001";
    /** the code issued for this lock's barcode, which FUNC_SET_ACTIVATION must carry */
    public String activationCode = "20240101";
    public String wifiSsid, wifiPassword, qrcodeUrl, tuyaDevId;
    /**
     * reported in 0x0F after a Wi-Fi setting: 0 ok, 1 timeout, 2 no network; the camera module
     * joins a network it is given only on 0
     */
    public int wifiResult = 0;
    /** the 0x65 reply: index = position (0 is the status) */
    public final byte[] settings = {0, 0, 4, 0, 0, 0, 0, 1, 2, 1, 0, 0, 4, 0, 0, 0, 0, 0, 1, 0};
    /** indexed by PASSWORDS .. IRISES */
    public final List<List<Entry>> lists = new ArrayList<>();
    public final List<Record> records = new ArrayList<>();
    public long timeOffset;
    /** how long the camera module takes to come online after it got a network over BLE */
    public long joinMs = 3000;
    /** how the camera module is mounted: the picture rotation it reports once online */
    public int cameraAngle = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private int nextRecordId = 1;
    /** The enrolment under way (CARDS .. IRISES, waiting for present()), or -1; its name and presses so far. */
    private int enrolling = -1;
    private String enrollName;
    private int presses;
    /** Times the camera module was woken for a live view. */
    public int cameraWakes;
    /** dp 63 of a WBRU camera: a visitor at the door asks for a remote unlock; the camera is up for a live view. */
    public static final String VISITOR_REQUEST = "00000101", LIVE_VIEW = "00640101";
    /** Presses a fingerprint or vein enrolment takes. */
    public int pressesNeeded = 3;
    /** Locks in radio range by address, for the gateways' Bluetooth links. */
    private static final Map<String, StandInLock> RADIO = new HashMap<>();

    public StandInLock(String address, String name) {
        this.address = address;
        this.name = name;
        for (int i = 0; i <= IRISES; i++) {
            lists.add(new ArrayList<Entry>());
        }
        BlueProfile.getInstance(); // assigns the iris codes
        synchronized (RADIO) {
            RADIO.put(address, this);
        }
        TuyaCloud.setCommandListener(StandInLock::tuyaCommand);
    }

    /** The lock with this address, or null. */
    static StandInLock at(String address) {
        synchronized (RADIO) {
            return RADIO.get(address);
        }
    }

    /** Radio on, accepts connections and shows up in running and later LE scans. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        UUID service = UUID.fromString(BlueGattAttributes.BL_SERVICE);
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        adv.write(17);
        adv.write(0x07);
        adv.write(uuid, 0, 16);
        adv.write(new byte[]{6, (byte) 0xFF, (byte) 0x80, (byte) 0x80, 0, (byte) (pairing ? 1 : 0), 0}, 0, 7);
        inScans(adapter, device, adv, name, -55);
    }

    /**
     * Shows a device in running and later LE scans (the lock, or a gateway waiting for its Wi-Fi):
     * its advertisement, here up to the name, ends with its complete local name.
     */
    static void inScans(BluetoothAdapter adapter, BluetoothDevice device, ByteArrayOutputStream adv, String name, int rssi) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.write(n, 0, n.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams p : scanner.getActiveScans()) {
            boolean match = p.scanFilters() == null || p.scanFilters().isEmpty();
            for (int i = 0; !match && i < p.scanFilters().size(); i++) {
                match = p.scanFilters().get(i).matches(result);
            }
            if (match && p.scanCallback() != null) {
                p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The lock drops the link. */
    public void disconnect() {
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
        }
    }

    /** Stores a credential as if enrolled at the lock; secret is the password digits or null. */
    public Entry enroll(int list, String name, String secret, long start, long end) {
        List<Entry> l = lists.get(list);
        int id = 1;
        for (Entry e : l) {
            id = Math.max(id, e.id + 1);
        }
        Entry e = new Entry(id, name, secret, start, end);
        l.add(e);
        log(ConstantValue.RECORD_TYPE_OPT, ADD_OPT[list], name);
        return e;
    }

    /**
     * Holds a card, finger, face or eye (list CARDS .. IRISES; what tells one from another) to the
     * lock. Only while the lock waits for that kind it answers: a finger is taken pressesNeeded
     * times (0x10 after each but the last), then the result is pushed: [0] 0 and the new id, or 10
     * when the lock already knows it. Returns whether the lock was waiting for it.
     */
    public boolean present(int list, String what) {
        if (gatt == null || enrolling != list) {
            return false;
        }
        byte[] results = {0, ConstantValue.FUNC_ADD_CARD_RESULT, ConstantValue.FUNC_ADD_FP_RESULT,
                ConstantValue.FUNC_ADD_FACE_RESULT, ConstantValue.FUNC_ADD_IRIS_RESULT};
        if (list == FINGERPRINTS && ++presses < pressesNeeded) {
            push(results[list], (byte) 0x10, (byte) presses, (byte) pressesNeeded);
            return true;
        }
        enrolling = -1;
        for (Entry e : lists.get(list)) {
            if (what != null && what.equals(e.secret)) {
                push(results[list], (byte) 10);
                return true;
            }
        }
        Entry e = enroll(list, enrollName, what, 0, 0);
        push(results[list], (byte) 0, (byte) (e.id >> 8), (byte) e.id);
        return true;
    }

    /**
     * A request that came over a gateway's Bluetooth link (content as BlueProfile builds it),
     * answered on the main looper; the reply's data go to the gateway, or null while a phone holds
     * the lock's only link.
     */
    void relay(final byte[] content, final Consumer<byte[]> reply) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reply.accept(gatt != null ? null : request(ByteBuffer.wrap(content)));
            }
        });
    }

    public Record log(int kind, int type, String name) {
        Record r = new Record(kind, type, nextRecordId++, System.currentTimeMillis() / 1000 + timeOffset, name);
        records.add(r);
        return r;
    }

    /** Joins the Tuya cloud with an activator token (as after AP/EZ pairing) and reports it (0x08, stage 2). */
    public String joinTuya(String activatorToken) {
        if (!activateCamera(activatorToken)) {
            return null;
        }
        send(ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT, new byte[]{1, 2}, 20);
        return tuyaDevId;
    }

    /** The camera module joins the Tuya cloud with an activator token, mounted at cameraAngle; false when it cannot. */
    private boolean activateCamera(String activatorToken) {
        try {
            tuyaDevId = TuyaCloud.activate(activatorToken, name);
            TuyaCloud.setRotateAngle(tuyaDevId, cameraAngle);
            return true;
        } catch (IllegalArgumentException expired) {
            return false; // the token's home is gone: the camera stays offline
        }
    }

    /**
     * The lock's camera reads the pairing QR the phone shows (its text), joins with the network
     * and token in it and reports it (0x08, stage 2); returns the Tuya devId.
     */
    public String scanQr(String text) throws JSONException {
        return joinTuya(readQr(text));
    }

    /** Keeps the network the pairing QR's text names; returns the token in it. */
    private String readQr(String text) throws JSONException {
        JSONObject qr = new JSONObject(text);
        wifiSsid = qr.optString("s");
        wifiPassword = qr.optString("p");
        return qr.getString("t");
    }

    /**
     * The lock's camera module wakes for a live view (asked over BLE or by its gateway) and tells
     * the Tuya cloud: a T31 camera reports itself awake (dp 149), a WBRU one that it is up for a
     * live view (dp 63). Nothing happens while the lock has not joined the Tuya cloud.
     */
    public void wakeCamera() {
        cameraWakes++;
        if (tuyaDevId == null) {
            return;
        }
        try {
            if ((feature & ConstantValue.FEATURE_TUYA_T31) != 0) {
                TuyaCloud.reportDps(tuyaDevId, "{\"149\":true}");
            } else if ((feature & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                TuyaCloud.reportDps(tuyaDevId, "{\"63\":\"" + LIVE_VIEW + "\"}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A visitor at a WBRU lock asks for a remote unlock: its camera wakes and reports the request (dp 63). */
    public void visitorAsksToEnter() throws JSONException {
        TuyaCloud.reportDps(tuyaDevId, "{\"63\":\"" + VISITOR_REQUEST + "\"}");
    }

    /**
     * What the Tuya cloud sends to a camera lock: a confirmed remote unlock opens it and its
     * camera module reports the unlock (dp 10 on a T31, dp 50 on a WBRU).
     */
    private static void tuyaCommand(String devId, String command) {
        StandInLock lock = null;
        synchronized (RADIO) {
            for (StandInLock l : RADIO.values()) {
                if (devId.equals(l.tuyaDevId)) {
                    lock = l;
                }
            }
        }
        if (lock == null || !"unlock".equals(command)) {
            return;
        }
        lock.locked = false;
        lock.log(ConstantValue.RECORD_TYPE_LOCK, ConstantValue.LOCK_RECORD_REMOTE, null);
        try {
            TuyaCloud.reportDps(devId, (lock.feature & ConstantValue.FEATURE_TUYA_T31) != 0 ? "{\"10\":true}" : "{\"50\":true}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a frame the app did not ask for (e.g. 0x08, 0x09, 0x0F). */
    public void push(byte func, byte... data) {
        send(func, data, 20);
    }

    private void send(byte func, byte[] data, long delayMs) {
        final BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        byte[] content = new byte[data.length + 1];
        content[0] = func;
        System.arraycopy(data, 0, content, 1, data.length);
        final byte[] frame = BlueProfile.frame(content);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; g == gatt && i < frame.length; i += BlueProfile.PACKET_SIZE) {
                    byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + BlueProfile.PACKET_SIZE));
                    notify.setValue(packet);
                    app.onCharacteristicChanged(g, notify, packet);
                }
            }
        }, delayMs);
    }

    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BlueGattAttributes.BL_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BlueGattAttributes.BL_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(UUID.fromString(BlueGattAttributes.BL_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BlueGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                    enrolling = -1;
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] packet = c.getValue();
                appCallback.onCharacteristicWrite(g, c, status);
                if (g == gatt && c.getUuid().equals(write.getUuid())) {
                    received(packet);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shadow.isClosed()) {
                    return;
                }
                gatt = newGatt;
                app = appCallback;
                notify = notifyChar;
                buffer.reset();
                shadow.notifyConnection(address);
            }
        }, 20);
    }

    /** Collects request packets; a bad start or sum drops the frame unanswered. */
    private void received(byte[] packet) {
        if (packet == null || (buffer.size() == 0 && (packet.length == 0 || packet[0] != BlueProfile.FRAME_HEAD))) {
            return;
        }
        buffer.write(packet, 0, packet.length);
        byte[] b = buffer.toByteArray();
        int length = b.length < 3 ? Integer.MAX_VALUE : ((b[1] & 0xff) << 8) + (b[2] & 0xff);
        if (b.length < length + 4) {
            return;
        }
        buffer.reset();
        int sum = 0;
        for (int i = 0; i < length + 3; i++) {
            sum += b[i];
        }
        if (length < 2 || (byte) sum != b[length + 3]) {
            return;
        }
        ByteBuffer p = ByteBuffer.wrap(b, 3, length);
        byte func = p.get(p.position());
        push(func, request(p));
    }

    /** Answers one request's content: func · token · parameters. */
    private byte[] request(ByteBuffer p) {
        byte func = p.get();
        String given = string(p);
        try {
            return (func == ConstantValue.FUNC_BIND || (token != null && token.equals(given)))
                    ? answer(func, given, p) : new byte[]{(byte) 0xFF};
        } catch (RuntimeException e) { // parameters missing or cut short
            return new byte[]{1};
        }
    }

    private static String string(ByteBuffer p) {
        byte[] s = new byte[Math.min(p.get() & 0xff, p.remaining())];
        p.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private byte[] answer(byte func, String given, ByteBuffer p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        long now = System.currentTimeMillis() / 1000;
        if (func == ConstantValue.FUNC_BIND) {
            if (!pairing && !given.equals(token)) {
                return new byte[]{(byte) 0x87};
            }
            token = given;
            pairing = false;
            timeOffset = (p.getInt() & 0xffffffffL) - now;
            out.write(new byte[]{(byte) (feature >> 24), (byte) (feature >> 16), (byte) (feature >> 8), (byte) feature}, 0, 4);
        } else if (func == ConstantValue.FUNC_SYN_TIME) {
            if ((feature & ConstantValue.FEATURE_ACTIVATION) != 0 && !activated) {
                return new byte[]{(byte) 0x85};
            }
            timeOffset = (p.getInt() & 0xffffffffL) - now;
            out.write(battery);
        } else if (func == ConstantValue.FUNC_BT_LOCK_OPT) {
            byte op = p.get();
            locked = op != 0;
            if (!locked) {
                log(ConstantValue.RECORD_TYPE_LOCK, ConstantValue.LOCK_RECORD_REMOTE, null);
            }
            out.write(op);
        } else if (func == ConstantValue.FUNC_GET_VERSION) {
            out.write(Arrays.copyOf(firmware.getBytes(StandardCharsets.US_ASCII), 11), 0, 11);
            byte[] m = moduleVersion.getBytes(StandardCharsets.US_ASCII);
            out.write(m.length);
            out.write(m, 0, m.length);
        } else if (func == ConstantValue.FUNC_SET_WIFI) {
            wifiSsid = string(p);
            wifiPassword = string(p);
            send(ConstantValue.FUNC_WIFI_SET_RESULT, new byte[]{(byte) (wifiSsid.isEmpty() ? 2 : wifiResult)}, 300);
        } else if (func == ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE) {
            byte mode = p.get();
            // mode 1: hotspot up for the phone (AP), 0: listening for its broadcast (EZ)
            TuyaCloud.awaitPairing(mode == 1 ? "TY_AP" : "TY_EZ", new TuyaCloud.PairingListener() {
                @Override
                public void onPairing(String activatorToken, String ssid, String password) {
                    wifiSsid = ssid;
                    wifiPassword = password;
                    if (wifiResult == 0) {
                        joinTuya(activatorToken);
                    }
                }
            });
            send(ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT, new byte[]{1, mode}, 300);
        } else if (func == ConstantValue.FUNC_SET_ENTERING_NETWORK) {
            byte[] url = new byte[p.remaining()];
            p.get(url);
            qrcodeUrl = new String(url, StandardCharsets.UTF_8);
            final String qrToken;
            try {
                qrToken = readQr(qrcodeUrl);
            } catch (JSONException e) {
                return new byte[]{1};
            }
            // the camera module comes online on its own a while after the answer
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wifiResult == 0) {
                        activateCamera(qrToken);
                    }
                }
            }, joinMs);
        } else if (func == ConstantValue.FUNC_ADD_PSD) {
            String n = string(p), secret = string(p);
            for (Entry e : lists.get(PASSWORDS)) {
                if (e.secret.equals(secret)) {
                    return new byte[]{10};
                }
            }
            if (lists.get(PASSWORDS).size() >= MAX[PASSWORDS]) {
                return new byte[]{3};
            }
            Entry e = enroll(PASSWORDS, n, secret, p.getInt() & 0xffffffffL, p.getInt() & 0xffffffffL);
            out.write(new byte[]{(byte) (e.id >> 8), (byte) e.id}, 0, 2);
        } else if (func == ConstantValue.FUNC_GET_RECORD) {
            int kind = p.get(), from = p.getShort() & 0xffff, count = p.get(), n = 0;
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (Record r : records) {
                if (r.kind == kind && (from == 0xFFFF || r.id >= from) && n < count) {
                    n++;
                    list.write(r.type);
                    list.write(new byte[]{(byte) (r.id >> 8), (byte) r.id, (byte) (r.time >> 24), (byte) (r.time >> 16),
                            (byte) (r.time >> 8), (byte) r.time}, 0, 6);
                    field(list, r.name, 25, true);
                }
            }
            out.write(n);
            out.write(kind);
            out.write(list.toByteArray(), 0, list.size());
        } else if (func == ConstantValue.FUNC_CLEAN_RECORD) {
            int kind = p.get();
            for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                if (it.next().kind == kind) {
                    it.remove();
                }
            }
        } else if (func == ConstantValue.FUNC_SET_ACTIVATION) {
            if (!string(p).equals(activationCode)) {
                return new byte[]{1};
            }
            activated = true;
        } else if (func == ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS) {
            out.write(settings, 1, settings.length - 1);
        } else if (func == ConstantValue.FUNC_SETTINGS_SET_AUTO_LOCK) {
            p.get(settings, 3, 4);
        } else if (func == ConstantValue.FUNC_GET_ACTIVATION) {
            out.write(activated ? 1 : 0);
            out.write(Arrays.copyOf(barcode.getBytes(StandardCharsets.US_ASCII), 15), 0, 15);
        } else if (enrolment(func, p, out)) {
            return out.toByteArray();
        } else if (func == ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO) {
            wakeCamera();
        } else if (func != ConstantValue.FUNC_TAKE_PIC
                && func != ConstantValue.FUNC_TAKE_VIDEO && func != ConstantValue.FUNC_SET_NOTIFICATION_BINDING
                && !setting(func, p) && !credentials(func, p, out)) {
            return new byte[]{1};
        }
        return out.toByteArray();
    }

    /** One-byte setters; the value goes to its place in the 0x65 reply. */
    private boolean setting(byte func, ByteBuffer p) {
        byte[] funcs = {ConstantValue.FUNC_SETTINGS_SET_PSD_MULTI, ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL,
                ConstantValue.FUNC_SETTINGS_SET_BODY_SENSOR, ConstantValue.FUNC_SETTINGS_SET_SOUND_LEVEL,
                ConstantValue.FUNC_SETTINGS_SET_FACE_STATUS, ConstantValue.FUNC_SETTINGS_SET_SELF_FIRING_LOCK,
                ConstantValue.FUNC_SETTINGS_SET_ROTATION_DIRECTION, ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME,
                ConstantValue.FUNC_SET_POWER_SAVING_MODE, ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL,
                ConstantValue.FUNC_SETTINGS_SET_PICK, ConstantValue.FUNC_SETTINGS_SET_LANGUAGE,
                ConstantValue.FUNC_SETTINGS_SET_KEEP_OPEN, ConstantValue.FUNC_SETTINGS_SET_MOTOR_TORQUE,
                ConstantValue.FUNC_SETTINGS_SET_TOUCHING};
        int[] places = {1, 2, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        for (int i = 0; i < funcs.length; i++) {
            if (funcs[i] == func) {
                settings[places[i]] = p.get();
                return true;
            }
        }
        return false;
    }

    /**
     * Add and cancel of a card, fingerprint, face or iris: the add is answered at once (0: the lock
     * now waits for present(); 3: the list is full), the cancel ends the waiting.
     */
    private boolean enrolment(byte func, ByteBuffer p, ByteArrayOutputStream out) {
        byte[] adds = {0, ConstantValue.FUNC_ADD_CARD, ConstantValue.FUNC_ADD_FINGER_PRINT,
                ConstantValue.FUNC_ADD_FACE_USER, ConstantValue.FUNC_ADD_IRIS_USER};
        byte[] cancels = {0, ConstantValue.FUNC_ADD_CARD_CANCEL, ConstantValue.FUNC_CANCEL_FP_REGIST,
                ConstantValue.FUNC_CANCEL_FACE_REGIST, ConstantValue.FUNC_CANCEL_IRIS_REGIST};
        for (int k = CARDS; k <= IRISES; k++) {
            if (func == adds[k]) {
                String n = string(p);
                if (lists.get(k).size() >= MAX[k]) {
                    out.reset();
                    out.write(3);
                } else {
                    enrolling = k;
                    enrollName = n;
                    presses = 0;
                }
                return true;
            } else if (func == cancels[k]) {
                if (enrolling == k) {
                    enrolling = -1;
                }
                return true;
            }
        }
        return false;
    }

    /** List and delete commands of the five credential lists. */
    private boolean credentials(byte func, ByteBuffer p, ByteArrayOutputStream out) {
        byte[] gets = {ConstantValue.FUNC_GET_PSD, ConstantValue.FUNC_GET_CARD, ConstantValue.FUNC_GET_FINGER_PRINT,
                ConstantValue.FUNC_GET_FACE_USER, ConstantValue.FUNC_GET_IRIS_USER};
        byte[] dels = {ConstantValue.FUNC_DEL_PSD, ConstantValue.FUNC_DEL_CARD, ConstantValue.FUNC_DEL_FINGER_PRINT,
                ConstantValue.FUNC_DEL_FACE_USER, ConstantValue.FUNC_DEL_IRIS_USER};
        for (int k = PASSWORDS; k <= IRISES && p.remaining() >= 2; k++) {
            List<Entry> l = lists.get(k);
            int id = p.getShort(p.position()) & 0xffff;
            if (func == dels[k]) {
                for (Iterator<Entry> it = l.iterator(); it.hasNext(); ) {
                    Entry e = it.next();
                    if (id == 0xFFFF || e.id == id) {
                        it.remove();
                        if (id != 0xFFFF) {
                            log(ConstantValue.RECORD_TYPE_OPT, ADD_OPT[k] + 1, e.name);
                        }
                    }
                }
                if (id == 0xFFFF) {
                    log(ConstantValue.RECORD_TYPE_OPT, DEL_ALL_OPT[k], null);
                }
                return true;
            } else if (func == gets[k]) {
                int count = p.get(p.position() + 2), n = 0;
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Entry e : l) {
                    if ((id == 0xFFFF || e.id >= id) && n < count) {
                        n++;
                        list.write(new byte[]{(byte) (e.id >> 8), (byte) e.id}, 0, 2);
                        if (k == PASSWORDS) {
                            field(list, e.secret, 11, false);
                        }
                        list.write(ByteBuffer.allocate(8).putInt((int) e.start).putInt((int) e.end).array(), 0, 8);
                        field(list, e.name, k == FINGERPRINTS ? 14 : 25, true);
                    }
                }
                out.write(new byte[]{(byte) (l.size() >> 8), (byte) l.size(), (byte) n}, 0, 3);
                out.write(list.toByteArray(), 0, list.size());
                return true;
            }
        }
        return false;
    }

    /** A text field of fixed width, length-prefixed or NUL-padded, cut on a character boundary. */
    private static void field(ByteArrayOutputStream out, String s, int width, boolean prefixed) {
        String t = s == null ? "" : s;
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        while (b.length > (prefixed ? width : width - 1)) {
            t = t.substring(0, t.length() - 1);
            b = t.getBytes(StandardCharsets.UTF_8);
        }
        if (prefixed) {
            out.write(b.length);
        }
        out.write(Arrays.copyOf(b, width), 0, width);
    }
}
