/*
 * Checks the app's sharing rules against the CloudServer that StandIns supplies. Every test seeds
 * users, devices, shares or share requests on that server, logs in through AppDriver, walks to a
 * share screen and then checks toasts, list rows or RunStatus. Races are staged through
 * OtherPhone, which posts to the server as another account after the app has read a row but before
 * the row is tapped. That way the app acts on data the server no longer holds. The ShareSteps
 * helpers do the waiting: rows(d, n) polls until the list's adapter holds exactly n items.
 */
package rollup.wifiblelockapp.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rollup.wifiblelockapp.AppDriver.text;
import static rollup.wifiblelockapp.share.ShareSteps.openLockShareList;
import static rollup.wifiblelockapp.share.ShareSteps.rows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.ShareActivity;
import rollup.wifiblelockapp.activity.ShareDeviceListActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GwSettingsActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

/** The checks and failures the sharing jobs rest on. */
@RunWith(AppRunner.class)
public class ShareRulesTest {
    private final AppDriver d;
    private final CloudServer server;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and
     * server handle from these field initialisations.
     */
    public ShareRulesTest() throws Exception {
        d = new AppDriver();
        server = StandIns.server();
    }

    /**
     * The share screen (here a gateway's) refuses an empty or malformed account and the user's own
     * before asking the server, and shows the server's refusal of an unknown or already-shared account.
     */
    @Test
    public void shareScreenChecksTheAccount() throws Exception {
        CloudServer.User owner = server.addUser("13131370001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131370002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:70:01", 1, "Den gateway", null);
        // Sharing the gateway with the friend up front is what makes the last case fail as already
        // shared.
        server.addShare("AA:BB:CC:0D:70:01", friend.id);

        d.loginAs("13131370001", ShareSteps.PASSWORD);
        // A waitFor condition returns null to keep polling and any non-null value to finish.
        d.waitFor("gateway listed", 5000, () -> d.shows("Den gateway") ? true : null);
        d.clickText("Den gateway");
        d.waitForTop(GateWayDetailActivity.class, 5000);
        d.click(R.id.btn_setttings);
        d.waitForTop(GwSettingsActivity.class, 5000);
        d.click(R.id.rl_share);
        d.waitForTop(ShareListActivity.class, 5000);
        // Confirms that the existing share is loaded before the share screen opens, so the server
        // refusal below is not a timing accident.
        assertEquals("Shared with: 13131370002", text(rows(d, 1).get(0), R.id.tv_info));
        ShareSteps.openShareScreen(d);

        // Each pair is the account to type and the toast expected. The last two format the
        // server's error codes into err_http_other. "1313137" has seven digits against the eleven
        // of a real account, so it fails the format check.
        String[][] cases = {
                {"", d.app.getString(R.string.input_share_account)},
                {"1313137", d.app.getString(R.string.name_match_pass_error)},
                {"13131370001", d.app.getString(R.string.cannot_share_to_self)},
                {"13131379999", d.app.getString(R.string.err_http_other, CloudServer.NO_ACCOUNT)},
                {"13131370002", d.app.getString(R.string.err_http_other, CloudServer.ALREADY_SHARED)},
        };
        for (String[] c : cases) {
            d.type(R.id.et_account, c[0]);
            d.click(R.id.btn_ok);
            // The toast is compared by text, so each case must produce its own message before the
            // loop moves on.
            d.waitFor("toast for \"" + c[0] + "\"", 5000, () -> c[1].equals(d.toast()) ? true : null);
            // The screen must stay open after every refusal, because the next case types into the
            // same field.
            assertTrue(d.top() instanceof ShareActivity);
        }
    }

    /** Sharing a camera lock needs the other account's Tuya account: an unknown account fails the share there. */
    @Test
    public void cameraShareToUnknownAccountFails() throws Exception {
        CloudServer.User owner = server.addUser("13131380001", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:80:01", 2, "Gate camera", null);
        // Gives the camera lock the extra record that a camera share reads; the values are used
        // exactly as given.
        server.setExtra("AA:BB:CC:0D:80:01", "", 424242, -1);

        d.loginAs("13131380001", ShareSteps.PASSWORD);
        openLockShareList(d, "Gate camera");
        ShareSteps.openShareScreen(d);
        // No server user has this account, so the share fails at the Tuya lookup rather than with
        // a server error code.
        d.type(R.id.et_account, "i13nobody@example.com");
        d.click(R.id.btn_ok);
        d.waitForToast(R.string.share_fail, 5000);
        assertTrue(d.top() instanceof ShareActivity);
    }

    /** A request the owner withdrew while the list was open is not accepted, and leaves the list. */
    @Test
    public void acceptOfWithdrawnRequest() throws Exception {
        CloudServer.User owner = server.addUser("13131390001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131390002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:90:01", 2, "Loft", null);
        server.addShareRequest("AA:BB:CC:0D:90:01", friend.id);

        d.loginAs("13131390002", ShareSteps.PASSWORD);
        // The friend is logged in and will accept; the owner's unbind inside the helper withdraws
        // the request first.
        acceptAfterOwnerUnbinds(1, "13131390001", "AA:BB:CC:0D:90:01");
        assertTrue(d.top() instanceof ShareReqlistActivity);
        // With a count of zero, rows waits until the list has no children at all, so the withdrawn
        // row must actually disappear.
        rows(d, 0);
        // No device reaches the friend's session, which proves the accept did not go through.
        assertTrue(RunStatus.userInfo.devices.isEmpty());
    }

    /** Deleting a user who already dropped the share shows the server's answer and keeps the row. */
    @Test
    public void deleteOfShareTheUserAlreadyDropped() throws Exception {
        CloudServer.User owner = server.addUser("13131300101", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131300102", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:A0:01", 2, "Boathouse", null);
        server.addShare("AA:BB:CC:0D:A0:01", friend.id);

        d.loginAs("13131300101", ShareSteps.PASSWORD);
        openLockShareList(d, "Boathouse");
        // The row is captured while the share still exists, so the tap below acts on what the app
        // last loaded.
        View user = rows(d, 1).get(0);
        // The friend drops the share directly on the server, behind the owner's screen.
        OtherPhone.loggedIn("13131300102", ShareSteps.PASSWORD).post("/iot/delete_share", "type", "false", "device", "AA:BB:CC:0D:A0:01", "user", "13131300101");
        user.findViewById(R.id.btn_delete).performClick();
        // settle lets the confirmation dialog appear before its right-hand button confirms the
        // delete.
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);

        d.waitForToast(R.string.err_http_share_not_exist, 5000);
        // The row is still there after the failure, and the empty-list panel stays hidden.
        assertEquals("Shared with: 13131300102", text(rows(d, 1).get(0), R.id.tv_info));
        assertFalse(d.top().findViewById(R.id.rl_share_no_data).isShown());
    }

    /** Accepting a withdrawn request, while another stays in the list, accepts neither. */
    @Test
    public void acceptOfWithdrawnRequestLeavesTheOther() throws Exception {
        CloudServer.User owner = server.addUser("13131300201", null, ShareSteps.PASSWORD);
        CloudServer.User neighbour = server.addUser("13131300202", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131300203", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:B0:01", 2, "Attic", null);
        server.addDevice(neighbour.id, "AA:BB:CC:0D:B0:02", 2, "Barn", null);
        server.addShareRequest("AA:BB:CC:0D:B0:01", friend.id);
        server.addShareRequest("AA:BB:CC:0D:B0:02", friend.id);

        d.loginAs("13131300203", ShareSteps.PASSWORD);
        // Only the first row's lock, Attic, is unbound; the Barn request stays valid.
        acceptAfterOwnerUnbinds(2, "13131300201", "AA:BB:CC:0D:B0:01");
        // One row is left, the Barn request. The empty device list shows that accepting the
        // withdrawn Attic request did not accept Barn in its place.
        rows(d, 1);
        assertTrue(RunStatus.userInfo.devices.isEmpty());
    }

    /**
     * Opens the request list once it shows this many rows, has the first row's owner unbind that
     * lock, then accepts the row and waits for the app to say the share was withdrawn.
     */
    private void acceptAfterOwnerUnbinds(int requests, String ownerAccount, String sn) throws Exception {
        d.click(R.id.btn_share_req);
        d.waitForTop(ShareReqlistActivity.class, 5000);
        // The row is read before the unbind, so the accept is sent for a request the server has
        // already dropped.
        View request = rows(d, requests).get(0);
        OtherPhone.loggedIn(ownerAccount, ShareSteps.PASSWORD).post("/iot/unbind", "device", sn);
        request.findViewById(R.id.rl_item).performClick();
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);

        d.waitForToast(R.string.sharing_canceled, 5000);
    }

    /** A user whose Tuya account can't be read is still listed, and the user after them can be deleted. */
    @Test
    public void deleteAfterUserWithoutTuyaAccount() throws Exception {
        CloudServer.User owner = server.addUser("13131300301", null, ShareSteps.PASSWORD);
        CloudServer.User first = server.addUser("13131300302", null, ShareSteps.PASSWORD);
        CloudServer.User second = server.addUser("13131300303", null, ShareSteps.PASSWORD);
        // With no Tuya user, the first friend's Tuya account cannot be read when the list is
        // built.
        first.tuyaUser = null;
        server.addDevice(owner.id, "AA:BB:CC:0D:C0:01", 2, "Porch", null);
        server.addShare("AA:BB:CC:0D:C0:01", first.id);
        server.addShare("AA:BB:CC:0D:C0:01", second.id);

        d.loginAs("13131300301", ShareSteps.PASSWORD);
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_share);
        d.waitForTop(ShareDeviceListActivity.class, 5000);
        // Expands the share list under the owner's only device.
        rows(d, 1).get(0).findViewById(R.id.btn_view_share).performClick();
        d.settle();
        ListView users = rows(d, 1).get(0).findViewById(R.id.listview);
        // Child 0 is the first friend, whose Tuya account could not be read; the second friend is
        // at index 1 and gets deleted.
        assertEquals("13131300303", text(users.getChildAt(1), R.id.tv_info));
        users.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);

        // This waits longer than the other steps in this file.
        d.waitForToast(R.string.delete_sharing_suc, 10000);
        // The count goes from 2 to 1 after the delete.
        assertEquals("Smart lock, shared with 1 users", text(rows(d, 1).get(0), R.id.tv_bottom_title));
        // The server still lists the first friend, so only the second one was removed.
        assertTrue(OtherPhone.loggedIn("13131300301", ShareSteps.PASSWORD).post("/iot/share_userlist", "device", "AA:BB:CC:0D:C0:01")
                .contains("13131300302"));
    }

    /** Opening the share list without network says so and ends the refresh: the tabs switch once it is back. */
    @Test
    public void shareTabsSwitchAfterRefreshWithoutNetwork() throws Exception {
        CloudServer.User owner = server.addUser("13131300401", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131300402", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:D0:01", 2, "Garage", null);
        server.addShare("AA:BB:CC:0D:D0:01", friend.id);

        d.loginAs("13131300402", ShareSteps.PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline refresh.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info, the app's connectivity check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_share);
        d.waitForTop(ShareDeviceListActivity.class, 5000);
        d.waitForToast(R.string.net_unavailable, 5000);
        // Connectivity comes back before the tab switch, which is expected to load again.
        shadowOf(cm).setActiveNetworkInfo(network);
        d.top().findViewById(R.id.rbtn_verification_others).performClick();
        d.settle();

        // The friend's side shows the lock the owner shared.
        assertEquals("Shared by 13131300401", text(rows(d, 1).get(0), R.id.tv_bottom_title));
    }
}
