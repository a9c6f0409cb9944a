package rollup.wifiblelockapp.locksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tuya.smart.standin.TuyaCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.btlock.BindActivity;
import rollup.wifiblelockapp.activity.btlock.LockSettingsActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LockSettingsJobTest {
    /**
     * Device info shows the firmware the lock reports and a new name is saved on the server; the
     * share entry lists the users the lock is shared with.
     */
    @Test
    public void deviceInfoRenameAndShareEntry() throws Exception {
        BoundLock b = new BoundLock("11100000001", "AA:BB:CC:0B:01:01", 0);
        b.shareWith("11100000011");
        b.lock.firmware = "V2.3.4";
        b.lock.moduleVersion = "M1.1";
        b.connect();
        b.d.click(R.id.btn_setttings);
        b.d.waitForTop(LockSettingsActivity.class, 5000);
        b.d.click(R.id.rl_device_info);
        BindActivity bind = b.d.waitForTop(BindActivity.class, 5000);
        TextView version = bind.findViewById(R.id.tv_version);
        b.d.waitFor("version", 5000, () -> version.getText().toString().contains("V2.3.4"));
        assertTrue(version.getText().toString().contains("M1.1"));
        b.d.type(R.id.et_name, "Front gate");
        b.d.click(R.id.btn_ok);
        b.d.waitForTop(LockSettingsActivity.class, 5000);
        assertEquals("Front gate", b.server.device(b.device.sn).name);

        b.d.click(R.id.rl_share);
        ShareListActivity list = b.d.waitForTop(ShareListActivity.class, 5000);
        b.d.waitFor("share user", 5000, () -> b.d.shows(list.getString(R.string.share_user_device) + "11100000011"));
    }

    /** A user the lock is shared with has no share entry, and deleting removes only their share. */
    @Test
    public void sharedLockDeleteLeavesOwnersLock() throws Exception {
        BoundLock b = new BoundLock("11100000004", "AA:BB:CC:0B:04:01", 0);
        b.viewer = b.shareWith("11100000005");
        b.open();
        b.d.click(R.id.btn_setttings);
        LockSettingsActivity settings = b.d.waitForTop(LockSettingsActivity.class, 5000);
        assertEquals(View.GONE, settings.findViewById(R.id.rl_share).getVisibility());
        b.d.click(R.id.btn_delete);
        b.d.clickInDialog(R.id.dialog_btn_right);
        b.d.waitForTop(MainFragmentActivity.class, 10000);
        assertEquals(b.user.id, b.server.device(b.device.sn).owner);
        for (UserDevice dev : RunStatus.userInfo.devices) {
            assertNotEquals(b.device.sn, dev.getAddr());
        }
    }

    /** Without a gateway there is no sound entry; when the server refuses the unbind, the error is shown and the lock stays. */
    @Test
    public void refusedUnbindKeepsLock() throws Exception {
        BoundLock b = new BoundLock("11100000006", "AA:BB:CC:0B:06:01", 0);
        b.open();
        b.d.click(R.id.btn_setttings);
        LockSettingsActivity settings = b.d.waitForTop(LockSettingsActivity.class, 5000);
        assertEquals(View.GONE, settings.findViewById(R.id.rl_sound).getVisibility());
        b.device.owner = b.server.addUser("11100000007", null, "pass7777").id;
        b.d.click(R.id.btn_delete);
        b.d.clickInDialog(R.id.dialog_btn_right);
        b.d.waitFor("error", 5000, () -> settings.getString(R.string.err_http_other, CloudServer.NOT_OWNER).equals(b.d.toast()));
        assertSame(settings, b.d.top());
        assertNotNull(b.server.device(b.device.sn));
    }

    /**
     * A camera lock on a gateway: device info shows its Tuya module firmware, and a new name goes to
     * Tuya and to the server. Deleting it unbinds
     * it, dismisses the Tuya home it was last in, resets the gateway's home on the server, tells the
     * users it was shared with and goes back to the main screen without it.
     */
    @Test
    public void cameraLockInfoThenDelete() throws Exception {
        BoundLock b = new BoundLock("11100000002", "AA:BB:CC:0B:02:01", 0x20000);
        b.addGateway("AA:BB:CC:0B:02:02");
        String devId = b.addTuyaHome("AA:BB:CC:0B:02:02");
        TuyaCloud.setFirmware(devId, "2.1.0");
        b.shareWith("11100000003");
        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        OtherPhone friendPhone = new OtherPhone().listen("app/11100000003/unbind", notices);
        b.open();
        b.d.click(R.id.btn_setttings);
        b.d.waitForTop(LockSettingsActivity.class, 5000);
        b.d.click(R.id.rl_device_info);
        BindActivity bind = b.d.waitForTop(BindActivity.class, 5000);
        assertEquals(devId, ((TextView) bind.findViewById(R.id.tv_tuya_device_id)).getText().toString());
        TextView module = bind.findViewById(R.id.tv_tuya_networking_module);
        b.d.waitFor("module firmware", 5000, () -> "V2.1.0".equals(module.getText().toString()));
        b.d.type(R.id.et_name, "Garden gate");
        b.d.click(R.id.btn_ok);
        b.d.waitForTop(LockSettingsActivity.class, 5000);
        assertEquals("Garden gate", TuyaCloud.getDeviceBean(devId).getName());
        assertEquals("Garden gate", b.server.device(b.device.sn).name);

        b.d.click(R.id.btn_delete);
        b.d.clickInDialog(R.id.dialog_btn_right);
        b.d.waitForTop(MainFragmentActivity.class, 10000);
        assertNull(b.server.device(b.device.sn));
        assertEquals(0, b.server.tuyaHomeId("AA:BB:CC:0B:02:02"));
        assertNull(TuyaCloud.getDeviceBean(devId));
        JSONObject notice = new JSONObject(notices.poll(5, TimeUnit.SECONDS));
        assertEquals(b.device.sn, notice.getString("sn"));
        assertEquals("unbind", notice.getString("action"));
        for (UserDevice dev : RunStatus.userInfo.devices) {
            assertNotEquals(b.device.sn, dev.getAddr());
        }
        friendPhone.close();
    }
}
