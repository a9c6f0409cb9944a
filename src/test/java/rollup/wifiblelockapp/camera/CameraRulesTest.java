package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraT31Activity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class CameraRulesTest {
    private CameraLock c;

    /** A Tuya home that is gone: the server forgets the lock's Tuya side and the page offers the network set-up. */
    @Test
    public void tuyaHomeGone() throws Exception {
        c = new CameraLock("16000000601", "AA:BB:CC:10:06:01", CameraLock.T31);
        c.server.setExtra(c.device.sn, c.tuyaDevId, c.homeId + 1000, 0);
        TuyaT31DeviceDetailActivity page = (TuyaT31DeviceDetailActivity) c.open();
        c.d.waitFor("Tuya side forgotten", 5000, () -> c.server.tuyaHomeId(c.device.sn) == 0
                && c.d.shows(c.d.app.getString(R.string.distribution_network)));
        assertFalse(page.findViewById(R.id.rl_tuya_video).isEnabled());
    }

    /** Neither Bluetooth nor a gateway: the page unlocks through the cloud once the camera is awake. */
    @Test
    public void pageUnlocksThroughCloud() throws Exception {
        c = new CameraLock("16000000602", "AA:BB:CC:10:06:02", CameraLock.T31);
        TuyaT31DeviceDetailActivity page = (TuyaT31DeviceDetailActivity) c.open();
        c.d.waitFor("camera awake", 5000, () -> page.findViewById(R.id.rl_tuya_video).isEnabled());
        TuyaCloud.takeCommands(c.tuyaDevId);
        assertTrue(page.findViewById(R.id.iv_unlock).performLongClick());
        c.d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(c.lock.locked);
        assertEquals("[unlock]", TuyaCloud.takeCommands(c.tuyaDevId).toString());
    }

    /** The camera goes offline: the remote unlock is sent twice, then the cloud's error is shown. */
    @Test
    public void unlockFailsOffline() throws Exception {
        c = new CameraLock("16000000603", "AA:BB:CC:10:06:03", CameraLock.T31);
        c.open();
        TuyaCameraT31Activity cam = c.liveView(TuyaCameraT31Activity.class);
        TuyaCloud.setOnline(c.tuyaDevId, false);
        assertTrue(cam.findViewById(R.id.imgview_unlock).performLongClick());
        c.d.waitFor("error shown", 5000, () -> "device offline".equals(c.d.toast()));
        assertTrue(c.lock.locked);
    }

    /** A live view lasts 300 s: 30 s before the end it asks whether to go on, and ends when not answered. */
    @Test
    public void liveViewEndsUnanswered() throws Exception {
        c = new CameraLock("16000000605", "AA:BB:CC:10:06:05", CameraLock.T31);
        c.open();
        TuyaCameraT31Activity cam = c.liveView(TuyaCameraT31Activity.class);
        c.d.pass(265000);
        assertEquals(android.view.View.GONE, cam.findViewById(R.id.rl_tpic_dormancy).getVisibility());
        c.d.pass(6000);
        assertEquals(android.view.View.VISIBLE, cam.findViewById(R.id.rl_tpic_dormancy).getVisibility());
        c.d.pass(11000);
        assertTrue(c.d.top() instanceof TuyaT31DeviceDetailActivity);
    }

    /** Woken through a gateway whose lock is busy: the live view ends with the gateway's answer. */
    @Test
    public void gatewayLockBusy() throws Exception {
        c = new CameraLock("16000000604", "AA:BB:CC:10:06:04", CameraLock.T31);
        c.addGateway("GW:16:06:04:00:01");
        StandIns.gateway("GW:16:06:04:00:01").setLockBusy(c.device.sn, true);
        c.open();
        c.d.click(R.id.rl_tuya_video);
        c.d.waitForTop(TuyaCameraT31Activity.class, 5000);
        c.d.waitForToast(R.string.device_fail_connect, 5000);
        c.d.waitForTop(TuyaT31DeviceDetailActivity.class, 3000);
        assertEquals(0, c.lock.cameraWakes);
    }
}
