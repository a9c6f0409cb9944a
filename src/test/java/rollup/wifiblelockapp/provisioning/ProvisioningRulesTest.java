/*
 * Robolectric tests that drive the app through a camera lock's Wi-Fi set-up screens to check the
 * rules at its edges: a search that times out, retries that give up, refused starts, a missing
 * network, leaving part-way, 2.4 GHz-only networks, scan listeners and the help pages. Every test
 * builds a CameraLock from a phone number, an address and a feature value, connects to reach the
 * lock's page, then clicks through c.d and waits for the expected top activity, dialog or toast
 * before asserting. Server and cloud state are read back through c.server, TuyaCloud and homes(),
 * which idles the main looper before returning what its callback gathered.
 */
package rollup.wifiblelockapp.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.standin.TuyaCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.CommonProblemActivity;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaAPActivity;
import rollup.wifiblelockapp.activity.DeviceConfigTuyaQRActivity;
import rollup.wifiblelockapp.activity.DeviceDistributionNetworkActivity;
import rollup.wifiblelockapp.activity.DeviceFrequencyActivity;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.activity.DeviceGwSearchModeActivity;
import rollup.wifiblelockapp.activity.DeviceHelpTipsActivity;
import rollup.wifiblelockapp.activity.DeviceRouterSettingsActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class ProvisioningRulesTest {
    /** A camera that never comes online: the search screen ends in its failure dialog, back to the lock. */
    @Test
    public void searchTimesOutWhenTheCameraStaysOffline() throws Exception {
        CameraLock c = new CameraLock("11500000501", "AA:BB:CC:0F:05:01", 0x1020000);
        c.lock.wifiResult = 1;
        DeviceDetailActivity page = c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceDistributionNetworkActivity.class, 5000);
        c.d.type(R.id.et_password, "wrong-one");
        c.d.click(R.id.btnSearch);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 10000);
        // On arrival the countdown already reads between 02:50 and 02:59.
        assertTrue(c.d.text(R.id.tv_time).startsWith("02:5"));
        // Lets 101000 ms pass, less than the 02:50 or more still on the countdown, so the failure
        // dialog is expected before the countdown reaches zero.
        c.d.pass(101000);
        assertEquals(c.d.app.getString(R.string.set_wifi_fail), c.dialogTitle(5000));
        c.d.clickInDialog(R.id.dialog_btn_right);
        assertEquals(page, c.d.waitForTop(DeviceDetailActivity.class, 5000));
        // The failed search leaves the lock's camera entry on the server as an empty string.
        assertEquals("", c.server.tuyaDevice(c.device.sn));
    }

    /**
     * A step after activation that keeps failing (the cloud refuses the lock's over-long name as the
     * camera's name) is retried from the share lookup, then given up with the failure dialog.
     */
    @Test
    public void registrationGivesUpAfterItsRetries() throws Exception {
        CameraLock c = new CameraLock("11500001101", "AA:BB:CC:0F:11:01", 0x1020000);
        // The name is the only change from a working set-up, so every retry of the refused step
        // fails the same way.
        c.device.name = "Front door camera lock at the end of the long hallway";
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceDistributionNetworkActivity.class, 5000);
        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        c.d.waitForTop(DeviceGwSearchModeActivity.class, 10000);
        // Each probe lets 500 ms pass before reading the dialog title, so the retries move forward
        // while the wait polls; the first non-null title ends the wait, and 20000 ms bounds it.
        String title = c.d.waitFor("failure dialog", 20000, () -> {
            c.d.pass(500);
            return c.d.dialogTitle();
        });
        assertEquals(c.d.app.getString(R.string.set_wifi_fail), title);
        // The camera still has the name it was activated with, since no rename to the lock's name
        // went through.
        assertTrue(TuyaCloud.getDeviceBean(c.lock.tuyaDevId).name.startsWith("IUPLOCK"));
        assertEquals("", c.server.tuyaDevice(c.device.sn));
    }

    /**
     * A lock that refuses the start (it no longer knows the phone's token): two failures are toasts,
     * the third offers help, which opens the common problems at item 5; no home made for it is left.
     */
    @Test
    public void thirdFailedStartOpensCommonProblemAtItem5() throws Exception {
        CameraLock c = new CameraLock("11500000601", "AA:BB:CC:0F:06:01", 0x20000);
        c.connect();
        // Changed only after connect(), so the app keeps the token it already holds while the lock
        // no longer accepts it, and every start is refused.
        c.lock.token = "000000000000000";
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        for (int i = 0; i < 2; i++) {
            // Clearing the recorded toasts each round makes waitForToast match this attempt's
            // toast, not the one left from the round before.
            ShadowToast.reset();
            c.d.click(R.id.rl_distr_network);
            c.d.waitForToast(R.string.start_wifi_cfg_fail, 5000);
        }
        // The third refused start on the same screen brings a dialog instead of a toast, so the
        // failure count carries across clicks.
        c.d.click(R.id.rl_distr_network);
        assertEquals(c.d.app.getString(R.string.network_startup_timeout), c.dialogTitle(5000));
        c.d.clickInDialog(R.id.dialog_btn_right);
        CommonProblemActivity help = c.d.waitForTop(CommonProblemActivity.class, 5000);
        // Item 5 is expanded and item 1 collapsed, showing the help page opens on item 5 alone.
        assertEquals(View.VISIBLE, help.findViewById(R.id.rl_content_5).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.rl_content_1).getVisibility());
        // Each refused start may have made a Tuya home; the wait passes only once none is left on
        // the account.
        c.d.waitFor("homes dismissed", 5000, () -> homes(c).isEmpty());
    }

    /** Without a network a set-up mode only says so; no waiting dialog is left over the modes. */
    @Test
    public void noNetworkLeavesTheModesFree() throws Exception {
        CameraLock c = new CameraLock("11500001201", "AA:BB:CC:0F:12:01", 0x20000);
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        // Taken away only after the modes screen is up, so it is the click on a mode that meets
        // the missing network.
        shadowOf((ConnectivityManager) c.d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.d.click(R.id.rl_distr_network);
        c.d.waitForToast(R.string.net_unavailable, 5000);
        // Only the toast appears; no dialog remains to block another mode.
        assertNull(c.d.dialog());
    }

    /** Leaving after a start: confirmed, the Tuya home made for it is dismissed and the lock's page is back. */
    @Test
    public void leavingDismissesTheHomeMadeForTheSetUp() throws Exception {
        CameraLock c = new CameraLock("11500000701", "AA:BB:CC:0F:07:01", 0x20000);
        DeviceDetailActivity page = c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.rl_distr_network);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
        // Reaching the hotspot screen has made exactly one Tuya home for this set-up.
        assertEquals(1, homes(c).size());
        // The first back only returns to the modes screen; the second asks whether to leave.
        c.d.click(R.id.btn_back);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.btn_back);
        assertEquals(c.d.app.getString(R.string.is_network_out), c.d.dialogMessage());
        // The right button confirms leaving.
        c.d.clickInDialog(R.id.dialog_btn_right);
        assertEquals(page, c.d.waitForTop(DeviceDetailActivity.class, 5000));
        // The home is dismissed after the lock's page is back, so it is waited for instead of
        // asserted at once.
        c.d.waitFor("home dismissed", 5000, () -> homes(c).isEmpty());
    }

    /**
     * Leaving a new set-up of a lock whose old camera record was already cleared: share users are
     * told (at the clearing and again on leaving), Bluetooth is let go and the app goes home.
     */
    @Test
    public void leavingAfterTheOldRecordWasClearedTellsShareUsersAndGoesHome() throws Exception {
        CameraLock c = new CameraLock("11500000801", "AA:BB:CC:0F:08:01", 0x20000);
        CloudServer.User friend = c.shareWith("11500000802");
        // Gives the lock an existing camera record, so entering set-up from more settings clears
        // it.
        c.addTuyaHome(null);
        LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();
        // The other phone's listener queues each notice on the share user's update topic into told
        // and is closed when the block ends.
        try (OtherPhone friendsPhone = new OtherPhone().listen("app/" + friend.mobile + "/update", told)) {
            c.connect();
            c.d.click(R.id.rl_more_set);
            c.d.waitForTop(BtLockSeetingsActivity.class, 5000);
            c.d.click(R.id.rl_wifi_setting);
            c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
            c.d.click(R.id.rl_distr_network);
            c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
            c.d.waitFor("record cleared", 5000, () -> c.server.tuyaHomeId(c.device.sn) == 0);
            // poll() returns null while the queue is empty, so the wait keeps polling until a
            // notice arrives.
            String notice = c.d.waitFor("share user told", 5000, () -> told.poll());
            assertTrue(notice.contains(c.device.sn));
            c.d.click(R.id.btn_back);
            c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
            c.d.click(R.id.btn_back);
            // Here confirming leaving ends on the main screen, not on the lock's page as in the
            // test above.
            c.d.clickInDialog(R.id.dialog_btn_right);
            c.d.waitForTop(MainFragmentActivity.class, 5000);
            // Bluetooth to the lock is disconnected once the main screen is reached.
            assertEquals(BluetoothLeClass.BLE_STATUS_DISCONNECT, BluetoothLeClass.getInstance().getBleStatus());
            // A second notice naming the lock follows the one sent at the clearing.
            assertTrue(c.d.waitFor("told again", 5000, () -> told.poll()).contains(c.device.sn));
        }
    }

    /** Only 2.4 GHz networks: on a 5 GHz one the search is off with a warning; the scan list offers the 2.4 GHz one. */
    @Test
    public void onlyTwoPointFourGhzNetworksAreOffered() throws Exception {
        CameraLock c = new CameraLock("11500000901", "AA:BB:CC:0F:09:01", 0x1040000);
        // 5180 MHz lies in the 5 GHz band, so the phone starts on a network the lock cannot use.
        c.d.wifiConnected(CameraLock.FAST_WIFI, 5180);
        c.connect();
        c.d.click(R.id.btn_know);
        DeviceDistributionNetworkActivity screen = c.d.waitForTop(DeviceDistributionNetworkActivity.class, 5000);
        c.d.type(R.id.et_password, "secret99");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_network_unavailable).getVisibility());
        // The search stays off even with a password typed.
        assertFalse(screen.btnSearch.isEnabled());

        // The switch button opens the scan list; it should hold only the 2.4 GHz network, with the
        // 5 GHz one filtered out.
        c.d.click(R.id.btn_wifi_switch);
        ListView list = screen.findViewById(R.id.listeview);
        c.d.waitFor("scan list", 5000, () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // Picking row 0 chooses that network; settle() lets the screen update before the checks.
        list.performItemClick(list, 0, 0);
        c.d.settle();
        // Typed again after the pick, so the search button is checked with the new network and a
        // password in place.
        c.d.type(R.id.et_password, "secret99");
        assertEquals(CameraLock.HOME_WIFI, c.d.text(R.id.et_ssid));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_network_unavailable).getVisibility());
        assertTrue(screen.btnSearch.isEnabled());
    }

    /** Scans asked for twice on the Wi-Fi screen: once it is left, it listens for scan results no more. */
    @Test
    public void leftWifiScreenStopsListeningForScans() throws Exception {
        CameraLock c = new CameraLock("11500001301", "AA:BB:CC:0F:13:01", 0x40000);
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        c.d.click(R.id.rl_wifi_connection);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
        // Two scan requests: one from the switch button and one from the manual-input button.
        c.d.click(R.id.btn_wifi_switch);
        c.d.click(R.id.btn_input_wifi);
        c.d.click(R.id.btn_back);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        // A receiver declared inside DeviceConfigTuyaAPActivity has it as its enclosing class;
        // none may still be registered for scan results after the screen is left.
        for (BroadcastReceiver r : shadowOf(c.d.app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
            assertNotEquals(DeviceConfigTuyaAPActivity.class, r.getClass().getEnclosingClass());
        }
    }

    /** The help pages along the way: common problems, router guides, the 2.4 GHz note and the QR tips. */
    @Test
    public void helpPages() throws Exception {
        CameraLock c = new CameraLock("11500001001", "AA:BB:CC:0F:10:01", 0x40000);
        c.connect();
        c.d.click(R.id.btn_know);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);
        // Help from the modes screen opens the common problems on item 5.
        c.d.click(R.id.rl_view_help);
        CommonProblemActivity problems = c.d.waitForTop(CommonProblemActivity.class, 5000);
        assertEquals(View.VISIBLE, problems.findViewById(R.id.rl_content_5).getVisibility());
        c.d.click(R.id.btn_back);
        c.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000);

        c.d.click(R.id.rl_wifi_connection);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 10000);
        c.d.click(R.id.btn_up_router);
        DeviceRouterSettingsActivity router = c.d.waitForTop(DeviceRouterSettingsActivity.class, 5000);
        // The TP-Link guide replaces the router list inside the same screen.
        c.d.click(R.id.btn_router_tp_link);
        assertEquals(View.VISIBLE, router.findViewById(R.id.rl_router_tp_link).getVisibility());
        assertEquals(View.GONE, router.findViewById(R.id.rl_scollview).getVisibility());
        // Back first returns from the guide to the list without leaving the router screen; only a
        // second back closes it.
        c.d.click(R.id.btn_back);
        assertEquals(View.VISIBLE, router.findViewById(R.id.rl_scollview).getVisibility());
        assertEquals(View.GONE, router.findViewById(R.id.rl_router_tp_link).getVisibility());
        assertEquals(router, c.d.top());
        c.d.click(R.id.btn_back);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 5000);
        // The frequency page explains the 2.4 GHz requirement.
        c.d.click(R.id.rl_frequency);
        c.d.waitForTop(DeviceFrequencyActivity.class, 5000);
        c.d.click(R.id.btn_back);
        c.d.waitForTop(DeviceConfigTuyaAPActivity.class, 5000);

        c.d.type(R.id.et_password, "secret99");
        c.d.click(R.id.btnSearch);
        DeviceConfigTuyaQRActivity qr = c.d.waitForTop(DeviceConfigTuyaQRActivity.class, 5000);
        // The QR tips page sits above the QR screen, and back returns to the same QR screen, not a
        // new one.
        c.d.click(R.id.btn_help);
        c.d.waitForTop(DeviceHelpTipsActivity.class, 5000);
        c.d.click(R.id.btn_back);
        assertEquals(qr, c.d.waitForTop(DeviceConfigTuyaQRActivity.class, 5000));
    }

    /** The Tuya homes of the logged-in account. */
    private static List<HomeBean> homes(CameraLock c) {
        // An onError leaves the list empty, which the callers' isEmpty checks read the same as no
        // homes.
        final List<HomeBean> got = new ArrayList<>();
        TuyaCloud.queryHomeList(new ITuyaGetHomeListCallback() {
            public void onSuccess(List<HomeBean> list) {
                got.addAll(list);
            }

            public void onError(String code, String error) {
            }
        });
        // Runs what is queued on the main looper so that a result posted there is in got before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }
}
