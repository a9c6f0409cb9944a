package rollup.wifiblelockapp.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLEncoder;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MsgActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class MsgJobTest {
    private final AppDriver d;

    public MsgJobTest() throws Exception {
        d = new AppDriver();
    }

    /** The push SDK tells the app's receiver that the user opened one of its notifications. */
    private void clicked(String title, String content, String sn) throws Exception {
        // With a null serial the activity extra is null too, one of the malformed clicks the
        // receiver must drop.
        Intent click = new Intent(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(d.app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, title)
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content)
                .putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, sn == null ? null : "lockapp://msg?sn=" + URLEncoder.encode(sn, "UTF-8"));
        d.app.sendBroadcast(click);
        d.settle();
    }

    @Test
    public void clickedNotificationListedMarkedReadAndCleared() throws Exception {
        String sn = "AA:BB:CC:0C:02:01";
        Steps.lockOf("11200000201", sn, "Gate 201", 1);
        // The click comes before the lock is opened, so the detail screen must show the unread dot
        // as soon as it appears.
        clicked("Alarm Gate201", "Tamper 2026-12-16 08:00:01", sn);
        DeviceDetailActivity detail = Steps.openLock(d, "11200000201", "Gate 201");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_red_unread).getVisibility());

        d.click(R.id.rl_message_record);
        MsgActivity m = d.waitForTop(MsgActivity.class, 5000);
        ListView list = m.findViewById(R.id.listview);
        View row = d.waitFor("the message", 5000, () -> list.getChildCount() > 0 ? list.getChildAt(0) : null);
        // The content splits at spaces into message, date and time. The device name is the title's
        // second word, shown in brackets, so "Alarm Gate201" yields [Gate201].
        assertEquals("Tamper", AppDriver.text(row, R.id.tv_content));
        assertEquals("2026-12-16", AppDriver.text(row, R.id.tv_date));
        assertEquals("08:00:01", AppDriver.text(row, R.id.tv_time));
        assertEquals("[Gate201]", AppDriver.text(row, R.id.tv_dev_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_red_unread).getVisibility());

        d.click(R.id.btn_back);
        // Back returns to the same detail instance, and having seen the message clears its unread
        // dot.
        assertTrue(d.top() == detail);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.view_red_unread).getVisibility());

        d.click(R.id.rl_message_record);
        MsgActivity again = d.waitForTop(MsgActivity.class, 5000);
        ListView list2 = again.findViewById(R.id.listview);
        View read = d.waitFor("the message", 5000, () -> list2.getChildCount() > 0 ? list2.getChildAt(0) : null);
        // Reopened, the message stays listed but is read, so its dot stays hidden.
        assertEquals(View.INVISIBLE, read.findViewById(R.id.view_red_unread).getVisibility());
        d.click(R.id.btn_clear);
        d.clickInDialog(R.id.dialog_btn_right);
        // Clear goes through the confirm dialog. The empty-list view marks the end, and the store
        // then holds nothing for the serial.
        d.waitFor("the list emptied", 5000, () -> again.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(0, DBUtils.getAllMsg(d.app, sn, null).size());
    }

    /** Only a title with a device name and a content of message, date and time is kept. */
    @Test
    public void receiverKeepsWellFormedNotificationsOnly() throws Exception {
        String sn = "AA:BB:CC:0C:02:02";
        // Three malformed clicks: a title with no device name, a content with no time, and no
        // serial. None of them is stored.
        clicked("Alarm", "Tamper 2026-12-16 08:00:01", sn);
        clicked("Alarm Gate202", "Tamper 2026-12-16", sn);
        clicked("Alarm Gate202", "Tamper 2026-12-16 08:00:02", null);
        assertEquals(0, DBUtils.getAllMsg(d.app, sn, null).size());

        // Text after the time is tolerated, so both of these are kept. getAllMsg lists the later
        // one first: the Tamper message is type 0, and the other text is type 1 with an unread
        // flag of 0.
        clicked("Alarm Gate202", "电量低 2026-12-16 09:00:00", sn);
        clicked("Alarm Gate202", "Tamper 2026-12-16 10:00:00 extra", sn);
        List<MsgBean> kept = DBUtils.getAllMsg(d.app, sn, null);
        assertEquals(2, kept.size());
        assertEquals("10:00:00", kept.get(0).time);
        assertEquals(0, kept.get(0).type);
        assertEquals(1, kept.get(1).type);
        assertEquals(0, kept.get(1).unread);
    }
}
