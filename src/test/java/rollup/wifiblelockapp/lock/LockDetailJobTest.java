package rollup.wifiblelockapp.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.ActivieDevActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LockDetailJobTest {
    private static final int CAMERA_LOCK = ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_CARD_MASK | 1
            | ConstantValue.FEATURE_TAKE_PIC | ConstantValue.FEATURE_TAKE_VIDEO;

    private AppDriver d;
    private CloudServer s;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        s = StandIns.server();
    }

    /** Over BLE: connect, time and battery, long press unlocks, tap locks (not within 8 s), photo and video. */
    @Test
    public void lockDetailOverBle() throws Exception {
        StandInLock lock = ownedLock("19000000201", "AA:BB:CC:09:02:01", "Front door", CAMERA_LOCK, null);
        lock.timeOffset = -7200;
        lock.battery = 67;
        DeviceDetailActivity detail = open("19000000201", "Front door");
        d.click(R.id.rl_content_bl);
        d.waitFor("time synced", 5000, () -> RunStatus.currentLock.getBattery() == 67);
        assertTrue(Math.abs(lock.timeOffset) < 5);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_battery).getVisibility());
        assertTrue(AppDriver.shows(detail, LockTests.text(R.string.has_connected)));

        assertTrue(detail.findViewById(R.id.iv_unlock).performLongClick());
        d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(lock.locked);
        d.click(R.id.iv_unlock); // within 8 s of the unlock: refused
        d.pass(300);
        assertFalse(lock.locked);

        ShadowToast.reset();
        d.click(R.id.btn_take_pic);
        d.waitForToast(R.string.req_suc, 5000);
        ShadowToast.reset();
        d.click(R.id.btn_take_video);
        d.waitForToast(R.string.req_suc, 5000);

        AppDriver.passTimeGuard(DeviceDetailActivity.class, null, "lastOptTimestamps"); // the 8 s have passed
        d.click(R.id.iv_unlock);
        d.waitForToast(R.string.lock_suc, 5000);
        assertTrue(lock.locked);
    }

    /** BLE not connected, the lock on a gateway: the same over MQTT, with the lock's answers shown. */
    @Test
    public void lockDetailOverGateway() throws Exception {
        CloudServer.User u = s.addUser("19000000202", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:09:12:02", 1, "Hall gateway", null);
        s.addDevice(u.id, "AA:BB:CC:09:02:02", 2, "Side door", null).feature = CAMERA_LOCK;
        s.bindToGateway("AA:BB:CC:09:02:02", "AA:BB:CC:09:12:02");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:09:12:02");
        gw.setLockBattery("AA:BB:CC:09:02:02", 55);
        assertTrue(gw.awaitConnected(5000));
        DeviceDetailActivity detail = open("19000000202", "Side door");
        d.waitFor("battery from the gateway", 5000, () -> RunStatus.currentLock.getBattery() == 55);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_battery).getVisibility());

        assertTrue(detail.findViewById(R.id.iv_unlock).performLongClick());
        d.waitForToast(R.string.unlock_suc, 8000);
        assertFalse(gw.isLocked("AA:BB:CC:09:02:02"));

        ShadowToast.reset();
        d.click(R.id.btn_take_pic);
        d.waitForToast(R.string.req_suc, 5000);
        ShadowToast.reset();
        d.click(R.id.btn_take_video);
        d.waitForToast(R.string.req_suc, 5000);

        AppDriver.passTimeGuard(DeviceDetailActivity.class, null, "lastOptTimestamps");
        d.click(R.id.iv_unlock);
        d.waitForToast(R.string.lock_suc, 8000);
        assertTrue(gw.isLocked("AA:BB:CC:09:02:02"));
    }

    /**
     * The gateway holds the lock's BLE while the screen is open; a tap on the BLE row makes it let go
     * and the phone connects. A BLE unlock of a gateway lock is pushed to the account's other users.
     */
    @Test
    public void gatewayLetsGoForThePhone() throws Exception {
        CloudServer.User u = s.addUser("19000000206", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:09:12:06", 1, "Loft gateway", null);
        CloudServer.Device dev = s.addDevice(u.id, "AA:BB:CC:09:02:06", 2, "Loft", null);
        dev.feature = CAMERA_LOCK;
        s.bindToGateway("AA:BB:CC:09:02:06", "AA:BB:CC:09:12:06");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:09:12:06");
        assertTrue(gw.awaitConnected(5000));
        StandInLock lock = new StandInLock("AA:BB:CC:09:02:06", "IUPLOCK0206");
        lock.feature = CAMERA_LOCK;
        lock.token = dev.token;
        lock.pairing = false;
        lock.advertise();
        DeviceDetailActivity detail = open("19000000206", "Loft");
        d.waitFor("gateway holds the lock", 5000, () -> gw.holdsLink("AA:BB:CC:09:02:06"));
        assertFalse(lock.isConnected());
        // The gateway's answer reaches the app over MQTT a moment later; one that comes after the
        // answer to the screen's battery query finds the reply topic dropped, and the app hears it
        // from the screen's next ask, 10 s on.
        d.waitFor("the gateway's answer", 12000, () -> BoundLock.gatewayAnswered(detail));

        d.click(R.id.rl_content_bl);
        d.waitFor("phone connected", 5000, () -> AppDriver.shows(detail, LockTests.text(R.string.has_connected)));
        assertFalse(gw.holdsLink("AA:BB:CC:09:02:06"));
        detail.findViewById(R.id.iv_unlock).performLongClick();
        d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(lock.locked);
        d.waitFor("push sent", 5000, () -> s.pushes.stream().anyMatch(p -> p.contains("AA:BB:CC:09:02:06") && p.contains("\"type\":\"3\"")));
    }

    /** A tap locks the door over the gateway; the phone's Bluetooth link made afterwards leaves it locked. */
    @Test
    public void lockOverGatewayStaysLockedWhenPhoneConnects() throws Exception {
        BoundLock b = new BoundLock(d, "19000000207", "AA:BB:CC:09:02:07", "Porch", CAMERA_LOCK);
        b.addGateway("AA:BB:CC:09:12:07");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:09:12:07");
        DeviceDetailActivity detail = b.open();
        d.waitFor("online", 5000, () -> AppDriver.shows(detail, LockTests.text(R.string.online)));

        d.click(R.id.iv_unlock);
        d.waitForToast(R.string.lock_suc, 8000);
        assertTrue(gw.isLocked("AA:BB:CC:09:02:07"));

        d.click(R.id.rl_content_bl);
        d.waitFor("phone connected", 5000, () -> detail.listBytes == null
                && BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.pass(1000);
        assertTrue(b.lock.locked);
    }

    /** The gateway's faults reach the user: a busy lock, and a lock out of the gateway's range. */
    @Test
    public void gatewayFaultsShown() throws Exception {
        CloudServer.User u = s.addUser("19000000203", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:09:12:03", 1, "Yard gateway", null);
        s.addDevice(u.id, "AA:BB:CC:09:02:03", 2, "Gate", null).feature = CAMERA_LOCK;
        s.bindToGateway("AA:BB:CC:09:02:03", "AA:BB:CC:09:12:03");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:09:12:03");
        gw.setLockBusy("AA:BB:CC:09:02:03", true);
        assertTrue(gw.awaitConnected(5000));
        DeviceDetailActivity detail = open("19000000203", "Gate");
        d.waitFor("online", 5000, () -> AppDriver.shows(detail, LockTests.text(R.string.online)));

        detail.findViewById(R.id.iv_unlock).performLongClick();
        d.waitForToast(R.string.device_fail_connect, 8000);
        assertTrue(gw.isLocked("AA:BB:CC:09:02:03"));

        gw.setLockOnline("AA:BB:CC:09:02:03", false);
        d.waitFor("offline", 5000, () -> !AppDriver.shows(detail, LockTests.text(R.string.online)));
    }

    /** A lock that is not activated: the tip's button reads the serial and ActivieDevActivity activates it. */
    @Test
    public void activateLock() throws Exception {
        StandInLock lock = ownedLock("19000000204", "AA:BB:CC:09:02:04", "Cellar", CAMERA_LOCK | ConstantValue.FEATURE_ACTIVATION, null);
        lock.activated = false;
        lock.barcode = "LK0902040000001";
        lock.activationCode = "8A3F-22C1";
        DeviceDetailActivity detail = open("19000000204", "Cellar");
        d.click(R.id.rl_content_bl);
        d.waitFor("not-activated tip", 5000, () -> detail.findViewById(R.id.rl_know).getVisibility() == View.VISIBLE);
        assertTrue(AppDriver.shows(detail, LockTests.text(R.string.device_not_activated_please)));
        d.click(R.id.btn_know);
        ActivieDevActivity activate = d.waitForTop(ActivieDevActivity.class, 5000);
        assertTrue(AppDriver.shows(activate, LockTests.text(R.string.active_barcode, "LK0902040000001")));

        d.type(R.id.et_code, "0000-0000");
        d.click(R.id.btn_ok);
        d.waitFor("refused", 5000, () -> ErrorCode.getBleErrorString(d.app, 1).equals(d.toast()));
        assertFalse(lock.activated);
        d.type(R.id.et_code, "8A3F-22C1");
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.active_suc, 5000);
        d.waitForTop(DeviceDetailActivity.class, 3000);
        assertTrue(lock.activated);
        assertEquals(View.GONE, detail.findViewById(R.id.rl_know).getVisibility());
    }

    /** A lock bound to another phone since (its token changed) says so when the time is synced. */
    @Test
    public void lockWithOtherTokenRefusesTimeSync() throws Exception {
        StandInLock lock = ownedLock("19000000205", "AA:BB:CC:09:02:05", "Attic", CAMERA_LOCK, "900000000000205");
        lock.timeOffset = -7200;
        open("19000000205", "Attic");
        d.click(R.id.rl_content_bl);
        d.waitFor("token refused", 5000, () -> ErrorCode.getBleErrorString(d.app, 0xFF).equals(d.toast()));
        assertEquals(-7200, lock.timeOffset);
        assertEquals(-1, RunStatus.currentLock.getBattery());
    }

    /** A gateway-release frame from the lock with no payload is passed over; the lock's page stays open. */
    @Test
    public void emptyGatewayReleaseFrameIgnored() throws Exception {
        BoundLock b = new BoundLock(d, "19000000208", "AA:BB:CC:09:02:08", "Porch", CAMERA_LOCK);
        DeviceDetailActivity detail = b.connect();
        b.lock.push(ConstantValue.FUNC_GATEWAY_RELEASE);
        d.pass(500);
        assertEquals(detail, d.top());
        assertEquals(BluetoothLeClass.BLE_STATUS_READY_SEND_DATA, BluetoothLeClass.getInstance().getBleStatus());
    }

    /** A lock of the user's, not on a gateway, in BLE range and bound with this token (or lockToken). */
    private StandInLock ownedLock(String account, String mac, String name, int feature, String lockToken) throws Exception {
        StandInLock lock = new BoundLock(d, account, mac, name, feature).lock;
        if (lockToken != null) {
            lock.token = lockToken;
        }
        lock.advertise();
        return lock;
    }

    private DeviceDetailActivity open(String account, String name) throws Exception {
        d.loginAs(account, "pass1234");
        for (UserDevice device : RunStatus.userInfo.devices) {
            if (device.getType() == 1) {
                d.waitOnline(device.getAddr(), 10000);
            }
        }
        LockTests.openRow(d, name);
        DeviceDetailActivity detail = d.waitForTop(DeviceDetailActivity.class, 5000);
        assertEquals(BluetoothLeClass.BLE_STATUS_DISCONNECT, BluetoothLeClass.getInstance().getBleStatus());
        return detail;
    }
}
