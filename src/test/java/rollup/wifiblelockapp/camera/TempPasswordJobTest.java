/*
 * Walks the temporary-password screens of a T31 lock built with FEATURE_TEMPORARY_PASSWORD.
 * Starting from the detail page, the test issues a one-time password and a many-times password
 * with a start and end hour. It then gets a clearing code for the many-times password and opens
 * the expired list. Each step moves forward with a click, waits for the new top activity, and
 * returns with btn_back, so list views fetched earlier are polled again after returning. A
 * password that has already expired is seeded in TuyaCloud before the page opens, and it is the
 * only row the expired list may hold.
 */
package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaAdd1PsdActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaAddClearPsdActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaAddManyPsdActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaTempPsdActivity;
import rollup.wifiblelockapp.activity.tuyatemppsd.TuyaTempPsdListActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class TempPasswordJobTest {
    private CameraLock c;

    /** One-time and many-times passwords issued through the cloud, a clearing code, the expired ones. */
    @Test
    public void issueAndClear() throws Exception {
        // The flags are combined with a bitwise OR, so the lock is a T31 that also has the
        // temporary-password feature.
        c = new CameraLock("16000000501", "AA:BB:CC:10:05:01", CameraLock.T31 | ConstantValue.FEATURE_TEMPORARY_PASSWORD);
        // Times are in seconds. Old guest ran from two hours ago (now - 7200) to one hour ago (now
        // - 3600), so it has expired before the page opens.
        long now = System.currentTimeMillis() / 1000;
        TuyaCloud.addTempPassword(c.tuyaDevId, "Old guest", 0, now - 7200, now - 3600, false);
        c.open();
        c.d.click(R.id.rl_offline_psd);
        c.d.waitForTop(TuyaTempPsdActivity.class, 3000);

        c.d.click(R.id.rl_one_time);
        // The list view is kept so it can be polled after the add screen closes.
        ListView once = c.d.waitForTop(TuyaTempPsdListActivity.class, 3000).findViewById(R.id.listview);
        c.d.click(R.id.btn_add);
        c.d.waitForTop(TuyaAdd1PsdActivity.class, 3000);
        c.d.click(R.id.btn_ok); // no name yet
        // Without a name the result area stays GONE, meaning no password was issued.
        assertEquals(View.GONE, c.d.top().findViewById(R.id.ll_result).getVisibility());
        c.d.type(R.id.et_name, "Cleaner");
        c.d.click(R.id.btn_ok);
        // An issued password is shown as exactly ten digits.
        c.d.waitFor("password shown", 3000, () -> c.d.text(R.id.tv_psd).matches("\\d{10}"));
        c.d.click(R.id.btn_back);
        // The row's name is read by building the adapter's view for position 0.
        c.d.waitFor("one-time password listed", 3000, () -> once.getAdapter().getCount() == 1
                && "Cleaner".equals(((TextView) once.getAdapter().getView(0, null, once).findViewById(R.id.tv_name)).getText().toString()));
        c.d.click(R.id.btn_back);

        c.d.click(R.id.rl_many_times);
        TuyaTempPsdListActivity list = c.d.waitForTop(TuyaTempPsdListActivity.class, 3000);
        ListView many = list.findViewById(R.id.listview);
        c.d.click(R.id.btn_add);
        c.d.waitForTop(TuyaAddManyPsdActivity.class, 3000);
        c.d.type(R.id.et_name, "Builder");
        // The start is one hour from now and is picked to the day and hour.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        c.d.pickDayAndHour(R.id.tv_start_time, start);
        c.d.click(R.id.btn_ok); // no end yet: refused
        assertEquals(View.GONE, c.d.top().findViewById(R.id.ll_result).getVisibility());
        // The same calendar is moved on two days, so the end falls two days after the start at the
        // same hour.
        start.add(Calendar.DAY_OF_MONTH, 2);
        c.d.pickDayAndHour(R.id.tv_end_time, start);
        c.d.click(R.id.btn_ok);
        c.d.waitFor("password shown", 3000, () -> c.d.text(R.id.tv_psd).matches("\\d{10}"));
        c.d.click(R.id.btn_back);
        // Once footers are added, a ListView's adapter count includes them, so they are subtracted
        // to count only the passwords.
        c.d.waitFor("many-times password listed", 3000, () -> many.getAdapter().getCount() - many.getFooterViewsCount() == 1);

        // Tapping the first row opens a dialog whose right button asks for a clearing code.
        many.performItemClick(null, 0, 0);
        // Settling lets the dialog appear before its button is clicked.
        c.d.settle();
        c.d.clickInDialog(R.id.dialog_btn_right);
        c.d.waitForTop(TuyaAddClearPsdActivity.class, 3000);
        // A clearing code is eight digits, unlike the ten of an issued password.
        c.d.waitFor("clearing code shown", 3000, () -> c.d.text(R.id.tv_psd).matches("\\d{8}"));
        c.d.click(R.id.btn_back);
        c.d.waitFor("marked cleared", 3000, () -> c.d.shows(c.d.app.getString(R.string.tuya_has_clear_psd)));

        c.d.clickText(c.d.app.getString(R.string.lb_expired_passwords));
        // The expired list is known to be on top only when the top activity is no longer the
        // many-times list. Until then the lambda returns null and the wait goes on.
        ListView expired = c.d.waitFor("expired list", 3000, () -> c.d.top() != list ? c.d.top().findViewById(R.id.listview) : null);
        c.d.waitFor("the expired password listed", 3000, () -> c.d.shows("Old guest"));
        // The expired list has no add button, and its single row is the seeded Old guest.
        assertEquals(View.GONE, c.d.top().findViewById(R.id.btn_add).getVisibility());
        assertEquals(1, expired.getAdapter().getCount());
    }
}
