/*
 * Tests adding a password to a lock through its gateway, with no direct connection. Each test
 * binds a "Front door" lock and gives it a gateway. `openAddScreen` then brings the lock in range,
 * logs in and walks from the device detail through the lock settings to the add screen. The first
 * test checks that an accepted add reaches both the lock's password list and the local name
 * record. The second test checks two refusals: digits the lock already holds, and a lock its
 * gateway reports offline. After each refusal the add screen stays open and the lock's list is
 * unchanged.
 */
package rollup.wifiblelockapp.lockusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.AddPsdFromMqttActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.LockSettingsActivity;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class GatewayPasswordJobTest {
    /** Without BLE, a password goes to the lock through its gateway from the lock's settings. */
    @Test
    public void addPasswordThroughGateway() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000002", "AA:BB:CC:0A:00:02");
        // The gateway is added before `openAddScreen`, because that helper waits for the lock to
        // be reported online, which the test expects the gateway to do.
        frontDoor.addGateway("AA:BB:CC:0A:10:02");
        StandInLock lock = frontDoor.lock;
        openAddScreen(d, "11000000002", lock);
        d.type(R.id.et_name, "Cleaner");
        d.type(R.id.et_password, "80808080");
        d.click(R.id.btn_ok);
        d.waitForTop(LockSettingsActivity.class, 10000);
        // Exactly one entry shows the add reached the lock once and nothing else was enrolled.
        assertEquals(1, lock.lists.get(StandInLock.PASSWORDS).size());
        assertEquals("80808080", lock.lists.get(StandInLock.PASSWORDS).get(0).secret);
        // The name "Cleaner" is kept on the phone under the lock's address, while the digits live
        // on the lock.
        assertTrue(DBUtils.isPsdExistName(d.app, lock.address, "Cleaner"));
    }

    /** The gateway's one answer when it cannot add: digits the lock knows, the lock out of its range. */
    @Test
    public void gatewaySaysWhyNot() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000006", "AA:BB:CC:0A:00:06");
        frontDoor.addGateway("AA:BB:CC:0A:10:06");
        StandInLock lock = frontDoor.lock;
        // Anna's digits "135790" are enrolled first, so typing the same digits later must be
        // refused as already known.
        lock.enroll(StandInLock.PASSWORDS, "Anna", "135790", 0, 0);
        openAddScreen(d, "11000000006", lock);
        d.type(R.id.et_name, "Cleaner");
        d.type(R.id.et_password, "135790");
        d.click(R.id.btn_ok);
        // The add screen stays open after this refusal and still holds the name "Cleaner", so only
        // the digits are typed again below.
        d.waitForToast(R.string.add_psd_exists, 10000);
        // The lock is marked offline at its gateway only after the first refusal. New digits
        // "80808080" are typed so that only the range failure can apply.
        StandIns.gateway("AA:BB:CC:0A:10:06").setLockOnline(lock.address, false);
        d.type(R.id.et_password, "80808080");
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.device_fail_connect, 10000);
        assertTrue(d.top() instanceof AddPsdFromMqttActivity);
        // Only Anna's entry is left, so neither refused attempt added anything to the lock.
        assertEquals(1, lock.lists.get(StandInLock.PASSWORDS).size());
    }

    /** The lock in range, then logs in, waits for the gateway to report the lock and opens the lock's settings' password row. */
    private static void openAddScreen(AppDriver d, String mobile, StandInLock lock) throws Exception {
        // The lock advertises before login so that `waitOnline` below has something to report.
        lock.advertise();
        d.loginAs(mobile, BoundLock.PASSWORD);
        // Allows up to 10000 ms for the lock to appear online before the device row is clicked.
        d.waitOnline(lock.address, 10000);
        d.clickText("Front door");
        d.waitForTop(DeviceDetailActivity.class, 5000);
        d.click(R.id.btn_setttings);
        d.waitForTop(LockSettingsActivity.class, 5000);
        d.click(R.id.rl_psd);
        d.waitForTop(AddPsdFromMqttActivity.class, 5000);
    }
}
