/*
 * Drives the main screen's device list through a logged-in session against the test cloud server.
 * Each test seeds an account's devices, logs in with its own AppDriver, then reads the list
 * through Screen's helpers, which wait until an expected text shows. The tests cover the rows and
 * their online text, pull-to-refresh with and without network, which detail screen each row opens,
 * and how the add buttons handle Bluetooth permissions. assertOpens taps one row, checks the
 * screen and the device position it was handed, and goes back so the next row can be tapped.
 */
package rollup.wifiblelockapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.listVewutils.MyListView;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class DeviceListTest {
    /**
     * These permissions are denied before an add button is tapped, so the add flow has to pass
     * through the permission request.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The list shows the account's devices and their online state, refreshes on a pull, and opens each row's screen. */
    @Test
    public void listRefreshAndOpen() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000101", null, "pass1234");
        // Type 1 devices open the gateway screen and type 2 the lock screen, as the assertOpens
        // calls at the end of the test check.
        s.addDevice(u.id, "AA:BB:CC:08:01:10", 1, "Hall gw", null);
        s.addDevice(u.id, "AA:BB:CC:08:01:01", 2, "Porch", null);
        // Porch is bound to the gateway, and the expected rows below put an "Online" text right
        // after it, while the unbound locks show none.
        s.bindToGateway("AA:BB:CC:08:01:01", "AA:BB:CC:08:01:10");
        s.addDevice(u.id, "AA:BB:CC:08:01:02", 2, "Back door", null);
        // The feature value decides the detail screen: 0x40000 must open the T31 screen and
        // 0x20000 the Wbru screen.
        s.addDevice(u.id, "AA:BB:CC:08:01:03", 2, "Camera door", null).feature = 0x40000;
        s.addDevice(u.id, "AA:BB:CC:08:01:04", 2, "Video door", null).feature = 0x20000;
        MainFragmentActivity main = d.loginAs("18000000101", "pass1234");

        List<String> rows = Screen.listShowing(d, "Online");
        // Rows keep the order in which the devices were added; only the first six texts are
        // compared, since more text may follow them.
        assertEquals(List.of("Hall gw", "Porch", "Online", "Back door", "Camera door", "Video door"), rows.subList(0, 6));

        // Taking Porch offline at its gateway must turn its row to "Offline" without any pull.
        StandIns.gateway("AA:BB:CC:08:01:10").setLockOnline("AA:BB:CC:08:01:01", false);
        Screen.listShowing(d, "Offline");
        // Garage is added only on the server, so it can appear in the list only through the pull
        // below.
        s.addDevice(u.id, "AA:BB:CC:08:01:05", 2, "Garage", null);
        MyListView list = main.findViewById(R.id.listview);
        Screen.pullDown(d, list);
        // A negative top padding on the first child means the pull header has folded away, so the
        // refresh has finished.
        d.waitFor("pull header closed", 5000, () -> list.getChildAt(0).getPaddingTop() < 0);
        // Scrolling far down lays out the new last row so its text can be read; scrolling back up
        // puts the rows tapped below on screen.
        list.scrollListBy(10000);
        Screen.listShowing(d, "Garage");
        list.scrollListBy(-10000);
        d.settle();

        assertOpens(d, "Hall gw", GateWayDetailActivity.class);
        Activity porch = assertOpens(d, "Porch", DeviceDetailActivity.class);
        // gw_pos must index Porch's gateway in the loaded device list.
        assertEquals("Hall gw", RunStatus.userInfo.devices.get(porch.getIntent().getIntExtra("gw_pos", -1)).getName());
        assertOpens(d, "Back door", DeviceDetailActivity.class);
        assertOpens(d, "Camera door", TuyaT31DeviceDetailActivity.class);
        assertOpens(d, "Video door", TuyaWbruDeviceDetailActivity.class);

        // Because the permissions start denied, this tap has to go through the permission request
        // before SelectAddDevice can be on top.
        shadowOf(d.app).denyPermissions(BLE);
        d.click(R.id.iv_add);
        assertTrue(d.top() instanceof SelectAddDevice);
    }

    /**
     * Taps a row by its text and asserts the top activity has the given class. Gateways receive
     * their list index as "position" and locks as "lock_pos"; when the extra is absent, the
     * default -2 comes back and the name check is skipped. Going back and settling puts the list
     * on top again for the next tap, and the opened activity is returned so callers can read its
     * intent.
     */
    private static Activity assertOpens(AppDriver d, String row, Class<? extends Activity> screen) {
        d.clickText(row);
        Activity opened = d.top();
        assertTrue(row + " opened " + opened, screen.isInstance(opened));
        int pos = opened.getIntent().getIntExtra(screen == GateWayDetailActivity.class ? "position" : "lock_pos", -2);
        if (pos != -2) {
            assertEquals(row, RunStatus.userInfo.devices.get(pos).getName());
        }
        opened.onBackPressed();
        d.settle();
        return opened;
    }

    /** An account without devices sees the empty page; adding waits for the Bluetooth permissions. */
    @Test
    public void addDeviceNeedsBluetoothPermissions() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("18000000102", null, "pass1234");
        MainFragmentActivity main = d.loginAs("18000000102", "pass1234");
        // With no devices, the empty page replaces the list, and the list must be gone rather than
        // merely empty.
        d.waitFor("empty page", 5000, () -> main.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.listview).getVisibility());

        shadowOf(d.app).denyPermissions(BLE);
        // With allowPermissions off, the request is turned down, so the tap stays on the main
        // screen and shows the no-permission toast; turning it on lets the same tap reach
        // SelectAddDevice.
        d.allowPermissions = false;
        d.click(R.id.rl_add_device);
        assertTrue(d.top() instanceof MainFragmentActivity);
        assertEquals(main.getString(R.string.no_permisonions), d.toast());

        d.allowPermissions = true;
        d.click(R.id.rl_add_device);
        assertTrue(d.top() instanceof SelectAddDevice);
    }

    /** A gateway that loses power takes its locks offline; a pull without network keeps the list and says so. */
    @Test
    public void offlineGatewayAndNoNetwork() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000103", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:08:01:30", 1, "Shed gw", null);
        s.addDevice(u.id, "AA:BB:CC:08:01:31", 2, "Shed", null);
        s.bindToGateway("AA:BB:CC:08:01:31", "AA:BB:CC:08:01:30");
        MainFragmentActivity main = d.loginAs("18000000103", "pass1234");
        Screen.listShowing(d, "Online");

        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:08:01:30");
        // Powering the gateway off must take its bound lock offline too; the finally block turns
        // it back on even when an assertion fails.
        gw.setOnline(false);
        try {
            Screen.listShowing(d, "Offline");
            // Index 0 is the gateway, the first device added, and a getIsOnline of 0 means
            // offline.
            assertEquals(0, RunStatus.userInfo.devices.get(0).getIsOnline());

            // Clearing the active network makes the app see no connection; Attic is then added on
            // the server to show that the pull fetches nothing.
            shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            s.addDevice(u.id, "AA:BB:CC:08:01:32", 2, "Attic", null);
            MyListView list = main.findViewById(R.id.listview);
            Screen.pullDown(d, list);
            d.waitForToast(R.string.net_unavailable, 5000);
            // The pull header still closes, and the list keeps its old rows without Attic.
            d.waitFor("pull header closed", 5000, () -> list.getChildAt(0).getPaddingTop() < 0);
            assertFalse(Screen.texts(list).contains("Attic"));
        } finally {
            gw.setOnline(true);
        }
    }
}
