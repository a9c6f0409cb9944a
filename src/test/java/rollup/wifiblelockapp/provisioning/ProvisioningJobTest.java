package rollup.wifiblelockapp.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaAPActivity;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaEZActivity;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaQRActivity;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaSelectAPActivity;
import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.activity.DeviceGwSearchModeActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.btlock.BindNetworkActivity;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bean.TuyaHjjdDevBean;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class ProvisioningJobTest {
    /**
     * Hotspot set-up from a camera lock's page: the lock opens its hotspot, the phone hands it the
     * home Wi-Fi there, the camera joins a new Tuya home, is renamed after the lock, its picture
     * rotation is kept, the share user
     * and the invited user become members, the server keeps the camera, and the app goes home,
     * where the lock's page knows its camera.
     */
    @Test
    public void hotspotSetUpFromLockPage() throws Exception {
        CameraLock c = new CameraLock("11500000101", "AA:BB:CC:0F:01:01", 0x20000);
        CloudServer.User friend = c.shareWith("11500000102");
        CloudServer.User invited = c.server.addUser("11500000103", null, CameraLock.PASSWORD);
        c.server.addShareRequest(c.device.sn, invited.id);
        c.lock.cameraAngle = 90;
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.rl_distr_network);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
        assertEquals(CameraLock.HOME_WIFI, c.d.text(R.id.et_ssid));
        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        c.d.waitForTop(DeviceConfigTuyaSelectAPActivity.class, 5000);
        c.d.click(R.id.btn_ok);
        c.d.waitFor("Wi-Fi settings", 5000, () -> !c.d.outside.isEmpty());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, c.d.outside.get(0).getAction());
        c.d.click(R.id.btn_determine);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 5000);
        succeeds(c);

        assertEquals(CameraLock.HOME_WIFI, c.lock.wifiSsid);
        assertEquals("secret99", c.lock.wifiPassword);
        DeviceBean camera = TuyaCloud.getDeviceBean(c.lock.tuyaDevId);
        assertEquals(c.device.name, camera.name);
        long home = c.server.tuyaHomeId(c.device.sn);
        assertEquals(c.lock.tuyaDevId, c.server.tuyaDevice(c.device.sn));
        TuyaHjjdDevBean record = null;
        for (TuyaHjjdDevBean b : RunStatus.userInfo.tuyaHjjdDevBeans) {
            record = c.device.sn.equals(b.sn) ? b : record;
        }
        assertEquals(c.lock.tuyaDevId, record.tuyaDevId);
        assertEquals(90, record.angle);
        List<MemberBean> members = c.d.waitFor("members", 5000, () -> {
            List<MemberBean> got = members(home);
            return got.size() == 3 ? got : null;
        });
        assertTrue(isMember(members, friend.tuyaUser, true));
        assertTrue(isMember(members, invited.tuyaUser, false));

        c.d.clickText(c.device.name);
        DeviceDetailActivity page = c.d.waitForTop(DeviceDetailActivity.class, 5000);
        c.d.pass(500);
        assertEquals(View.GONE, page.findViewById(R.id.rl_know).getVisibility());
    }

    /**
     * EZ set-up again from "more settings" of a lock already in a Tuya home: its old camera record
     * is cleared, the lock listens for the phone's broadcast and the new camera lands in the same home.
     */
    @Test
    public void ezSetUpAgainFromMoreSettings() throws Exception {
        CameraLock c = new CameraLock("11500000201", "AA:BB:CC:0F:02:01", 0x20000);
        String old = c.addTuyaHome(null);
        long home = c.server.tuyaHomeId(c.device.sn);
        c.connect();
        c.d.click(R.id.rl_more_set);
        c.d.waitForTop(BtLockSeetingsActivity.class, 5000);
        c.d.click(R.id.rl_wifi_setting);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.rl_wifi_connection);
        c.d.waitForTop(DeviceConfigTuyaEZActivity.class, 10000);
        c.d.waitFor("old record cleared", 5000, () -> c.server.tuyaHomeId(c.device.sn) == 0);
        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 5000);
        succeeds(c);

        assertFalse(old.equals(c.lock.tuyaDevId));
        assertEquals(c.lock.tuyaDevId, c.server.tuyaDevice(c.device.sn));
        assertEquals(home, c.server.tuyaHomeId(c.device.sn));
    }

    /**
     * QR set-up from a T31 lock's page under a gateway: the lock is told of its gateway, the phone
     * shows a QR code the lock's camera reads, and the gateway's record gets the new home too.
     */
    @Test
    public void qrSetUpFromT31PageUnderGateway() throws Exception {
        CameraLock c = new CameraLock("11500000301", "AA:BB:CC:0F:03:01", 0x40000);
        String gw = "AA:BB:CC:0F:03:02";
        c.server.addDevice(c.user.id, gw, 1, "Hall", null);
        c.server.bindToGateway(c.device.sn, gw);
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.rl_wifi_connection);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        DeviceConfigTuyaQRActivity qr = c.d.waitForTop(DeviceConfigTuyaQRActivity.class, 5000);
        ImageView code = qr.findViewById(R.id.image_tuya_qr);
        String shown = c.d.waitFor("QR code", 5000, () -> code.getDrawable() == null ? null : CameraLock.readQr(code));
        c.lock.scanQr(shown);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 5000);
        succeeds(c);

        assertEquals("secret99", c.lock.wifiPassword);
        long home = c.server.tuyaHomeId(c.device.sn);
        assertTrue(home > 0);
        assertEquals(home, c.server.tuyaHomeId(gw));
        assertEquals(c.lock.tuyaDevId, c.server.tuyaDevice(c.device.sn));
    }

    /**
     * Bluetooth set-up right after binding a camera lock: the pairing token goes to the lock over
     * BLE, and its camera comes online by itself while the app waits.
     */
    @Test
    public void bluetoothTokenSetUpAfterBinding() throws Exception {
        CameraLock c = new CameraLock("11500000401", "AA:BB:CC:0F:04:01", 0x1040000, false);
        c.bind("Front cam");
        c.d.waitForTop(BindNetworkActivity.class, 20000);
        c.d.click(R.id.btn_distribution_network);
        c.d.waitForTop(DeviceDistributionNetworkActivity.class, 5000);
        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 10000);
        assertTrue(c.lock.qrcodeUrl.contains("secret99"));
        succeeds(c);

        assertEquals(c.lock.tuyaDevId, c.server.tuyaDevice(c.lock.address));
        assertEquals("Front cam", TuyaCloud.getDeviceBean(c.lock.tuyaDevId).name);
    }

    /** The search screen's success dialog leads to the main screen. */
    private static void succeeds(CameraLock c) throws Exception {
        assertEquals(c.d.app.getString(R.string.network_suc), c.dialogTitle(20000));
        c.d.clickInDialog(R.id.dialog_btn_right);
        c.d.waitForTop(MainFragmentActivity.class, 5000);
    }

    private static List<MemberBean> members(long home) {
        final List<MemberBean> got = new ArrayList<>();
        TuyaCloud.queryMemberList(home, new ITuyaGetMemberListCallback() {
            public void onSuccess(List<MemberBean> list) {
                got.addAll(list);
            }

            public void onError(String code, String error) {
            }
        });
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return got;
    }

    private static boolean isMember(List<MemberBean> members, String account, boolean accepted) {
        for (MemberBean m : members) {
            if (account.equals(m.account) && m.accepted == accepted) {
                return true;
            }
        }
        return false;
    }
}
