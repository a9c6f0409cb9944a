/*
 * Drives a directly connected lock's password list through its whole life. Two passwords are
 * enrolled on the lock before connecting, then the list is opened from the "password" entry. The
 * test adds one password, deletes it, and clears the rest. After each step it first waits for the
 * rows to match. It then checks the lock's own PASSWORDS list and the local name record, so the
 * screen, the lock and the database are shown to agree.
 */
package rollup.wifiblelockapp.lockusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.AddPsdActivity;
import rollup.wifiblelockapp.activity.btlock.PsdConfigActivity;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class PasswordJobTest {
    /** The lock's passwords: listed, one added, one deleted, all cleared; the names kept locally. */
    @Test
    public void listAddDeleteClear() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000001", "AA:BB:CC:0A:00:01");
        StandInLock lock = frontDoor.lock;
        // Enrolled before `connect`, so the list fetched when the screen opens already holds Anna
        // and Ben in that order.
        lock.enroll(StandInLock.PASSWORDS, "Anna", "135790", 0, 0);
        lock.enroll(StandInLock.PASSWORDS, "Ben", "246802", 0, 0);
        frontDoor.connect();
        d.clickText("password");
        d.waitForTop(PsdConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Anna", "Ben");

        d.click(R.id.rl_add_psd);
        d.waitForTop(AddPsdActivity.class, 5000);
        d.type(R.id.et_name, "Guest");
        d.type(R.id.et_password, "24681357");
        d.click(R.id.btn_ok);
        d.waitForTop(PsdConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Anna", "Ben", "Guest");
        // Index 2 is the new password, added after Anna (0) and Ben (1).
        assertEquals("24681357", lock.lists.get(StandInLock.PASSWORDS).get(2).secret);
        assertTrue(DBUtils.isPsdExistName(d.app, lock.address, "Guest"));

        LockUsers.delete(d, "Guest");
        LockUsers.waitForNames(d, "Anna", "Ben");
        assertEquals(2, lock.lists.get(StandInLock.PASSWORDS).size());
        // Deleting the row also removes the name stored locally for this lock.
        assertFalse(DBUtils.isPsdExistName(d.app, lock.address, "Guest"));

        LockUsers.clearAll(d);
        // With no names given, this waits until the list is empty.
        LockUsers.waitForNames(d);
        assertTrue(lock.lists.get(StandInLock.PASSWORDS).isEmpty());
    }
}
