/*
 * Robolectric tests of how the app passes on a clicked push notification: a Meizu payload
 * delivered through MfrMessageActivity, and an XG click for an account that has only an email.
 * Each test puts users and locks on the server from StandIns.server(), logs in through d, and
 * waits until the app is registered with the push service. It then delivers the message and checks
 * the screen it opens or the message it stores.
 */
package rollup.wifiblelockapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.meizu.cloud.pushsdk.PushManager;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.receiver.MfrMessageActivity;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class PushMessageJobTest {
    private static final String PASSWORD = "push1234";
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private final AppDriver d;

    public PushMessageJobTest() throws Exception {
        d = new AppDriver();
    }

    /** On a Meizu phone the Umeng message of a clicked Meizu notification is handed on: a share request opens the request list. */
    @Test
    public void meizuNotificationOpensShareRequests() throws Exception {
        CloudServer s = StandIns.server();
        CloudServer.User owner = s.addUser("11700000301", null, PASSWORD);
        CloudServer.User u = s.addUser("11700000302", null, PASSWORD);
        s.addDevice(owner.id, "AA:BB:CC:11:03:01", 2, "Gate 301", null);
        s.addShareRequest("AA:BB:CC:11:03:01", u.id);
        // Set before login, so the app sees a Meizu phone when it registers for push; the non-null
        // push id confirms that registration.
        ShadowBuild.setManufacturer("Meizu");
        d.loginAs("11700000302", PASSWORD);
        assertNotNull(PushManager.getPushId(d.app));
        // Waits until TuyaCloud holds a Umeng token for this user.
        d.waitFor("Umeng alias at Tuya", 5000, () -> TuyaCloud.pushToken(u.tuyaUser, "umeng"));

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context; the
        // payload's event names a share confirmation.
        d.app.startActivity(new Intent(d.app, MfrMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("meizu_payload", "{\"display_type\":\"notification\",\"body\":{\"title\":\"Share\","
                        + "\"text\":\"A lock is shared with you\"},\"extra\":{\"event\":\"share_confirm\"}}"));
        ShareReqlistActivity list = d.waitForTop(ShareReqlistActivity.class, 5000);
        ViewGroup rows = list.findViewById(R.id.animrfrecyclerview);
        // The list fills after it opens, so the row is waited for.
        d.waitFor("the request listed", 5000, () -> rows.getChildCount() > 0);
    }

    /**
     * An account without a mobile number (saved as "null") is known to XG by its email, and a clicked
     * XG notification of its lock is stored under the email.
     */
    @Test
    public void emailAccountIsKnownByItsEmail() throws Exception {
        List<String> xgAccounts = new CopyOnWriteArrayList<>();
        // Registered before login, so the account feedback is not missed; it keeps only
        // set-account operations.
        d.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(XGPushBaseReceiver.EXTRA_OPERATION, 0) == XGPushBaseReceiver.OP_SET_ACCOUNT) {
                    xgAccounts.add(intent.getStringExtra(XGPushBaseReceiver.EXTRA_DATA));
                }
            }
        }, new IntentFilter(XGPushBaseReceiver.ACTION_FEEDBACK), Context.RECEIVER_EXPORTED);
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser(null, "i17push@example.com", PASSWORD);
        s.addDevice(u.id, "AA:BB:CC:11:03:02", 2, "Gate 302", null);
        d.loginAs("i17push@example.com", PASSWORD);
        d.waitFor("XG account", 5000, () -> xgAccounts.contains("i17push@example.com"));

        // setPackage limits the broadcast to the app; the activity extra carries the lock's sn
        // with its colons percent-encoded.
        d.app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(d.app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "Alarm Gate302")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "Tamper 2026-12-17 08:00:00")
                .putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, "lockapp://msg?sn=AA%3ABB%3ACC%3A11%3A03%3A02"));
        d.settle();
        List<MsgBean> kept = DBUtils.getAllMsg(d.app, "AA:BB:CC:11:03:02", null);
        // Exactly one message is kept for the lock, and it is filed under the email.
        assertEquals(1, kept.size());
        assertEquals("i17push@example.com", kept.get(0).user);
    }
}
