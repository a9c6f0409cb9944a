package rollup.wifiblelockapp.lockusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.FaceConfigActivity;
import rollup.wifiblelockapp.activity.btlock.FingerPrintConfigActivity;
import rollup.wifiblelockapp.activity.btlock.IcConfigActivity;
import rollup.wifiblelockapp.activity.btlock.IrisConfigActivity;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

/** Cards, fingerprints, finger veins, faces and irises: listed, one enrolled at the lock, one deleted, all cleared. */
@RunWith(AppRunner.class)
public class EnrolmentJobsTest {
    @Test
    public void cards() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000011", "AA:BB:CC:0A:00:11");
        StandInLock lock = frontDoor.lock;
        lock.enroll(StandInLock.CARDS, "Key fob", "04A1B2", 0, 0);
        frontDoor.connect();
        d.clickText("card");
        d.waitForTop(IcConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Key fob");
        // The new card's name must appear next to the one read from the lock, and the database
        // check after it shows the enrolment was stored locally too.
        LockUsers.enrol(d, lock, R.id.rl_add_ic, StandInLock.CARDS, "Blue card", "04C3D4");
        LockUsers.waitForNames(d, "Key fob", "Blue card");
        assertTrue(DBUtils.isIcExistName(d.app, lock.address, "Blue card"));
        // Deleting the card that came from the lock leaves only the one enrolled in the app.
        LockUsers.delete(d, "Key fob");
        LockUsers.waitForNames(d, "Blue card");
        LockUsers.clearAll(d);
        LockUsers.waitForNames(d);
        // Clearing must empty the lock's card list as well as drop the enrolled name from the
        // database.
        assertTrue(lock.lists.get(StandInLock.CARDS).isEmpty());
        assertFalse(DBUtils.isIcExistName(d.app, lock.address, "Blue card"));
    }

    @Test
    public void fingerprints() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000012", "AA:BB:CC:0A:00:12");
        StandInLock lock = frontDoor.lock;
        // Same order as the card test, but the database is checked only after clearing, for the
        // name that outlived the single delete.
        lock.enroll(StandInLock.FINGERPRINTS, "Left thumb", "L1", 0, 0);
        frontDoor.connect();
        d.clickText("fingerprint");
        d.waitForTop(FingerPrintConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Left thumb");
        LockUsers.enrol(d, lock, R.id.rl_add_finger, StandInLock.FINGERPRINTS, "Right index", "R2");
        LockUsers.waitForNames(d, "Left thumb", "Right index");
        LockUsers.delete(d, "Left thumb");
        LockUsers.waitForNames(d, "Right index");
        LockUsers.clearAll(d);
        LockUsers.waitForNames(d);
        assertTrue(lock.lists.get(StandInLock.FINGERPRINTS).isEmpty());
        assertFalse(DBUtils.isFpExistName(d.app, lock.address, "Right index"));
    }

    /** Finger veins from the lock page's grid: the guide, the enrolment, back to the list with addSuc. */
    @Test
    public void fingerVeins() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000013", "AA:BB:CC:0A:00:13");
        StandInLock lock = frontDoor.lock;
        // No finger vein is put on the lock first, so the list opens on its empty view rather than
        // on rows.
        frontDoor.connect();
        d.clickText("finger vein");
        FingerPrintConfigActivity veins = d.waitForTop(FingerPrintConfigActivity.class, 5000);
        d.waitFor("the empty list", 5000, () -> d.top().findViewById(R.id.rl_no_data).isShown());
        // Finger veins are added through rl_add_device but land in the lock's fingerprint list.
        LockUsers.enrol(d, lock, R.id.rl_add_device, StandInLock.FINGERPRINTS, "Vein 1", "V1");
        LockUsers.waitForNames(d, "Vein 1");
        // After enrolling, the app must return to the same list screen instance, not open a new
        // one.
        assertEquals(veins, d.top());
        assertTrue(DBUtils.isFpExistName(d.app, lock.address, "Vein 1"));
    }

    @Test
    public void faces() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000014", "AA:BB:CC:0A:00:14");
        StandInLock lock = frontDoor.lock;
        // Unlike the other kinds, the face enrolled in the app is the one deleted, and the
        // database must lose its name before the list is cleared.
        lock.enroll(StandInLock.FACES, "Grandma", "face-g", 0, 0);
        frontDoor.connect();
        d.clickText("face");
        d.waitForTop(FaceConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Grandma");
        LockUsers.enrol(d, lock, R.id.rl_add_face, StandInLock.FACES, "Grandpa", "face-p");
        LockUsers.waitForNames(d, "Grandma", "Grandpa");
        assertTrue(DBUtils.isFaceExistName(d.app, lock.address, "Grandpa"));
        LockUsers.delete(d, "Grandpa");
        LockUsers.waitForNames(d, "Grandma");
        assertFalse(DBUtils.isFaceExistName(d.app, lock.address, "Grandpa"));
        LockUsers.clearAll(d);
        LockUsers.waitForNames(d);
        assertTrue(lock.lists.get(StandInLock.FACES).isEmpty());
    }

    /** Irises from the lock page's grid, on the iris command bytes ConstantValue holds. */
    @Test
    public void irises() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000015", "AA:BB:CC:0A:00:15");
        StandInLock lock = frontDoor.lock;
        // The iris test follows the same enrol, delete the lock's own entry, then clear order as
        // cards.
        lock.enroll(StandInLock.IRISES, "Mia", "eye-m", 0, 0);
        frontDoor.connect();
        d.clickText("iris");
        d.waitForTop(IrisConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Mia");
        LockUsers.enrol(d, lock, R.id.rl_add_iris, StandInLock.IRISES, "Noah", "eye-n");
        LockUsers.waitForNames(d, "Mia", "Noah");
        assertTrue(DBUtils.isIrisExistName(d.app, lock.address, "Noah"));
        LockUsers.delete(d, "Mia");
        LockUsers.waitForNames(d, "Noah");
        LockUsers.clearAll(d);
        LockUsers.waitForNames(d);
        assertTrue(lock.lists.get(StandInLock.IRISES).isEmpty());
        // A stored iris name that survives the clear would fail here even when the lock's list is
        // empty.
        assertFalse(DBUtils.isIrisExistName(d.app, lock.address, "Noah"));
    }
}
