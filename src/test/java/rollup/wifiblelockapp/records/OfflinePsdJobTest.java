/*
 * Tests the offline password screen's three modes: a time range, a single use within two hours,
 * and a number of days. Each mode ends on the share screen with a 10-digit password. psdFor
 * recomputes the expected password from the lock's token and the start's month, day and hour
 * through OffPsd.genPsd, so a range mode's password can be checked exactly. hoursFromNow and plus
 * build whole-hour Calendars that the day-and-hour pickers can reproduce. range() selects the
 * range mode and picks both ends.
 */
package rollup.wifiblelockapp.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.OffPsd;
import rollup.wifiblelockapp.activity.OfflinePsdActivity;
import rollup.wifiblelockapp.activity.btlock.PsdShareActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class OfflinePsdJobTest {
    private static final int FEATURE = ConstantValue.FEATURE_OFFLINE_PSD | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | 1;
    private final AppDriver d;

    public OfflinePsdJobTest() throws Exception {
        d = new AppDriver();
    }

    private OfflinePsdActivity openOfflinePsd() throws Exception {
        d.click(R.id.rl_offline_psd);
        return d.waitForTop(OfflinePsdActivity.class, 5000);
    }

    private void range(Calendar start, Calendar end) {
        d.click(R.id.rd_between_24);
        d.pickDayAndHour(R.id.lt_start_time, start);
        d.pickDayAndHour(R.id.lt_end_time, end);
    }

    /**
     * Minutes, seconds and milliseconds are zeroed because the pickers set only day and hour. For
     * example, at 14:37 with hours 2 it returns 16:00, which can fall on the next day.
     */
    private static Calendar hoursFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Adds to a clone so the caller's Calendar, often a shared start, is left unchanged.
     */
    private static Calendar plus(Calendar c, int field, int amount) {
        Calendar r = (Calendar) c.clone();
        r.add(field, amount);
        return r;
    }

    /**
     * The first ten characters of the token are read as decimal digits, each char minus '0'. Only
     * month, day and hour go in, with minute 0; Calendar's month is 0-based, hence the +1. type
     * and count are passed straight through.
     */
    private static String psdFor(String token, Calendar start, int type, int count) {
        byte[] digits = new byte[10];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) (token.charAt(i) - '0');
        }
        return Utils.bytesToString(OffPsd.genPsd(digits, 10, (byte) (start.get(Calendar.MONTH) + 1),
                (byte) start.get(Calendar.DAY_OF_MONTH), (byte) start.get(Calendar.HOUR_OF_DAY), (byte) 0, type, count));
    }

    @Test
    public void rangePasswordSharedBySmsAndCopied() throws Exception {
        CloudServer.Device lock = Steps.lockOf("11200000401", "AA:BB:CC:0C:04:01", "Offline 401", FEATURE);
        Steps.openLock(d, "11200000401", "Offline 401");
        openOfflinePsd();
        Calendar start = hoursFromNow(2);
        range(start, plus(start, Calendar.HOUR_OF_DAY, 5));
        d.click(R.id.btn_ok);

        PsdShareActivity share = d.waitForTop(PsdShareActivity.class, 5000);
        // A 5-hour range gives type 2 with count 5, the hours between start and end.
        String psd = psdFor(lock.token, start, 2, 5);
        assertEquals(10, psd.length());
        assertEquals(psd, d.text(R.id.tv_psd));
        assertEquals(Utils.getFormatTimeYMDHM(start.getTimeInMillis()), d.text(R.id.tv_content_times));
        // The end shown is start plus 5 × 3,600,000 ms, the five hours of the range.
        assertEquals(Utils.getFormatTimeYMDHM(start.getTimeInMillis() + 5 * 3600_000L), d.text(R.id.tv_content_validity));
        assertTrue(d.text(R.id.tv_lock_name).endsWith("Offline 401"));

        ClipboardManager clipboard = (ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share screen puts its message on the clipboard. It must include the password, and
        // the SMS body must equal it exactly.
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains(psd));
        // without the messenger app on the phone its share button is hidden
        assertEquals(View.GONE, share.findViewById(R.id.btn_weixin).getVisibility());
        // The messenger button is GONE, so SMS is the share path: its intent is the last one sent
        // out.
        d.click(R.id.btn_sms);
        Intent sms = d.outside.get(d.outside.size() - 1);
        // No recipient is filled in, so the data is the bare smsto: scheme.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(copied, sms.getStringExtra("sms_body"));
    }

    /** A range of a day or more counts whole days; the two-hour and days modes start now. */
    @Test
    public void dayRangeAndTheOtherModes() throws Exception {
        CloudServer.Device lock = Steps.lockOf("11200000402", "AA:BB:CC:0C:04:02", "Offline 402", FEATURE);
        Steps.openLock(d, "11200000402", "Offline 402");
        OfflinePsdActivity a = openOfflinePsd();
        Calendar start = hoursFromNow(3);
        // Two days and five hours: a range of a day or more gives type 3 with count 2 whole days.
        // The 5 leftover hours are dropped, so validity ends at start plus 2 days.
        range(start, plus(start, Calendar.HOUR_OF_DAY, 2 * 24 + 5));
        d.click(R.id.btn_ok);
        d.waitForTop(PsdShareActivity.class, 5000);
        assertEquals(psdFor(lock.token, start, 3, 2), d.text(R.id.tv_psd));
        assertEquals(Utils.getFormatTimeYMDHM(plus(start, Calendar.DAY_OF_MONTH, 2).getTimeInMillis()), d.text(R.id.tv_content_validity));
        d.click(R.id.btn_back);

        openOfflinePsd();
        // OK with nothing chosen uses the default, the once-within-two-hours mode, which counts 1
        // time.
        d.click(R.id.btn_ok);
        d.waitForTop(PsdShareActivity.class, 5000);
        assertEquals(a.getString(R.string.offline_psd_type) + ":" + a.getString(R.string.once_in_tow_hours), d.text(R.id.tv_psd_type));
        assertEquals(1 + a.getString(R.string.times), d.text(R.id.tv_content_times));
        d.click(R.id.btn_back);

        openOfflinePsd();
        d.click(R.id.rd_between_days);
        // The days mode starts now, so its password varies with the current time. Only the typed
        // count, 3, and the 10-digit length are checked.
        d.type(R.id.et_time_long, "3");
        d.click(R.id.btn_ok);
        d.waitForTop(PsdShareActivity.class, 5000);
        assertEquals(a.getString(R.string.offline_psd_type) + ":" + a.getString(R.string.between_day), d.text(R.id.tv_psd_type));
        assertEquals(3 + a.getString(R.string.times), d.text(R.id.tv_content_times));
        assertEquals(10, d.text(R.id.tv_psd).length());
    }

    /** Choices outside the screen's limits are refused with a tip and no password. */
    @Test
    public void outOfRangeChoicesRefused() throws Exception {
        Steps.lockOf("11200000403", "AA:BB:CC:0C:04:03", "Offline 403", FEATURE);
        Steps.openLock(d, "11200000403", "Offline 403");
        OfflinePsdActivity a = openOfflinePsd();

        d.click(R.id.rd_between_24);
        // OK in range mode before any start is picked gives the select_start tip.
        d.click(R.id.btn_ok);
        assertEquals(a.getString(R.string.select_start), d.toast());
        Calendar start = hoursFromNow(2);
        // A 61-day span goes past the 60-day limit.
        range(start, plus(start, Calendar.DAY_OF_MONTH, 61));
        d.click(R.id.btn_ok);
        assertEquals(a.getString(R.string.must_less_than_60), d.toast());
        // An end one hour before the start is refused.
        range(start, plus(start, Calendar.HOUR_OF_DAY, -1));
        d.click(R.id.btn_ok);
        assertEquals(a.getString(R.string.info_time), d.toast());
        if (Calendar.getInstance().get(Calendar.MINUTE) > 0) { // in an hour's first minute its start still counts
            range(hoursFromNow(0), start);
            d.click(R.id.btn_ok);
            assertEquals(a.getString(R.string.must_after_now), d.toast());
        }

        d.click(R.id.rd_between_days);
        d.click(R.id.btn_ok);
        assertEquals(a.getString(R.string.must_intpu_time_long), d.toast());
        // 0 and 61 both lie outside the accepted day count, and each gives the same tip.
        for (String days : new String[]{"0", "61"}) {
            d.type(R.id.et_time_long, days);
            d.click(R.id.btn_ok);
            assertEquals(a.getString(R.string.out_range_of_date_time), d.toast());
        }
        // After every refusal the offline password screen is still on top; no share screen was
        // opened.
        assertTrue(d.top() == a);
    }
}
