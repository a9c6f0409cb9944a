package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaCameraActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaCameraPanelActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class WbruCameraJobTest {
    private CameraLock c;

    /** Woken through the gateway: live view, then a long press unlocks. */
    @Test
    public void liveViewThroughGateway() throws Exception {
        c = new CameraLock("16000000301", "AA:BB:CC:10:03:01", CameraLock.WBRU);
        c.addGateway("GW:16:03:01:00:01");
        assertTrue(c.open() instanceof TuyaWbruDeviceDetailActivity);
        TuyaCameraActivity cam = c.liveView(TuyaCameraActivity.class);
        assertTrue(c.lock.cameraWakes > 0);

        assertTrue(cam.findViewById(R.id.imgview_unlock).performLongClick());
        c.d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(c.lock.locked);
    }

    /** A clip still recording when the user leaves the live view is finished and kept with the lock's media. */
    @Test
    public void recordingKeptOnLeaving() throws Exception {
        c = new CameraLock("16000000306", "AA:BB:CC:10:03:06", CameraLock.WBRU);
        c.addGateway("GW:16:03:06:00:01");
        c.open();
        c.liveView(TuyaCameraActivity.class);
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording, 3000);
        c.d.click(com.tuya.sdk.log.R.id.btn_back);
        c.d.waitForTop(TuyaWbruDeviceDetailActivity.class, 3000);
        c.d.settle();
        assertEquals(1, DBUtils.getTuyaMedias(c.d.app, c.device.sn.replace(":", "")).size());
    }

    /** A visitor asks for a remote unlock: the panel shows the camera and a slide to the right opens. */
    @Test
    public void visitorLetIn() throws Exception {
        TuyaCameraPanelActivity panel = visitorAtDoor("16000000302", "AA:BB:CC:10:03:02");
        c.d.click(R.id.btn_yes_go_video);
        c.d.waitFor("camera shown", 5000, () -> panel.findViewById(R.id.gl_1).getVisibility() == View.VISIBLE);
        slide(panel, 91);
        c.d.waitForToast(R.string.unlock_suc, 5000);
        c.d.waitForTop(TuyaWbruDeviceDetailActivity.class, 3000);
        assertFalse(c.lock.locked);
    }

    /** A slide to the left turns the visitor away: the lock stays locked and the panel closes. */
    @Test
    public void visitorTurnedAway() throws Exception {
        TuyaCameraPanelActivity panel = visitorAtDoor("16000000303", "AA:BB:CC:10:03:03");
        TuyaCloud.takeCommands(c.tuyaDevId);
        slide(panel, 9);
        c.d.waitForTop(TuyaWbruDeviceDetailActivity.class, 3000);
        c.d.waitFor("refusal sent", 3000, () -> TuyaCloud.takeCommands(c.tuyaDevId).contains("refuse"));
        assertTrue(c.lock.locked);
    }

    /** A slide that stops short springs back to the middle, and the next slide to the left still turns the visitor away. */
    @Test
    public void visitorTurnedAwayAfterShortSlide() throws Exception {
        TuyaCameraPanelActivity panel = visitorAtDoor("16000000305", "AA:BB:CC:10:03:05");
        TuyaCloud.takeCommands(c.tuyaDevId);
        slide(panel, 80);
        SeekBar bar = panel.findViewById(R.id.seekbar_lock);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        slide(panel, 9);
        c.d.waitForTop(TuyaWbruDeviceDetailActivity.class, 3000);
        c.d.waitFor("refusal sent", 3000, () -> TuyaCloud.takeCommands(c.tuyaDevId).contains("refuse"));
        assertTrue(c.lock.locked);
    }

    /** Nobody answers the visitor: the panel closes by itself when its time is up, sending nothing. */
    @Test
    public void visitorUnanswered() throws Exception {
        visitorAtDoor("16000000304", "AA:BB:CC:10:03:04");
        TuyaCloud.takeCommands(c.tuyaDevId);
        c.d.pass(59000);
        assertTrue(c.d.top() instanceof TuyaCameraPanelActivity);
        c.d.pass(2000);
        assertTrue(c.d.top() instanceof TuyaWbruDeviceDetailActivity);
        assertTrue(TuyaCloud.takeCommands(c.tuyaDevId).isEmpty());
    }

    /** Opens the page of a new WBRU lock, then a visitor asks to be let in; returns the panel that pops up. */
    private TuyaCameraPanelActivity visitorAtDoor(String mobile, String mac) throws Exception {
        c = new CameraLock(mobile, mac, CameraLock.WBRU);
        c.open();
        c.d.pass(500);
        c.lock.visitorAsksToEnter();
        return c.d.waitForTop(TuyaCameraPanelActivity.class, 5000);
    }

    /** Drags the panel's slider from the middle to this end, as a finger does, in small steps. */
    private void slide(TuyaCameraPanelActivity panel, int to) {
        SeekBar bar = panel.findViewById(R.id.seekbar_lock);
        int step = to > bar.getProgress() ? 5 : -5;
        for (int p = bar.getProgress(); (step > 0 ? p < to : p > to); p += step) {
            bar.setProgress(step > 0 ? Math.min(p + step, to) : Math.max(p + step, to));
        }
        c.d.settle();
    }
}
