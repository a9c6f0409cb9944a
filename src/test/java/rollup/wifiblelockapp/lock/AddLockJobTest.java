package rollup.wifiblelockapp.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.GateWayChoiceAdditionActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.btlock.BindActivity;
import rollup.wifiblelockapp.activity.btlock.BindAdminPasswordActivity;
import rollup.wifiblelockapp.activity.btlock.BindNetworkActivity;
import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.activity.btlock.ScanLockActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class AddLockJobTest {
    /**
     * The card feature flag with the low bit also set; the tests OR further feature flags on top.
     */
    private static final int CARD_LOCK = ConstantValue.FEATURE_CARD_MASK | 1;

    /**
     * "+", lock, tips, the scan finds the lock, BindActivity binds it over BLE and on the server,
     * sets its Wi-Fi, the admin password (after the screen's own check refuses two that differ),
     * offers network setup, and the lock is listed.
     */
    @Test
    public void addLock() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("19000000101", null, "pass1234");
        StandInLock lock = new StandInLock("AA:BB:CC:09:01:01", "IUPLOCK0101");
        // Unlike the other tests, this lock has the Wi-Fi flags, which bring the Wi-Fi list step,
        // and the local number password flag, which brings the admin password screen.
        lock.feature = CARD_LOCK | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_WIFI
                | ConstantValue.FEATURE_TUYA_WBRU | ConstantValue.FEATURE_DIRECTLY_CONFIGURING;
        lock.advertise();
        // The phone's Wi-Fi scan offers HomeWiFi, so the bind screen's list has a row to pick.
        d.wifiAround("HomeWiFi", 2437);
        d.loginAs("19000000101", "pass1234");

        BindActivity bind = scanAndPick(d, lock, false);
        d.type(R.id.et_name, "Garage");
        d.click(R.id.btn_ok);
        d.waitFor("Wi-Fi list", 5000, () -> bind.findViewById(R.id.rl_setwifi).getVisibility() == View.VISIBLE);
        d.chooseWifi(bind.findViewById(R.id.listeview), "HomeWiFi", "wifi-pass");

        d.waitForTop(BindAdminPasswordActivity.class, 5000);
        // The bind screen has passed the chosen network name and password to the lock before
        // moving on.
        assertEquals("HomeWiFi", lock.wifiSsid);
        assertEquals("wifi-pass", lock.wifiPassword);
        d.type(R.id.et_password_1, "123456");
        d.type(R.id.et_password_2, "123465");
        d.click(R.id.btn_bind_complete);
        // Two entries that differ are refused by the screen with new_pas_error.
        assertEquals(LockTests.text(R.string.new_pas_error), d.toast());
        d.type(R.id.et_password_2, "12345");
        d.type(R.id.et_password_1, "12345");
        d.click(R.id.btn_bind_complete);
        // A matching pair of five digits is refused too, with admin_match_pass, so the password
        // itself must pass a check besides the match.
        assertEquals(LockTests.text(R.string.admin_match_pass), d.toast());
        d.pass(300);
        // After 300 ms nothing has reached the lock, so both refusals stayed on the phone.
        assertTrue(lock.lists.get(StandInLock.PASSWORDS).isEmpty());
        d.type(R.id.et_password_1, "135790");
        d.type(R.id.et_password_2, "135790");
        d.click(R.id.btn_bind_complete);

        d.waitForTop(BindNetworkActivity.class, 5000);
        // The accepted password is the lock's first entry.
        assertEquals("135790", lock.lists.get(StandInLock.PASSWORDS).get(0).secret);
        d.click(R.id.btn_complete);
        MainFragmentActivity main = d.waitForTop(MainFragmentActivity.class, 5000);
        d.waitFor("Garage listed", 5000, () -> AppDriver.shows(main, "Garage"));
        // The server record names this user as owner and copies the lock's token and its full
        // feature set.
        CloudServer.Device dev = s.device("AA:BB:CC:09:01:01");
        assertEquals(u.id, dev.owner);
        assertEquals(lock.token, dev.token);
        assertEquals(lock.feature, dev.feature);
    }

    /** With an own gateway that has room, the lock is bound to the gateway the choice screen picks. */
    @Test
    public void addLockToOwnGateway() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("19000000102", null, "pass1234");
        // A type-1 device with no locks bound gives the user a gateway with room, which brings up
        // the choice screen before the tips screen.
        s.addDevice(u.id, "AA:BB:CC:09:11:02", 1, "Porch gateway", null);
        StandInLock lock = new StandInLock("AA:BB:CC:09:01:02", "IUPLOCK0102");
        lock.feature = CARD_LOCK;
        lock.advertise();
        d.loginAs("19000000102", "pass1234");

        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 3000);
        d.click(R.id.btn_lock);
        GateWayChoiceAdditionActivity choice = d.waitForTop(GateWayChoiceAdditionActivity.class, 3000);
        assertTrue(AppDriver.shows(choice, "Porch gateway"));
        d.click(R.id.btn_ok);
        // Passing true skips the plus steps, because the choice screen's OK already leads on to
        // the tips screen.
        BindActivity bind = scanAndPick(d, lock, true);
        // The bind screen shows the address of the chosen gateway.
        assertTrue(AppDriver.shows(bind, "AA:BB:CC:09:11:02"));
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.bind_lock_suc, 5000);
        d.waitForTop(MainFragmentActivity.class, 5000);
        assertEquals("AA:BB:CC:09:11:02", s.device("AA:BB:CC:09:01:02").boundGw);
    }

    /** A lock the user already owns is unbound on the server first, then bound again. */
    @Test
    public void rebindListedLock() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("19000000103", null, "pass1234");
        CloudServer.User friend = s.addUser("19000000104", null, "pass1234");
        // The old server record, shared to a friend, stands for a lock the user already owns.
        CloudServer.Device old = s.addDevice(u.id, "AA:BB:CC:09:01:03", 2, "Shed", null);
        old.feature = CARD_LOCK;
        s.addShare("AA:BB:CC:09:01:03", friend.id);
        StandInLock lock = new StandInLock("AA:BB:CC:09:01:03", "IUPLOCK0103");
        lock.feature = CARD_LOCK;
        // The lock carries the old record's token, so only the server-side unbind and rebind are
        // under test.
        lock.token = old.token;
        lock.advertise(); // reset at the lock: it offers pairing again
        d.loginAs("19000000103", "pass1234");

        scanAndPick(d, lock, false);
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.bind_lock_suc, 5000);
        d.waitForTop(MainFragmentActivity.class, 5000);
        CloudServer.Device now = s.device("AA:BB:CC:09:01:03");
        // A different record object shows the old record was removed and a new one created, not
        // updated in place.
        assertNotSame(old, now);
        assertEquals(u.id, now.owner);
        assertEquals(lock.token, now.token);
    }

    /** A full gateway (3 locks) cannot be chosen; the one with room is, and the bind names it. */
    @Test
    public void fullGatewayNotOffered() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("19000000105", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:09:11:05", 1, "Full gateway", null);
        s.addDevice(u.id, "AA:BB:CC:09:11:06", 1, "Free gateway", null);
        // Three locks, :05:01 to :05:03, fill the first gateway.
        for (int i = 1; i <= 3; i++) {
            s.addDevice(u.id, "AA:BB:CC:09:05:0" + i, 2, "Room " + i, null);
            s.bindToGateway("AA:BB:CC:09:05:0" + i, "AA:BB:CC:09:11:05");
        }
        StandInLock lock = new StandInLock("AA:BB:CC:09:01:05", "IUPLOCK0105");
        lock.feature = CARD_LOCK;
        lock.advertise();
        d.loginAs("19000000105", "pass1234");

        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 3000);
        d.click(R.id.btn_lock);
        GateWayChoiceAdditionActivity choice = d.waitForTop(GateWayChoiceAdditionActivity.class, 3000);
        assertTrue(AppDriver.shows(choice, "Full gateway " + LockTests.text(R.string.lock_added_to_limit)));
        // The first radio button, for the full gateway, is disabled, so OK goes ahead with the
        // free one.
        assertFalse(choice.findViewById(R.id.rbtn_gw_1).isEnabled());
        d.click(R.id.btn_ok);
        BindActivity bind = scanAndPick(d, lock, true);
        assertTrue(AppDriver.shows(bind, "AA:BB:CC:09:11:06"));
    }

    /** Twelve own locks are the most: "+", lock is refused. */
    @Test
    public void noThirteenthLock() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("19000000106", null, "pass1234");
        // i runs from 10 to 21, adding twelve locks, the stated maximum.
        for (int i = 10; i < 22; i++) {
            s.addDevice(u.id, "AA:BB:CC:09:06:" + i, 2, "Door " + i, null);
        }
        d.loginAs("19000000106", "pass1234");
        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 3000);
        d.click(R.id.btn_lock);
        assertEquals(LockTests.text(R.string.is_max), d.toast());
        // The refusal keeps the user on SelectAddDevice.
        assertTrue(d.top() instanceof SelectAddDevice);
    }

    /** A lock that already holds the chosen admin password (code 10): all its passwords go, then it is set. */
    @Test
    public void adminPasswordAlreadyOnLock() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("19000000107", null, "pass1234");
        StandInLock lock = new StandInLock("AA:BB:CC:09:01:07", "IUPLOCK0107");
        lock.feature = CARD_LOCK | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK;
        lock.enroll(StandInLock.PASSWORDS, "Admin", "246810", 0, 0);
        // The lock holds two passwords beforehand, one equal to the admin password chosen below.
        lock.enroll(StandInLock.PASSWORDS, "Nanny", "112233", 0, 0);
        lock.advertise();
        d.loginAs("19000000107", "pass1234");
        scanAndPick(d, lock, false);
        d.click(R.id.btn_ok);
        d.waitForTop(BindAdminPasswordActivity.class, 5000);
        d.type(R.id.et_password_1, "246810");
        d.type(R.id.et_password_2, "246810");
        d.click(R.id.btn_bind_complete);
        d.waitForToast(R.string.bind_lock_suc, 5000);
        d.waitForTop(MainFragmentActivity.class, 5000);
        // Only one password is left, so the lock's list was cleared before the chosen password was
        // set.
        assertEquals(1, lock.lists.get(StandInLock.PASSWORDS).size());
        assertEquals("246810", lock.lists.get(StandInLock.PASSWORDS).get(0).secret);
    }

    /** From the main screen's "+" to BindActivity connected to the lock the scan lists. */
    private static BindActivity scanAndPick(AppDriver d, StandInLock lock, boolean fromGatewayChoice) throws Exception {
        // Coming from the gateway choice screen, the tips screen is already next, so the plus
        // steps are skipped.
        if (!fromGatewayChoice) {
            d.click(R.id.iv_add);
            d.waitForTop(SelectAddDevice.class, 3000);
            d.click(R.id.btn_lock);
        }
        d.waitForTop(BindTipsActivity.class, 3000);
        d.click(R.id.btn_ok);
        ScanLockActivity scan = d.waitForTop(ScanLockActivity.class, 3000);
        ListView found = scan.findViewById(R.id.listview_lock);
        // Exactly one advertising lock must be listed before row 0 is picked.
        d.waitFor("lock found", 5000, () -> found.getAdapter().getCount() == 1);
        assertTrue(AppDriver.shows(scan, lock.address));
        // performItemClick with a null view selects row 0 through the list's click listener.
        found.performItemClick(null, 0, 0);
        d.settle();
        BindActivity bind = d.waitForTop(BindActivity.class, 5000);
        // Returns only once BluetoothLeClass reports it is ready to send data, so callers can go
        // on with the bind.
        d.waitFor("connected", 5000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        return bind;
    }
}
