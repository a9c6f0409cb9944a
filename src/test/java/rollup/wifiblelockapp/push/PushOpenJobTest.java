package rollup.wifiblelockapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraDoorBellActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class PushOpenJobTest {
    private static final String PASSWORD = "push1234";
    private final AppDriver d;

    public PushOpenJobTest() throws Exception {
        d = new AppDriver();
    }

    /** The app is not running and its login is saved: a vendor notification's message opens its lock after the login. */
    @Test
    public void messageOpensItsLockAfterLogin() throws Exception {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("11700000101", null, PASSWORD);
        s.addDevice(u.id, "AA:BB:CC:11:01:01", 2, "Front 101", null);
        s.addDevice(u.id, "AA:BB:CC:11:01:02", 2, "Back 102", null);
        d.savedLogin("11700000101", PASSWORD);
        vendorClick("{\"sn\":\"AA:BB:CC:11:01:02\"}");
        d.waitForTop(DeviceDetailActivity.class, 20000);
        assertEquals("Back 102", d.text(R.id.tv_title));
        assertTrue(RunStatus.isLoginStatus);
        d.click(R.id.btn_back);
        assertTrue(d.top() instanceof MainFragmentActivity);
    }

    /** Logged in with the app in front: a camera lock's doorbell message opens the lock's page, which replays the call. */
    @Test
    public void doorbellMessageReplaysTheCall() throws Exception {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("11700000102", null, PASSWORD);
        s.addDevice(u.id, "AA:BB:CC:11:01:03", 2, "Camera 103", null).feature = 0x40000;
        String devId = BoundLock.tuyaCamera(d, u, "AA:BB:CC:11:01:03", "AA:BB:CC:11:01:03");
        d.loginAs("11700000102", PASSWORD);
        long ts = System.currentTimeMillis();
        vendorClick("{\"devId\":\"" + devId + "\",\"msgId\":\"m11701\",\"type\":\"doorlock\",\"ts\":" + ts + "}");
        d.waitForTop(TuyaT31DeviceDetailActivity.class, 5000);
        TuyaCameraDoorBellActivity call = d.waitForTop(TuyaCameraDoorBellActivity.class, 5000);
        assertEquals("m11701", call.getIntent().getStringExtra("msgid"));
        assertEquals(devId, TuyaCloud.getCall("m11701").getDevId());
    }

    /**
     * Logged in but left in the background: the message is kept through a new login and opened on the
     * main screen, which first closes what was open above it; a message naming nothing known opens nothing.
     */
    @Test
    public void inBackgroundOpensAfterNewLoginAndIgnoresUnknown() throws Exception {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("11700000103", null, PASSWORD);
        s.addDevice(u.id, "AA:BB:CC:11:01:04", 2, "Front 104", null);
        s.addDevice(u.id, "AA:BB:CC:11:01:05", 2, "Back 105", null);
        d.loginAs("11700000103", PASSWORD);
        vendorClick("{\"sn\":\"AA:BB:CC:11:01:04\"}");
        Activity first = d.waitForTop(DeviceDetailActivity.class, 5000);
        d.home();
        d.waitFor("app in background", 5000, () -> RunStatus.isBackRunning);
        vendorClick("{\"sn\":\"AA:BB:CC:11:01:05\"}");
        d.waitFor("the other lock", 20000, () -> d.top() instanceof DeviceDetailActivity && d.top() != first);
        assertEquals("Back 105", d.text(R.id.tv_title));
        assertTrue(first.isDestroyed());
        d.click(R.id.btn_back);
        d.waitForTop(MainFragmentActivity.class, 10000);

        for (String payload : new String[]{"not json", "{\"sn\":\"AA:BB:CC:11:09:99\"}"}) {
            vendorClick(payload);
            d.waitForTop(MainFragmentActivity.class, 5000);
        }
    }

    /** The vendor's push service opens the app's launcher with the message in the "custom" extra. */
    private Activity vendorClick(String payload) {
        Intent i = d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("custom", payload);
        d.app.startActivity(i);
        return d.settle();
    }
}
