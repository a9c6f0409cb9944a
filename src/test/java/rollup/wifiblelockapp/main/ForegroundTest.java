/*
 * Checks what happens when the app goes to the background and comes back. While it is away, the
 * Bluetooth link to the lock is dropped; on return it is restored, and CheckStatusActivity
 * compares the account with the server. The check shows a dialog for what changed while away, or a
 * logout when the account signed in elsewhere, or it closes by itself when nothing changed or
 * there is no network. Each test sends the app home, waits for RunStatus.isBackRunning, changes
 * the server or the network, then returns and follows the check to the screen it leaves.
 */
package rollup.wifiblelockapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.CheckStatusActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class ForegroundTest {
    /**
     * Ready-to-send-data is the state the tests wait for after the lock reconnects.
     */
    private static final Callable<Boolean> BLE_READY = () ->
            BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA;

    /**
     * Away from the app the lock is let go; back in it, the lock reconnects and the check tells which
     * shared device its owner took back while the user was away, and that a share request waits.
     */
    @Test
    public void backToForeground() throws Exception {
        AppDriver d = new AppDriver();
        // BoundLock gives an account that owns the lock Desk; its server and user are reused to
        // add the owner and the share.
        BoundLock desk = new BoundLock(d, "18000000201", "AA:BB:CC:08:02:01", "Desk", 0);
        CloudServer s = desk.server;
        CloudServer.User u = desk.user;
        CloudServer.User owner = s.addUser("18000000202", null, "pass1234");
        s.addDevice(owner.id, "AA:BB:CC:08:02:02", 2, "Lent", null);
        s.addDevice(owner.id, "AA:BB:CC:08:02:03", 2, "Offered", null);
        s.addShare("AA:BB:CC:08:02:02", u.id);
        // The lock advertises before login so that the lock page can connect to it.
        desk.lock.advertise();
        d.loginAs("18000000201", BoundLock.PASSWORD);
        Screen.listShowing(d, "Lent");
        d.clickText("Desk");
        desk.connectFromPage();

        d.home();
        d.waitFor("app in the background", 3000, () -> RunStatus.isBackRunning);
        // Being in the background must leave the lock disconnected.
        assertEquals(BluetoothLeClass.BLE_STATUS_DISCONNECT, BluetoothLeClass.getInstance().getBleStatus());
        OtherPhone ownerPhone = OtherPhone.loggedIn("18000000202", "pass1234");
        // The owner withdraws the share and a share request is added while the app is away, so
        // only the check on return can report them.
        ownerPhone.post("/iot/delete_share", "type", "true", "device", "AA:BB:CC:08:02:02", "user", "18000000201");
        s.addShareRequest("AA:BB:CC:08:02:03", u.id);

        d.returnToApp();
        d.waitFor("lock reconnected", 10000, BLE_READY);
        d.waitForTop(CheckStatusActivity.class, 3000);
        // The dialog names the device by its name and address from before the change.
        assertTrue(Screen.dialogShown(d).contains("Sharing of Lent(AA:BB:CC:08:02:02) has been cancelled by its owner."));
        d.clickInDialog(R.id.dialog_btn_right);
        MainFragmentActivity main = d.waitForTop(MainFragmentActivity.class, 5000);
        // Confirming reloads the list, which no longer holds Lent, and shows the share-request
        // button, which leads to the request list.
        assertFalse(Screen.listShowing(d, "Desk").contains("Lent"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_share_req).getVisibility());
        d.click(R.id.btn_share_req);
        assertTrue(d.top() instanceof ShareReqlistActivity);
    }

    /** Back from the background with the account signed in elsewhere: no network closes the check, then it logs out. */
    @Test
    public void signedInElsewhereWhileAway() throws Exception {
        AppDriver d = new AppDriver();
        StandIns.server().addUser("18000000203", null, "pass1234");
        d.loginAs("18000000203", "pass1234");
        d.home();
        d.waitFor("app in the background", 3000, () -> RunStatus.isBackRunning);
        OtherPhone.loggedIn("18000000203", "pass1234");

        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored after the no-network return.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        d.returnToApp();
        // Without network the check cannot learn of the other login, so it closes by itself with
        // no dialog.
        d.waitFor("the check closes by itself", 10000, () -> d.top() instanceof MainFragmentActivity);
        assertNull(d.dialog());

        // With the network back, a second round trip finds the other login and must show the
        // logout tip, whose OK leads to the login screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        d.home();
        d.waitFor("app in the background", 3000, () -> RunStatus.isBackRunning);
        d.returnToApp();
        assertTrue(Screen.dialogShown(d).contains(d.app.getString(R.string.logout_tip)));
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(LoginActivity.class, 5000);
    }

    /** Back from the background with nothing changed: the check closes and the screen the user left is shown. */
    @Test
    public void nothingChangedWhileAway() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000204", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:08:02:04", 2, "Cellar", null);
        d.loginAs("18000000204", "pass1234");
        // The lock page is left open so the test can see that the check returns to it.
        d.clickText("Cellar");
        d.home();
        d.waitFor("app in the background", 3000, () -> RunStatus.isBackRunning);
        d.returnToApp();
        d.waitFor("check started", 3000, () -> d.top() instanceof CheckStatusActivity);
        d.waitFor("check closed", 10000, () -> d.top() instanceof DeviceDetailActivity);
        assertNull(d.dialog());
        // The check leaves the device list as it was.
        assertEquals("Cellar", RunStatus.userInfo.devices.get(0).getName());
    }
}
