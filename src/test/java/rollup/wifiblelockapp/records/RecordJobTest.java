/*
 * Tests the lock records screen: operation, unlock and warning records read from a connected lock,
 * paging, labels that depend on lock features, and clearing. openRecords binds a lock to a new
 * account through BoundLock and lets the caller seed the lock's enrolments and logs before
 * connecting. It then opens RecordActivity and keeps the lock and its RecyclerView in fields the
 * other helpers read. row() waits until the RecyclerView has a holder at a position, since rows
 * not laid out have none.
 */
package rollup.wifiblelockapp.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.function.Consumer;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.RecordActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class RecordJobTest {
    private final AppDriver d;
    private StandInLock lock;
    private RecyclerView list;

    public RecordJobTest() throws Exception {
        d = new AppDriver();
    }

    /** A lock holding what seed logs, connected from its detail screen; returns its records screen. */
    private RecordActivity openRecords(String mobile, String sn, int feature, Consumer<StandInLock> seed) throws Exception {
        // substring(8) keeps the characters from index 8, so an 11-digit mobile gives its last
        // three digits, e.g. Records 101.
        BoundLock records = new BoundLock(d, mobile, sn, "Records " + mobile.substring(8), feature);
        lock = records.lock;
        // Seeded before connect, so the first sync after connecting already finds these records.
        seed.accept(lock);
        records.connect();
        d.click(R.id.rl_lock_record);
        RecordActivity a = d.waitForTop(RecordActivity.class, 5000);
        list = a.findViewById(R.id.animrfrecyclerview);
        return a;
    }

    private void showsRows(int count) throws Exception {
        // Counts adapter items rather than child views, so rows not yet laid out still count.
        d.waitFor(count + " records", 10000, () -> list.getAdapter().getItemCount() == count ? true : null);
    }

    /** Waits until this row reads as expected (a tab's refresh replaces the rows). */
    private void shows(int position, String bottom) throws Exception {
        // Waits on the text, not just the row: a tab switch refreshes the rows, and an early read
        // could see the previous tab's content.
        d.waitFor("row " + position + " " + bottom, 10000, () -> bottom.equals(AppDriver.text(row(position), R.id.tv_bottom)) ? true : null);
    }

    private View row(int position) throws Exception {
        return d.waitFor("row " + position, 5000, () -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            return h == null ? null : h.itemView;
        });
    }

    @Test
    public void unlockOperationAndWarningRecordsPagedAndCleared() throws Exception {
        RecordActivity a = openRecords("11200000101", "AA:BB:CC:0C:01:01",
                ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_FP_MASK | 1, lock -> {
                    // Seven password enrolments give seven operation records. At five per page,
                    // the first load shows 5.
                    for (int i = 0; i < 7; i++) {
                        lock.enroll(StandInLock.PASSWORDS, "p" + i, "55555" + i, 0, 0);
                    }
                    lock.log(ConstantValue.RECORD_TYPE_LOCK, ConstantValue.LOCK_RECORD_PSD, "Alice");
                    lock.log(ConstantValue.RECORD_TYPE_WARN, ConstantValue.WARN_RECORD_IRIS_ERROR, null);
                });

        // operation records open first, five a page, each with its time and user
        showsRows(5);
        assertEquals(Utils.getTimeStringFromTimeStamp(lock.records.get(0).time * 1000, "yyyy.MM.dd HH:mm:ss"),
                AppDriver.text(row(0), R.id.tv_top));
        assertEquals(a.getString(R.string.str_opt_add_psd) + "[p0]", AppDriver.text(row(0), R.id.tv_bottom));
        // Scrolling past the end loads the next page, bringing the total to 7.
        list.scrollBy(0, 10000);
        showsRows(7);
        list.scrollToPosition(6);
        assertEquals(a.getString(R.string.str_opt_add_psd) + "[p6]", AppDriver.text(row(6), R.id.tv_bottom));

        // The same button switches to the unlock tab, which shows the one password unlock with its
        // user in brackets.
        d.click(R.id.rl_lock_record);
        shows(0, a.getString(R.string.str_unlock_record_type_psd) + "[Alice]");
        showsRows(1);

        d.click(R.id.rl_warning_record);
        shows(0, a.getString(R.string.str_warn_iris));
        showsRows(1);

        d.click(R.id.btn_clear);
        d.clickInDialog(R.id.dialog_btn_right);
        showsRows(0);
        // The private timeoutTimer is read by reflection; null means the lock's reply cancelled
        // the clear's timeout.
        java.lang.reflect.Field timer = RecordActivity.class.getDeclaredField("timeoutTimer");
        timer.setAccessible(true);
        assertNull("the lock's answer stops the clear's timeout", timer.get(a));
        // The lock keeps 8 records after the clear: 7 operation records plus 1 unlock, with the
        // single warning gone.
        d.waitFor("the lock's warnings gone", 5000, () -> lock.records.size() == 8 ? true : null);
        for (StandInLock.Record r : lock.records) {
            assertEquals(false, r.kind == ConstantValue.RECORD_TYPE_WARN);
        }
    }

    /** Labels follow the lock's features; no tab change mid-refresh; an empty list is not cleared. */
    @Test
    public void labelsByFeatureAndGuards() throws Exception {
        RecordActivity a = openRecords("11200000102", "AA:BB:CC:0C:01:02",
                ConstantValue.FEATURE_VEIN_MASK | ConstantValue.FEATURE_FP_MASK | 1,
                lock -> lock.log(ConstantValue.RECORD_TYPE_LOCK, ConstantValue.LOCK_RECORD_FINGER, "Bob"));

        // the first refresh is still on its way to the lock
        d.click(R.id.rl_lock_record);
        // A tab switch while the first refresh is still running is refused with the
        // not_syn_with_lock tip, and the list stays empty.
        assertEquals(a.getString(R.string.not_syn_with_lock), d.toast());
        showsRows(0);
        // rl_record becoming visible marks the refresh as finished.
        d.waitFor("the refresh done", 5000, () -> a.findViewById(R.id.rl_record).getVisibility() == View.VISIBLE ? true : null);

        // The count is saved to show later that the refused clear sent nothing to the lock.
        int before = lock.records.size();
        d.click(R.id.btn_clear);
        // The open tab is still the operation tab, which has no records, so clear is refused with
        // a tip naming that record type.
        assertEquals(a.getString(R.string.none_to_delete_record, a.getString(R.string.str_opt_record)),
                d.toast());

        d.click(R.id.rl_lock_record);
        // With the vein feature set, a finger unlock is labelled as a finger-vein unlock.
        shows(0, a.getString(R.string.finger_vein_unlocking) + "[Bob]");
        assertEquals(before, lock.records.size());
    }
}
