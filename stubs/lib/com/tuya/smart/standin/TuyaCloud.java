// Stands in for the Tuya cloud and its devices: users, homes, members, devices, activators, dps, album media, temporary passwords and doorbell calls, in memory for the run.
package com.tuya.smart.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.android.device.bean.UpgradeInfoBean;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGetOtaInfoCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.api.wifibackup.api.bean.CurrentWifiInfoBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK stand-in classes call the "SDK side" methods below; tests and stand-in devices drive the
 * cloud through the "control" methods. Every app callback is posted to the main looper.
 * Roles in a home: 2 owner, 1 admin, 0 member; an invited member who has not accepted has none.
 */
public final class TuyaCloud {
    private static final String TAG = "TuyaCloud";
    /**
     * Every device that activate creates gets this one product id, and devBean gives each of them
     * the same category, gwType and devAttribute as well. In the real cloud, each device carries
     * its own product's values.
     */
    private static final String PRODUCT_ID = "s94gafh2zsxyq0yh";
    private static final String BUCKET = "standin-media";
    private static final int MAX_NAME = 50;

    /** Hears what the app sends to a device: "dps:{json}", "unlock", "lock", "refuse", "wake". */
    public interface CommandListener {
        void onCommand(String devId, String command);
    }

    /** A device in a pairing mode: hears the home Wi-Fi and the activator token a phone hands it. */
    public interface PairingListener {
        void onPairing(String token, String ssid, String password);
    }

    private interface Op<T> {
        T run() throws JSONException;
    }

    private static final class Err extends RuntimeException {
        final String code;

        Err(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Home {
        long id;
        String name;
        final List<Member> members = new ArrayList<>();
    }

    private static final class Member {
        long id;
        String account, nickName;
        int role;
        boolean accepted;
    }

    private static final class Dev {
        String devId, name, productId, uuid, ssid = "", firmware = "1.0.0";
        long homeId;
        int angle;
        boolean online = true, lowPower;
        final Map<String, Object> dps = new LinkedHashMap<>();
        final Map<String, Long> times = new HashMap<>();
        final List<JSONObject> album = new ArrayList<>();
        final Map<String, String> media = new HashMap<>();
        final List<VideoLockTempPasswordBean> passwords = new ArrayList<>();
        final List<String> commands = new ArrayList<>();
    }

    private static final class Activator {
        Object owner;
        String token, ssid;
        boolean multi;
        ITuyaSmartActivatorListener listener;
        ITuyaSmartCameraActivatorListener cameraListener;
        Handler handler;
        Runnable timeout;
    }

    /** The device listener of one ITuyaDevice object. */
    private static final class Watch {
        Object owner;
        String devId;
        IDevListener devListener;
    }

    private static Context context;
    private static boolean debug;
    private static String loggedIn;
    private static long nextId = 1000;
    private static final SecureRandom random = new SecureRandom();
    /**
     * Users, homes, members, devices, tokens and calls live only in these static collections for
     * the life of the process, and reset empties them. The real cloud keeps its accounts and
     * devices from one run to the next.
     */
    private static final Map<String, String> users = new HashMap<>();
    private static final Set<String> pushOff = new HashSet<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Map<Long, Home> homes = new LinkedHashMap<>();
    private static final Map<String, Dev> devices = new LinkedHashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final List<Activator> activators = new ArrayList<>();
    private static final List<Watch> watches = new ArrayList<>();
    private static final List<ITuyaHomeChangeListener> homeListeners = new ArrayList<>();
    private static final List<TuyaSmartDoorBellObserver> observers = new ArrayList<>();
    private static final Map<String, TYDoorBellCallModel> calls = new LinkedHashMap<>();
    private static int ringTimeoutSec = 60;
    private static boolean ignoreWhenCalling;
    private static CommandListener commandListener;
    /** by mode: the device that went into that pairing mode last (the one beside the phone) */
    private static final Map<String, PairingListener> pairing = new HashMap<>();

    private TuyaCloud() {
    }

    // ---------------------------------------------------------------- control (tests, stand-in devices)

    /** Forgets every user, home, device, token, listener and call. */
    public static synchronized void reset() {
        release();
        loggedIn = null;
        nextId = 1000;
        users.clear();
        pushOff.clear();
        pushTokens.clear();
        homes.clear();
        devices.clear();
        tokens.clear();
        observers.clear();
        calls.clear();
        ringTimeoutSec = 60;
        ignoreWhenCalling = false;
        commandListener = null;
        pairing.clear();
    }

    /** A device given an activator token comes online in the token's home; returns its devId. */
    public static synchronized String activate(String token, String name) {
        Long homeId = tokens.get(token);
        if (homeId == null || !homes.containsKey(homeId)) {
            throw new IllegalArgumentException("unknown activator token " + token);
        }
        Dev d = new Dev();
        d.devId = randomString(20, "0123456789abcdefghijklmnopqrstuvwxyz");
        d.uuid = randomString(16, "0123456789abcdef");
        d.name = name;
        d.productId = PRODUCT_ID;
        d.homeId = homeId;
        devices.put(d.devId, d);
        for (Iterator<Activator> it = activators.iterator(); it.hasNext(); ) {
            final Activator a = it.next();
            if (!token.equals(a.token)) {
                continue;
            }
            d.ssid = a.ssid == null ? "" : a.ssid;
            final DeviceBean bean = devBean(d);
            if (!a.multi) {
                a.handler.removeCallbacks(a.timeout);
                it.remove();
            }
            post(() -> {
                if (a.listener != null) {
                    a.listener.onActiveSuccess(bean);
                }
                if (a.cameraListener != null) {
                    a.cameraListener.onActiveSuccess(bean);
                }
            });
        }
        return d.devId;
    }

    /**
     * The device waits in a pairing mode ("TY_AP" with its hotspot up, "TY_EZ" listening for the
     * phone's broadcast), in place of any device that did so before; the next Wi-Fi activator of
     * that mode the phone starts hands it the network and the token, once.
     */
    public static synchronized void awaitPairing(String mode, PairingListener device) {
        pairing.put(mode, device);
    }

    /** The device reports dps (JSON object keyed by dp id); device listeners get onDpUpdate. */
    public static synchronized void reportDps(String devId, String json) throws JSONException {
        Dev d = dev(devId);
        JSONObject o = new JSONObject(json);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            d.dps.put(k, o.get(k));
        }
        if (o.has("63")) {
            d.times.put("videoRequestRealtime", System.currentTimeMillis());
        }
        final String dpStr = o.toString();
        toDevListeners(devId, l -> l.onDpUpdate(devId, dpStr));
    }

    public static synchronized void setOnline(String devId, boolean online) {
        dev(devId).online = online;
        toDevListeners(devId, l -> l.onStatusChanged(devId, online));
    }

    public static synchronized void setLowPower(String devId, boolean lowPower) {
        dev(devId).lowPower = lowPower;
    }

    public static synchronized void setRotateAngle(String devId, int angle) {
        dev(devId).angle = angle;
    }

    public static synchronized void setFirmware(String devId, String version) {
        dev(devId).firmware = version;
    }

    public static synchronized void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /** Returns and forgets what the app has sent to the device so far. */
    public static synchronized List<String> takeCommands(String devId) {
        Dev d = dev(devId);
        List<String> list = new ArrayList<>(d.commands);
        d.commands.clear();
        return list;
    }

    /** The push token the app registered for this Tuya user with this provider ("umeng", "HUAWEI"...), or null. */
    public static synchronized String pushToken(String uid, String provider) {
        return pushTokens.get(uid + "/" + provider);
    }

    /** Uploads an encrypted picture to the device's cloud album; returns its file:// URL. */
    public static synchronized String addAlbumPicture(String devId, int eventType, byte[] picture) throws IOException, JSONException {
        return addAlbum(devId, eventType, picture, null);
    }

    /** Uploads an encrypted cover picture and video; returns the video's mediaPath. */
    public static synchronized String addAlbumVideo(String devId, int eventType, byte[] cover, byte[] video) throws IOException, JSONException {
        return addAlbum(devId, eventType, cover, video);
    }

    /** Adds an offline temporary password (opModeSubType 0 many times, 1 one time; times in epoch seconds); returns its unlockBindingId. */
    public static synchronized long addTempPassword(String devId, String name, int opModeSubType, long effectiveSec, long invalidSec, boolean hasClearPwd) {
        VideoLockTempPasswordBean b = new VideoLockTempPasswordBean();
        b.unlockBindingId = nextId++;
        b.name = name;
        b.opModeType = 3;
        b.opModeSubType = opModeSubType;
        b.effectiveTime = effectiveSec;
        b.invalidTime = invalidSec;
        b.opModeInfo = new VideoLockTempPasswordBean.OpModeInfo();
        b.opModeInfo.hasClearPwd = hasClearPwd;
        dev(devId).passwords.add(b);
        return b.unlockBindingId;
    }

    /** The doorbell of the device rings: observers get a "doorlock" call; returns its message id (null when ignored). */
    public static String ringDoorbell(String devId) {
        String messageId = "msg" + randomString(16, "0123456789abcdef");
        return deliverCall(devId, "doorlock", messageId) ? messageId : null;
    }

    /** The device stops ringing before anyone answers. */
    public static synchronized void cancelDoorbell(String messageId) {
        final TYDoorBellCallModel m = calls.get(messageId);
        if (m != null && !m.canceled) {
            m.canceled = true;
            toObservers(o -> o.doorBellCallDidCanceled(m, false));
        }
    }

    // ---------------------------------------------------------------- SDK side

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void init(Context c) {
        if (c != null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    public static synchronized void setDebug(boolean debugMode) {
        debug = debugMode;
    }

    /** Drops the listeners and activators of the app (the SDK's own teardown). */
    public static synchronized void release() {
        for (Activator a : activators) {
            a.handler.removeCallbacks(a.timeout);
        }
        activators.clear();
        watches.clear();
        homeListeners.clear();
    }

    public static synchronized String uid() {
        return loggedIn;
    }

    public static void login(String uid, String password, IUidLoginCallback cb) {
        run(() -> {
            if (uid == null || uid.isEmpty() || password == null) {
                throw new Err("PARAM_ILLEGAL", "uid and password required");
            }
            String known = users.get(uid);
            if (known == null) {
                users.put(uid, password);
            } else if (!known.equals(password)) {
                throw new Err("USER_PASSWD_WRONG", "wrong password");
            }
            loggedIn = uid;
            long homeId = 0;
            for (Home h : homes.values()) {
                if (role(h, uid) >= 0) {
                    homeId = h.id;
                    break;
                }
            }
            User user = new User();
            user.uid = uid;
            return new Object[]{user, homeId};
        }, r -> cb.onSuccess((User) r[0], (Long) r[1]), cb::onError);
    }

    public static void logout(ILogoutCallback cb) {
        run(() -> {
            loggedIn = null;
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static void createHome(String name, ITuyaHomeResultCallback cb) {
        run(() -> {
            Home h = new Home();
            h.id = nextId++;
            h.name = name;
            Member owner = new Member();
            owner.id = nextId++;
            owner.account = me();
            owner.nickName = me();
            owner.role = 2;
            owner.accepted = true;
            h.members.add(owner);
            homes.put(h.id, h);
            homeEvent(h.id, true);
            return homeBean(h);
        }, cb::onSuccess, cb::onError);
    }

    public static void queryHomeList(ITuyaGetHomeListCallback cb) {
        run(() -> {
            List<HomeBean> list = new ArrayList<>();
            for (Home h : homes.values()) {
                if (member(h, me()) != null) {
                    list.add(homeBean(h));
                }
            }
            return list;
        }, cb::onSuccess, cb::onError);
    }

    public static void getHomeDetail(long homeId, ITuyaHomeResultCallback cb) {
        run(() -> homeBean(need(homeId, 0)), cb::onSuccess, cb::onError);
    }

    public static void dismissHome(long homeId, IResultCallback cb) {
        run(() -> {
            need(homeId, 2);
            homes.remove(homeId);
            tokens.values().removeIf(id -> id == homeId);
            for (Iterator<Dev> it = devices.values().iterator(); it.hasNext(); ) {
                Dev d = it.next();
                if (d.homeId == homeId) {
                    it.remove();
                    String devId = d.devId;
                    toDevListeners(devId, l -> l.onRemoved(devId));
                }
            }
            homeEvent(homeId, false);
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static synchronized void homeListener(ITuyaHomeChangeListener l, boolean add) {
        homeListeners.remove(l);
        if (add && l != null) {
            homeListeners.add(l);
        }
    }

    public static void addMember(MemberWrapperBean w, ITuyaDataCallback<MemberBean> cb) {
        run(() -> {
            Home h = need(w.homeId, 1);
            if (w.account == null || w.account.isEmpty()) {
                throw new Err("PARAM_ILLEGAL", "account required");
            }
            if (member(h, w.account) != null) {
                throw new Err("USER_IS_IN_FAMILY_GROUP", "user is already in the home");
            }
            Member m = new Member();
            m.id = nextId++;
            m.account = w.account;
            m.nickName = w.nickName;
            m.role = w.admin || w.role >= 1 ? 1 : 0;
            m.accepted = w.autoAccept;
            h.members.add(m);
            return memberBean(h, m);
        }, cb::onSuccess, cb::onError);
    }

    public static void queryMemberList(long homeId, ITuyaGetMemberListCallback cb) {
        run(() -> {
            Home h = need(homeId, 1);
            List<MemberBean> list = new ArrayList<>();
            for (Member m : h.members) {
                list.add(memberBean(h, m));
            }
            return list;
        }, cb::onSuccess, cb::onError);
    }

    public static void removeMember(long memberId, IResultCallback cb) {
        run(() -> {
            for (Home h : homes.values()) {
                for (Member m : h.members) {
                    if (m.id != memberId) {
                        continue;
                    }
                    int mine = role(h, me());
                    boolean self = m.account.equals(me());
                    if (m.role == 2 || !(self || mine == 2 || (mine == 1 && m.role < 1))) {
                        throw denied();
                    }
                    h.members.remove(m);
                    return null;
                }
            }
            throw new Err("MEMBER_NOT_EXIST", "no member " + memberId);
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static void processInvitation(long homeId, boolean accept, IResultCallback cb) {
        run(() -> {
            Home h = home(homeId);
            Member m = member(h, me());
            if (m == null || m.role == 2) {
                throw denied();
            }
            if (accept) {
                m.accepted = true;
                homeEvent(homeId, true);
            } else {
                h.members.remove(m);
            }
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static synchronized DeviceBean getDeviceBean(String devId) {
        Dev d = devices.get(devId);
        return d == null || loggedIn == null || role(homes.get(d.homeId), loggedIn) < 0 ? null : devBean(d);
    }

    public static void queryDev(String devId, ITuyaDataCallback<DeviceBean> cb) {
        run(() -> devBean(dev(devId, 0)), cb::onSuccess, cb::onError);
    }

    public static void renameDevice(String devId, String name, IResultCallback cb) {
        run(() -> {
            Dev d = dev(devId, 1);
            if (name == null || name.trim().isEmpty()) {
                throw new Err("PARAM_ILLEGAL", "name required");
            }
            if (name.length() > MAX_NAME) {
                throw new Err("OVER_LENGTH", "name longer than " + MAX_NAME);
            }
            d.name = name;
            toDevListeners(devId, l -> l.onDevInfoUpdate(devId));
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static void removeDevice(String devId, IResultCallback cb) {
        run(() -> {
            dev(devId, 1);
            devices.remove(devId);
            toDevListeners(devId, l -> l.onRemoved(devId));
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static void publishDps(String devId, String json, IResultCallback cb) {
        run(() -> {
            Dev d = online(dev(devId, 0));
            command(d, "dps:" + new JSONObject(json));
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    /** Registers (listener non-null) or drops the device listener of one ITuyaDevice object. */
    public static synchronized void devListener(Object owner, String devId, IDevListener listener) {
        watches.removeIf(w -> w.owner == owner);
        if (listener != null) {
            Watch w = new Watch();
            w.owner = owner;
            w.devId = devId;
            w.devListener = listener;
            watches.add(w);
        }
    }

    public static void getActivatorToken(long homeId, ITuyaActivatorGetToken cb) {
        run(() -> {
            need(homeId, 1);
            String token = randomString(12, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            tokens.put(token, homeId);
            return token;
        }, cb::onSuccess, cb::onFailure);
    }

    /** Starts waiting for a device with the token; the listener gets onActiveSuccess or, after timeOutSec, onError. */
    public static synchronized void startActivator(Object owner, String token, String ssid, long timeOutSec, boolean multi,
                                                   ITuyaSmartActivatorListener listener, ITuyaSmartCameraActivatorListener cameraListener) {
        stopActivator(owner);
        final Activator a = new Activator();
        a.owner = owner;
        a.token = token;
        a.ssid = ssid;
        a.multi = multi;
        a.listener = listener;
        a.cameraListener = cameraListener;
        a.handler = new Handler(Looper.getMainLooper());
        final String code = tokens.containsKey(token) ? "TIMEOUT" : "TOKEN_INVALID";
        a.timeout = () -> {
            synchronized (TuyaCloud.class) {
                activators.remove(a);
            }
            if (a.listener != null) {
                a.listener.onError(code, message(code));
            }
            if (a.cameraListener != null) {
                a.cameraListener.onError(code, message(code));
            }
        };
        if (tokens.containsKey(token)) {
            activators.add(a);
            a.handler.postDelayed(a.timeout, Math.max(1, timeOutSec) * 1000L);
        } else {
            a.handler.post(a.timeout);
        }
    }

    /** A Wi-Fi activator of this mode reaches the device waiting in that mode. */
    public static synchronized void sendPairing(String mode, String token, String ssid, String password) {
        final PairingListener device = pairing.remove(mode);
        if (device != null) {
            post(() -> device.onPairing(token, ssid, password));
        }
    }

    public static synchronized void stopActivator(Object owner) {
        for (Iterator<Activator> it = activators.iterator(); it.hasNext(); ) {
            Activator a = it.next();
            if (a.owner == owner) {
                a.handler.removeCallbacks(a.timeout);
                it.remove();
            }
        }
    }

    public static void getOtaInfo(String devId, IGetOtaInfoCallback cb) {
        run(() -> {
            Dev d = dev(devId, 0);
            UpgradeInfoBean b = new UpgradeInfoBean();
            b.type = 0;
            b.typeDesc = "main module";
            b.currentVersion = d.firmware;
            // currentVersion and version are both set to the device's firmware, so this list never
            // offers a newer build. The real cloud reports the latest firmware available for the
            // module.
            b.version = d.firmware;
            List<UpgradeInfoBean> list = new ArrayList<>();
            list.add(b);
            return list;
        }, cb::onSuccess, cb::onFailure);
    }

    public static void getCurrentWifiInfo(String devId, ITuyaDataCallback<CurrentWifiInfoBean> cb) {
        run(() -> {
            Dev d = online(dev(devId, 0));
            CurrentWifiInfoBean b = new CurrentWifiInfoBean();
            b.devId = d.devId;
            b.ssid = d.ssid;
            b.network = "wifi";
            // Signal is always 80 and network always "wifi", and hash is the hex of the SSID's
            // String.hashCode, where a real device reports its own measured values.
            b.signal = 80;
            b.tId = d.uuid;
            b.hash = Integer.toHexString(d.ssid.hashCode());
            b.version = d.firmware;
            return b;
        }, cb::onSuccess, cb::onError);
    }

    public static void getPushStatus(PushType type, ITuyaDataCallback<Boolean> cb) {
        run(() -> !pushOff.contains(me() + "/" + type), cb::onSuccess, cb::onError);
    }

    public static void setPushStatus(PushType type, boolean on, ITuyaDataCallback<Boolean> cb) {
        run(() -> {
            if (on) {
                pushOff.remove(me() + "/" + type);
            } else {
                pushOff.add(me() + "/" + type);
            }
            return Boolean.TRUE;
        }, cb::onSuccess, cb::onError);
    }

    public static void registerPush(String token, String provider, IResultCallback cb) {
        run(() -> {
            if (token == null || token.isEmpty()) {
                throw new Err("PARAM_ILLEGAL", "push token required");
            }
            pushTokens.put(me() + "/" + provider, token);
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    /** Answers the cloud APIs the app calls by name; results are JSON text (String) or Boolean. */
    public static <T> void request(String api, Map<String, Object> params, Class<T> cls, ITuyaDataCallback<T> cb) {
        run(() -> {
            Dev d = dev(params == null ? null : String.valueOf(params.get("devId")), 0);
            JSONObject o = new JSONObject();
            switch (api) {
                case "tuya.m.device.lock.media.rotate.get":
                    o.put("angle", d.angle);
                    break;
                case "tuya.m.device.lock.media.path":
                    if (params.containsKey("mediaPath")) {
                        String url = d.media.get(String.valueOf(params.get("mediaPath")));
                        if (url == null || !BUCKET.equals(params.get("mediaBucket"))) {
                            throw new Err("MEDIA_NOT_EXIST", "no such media");
                        }
                        o.put("mediaUrl", url);
                    } else {
                        o.put("angle", d.angle);
                    }
                    break;
                case "tuya.m.device.lock.album.media.list":
                    JSONArray list = new JSONArray();
                    for (int i = d.album.size() - 1; i >= 0; i--) {
                        list.put(d.album.get(i));
                    }
                    o.put("albumList", list);
                    break;
                case "tuya.m.device.lock.dp.upload.time.get":
                    for (String k : new String[]{"videoRequestRealtime", "remoteNoDpKey", "enforceLockUp"}) {
                        o.put(k, d.times.containsKey(k) ? d.times.get(k) : 0L);
                    }
                    break;
                case "tuya.m.device.lock.remote.unlock":
                    command(online(d), Boolean.FALSE.equals(params.get("open")) ? "lock" : "unlock");
                    return Boolean.TRUE;
                // Only these five API names are answered here, and any other name fails with
                // API_NOT_EXIST, though the real cloud serves many more. The version argument of
                // requestWithApiName never reaches this method.
                default:
                    throw new Err("API_NOT_EXIST", "unknown api " + api);
            }
            return o.toString();
        }, r -> cb.onSuccess(cls.cast(r)), cb::onError);
    }

    /** open and confirm: "unlock"; open refused (a visitor's request turned down): "refuse"; else "lock". */
    public static void remoteLock(String devId, boolean open, boolean confirm, IResultCallback cb) {
        run(() -> {
            command(online(dev(devId, 0)), !open ? "lock" : confirm ? "unlock" : "refuse");
            return null;
        }, r -> cb.onSuccess(), cb::onError);
    }

    public static void getRotateAngle(String devId, ITuyaResultCallback<com.alibaba.fastjson.JSONObject> cb) {
        run(() -> {
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
            o.put("angle", dev(devId, 0).angle);
            return o;
        }, cb::onSuccess, cb::onError);
    }

    public static void getTempPasswordList(String devId, ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>> cb) {
        run(() -> {
            long now = System.currentTimeMillis() / 1000;
            ArrayList<VideoLockTempPasswordBean> list = new ArrayList<>();
            for (VideoLockTempPasswordBean p : dev(devId, 0).passwords) {
                VideoLockTempPasswordBean b = new VideoLockTempPasswordBean();
                b.unlockBindingId = p.unlockBindingId;
                b.name = p.name;
                b.opModeType = p.opModeType;
                b.opModeSubType = p.opModeSubType;
                b.effectiveTime = p.effectiveTime;
                b.invalidTime = p.invalidTime;
                b.effective = now >= p.invalidTime ? 4 : 1;
                b.opModeInfo = new VideoLockTempPasswordBean.OpModeInfo();
                b.opModeInfo.hasClearPwd = p.opModeInfo.hasClearPwd;
                list.add(b);
            }
            return list;
        }, cb::onSuccess, cb::onError);
    }

    /** Generates an offline password (10 digits) and lists it as a temporary password of the device. */
    public static void offlineTempPassword(String devId, long effectiveSec, long invalidSec, int opModeSubType, String name,
                                           ITuyaResultCallback<com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean> cb) {
        run(() -> {
            dev(devId, 0);
            if (name == null || name.isEmpty() || invalidSec <= effectiveSec) {
                throw new Err("PARAM_ILLEGAL", "name and a valid time range required");
            }
            addTempPassword(devId, name, opModeSubType, effectiveSec, invalidSec, false);
            com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean b = new com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean();
            b.pwd = randomString(10, "0123456789");
            return b;
        }, cb::onSuccess, cb::onError);
    }

    /** Generates the code that clears a listed temporary password from the lock. */
    public static void clearCode(String devId, String unlockBindingId,
                                 ITuyaResultCallback<com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean> cb) {
        run(() -> {
            for (VideoLockTempPasswordBean p : dev(devId, 0).passwords) {
                if (String.valueOf(p.unlockBindingId).equals(unlockBindingId)) {
                    p.opModeInfo.hasClearPwd = true;
                    com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean b = new com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean();
                    b.pwd = randomString(8, "0123456789");
                    return b;
                }
            }
            throw new Err("PASSWORD_NOT_EXIST", "no temporary password " + unlockBindingId);
        }, cb::onSuccess, cb::onError);
    }

    public static synchronized boolean isLowPower(String devId) {
        Dev d = devices.get(devId);
        return d != null && d.lowPower;
    }

    /** Wakes a low-power camera, which then reports dp 149 (awake) = true. */
    public static synchronized void wake(String devId) {
        Dev d = devices.get(devId);
        if (d == null) {
            return;
        }
        command(d, "wake");
        if (d.lowPower && d.online) {
            try {
                reportDps(devId, "{\"149\":true}");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens a P2P connection with the device; cb hears its session id. */
    public static void connectCamera(String devId, OperationDelegateCallBack cb) {
        run(() -> {
            online(dev(devId, 0));
            return (int) (nextId++);
        }, id -> cb.onSuccess(id, 0, "0"), (code, msg) -> cb.onFailure(-1, 0, -3));
    }

    public static synchronized void doorbellObserver(TuyaSmartDoorBellObserver o, boolean add) {
        observers.remove(o);
        if (add && o != null) {
            observers.add(o);
        }
    }

    public static synchronized void removeAllDoorbellObservers() {
        observers.clear();
    }

    public static synchronized void setRingTimeout(int seconds) {
        ringTimeoutSec = seconds;
    }

    public static synchronized void setIgnoreWhenCalling(boolean ignore) {
        ignoreWhenCalling = ignore;
    }

    public static synchronized TYDoorBellCallModel getCall(String messageId) {
        return messageId == null ? null : calls.get(messageId);
    }

    /** Returns 0 when answered, -1 for an unknown call, -2 for a call that is over or taken. */
    public static synchronized int answerCall(String messageId) {
        TYDoorBellCallModel m = getCall(messageId);
        if (m == null) {
            return -1;
        }
        if (m.canceled || m.answeredByOther || m.answeredBySelf || m.hungUp) {
            return -2;
        }
        m.answeredBySelf = true;
        return 0;
    }

    public static synchronized int hangUpCall(String messageId) {
        TYDoorBellCallModel m = getCall(messageId);
        if (m == null) {
            return -1;
        }
        if (!m.answeredBySelf || m.hungUp) {
            return -2;
        }
        m.hungUp = true;
        return 0;
    }

    public static synchronized int refuseCall(String messageId) {
        TYDoorBellCallModel m = getCall(messageId);
        if (m == null) {
            return -1;
        }
        m.canceled = true;
        return 0;
    }

    /** A call arrives (from the device, or replayed from a push): observers get doorBellCallDidReceivedFromDevice. */
    public static synchronized boolean deliverCall(String devId, String type, String messageId) {
        if (ignoreWhenCalling) {
            for (TYDoorBellCallModel c : calls.values()) {
                if (c.answeredBySelf && !c.hungUp) {
                    return false;
                }
            }
        }
        TYDoorBellCallModel model = calls.get(messageId);
        if (model == null) {
            model = new TYDoorBellCallModel();
            model.devId = devId;
            model.type = type;
            model.messageId = messageId;
            calls.put(messageId, model);
        }
        final TYDoorBellCallModel m = model;
        Dev d = devices.get(devId);
        final DeviceBean bean = d == null ? null : devBean(d);
        toObservers(o -> o.doorBellCallDidReceivedFromDevice(m, bean));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (TuyaCloud.class) {
                if (calls.get(m.messageId) == m && !m.canceled && !m.answeredBySelf && !m.answeredByOther && !m.hungUp) {
                    m.canceled = true;
                    toObservers(o -> o.doorBellCallDidCanceled(m, true));
                }
            }
        }, ringTimeoutSec * 1000L);
        return true;
    }

    // ---------------------------------------------------------------- helpers

    private static <T> void run(Op<T> op, Consumer<T> ok, BiConsumer<String, String> fail) {
        final T result;
        try {
            synchronized (TuyaCloud.class) {
                result = op.run();
            }
        } catch (Err e) {
            log("error " + e.code + ": " + e.getMessage());
            post(() -> fail.accept(e.code, e.getMessage()));
            return;
        } catch (JSONException e) {
            post(() -> fail.accept("PARAM_ILLEGAL", e.getMessage()));
            return;
        }
        post(() -> ok.accept(result));
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    private static String message(String code) {
        // The error text is built from the code, unlike the real cloud, which sends its own
        // message. For example, TOKEN_INVALID gives "token invalid".
        return code.toLowerCase().replace('_', ' ');
    }

    private static Err denied() {
        return new Err("PERMISSION_DENIED", "permission denied");
    }

    private static String me() {
        if (loggedIn == null) {
            throw new Err("NOT_LOGGED_IN", "not logged in");
        }
        return loggedIn;
    }

    private static Home home(long homeId) {
        Home h = homes.get(homeId);
        if (h == null) {
            throw denied();
        }
        return h;
    }

    private static Member member(Home h, String uid) {
        for (Member m : h.members) {
            if (m.account.equals(uid)) {
                return m;
            }
        }
        return null;
    }

    private static int role(Home h, String uid) {
        Member m = h == null ? null : member(h, uid);
        return m == null || !m.accepted ? -1 : m.role;
    }

    private static Home need(long homeId, int minRole) {
        Home h = home(homeId);
        if (role(h, me()) < minRole) {
            throw denied();
        }
        return h;
    }

    private static Dev dev(String devId) {
        Dev d = devId == null ? null : devices.get(devId);
        if (d == null) {
            throw new Err("DEVICE_NOT_EXIST", "no device " + devId);
        }
        return d;
    }

    private static Dev dev(String devId, int minRole) {
        Dev d = dev(devId);
        need(d.homeId, minRole);
        return d;
    }

    private static Dev online(Dev d) {
        if (!d.online) {
            throw new Err("DEVICE_OFFLINE", "device offline");
        }
        return d;
    }

    private static void command(Dev d, final String command) {
        log(d.devId + " <- " + command);
        d.commands.add(command);
        final CommandListener l = commandListener;
        final String devId = d.devId;
        if (l != null) {
            post(() -> l.onCommand(devId, command));
        }
    }

    private static void toDevListeners(String devId, Consumer<IDevListener> event) {
        for (final Watch w : watches) {
            if (devId.equals(w.devId)) {
                post(() -> event.accept(w.devListener));
            }
        }
    }

    private static void toObservers(Consumer<TuyaSmartDoorBellObserver> event) {
        for (final TuyaSmartDoorBellObserver o : observers) {
            post(() -> event.accept(o));
        }
    }

    private static void homeEvent(final long homeId, final boolean added) {
        for (final ITuyaHomeChangeListener l : homeListeners) {
            post(() -> {
                if (added) {
                    l.onHomeAdded(homeId);
                } else {
                    l.onHomeRemoved(homeId);
                }
            });
        }
    }

    private static HomeBean homeBean(Home h) {
        Member m = member(h, loggedIn);
        HomeBean b = new HomeBean();
        b.homeId = h.id;
        b.name = h.name;
        b.homeStatus = m != null && m.accepted ? 2 : 1;
        b.admin = m != null && m.accepted && m.role >= 1;
        if (m != null && m.accepted) {
            for (Dev d : devices.values()) {
                if (d.homeId == h.id) {
                    b.deviceList.add(devBean(d));
                }
            }
        }
        return b;
    }

    private static MemberBean memberBean(Home h, Member m) {
        MemberBean b = new MemberBean();
        b.memberId = m.id;
        b.homeId = h.id;
        b.account = m.account;
        b.nickName = m.nickName;
        b.role = m.role;
        b.accepted = m.accepted;
        return b;
    }

    private static DeviceBean devBean(Dev d) {
        DeviceBean b = new DeviceBean();
        b.devId = d.devId;
        b.name = d.name;
        b.gwType = "s";
        b.productId = d.productId;
        b.uuid = d.uuid;
        // The MAC is made from the uuid rather than taken from hardware. For example, uuid
        // "0123456789abcdef" first becomes "01:23:45:67:89:ab:cd:ef", since the last pair gets no
        // colon, and the first 17 characters leave "01:23:45:67:89:ab".
        b.mac = d.uuid.replaceAll("(..)(?!$)", "$1:").substring(0, 17);
        Home h = homes.get(d.homeId);
        b.ownerId = h == null ? "" : h.members.get(0).account;
        b.isOnline = d.online;
        b.devAttribute = 0x1000;
        // Every device reports category "videolock", whatever was paired, while the real cloud
        // gives each device its product's category.
        b.category = "videolock";
        b.dps = new LinkedHashMap<>(d.dps);
        return b;
    }

    private static String addAlbum(String devId, int eventType, byte[] picture, byte[] video) throws IOException, JSONException {
        Dev d = dev(devId);
        long n = nextId++;
        JSONObject e = new JSONObject();
        String key = randomString(16, null);
        e.put("eventType", eventType);
        e.put("fileUrl", store(devId + "_" + n + ".jpg", picture, key));
        e.put("fileKey", key);
        e.put("uploadTime", System.currentTimeMillis());
        String mediaPath = null;
        if (video != null) {
            String videoKey = randomString(16, null);
            mediaPath = devId + "/" + n + ".mp4";
            d.media.put(mediaPath, store(devId + "_" + n + ".mp4", video, videoKey));
            e.put("mediaPath", mediaPath);
            e.put("mediaKey", videoKey);
            e.put("mediaBucket", BUCKET);
        }
        d.album.add(e);
        return video == null ? e.getString("fileUrl") : mediaPath;
    }

    /** Writes 16 random IV bytes and the AES/CBC/PKCS5Padding ciphertext under the key string's UTF-8 bytes. */
    private static String store(String name, byte[] data, String key) throws IOException {
        File dir = new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")), "tuya_cloud");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File f = new File(dir, name);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            out.write(iv);
            out.write(c.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return "file://" + f.getAbsolutePath();
    }

    private static String randomString(int length, String alphabet) {
        String a = alphabet != null ? alphabet : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(a.charAt(random.nextInt(a.length())));
        }
        return sb.toString();
    }
}
