/*
 * Drives the doorbell call flow of a T31 camera lock from ring to hang-up. Each test calls
 * loggedIn to build the shared lock c and log in, then rings through TuyaCloud and acts on
 * TuyaCameraDoorBellActivity through the driver in c.d. Results are read from three places: the
 * call model TuyaCloud keeps for each call id, the lock's locked flag, and the activity on top.
 * Because c is replaced by loggedIn, every test calls it before it touches c.
 */
package rollup.wifiblelockapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaCameraDoorBellActivity;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class DoorbellJobTest {
    private CameraLock c;

    /**
     * Replaces c with a fresh lock for this mobile and MAC, has the lock advertise, then logs in
     * with the shared CameraLock.PASSWORD. Each test passes its own mobile and MAC, so the four
     * tests never share an account or a device.
     */
    private void loggedIn(String mobile, String mac) throws Exception {
        c = new CameraLock(mobile, mac, CameraLock.T31);
        CameraDoorbellManager.getInstance().resetReceiveStatus(); // no call of an earlier app is shown
        c.lock.advertise();
        c.d.loginAs(c.user.mobile, CameraLock.PASSWORD);
    }

    /** The doorbell rings: the call screen answers, shows the camera, unlocks and hangs up. */
    @Test
    public void answerAndUnlock() throws Exception {
        loggedIn("16000000201", "AA:BB:CC:10:02:01");
        // The returned call id is what TuyaCloud.getCall later resolves to this call's model.
        String call = TuyaCloud.ringDoorbell(c.tuyaDevId);
        TuyaCameraDoorBellActivity bell = c.d.waitForTop(TuyaCameraDoorBellActivity.class, 5000);
        c.d.click(R.id.btn_accept);
        // The answer is checked in the cloud's record of the call right after the click, so
        // accepting must reach TuyaCloud without any wait.
        assertTrue(TuyaCloud.getCall(call).isAnsweredBySelf());
        // The unlock button is already visible once the call is accepted, before the camera
        // picture is checked.
        assertEquals(View.VISIBLE, bell.findViewById(R.id.lock_yes).getVisibility());
        // The camera counts as shown only once both rl_mantle and img_video are GONE.
        c.d.waitFor("camera shown", 5000, () -> bell.findViewById(R.id.rl_mantle).getVisibility() == View.GONE
                && bell.findViewById(R.id.img_video).getVisibility() == View.GONE);

        // performLongClick returns true only when a long-click listener handled it, so this also
        // proves the unlock hangs on a long press.
        assertTrue(bell.findViewById(R.id.lock_yes).performLongClick());
        c.d.waitForToast(R.string.unlock_suc, 5000);
        assertFalse(c.lock.locked);

        c.d.click(R.id.btn_refuse); // now reads "hang up"
        c.d.waitForTop(MainFragmentActivity.class, 3000);
        // Hanging up must be recorded on the call in the cloud, not only close the screen.
        assertTrue(TuyaCloud.getCall(call).hungUp);
    }

    /** HD chosen while the call is in HD: the label and the stream stay HD. */
    @Test
    public void highClarityChosenFirst() throws Exception {
        loggedIn("16000000204", "AA:BB:CC:10:02:04");
        TuyaCloud.ringDoorbell(c.tuyaDevId);
        TuyaCameraDoorBellActivity bell = c.d.waitForTop(TuyaCameraDoorBellActivity.class, 5000);
        c.d.click(R.id.btn_accept);
        // The HD button is pressed only after the picture is up, which is the case this test
        // covers.
        c.d.waitFor("camera shown", 5000, () -> bell.findViewById(R.id.rl_mantle).getVisibility() == View.GONE);
        c.d.click(R.id.btn_high);
        c.d.pass(500);
        assertEquals(c.d.app.getString(R.string.hd_good), ((Button) bell.findViewById(R.id.setting_hd_btn)).getText().toString());
        // The label alone could change while the stream does not, so the private videoClarity
        // field is read too and must still be 4.
        assertEquals(4, (int) ReflectionHelpers.getField(bell, "videoClarity"));
    }

    /** Refused from the call screen; a call while the app is in the background is refused unseen. */
    @Test
    public void refusedCalls() throws Exception {
        loggedIn("16000000202", "AA:BB:CC:10:02:02");
        String call = TuyaCloud.ringDoorbell(c.tuyaDevId);
        c.d.waitForTop(TuyaCameraDoorBellActivity.class, 5000);
        c.d.click(R.id.btn_refuse);
        c.d.waitForTop(MainFragmentActivity.class, 3000);
        TYDoorBellCallModel m = TuyaCloud.getCall(call);
        // A refusal shows in the cloud as a canceled call that was never answered by this phone.
        assertTrue(m.isCanceled());
        assertFalse(m.isAnsweredBySelf());

        c.d.home();
        // The second ring is sent only after RunStatus.isBackRunning is set, because the test
        // expects the app, once it sees itself in the background, to refuse the call without
        // showing it.
        c.d.waitFor("app in background", 5000, () -> rollup.wifiblelockapp.config.RunStatus.isBackRunning);
        String second = TuyaCloud.ringDoorbell(c.tuyaDevId);
        c.d.waitFor("call refused", 3000, () -> TuyaCloud.getCall(second).isCanceled());
        // Coming back must land on the main screen, which shows that no call screen was opened for
        // the background ring.
        assertTrue(c.d.returnToApp() instanceof MainFragmentActivity);
    }

    /** A second ring while a call shows opens no second call screen; the doorbell gives up: it closes. */
    @Test
    public void callCanceledByDoorbell() throws Exception {
        loggedIn("16000000203", "AA:BB:CC:10:02:03");
        String call = TuyaCloud.ringDoorbell(c.tuyaDevId);
        assertNotNull(c.d.waitForTop(TuyaCameraDoorBellActivity.class, 5000));
        // The second ring arrives while the first call screen is still on top. Only one screen may
        // result.
        TuyaCloud.ringDoorbell(c.tuyaDevId);
        c.d.pass(500);
        // The first call is canceled by its id, and the open screen must close back to
        // MainFragmentActivity.
        TuyaCloud.cancelDoorbell(call);
        c.d.waitForTop(MainFragmentActivity.class, 3000);
    }
}
