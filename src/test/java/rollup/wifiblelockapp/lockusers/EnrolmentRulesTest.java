package rollup.wifiblelockapp.lockusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.AddFingerPrintActivity;
import rollup.wifiblelockapp.activity.btlock.FingerPrintConfigActivity;
import rollup.wifiblelockapp.activity.btlock.IrisConfigActivity;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class EnrolmentRulesTest {
    /** Each press is shown; a name used before, a finger the lock knows, Back and the timeout each end an enrolment. */
    @Test
    public void pressesKnownFingerCancelAndTimeout() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000021", "AA:BB:CC:0A:00:21");
        StandInLock lock = frontDoor.lock;
        lock.enroll(StandInLock.FINGERPRINTS, "Left thumb", "L1", 0, 0);
        frontDoor.connect();
        d.clickText("fingerprint");
        FingerPrintConfigActivity list = d.waitForTop(FingerPrintConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Left thumb");

        d.click(R.id.rl_add_finger);
        d.type(R.id.et_name, "Right index");
        d.click(R.id.btn_ok);
        // This wait also makes the first of the three presses, since present only gives true once
        // the lock is taking presses.
        d.waitFor("the lock waiting", 5000, () -> lock.present(StandInLock.FINGERPRINTS, "R2"));
        // The tip reads press 1 of 3 after the first press.
        d.waitFor("the first press shown", 5000, () -> d.app.getString(R.string.add_cred_fp_press, 1, 3)
                .equals(d.text(R.id.tv_tip)));
        // The second and third presses finish the enrolment, and the app goes back to the list by
        // itself.
        lock.present(StandInLock.FINGERPRINTS, "R2");
        lock.present(StandInLock.FINGERPRINTS, "R2");
        d.waitFor("back on the list", 5000, () -> d.top() == list);
        LockUsers.waitForNames(d, "Left thumb", "Right index");

        d.click(R.id.rl_add_finger);
        d.type(R.id.et_name, "Right index");
        d.click(R.id.btn_ok);
        // A name already on the list is refused at once, before the lock is asked, and the add
        // screen stays open for another name.
        assertEquals(d.app.getString(R.string.add_cred_name_exists), d.toast());

        d.type(R.id.et_name, "Spare");
        d.click(R.id.btn_ok);
        // L1 is the finger already enrolled as Left thumb, so three presses of it end in the
        // known-finger error.
        d.waitFor("the lock waiting", 5000, () -> lock.present(StandInLock.FINGERPRINTS, "L1"));
        lock.present(StandInLock.FINGERPRINTS, "L1");
        lock.present(StandInLock.FINGERPRINTS, "L1");
        d.waitForToast(R.string.add_cred_known, 5000);
        // After that error the add screen stays open with OK enabled, so the same name can be
        // tried again.
        assertTrue(d.top() instanceof AddFingerPrintActivity && d.top().findViewById(R.id.btn_ok).isEnabled());

        d.click(R.id.btn_ok);
        // Starting again and pressing nothing for 60000 ends the enrolment with the timeout
        // message.
        d.pass(60000);
        assertEquals(d.app.getString(R.string.add_cred_timeout), d.toast());
        d.pass(500);
        // false here shows the lock stopped taking presses when the app timed out.
        assertFalse(lock.present(StandInLock.FINGERPRINTS, "S3"));

        d.click(R.id.btn_ok);
        d.pass(500);
        // Back during an enrolment leaves the lock taking no presses, and the lock still holds
        // just the two fingerprints.
        d.top().onBackPressed();
        d.waitFor("back on the list", 5000, () -> d.top() == list);
        assertFalse(lock.present(StandInLock.FINGERPRINTS, "S3"));
        assertEquals(2, lock.lists.get(StandInLock.FINGERPRINTS).size());
    }

    /** A lock full of fingerprints takes a new one once one is deleted. */
    @Test
    public void fingerprintAddAfterDeleteFromFullList() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000023", "AA:BB:CC:0A:00:23");
        StandInLock lock = frontDoor.lock;
        // 100 fingerprints fill the lock before the app reads it.
        for (int i = 1; i <= 100; i++) {
            lock.enroll(StandInLock.FINGERPRINTS, "Finger " + i, "f" + i, 0, 0);
        }
        frontDoor.connect();
        d.clickText("fingerprint");
        d.waitForTop(FingerPrintConfigActivity.class, 5000);
        // The list shows 5 rows on its first page, and the delete leaves 4, so the page is not
        // refilled from the later entries.
        d.waitFor("the first page", 5000, () -> LockUsers.rows(d) == 5);
        LockUsers.delete(d, "Finger 1");
        d.waitFor("the row deleted", 5000, () -> LockUsers.rows(d) == 4);
        // With a place freed, the add entry opens the enrolment screen instead of refusing.
        d.click(R.id.rl_add_finger);
        assertTrue(d.top() instanceof AddFingerPrintActivity);
    }

    /** The iris list stops at 20 by the lock's total. */
    @Test
    public void irisListFull() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000022", "AA:BB:CC:0A:00:22");
        StandInLock lock = frontDoor.lock;
        // 20 irises are the lock's total here, which is what the app compares against.
        for (int i = 1; i <= 20; i++) {
            lock.enroll(StandInLock.IRISES, "Eye " + i, "eye" + i, 0, 0);
        }
        frontDoor.connect();
        d.clickText("iris");
        d.waitForTop(IrisConfigActivity.class, 5000);
        d.waitFor("the first page", 5000, () -> LockUsers.rows(d) == 5);
        d.click(R.id.rl_add_iris);
        // When the list is full, the add entry only shows reach_the_max and stays on the iris
        // list.
        assertEquals(d.app.getString(R.string.reach_the_max), d.toast());
        assertTrue(d.top() instanceof IrisConfigActivity);
    }
}
