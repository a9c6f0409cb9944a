/*
 * Exercises the T31 camera's live view opened from the lock's detail page. The first test connects
 * over Bluetooth, opens TuyaCameraT31Activity, and then works its talk, mute, clarity, snapshot,
 * recording and unlock controls, checking each toast and the media rows DBUtils stores. The second
 * test checks that a clip being recorded when the app goes home is still saved. Both tests look up
 * media by the lock's serial with its colons removed.
 */
package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraT31Activity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class T31CameraJobTest {
    private CameraLock c;

    /** Woken over Bluetooth: live view, talk, mute, clarity, snapshot and recording kept, unlock. */
    @Test
    public void liveViewOverBle() throws Exception {
        c = new CameraLock("16000000101", "AA:BB:CC:10:01:01", CameraLock.T31);
        assertTrue(c.open() instanceof TuyaT31DeviceDetailActivity);
        // Connecting from the page first means that opening the live view wakes the camera over
        // Bluetooth.
        c.connectFromPage();
        // The baseline is taken after connecting, so a wake caused by the connect itself cannot
        // satisfy the check below.
        int wakes = c.lock.cameraWakes;
        TuyaCameraT31Activity cam = c.liveView(TuyaCameraT31Activity.class);
        c.d.waitFor("camera woken over Bluetooth", 5000, () -> c.lock.cameraWakes > wakes);

        c.d.click(R.id.rl_speak);
        c.d.waitForToast(R.string.microphone_suc, 3000);
        c.d.click(R.id.rl_voice);
        c.d.waitForToast(R.string.voice_suc, 3000);
        c.d.click(R.id.btn_video_quality);
        c.d.click(R.id.btn_standard);
        // Choosing standard quality must change the quality button's own label to video_normal.
        assertEquals(c.d.app.getString(R.string.video_normal), ((Button) cam.findViewById(R.id.btn_video_quality)).getText().toString());

        // Media rows are keyed by the serial without colons, so the lookup key is derived the same
        // way.
        String sn = c.device.sn.replace(":", "");
        c.d.click(R.id.rl_pic);
        c.d.waitForToast(R.string.photograph_suc, 3000);
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording, 3000);
        AppDriver.passTimeGuard(TuyaCameraT31Activity.class, cam, "lastOptTimestamps"); // 4 s between record taps
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording_suc, 3000);
        List<TuyaMediaBean> media = DBUtils.getTuyaMedias(c.d.app, sn);
        // Two rows are expected: the snapshot and the finished clip. Each must carry the lock's
        // Tuya device id and point at a file that is not empty.
        assertEquals(2, media.size());
        for (TuyaMediaBean m : media) {
            assertEquals(c.tuyaDevId, m.tuyaDevId);
            assertTrue(m.path, new File(m.path).length() > 0);
        }

        // The lock is checked as locked first, so the unlock's effect below is plain to see.
        assertTrue(c.lock.locked);
        assertTrue(cam.findViewById(R.id.imgview_unlock).performLongClick());
        c.d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(c.lock.locked);
    }

    /** Home pressed while recording: the clip is finished and kept in the media list. */
    @Test
    public void recordingKeptOnHome() throws Exception {
        c = new CameraLock("16000000102", "AA:BB:CC:10:01:02", CameraLock.T31);
        c.open();
        c.liveView(TuyaCameraT31Activity.class);
        c.d.click(R.id.rl_video);
        c.d.waitForToast(R.string.video_record_recording, 3000);
        // Going home while the clip is still recording is the case under test. No stop tap is
        // sent.
        c.d.home();
        String sn = c.device.sn.replace(":", "");
        // An empty list is turned into null so the wait goes on until a row exists. The list it
        // yields is then checked.
        List<TuyaMediaBean> media = c.d.waitFor("the clip kept", 5000, () -> {
            List<TuyaMediaBean> kept = DBUtils.getTuyaMedias(c.d.app, sn);
            return kept.isEmpty() ? null : kept;
        });
        // Exactly one clip is kept, and its file has content.
        assertEquals(1, media.size());
        assertTrue(media.get(0).path, new File(media.get(0).path).length() > 0);
    }
}
