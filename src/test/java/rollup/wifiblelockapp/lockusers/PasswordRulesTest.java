/*
 * Covers the password rules of a directly connected lock in three tests. The first test covers the
 * add screen's input checks and the lock refusing digits it knows. It also covers a time-limited
 * password whose start and end are set through `pick`, and a name used twice. The second test runs
 * on a small screen: it pages through 100 passwords five at a time and checks that a full lock
 * blocks adding. The third test changes the lock's token after connecting, so the list request is
 * refused and the list screen shows an error.
 */
package rollup.wifiblelockapp.lockusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.AddPsdActivity;
import rollup.wifiblelockapp.activity.btlock.PsdConfigActivity;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class PasswordRulesTest {
    /** The add screen's checks, the lock refusing known digits, a time-limited password, a name used twice. */
    @Test
    public void addChecksNameDigitsValidityAndDuplicates() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000003", "AA:BB:CC:0A:00:03");
        StandInLock lock = frontDoor.lock;
        lock.enroll(StandInLock.PASSWORDS, "Anna", "135790", 0, 0);
        frontDoor.connect();
        d.clickText("password");
        d.waitForTop(PsdConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Anna");
        d.click(R.id.rl_add_psd);
        d.waitForTop(AddPsdActivity.class, 5000);
        // Each row holds a name, digits and the toast expected. The cases are an empty name, a
        // 26-letter name, and 5 or 11 digits, which the screen refuses by its length rule.
        String[][] refused = {{"", "24680246", d.app.getString(R.string.add_cred_name_empty)},
                {"abcdefghijklmnopqrstuvwxyz", "24680246", d.app.getString(R.string.add_cred_name_long)},
                {"Guest", "12345", d.app.getString(R.string.add_psd_rule)},
                {"Guest", "12345678901", d.app.getString(R.string.add_psd_rule)}};
        for (String[] r : refused) {
            d.type(R.id.et_name, r[0]);
            d.type(R.id.et_password, r[1]);
            d.click(R.id.btn_ok);
            // The toast is read at once, with no wait, so each of these refusals must be shown
            // during the click itself.
            assertEquals(r[2], d.toast());
        }
        d.type(R.id.et_name, "Guest");
        d.type(R.id.et_password, "135790");
        d.click(R.id.btn_ok);
        // This refusal needs a wait because the digits "135790" are Anna's on the lock, and the
        // answer comes back from the lock.
        d.waitForToast(R.string.add_psd_exists, 5000);
        assertTrue(d.top() instanceof AddPsdActivity);

        ((Switch) d.top().findViewById(R.id.switch_permanent)).setChecked(false);
        // With the permanent switch turned off just above, the click must first ask for a start
        // time.
        d.type(R.id.et_password, "24680246");
        d.click(R.id.btn_ok);
        assertEquals(d.app.getString(R.string.select_start), d.toast());
        // Start set to today (0 days ahead), with no end yet, so the next click asks for the end
        // time.
        pick(d, R.id.tv_start_time, 0);
        d.click(R.id.btn_ok);
        assertEquals(d.app.getString(R.string.info_time), d.toast());
        // End set two days ahead, after which the add goes through and the list screen returns.
        pick(d, R.id.tv_end_time, 2);
        d.click(R.id.btn_ok);
        d.waitForTop(PsdConfigActivity.class, 5000);
        LockUsers.waitForNames(d, "Anna", "Guest");
        StandInLock.Entry guest = lock.lists.get(StandInLock.PASSWORDS).get(1);
        // The times are in seconds: two days is 2 * 86400 = 172800. The check accepts a gap as
        // small as 172740, allowing one minute short.
        assertTrue(guest.start > 0 && guest.end - guest.start >= 2 * 86400 - 60);
        // The second row (index 1) is Guest. Its bottom line shows the time limit rather than the
        // permanent text.
        TextView validity = ((RecyclerView) d.top().findViewById(R.id.animrfrecyclerview)).getChildAt(1).findViewById(R.id.tv_bottom);
        assertNotEquals(d.app.getString(R.string.permanent), validity.getText().toString());

        // There is no wait for the add screen here; typing follows the click at once.
        d.click(R.id.rl_add_psd);
        d.type(R.id.et_name, "Guest");
        d.type(R.id.et_password, "97531975");
        d.click(R.id.btn_ok);
        // The reused name "Guest" is refused by the screen, and the lock keeps its 2 entries.
        assertEquals(d.app.getString(R.string.add_cred_name_exists), d.toast());
        assertEquals(2, lock.lists.get(StandInLock.PASSWORDS).size());
    }

    /** Pages of five from the lock as the list scrolls (on a phone the rows fill); the lock's total of 100 blocks adding. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void pagesAndFullList() throws Exception {
        // The test runs with the `@Config` qualifiers above (320 dp wide, 360 dp high), so five
        // rows fill the screen.
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000004", "AA:BB:CC:0A:00:04");
        StandInLock lock = frontDoor.lock;
        // This enrols P1 to P100 with digits 100001 to 100100, which is the lock's full 100.
        for (int i = 1; i <= 100; i++) {
            lock.enroll(StandInLock.PASSWORDS, "P" + i, String.valueOf(100000 + i), 0, 0);
        }
        frontDoor.connect();
        d.clickText("password");
        d.waitForTop(PsdConfigActivity.class, 5000);
        // Only the first page of five is fetched when the screen opens.
        d.waitFor("the first page", 5000, () -> LockUsers.rows(d) == 5);
        RecyclerView list = d.top().findViewById(R.id.animrfrecyclerview);
        for (int page = 2; page <= 3; page++) {
            // Page 2 should make 10 rows and page 3 should make 15.
            int expected = page * 5;
            d.waitFor("page " + page, 5000, () -> {
                if (LockUsers.rows(d) == expected) {
                    return true;
                }
                // Returning false makes `waitFor` call this again, so the list keeps scrolling
                // until the next page of five arrives or 5000 ms pass.
                list.scrollBy(0, 5000); // again until laid out and at the end
                return false;
            });
        }
        // Brings position 14 (the 15th row, P15) into view. Finding P15 as the last child shows
        // nothing past the third page was loaded.
        list.scrollToPosition(14);
        d.settle();
        assertEquals("P15", LockUsers.names(d).get(LockUsers.names(d).size() - 1));
        d.click(R.id.rl_add_psd);
        // Only 15 rows are loaded, yet adding is refused at once because the lock holds 100.
        assertEquals(d.app.getString(R.string.reach_the_max), d.toast());
        assertTrue(d.top() instanceof PsdConfigActivity);
    }

    /** Someone else re-keyed the lock: it answers 0xFF and the list tells so. */
    @Test
    public void lockRefusesTheToken() throws Exception {
        AppDriver d = new AppDriver();
        BoundLock frontDoor = LockUsers.frontDoor(d, "11000000005", "AA:BB:CC:0A:00:05");
        StandInLock lock = frontDoor.lock;
        lock.enroll(StandInLock.PASSWORDS, "Anna", "135790", 0, 0);
        frontDoor.connect();
        // The token changes after `connect`, so the connection stands but the list request that
        // follows is refused.
        lock.token = "another phone";
        d.clickText("password");
        d.waitForTop(PsdConfigActivity.class, 5000);
        d.waitForToast(R.string.err_ble_token, 5000);
        // Besides the toast, the list screen's info line asks the user to retry.
        assertEquals(d.app.getString(R.string.error_and_retry), d.text(R.id.tv_info));
    }

    /** Opens a time row's picker, moves it days ahead and submits. */
    private static void pick(AppDriver d, int row, int days) {
        d.click(row);
        AlertDialog dialog = (AlertDialog) d.dialog();
        // Searches the dialog's window for its `DatePicker`.
        DatePicker date = AppDriver.find(dialog.getWindow().getDecorView(), DatePicker.class);
        Calendar c = Calendar.getInstance();
        // `Calendar.add` carries over into the next month or year, so a date two days ahead near a
        // month's end stays valid.
        c.add(Calendar.DAY_OF_MONTH, days);
        // `DatePicker` takes a zero-based month, the same as `Calendar.MONTH`, so the value passes
        // straight through.
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
    }
}
