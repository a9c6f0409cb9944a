package rollup.wifiblelockapp;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.standin.TuyaCloud;

import java.lang.reflect.Field;

import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one BLE lock that is in range and bound to it already. Tests seed the server,
 * gateway and lock further, then open() logs in from the launcher and opens the lock's page, and
 * connect() also makes the Bluetooth link ready from there, with the lock's first answer handled.
 */
public class BoundLock {
    public static final String PASSWORD = "pass1234";
    public final AppDriver d;
    public final CloudServer server;
    public final CloudServer.User user;
    /** the account's record of the lock; null for a lock not bound yet */
    public final CloudServer.Device device;
    public final StandInLock lock;
    /** who logs in: the owner, or a user the lock is shared with */
    public CloudServer.User viewer;
    /** the lock's gateway, if it has one */
    private String gateway;

    /** A new run of the app; the lock is named "Door " and the last two bytes of its address. */
    public BoundLock(String mobile, String mac, int feature) throws Exception {
        this(new AppDriver(), mobile, mac, "Door " + mac.substring(12), feature);
    }

    /**
     * The account (this mobile, PASSWORD) owns the lock mac under this name; the feature bits are
     * the server's and the lock's. The lock advertises as "IUPLOCK" and the last byte of its address.
     */
    public BoundLock(AppDriver d, String mobile, String mac, String name, int feature) throws Exception {
        this(d, mobile, mac, name, feature, true);
    }

    /** bound false: the lock is new, offering to pair, and the account has no device for it yet. */
    protected BoundLock(AppDriver d, String mobile, String mac, String name, int feature, boolean bound) throws Exception {
        this.d = d;
        server = StandIns.server();
        user = server.addUser(mobile, null, PASSWORD);
        lock = new StandInLock(mac, "IUPLOCK" + mac.substring(15));
        lock.feature = feature;
        if (bound) {
            device = server.addDevice(user.id, mac, 2, name, null);
            device.feature = feature;
            lock.token = device.token;
            lock.pairing = false;
        } else {
            device = null;
        }
        viewer = user;
    }

    /** A user the owner shares the lock with. */
    public CloudServer.User shareWith(String mobile) {
        CloudServer.User friend = server.addUser(mobile, null, PASSWORD);
        server.addShare(device.sn, friend.id);
        return friend;
    }

    /** A gateway of the same owner, online, with the lock bound to it; open() waits until the app has it online. */
    public CloudServer.Device addGateway(String sn) throws Exception {
        CloudServer.Device gw = server.addDevice(user.id, sn, 1, "Hall", null);
        server.bindToGateway(device.sn, sn);
        StandIns.gateway(sn).awaitConnected(10000);
        gateway = sn;
        return gw;
    }

    /**
     * Makes the account's Tuya home with the lock's camera in it (as after the lock's network
     * set-up), told to the server; the gateway, if given, is in the same home. Returns the Tuya devId.
     */
    public String addTuyaHome(String gatewaySn) throws Exception {
        String devId = tuyaCamera(d, user, device.sn, device.name);
        if (gatewaySn != null) {
            server.setExtra(gatewaySn, "", server.tuyaHomeId(device.sn), 0);
        }
        return devId;
    }

    /**
     * Makes the owner's Tuya home with a camera of this name in it, as after a network set-up of
     * the device sn, and tells the server; returns the camera's Tuya devId.
     */
    public static String tuyaCamera(AppDriver d, CloudServer.User owner, String sn, String cameraName) throws Exception {
        final Object[] got = new Object[2];
        TuyaCloud.login(owner.tuyaUser, owner.tuyaPwd, new IUidLoginCallback() {
            public void onSuccess(User u, long homeId) {
                TuyaCloud.createHome("Home", new ITuyaHomeResultCallback() {
                    public void onSuccess(HomeBean bean) {
                        got[0] = bean.getHomeId();
                        TuyaCloud.getActivatorToken(bean.getHomeId(), new ITuyaActivatorGetToken() {
                            public void onSuccess(String token) {
                                got[1] = TuyaCloud.activate(token, cameraName);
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
        StandIns.server().setExtra(sn, (String) got[1], (Long) got[0], 0);
        return (String) got[1];
    }

    /** Login from the launcher, then the lock's row once listed; returns the lock's page. */
    public DeviceDetailActivity open() throws Exception {
        lock.advertise();
        d.loginAs(viewer.mobile, PASSWORD);
        d.waitFor(device.name + " listed", 10000, () -> d.shows(device.name));
        if (gateway != null) {
            d.waitOnline(gateway, 10000);
        }
        d.clickText(device.name);
        return d.waitForTop(DeviceDetailActivity.class, 5000);
    }

    /** open(), then connectFromPage(); returns the lock's page. */
    public DeviceDetailActivity connect() throws Exception {
        DeviceDetailActivity page = open();
        connectFromPage();
        return page;
    }

    /** From the lock's page on top: the Bluetooth link made ready, and the lock's answer to the page's first request handled. */
    public void connectFromPage() throws Exception {
        DeviceDetailActivity page = (DeviceDetailActivity) d.top();
        d.click(R.id.rl_content_bl);
        d.waitFor("the lock's first answer", 10000, () -> page.listBytes == null
                && BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
    }

    /**
     * Whether the lock's page has the gateway's answer to what it asked on opening: that the gateway
     * holds the lock's Bluetooth link. An answer that comes while another request on the same reply
     * topic waits drops that request's reply.
     */
    public static boolean gatewayAnswered(DeviceDetailActivity page) throws Exception {
        Field f = DeviceDetailActivity.class.getDeclaredField("isGwNoticeLock");
        f.setAccessible(true);
        return f.getInt(page) == 1;
    }
}
