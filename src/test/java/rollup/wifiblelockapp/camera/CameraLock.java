package rollup.wifiblelockapp.camera;

import android.app.Activity;

import com.tuya.smart.standin.TuyaCloud;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one camera lock in range whose camera module has joined the account's Tuya
 * home (as after the lock's network set-up). open() logs in from the launcher and opens its row.
 */
final class CameraLock extends BoundLock {
    static final int T31 = ConstantValue.FEATURE_TUYA_T31 | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_WIFI | 1;
    static final int WBRU = ConstantValue.FEATURE_TUYA_WBRU | ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_WIFI | 1;
    final String tuyaDevId;
    final long homeId;

    CameraLock(String mobile, String mac, int feature) throws Exception {
        super(new AppDriver(), mobile, mac, "Cam " + mac.substring(12), feature);
        tuyaDevId = addTuyaHome(null);
        homeId = server.tuyaHomeId(device.sn);
        lock.tuyaDevId = tuyaDevId;
        TuyaCloud.setLowPower(tuyaDevId, true);
    }

    /** From the lock's page, opens the live view on this screen; returns once it shows a picture. */
    <A extends Activity> A liveView(Class<A> screen) throws Exception {
        d.click(R.id.rl_tuya_video);
        A cam = d.waitForTop(screen, 5000);
        d.waitFor("live view", 10000, () -> cam.findViewById(R.id.rl_pic).isEnabled());
        return cam;
    }
}
