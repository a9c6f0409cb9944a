/*
 * Covers sharing a device between accounts. It covers sending, accepting and refusing share
 * requests; a camera lock's share that also puts the invitee in the owner's Tuya home; and
 * deleting a share from either side. Each test seeds users, devices and shares on the CloudServer
 * and drives the app through AppDriver and ShareSteps. OtherPhone acts as a second client that
 * calls the server API, publishes MQTT notices or listens on a topic. TuyaCloud holds a single
 * session, so ownerHome and member act as whichever account logged in last. Results are checked on
 * screen and through the server's own lists.
 */
package rollup.wifiblelockapp.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rollup.wifiblelockapp.AppDriver.text;
import static rollup.wifiblelockapp.share.ShareSteps.openLockShareList;
import static rollup.wifiblelockapp.share.ShareSteps.rows;
import static rollup.wifiblelockapp.share.ShareSteps.switchAccount;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.standin.TuyaCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareDeviceListActivity;
import rollup.wifiblelockapp.activity.ShareListActivity;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/** Sharing a device between two accounts, each job from the app's start. */
@RunWith(AppRunner.class)
public class ShareJobTest {
    private final AppDriver d;
    private final CloudServer server;

    public ShareJobTest() throws Exception {
        d = new AppDriver();
        server = StandIns.server();
    }

    /** The owner shares a lock by phone number; the other account finds the request at login and accepts it. */
    @Test
    public void shareLockThenOtherAccountAccepts() throws Exception {
        CloudServer.User owner = server.addUser("13131310001", null, ShareSteps.PASSWORD);
        server.addUser("13131310002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:10:01", 2, "Porch", null);

        d.loginAs("13131310001", ShareSteps.PASSWORD);
        openLockShareList(d, "Porch");
        // Before any share exists, the lock's share list shows its no-data view.
        d.waitFor("no users yet", 5000, () -> d.top().findViewById(R.id.rl_share_no_data).isShown() ? true : null);
        ShareSteps.openShareScreen(d);
        d.type(R.id.et_account, "13131310002");
        d.click(R.id.btn_ok);
        d.waitForTop(ShareListActivity.class, 5000);

        // Three backs step out of the share screens before the account switch.
        d.click(R.id.btn_back);
        d.click(R.id.btn_back);
        d.click(R.id.btn_back);
        MainFragmentActivity main = switchAccount(d, "13131310002");
        // The friend's pending request is already known after login, so the request button shows
        // without any push.
        assertTrue(main.findViewById(R.id.btn_share_req).isShown());
        d.click(R.id.btn_share_req);
        d.waitForTop(ShareReqlistActivity.class, 5000);
        View request = rows(d, 1).get(0);
        assertTrue(text(request, R.id.tv).contains("13131310001"));
        // Tapping a request row opens a dialog; its right button accepts the request (the left one
        // refuses it in a later test).
        request.findViewById(R.id.rl_item).performClick();
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);

        main = d.waitForTop(MainFragmentActivity.class, 10000);
        // The lambda yields the only device once the list holds exactly one entry. An accepted
        // share keeps the owner's mobile as its share owner.
        UserDevice porch = d.waitFor("shared lock listed", 10000,
                () -> RunStatus.userInfo.devices.size() == 1 ? RunStatus.userInfo.devices.get(0) : null);
        assertEquals("AA:BB:CC:0D:10:01", porch.getAddr());
        assertEquals("13131310001", porch.getShareOwner());
        assertTrue(AppDriver.shows(main, "Porch"));
        // With its single request accepted, the request button hides again.
        assertFalse(main.findViewById(R.id.btn_share_req).isShown());
    }

    /**
     * A camera lock is shared as a member of the owner's Tuya home: the invitee accepts the home's
     * invitation with the share, and the owner's delete of that user takes them out of the home too.
     */
    @Test
    public void cameraLockShareJoinsTuyaHomeAndOwnerRemovesUser() throws Exception {
        CloudServer.User owner = server.addUser("13131320001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131320002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:20:01", 2, "Camera door", null);
        // The home is created under the owner's Tuya login. setExtra stores its id with the
        // device, and that is what makes the share also act on the Tuya home.
        long home = ownerHome(owner);
        server.setExtra("AA:BB:CC:0D:20:01", "", home, -1);

        d.loginAs("13131320001", ShareSteps.PASSWORD);
        openLockShareList(d, "Camera door");
        ShareSteps.openShareScreen(d);
        d.type(R.id.et_account, "13131320002");
        d.click(R.id.btn_ok);
        d.waitForTop(ShareListActivity.class, 5000);
        // Sending the share already adds the friend to the home as a member. The member stays
        // unaccepted until the share request is accepted.
        MemberBean invited = member(home, friend.tuyaUser);
        assertFalse(invited.accepted);

        d.click(R.id.btn_back);
        d.click(R.id.btn_back);
        d.click(R.id.btn_back);
        switchAccount(d, "13131320002");
        d.click(R.id.btn_share_req);
        d.waitForTop(ShareReqlistActivity.class, 5000);
        rows(d, 1).get(0).findViewById(R.id.rl_item).performClick();
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitFor("shared lock listed", 10000, () -> RunStatus.userInfo.devices.size() == 1 ? true : null);
        // Accepting the share request also accepted the home invitation.
        assertTrue(member(home, friend.tuyaUser).accepted);

        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        // The listener on the friend's unbind topic is opened before the owner deletes, so the
        // notice cannot be missed. Try-with-resources closes it at the end.
        try (OtherPhone friendsPhone = new OtherPhone().listen("app/13131320002/unbind", notices)) {
            // Switching back logs the app, and so the single Tuya session, in as the owner. The
            // member query below therefore runs as the home's owner.
            switchAccount(d, "13131320001");
            ShareSteps.awaitMqtt(d);
            openLockShareList(d, "Camera door");
            View user = rows(d, 1).get(0);
            assertEquals("Shared with: 13131320002", text(user, R.id.tv_info));
            user.findViewById(R.id.btn_delete).performClick();
            d.settle();
            d.clickInDialog(R.id.dialog_btn_right);
            d.waitFor("no users left", 10000, () -> d.top().findViewById(R.id.rl_share_no_data).isShown() ? true : null);
            assertEquals(d.app.getString(R.string.delete_sharing_suc), d.toast());
            // poll waits up to 10 seconds for the notice the owner's delete sends to the friend's
            // topic.
            JSONObject notice = new JSONObject(notices.poll(10, TimeUnit.SECONDS));
            assertEquals("unbind", notice.getString("action"));
            assertEquals("AA:BB:CC:0D:20:01", notice.getString("sn"));
            // The delete removes the friend from the Tuya home as well as from the server's device
            // list for that account.
            assertNull(member(home, friend.tuyaUser));
            assertFalse(OtherPhone.loggedIn("13131320002", ShareSteps.PASSWORD).post("/iot/devicelist").contains("AA:BB:CC:0D:20:01"));
        }
    }

    /** The owner's request (sent from another phone) reaches this account over MQTT; it is refused from the request list. */
    @Test
    public void shareNoticeOverMqttThenRefused() throws Exception {
        CloudServer.User owner = server.addUser("13131330001", null, ShareSteps.PASSWORD);
        // This account has no mobile, only an email, so the owner's request and the later checks
        // address it by email.
        server.addUser(null, "i13friend@example.com", ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:30:01", 2, "Garage", null);

        MainFragmentActivity main = d.loginAs("i13friend@example.com", ShareSteps.PASSWORD);
        // No request exists yet, so the request button starts hidden.
        assertFalse(main.findViewById(R.id.btn_share_req).isShown());
        OtherPhone ownersPhone = OtherPhone.loggedIn("13131330001", ShareSteps.PASSWORD);
        // The lambda posts the share request from the owner's client. noticeUntilShown is given it
        // together with the dialog text that must appear once the MQTT notice arrives.
        ShareSteps.noticeUntilShown(d, d.app.getString(R.string.new_share_info),
                () -> ownersPhone.post("/iot/share_request", "device", "AA:BB:CC:0D:30:01", "user", "i13friend@example.com"));
        assertTrue(main.findViewById(R.id.btn_share_req).isShown());
        d.clickInDialog(R.id.dialog_btn_right);

        d.waitForTop(ShareReqlistActivity.class, 5000);
        View request = rows(d, 1).get(0);
        assertTrue(text(request, R.id.tv).contains("13131330001"));
        request.findViewById(R.id.rl_item).performClick();
        d.settle();
        // The left button refuses the request.
        d.clickInDialog(R.id.dialog_btn_left);

        main = d.waitForTop(MainFragmentActivity.class, 10000);
        // A 500 ms pass lets any device list refresh finish before checking that the refusal added
        // nothing.
        d.pass(500);
        assertTrue(RunStatus.userInfo.devices.isEmpty());
        assertFalse(main.findViewById(R.id.btn_share_req).isShown());
        // The server's request list for this account is empty afterwards, so the refusal reached
        // the server.
        assertTrue(OtherPhone.loggedIn("i13friend@example.com", ShareSteps.PASSWORD).post("/iot/share_reqlist").contains("\"reqlist\":[]"));
    }

    /**
     * "My shares" lists each shared device with its users (a gateway with the locks under it, which
     * are not listed on their own), and
     * the owner's delete of one user tells that user's phone and takes the device from their list.
     */
    @Test
    public void ownerDeletesOneUserFromMyShares() throws Exception {
        CloudServer.User owner = server.addUser("13131340001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131340002", null, ShareSteps.PASSWORD);
        CloudServer.User other = server.addUser(null, "i13other@example.com", ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:40:01", 2, "Shed", null);
        // Type 1 is labelled a gateway and type 2 a smart lock, as the row labels checked below
        // show.
        server.addDevice(owner.id, "AA:BB:CC:0D:40:02", 1, "Hall gateway", null);
        server.addDevice(owner.id, "AA:BB:CC:0D:40:03", 2, "Side door", null);
        // The side door hangs under the gateway, so it appears inside the gateway's row rather
        // than as a row of its own; that makes 2 rows.
        server.bindToGateway("AA:BB:CC:0D:40:03", "AA:BB:CC:0D:40:02");
        // Shed goes to two users and the gateway to one, which gives the counts 2 and 1. The side
        // door's own share does not add to the gateway's count.
        server.addShare("AA:BB:CC:0D:40:01", friend.id);
        server.addShare("AA:BB:CC:0D:40:01", other.id);
        server.addShare("AA:BB:CC:0D:40:02", friend.id);
        server.addShare("AA:BB:CC:0D:40:03", other.id);

        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        try (OtherPhone friendsPhone = new OtherPhone().listen("app/13131340002/unbind", notices)) {
            d.loginAs("13131340001", ShareSteps.PASSWORD);
            ShareSteps.awaitMqtt(d);
            d.click(R.id.rbtn_account);
            d.click(R.id.rl_share);
            d.waitForTop(ShareDeviceListActivity.class, 5000);
            List<View> rows = rows(d, 2);
            assertEquals("Shed", text(rows.get(0), R.id.tv_dev_name));
            assertEquals("Smart lock, shared with 2 users", text(rows.get(0), R.id.tv_bottom_title));
            assertEquals("Hall gateway", text(rows.get(1), R.id.tv_dev_name));
            assertEquals("Gateway, shared with 1 users", text(rows.get(1), R.id.tv_bottom_title));
            assertEquals("Side door", text(rows.get(1), R.id.tv_addr_lock1));

            // The view button expands the row's nested list of users.
            rows.get(0).findViewById(R.id.btn_view_share).performClick();
            d.settle();
            ListView users = rows(d, 2).get(0).findViewById(R.id.listview);
            assertTrue(users.isShown());
            assertEquals(2, users.getChildCount());
            // Users are shown by mobile, or by email for an account without one, in the order the
            // shares were added.
            assertEquals("13131340002", text(users.getChildAt(0), R.id.tv_info));
            assertEquals("i13other@example.com", text(users.getChildAt(1), R.id.tv_info));
            users.getChildAt(0).findViewById(R.id.btn_delete).performClick();
            d.settle();
            d.clickInDialog(R.id.dialog_btn_right);

            JSONObject notice = new JSONObject(notices.poll(10, TimeUnit.SECONDS));
            assertEquals("unbind", notice.getString("action"));
            assertEquals("AA:BB:CC:0D:40:01", notice.getString("sn"));
            // The toast confirms the delete, and the row's count drops from 2 to 1.
            d.waitForToast(R.string.delete_sharing_suc, 10000);
            assertEquals("Smart lock, shared with 1 users", text(rows(d, 2).get(0), R.id.tv_bottom_title));
            String friendsDevices = OtherPhone.loggedIn("13131340002", ShareSteps.PASSWORD).post("/iot/devicelist");
            assertFalse(friendsDevices.contains("AA:BB:CC:0D:40:01"));
            // Only the deleted device left the friend's list; the gateway shared separately stays.
            assertTrue(friendsDevices.contains("AA:BB:CC:0D:40:02"));
        }
    }

    /**
     * The other account drops a camera lock shared with it: it leaves the owner's Tuya home, its
     * local media goes and the owner's list loses it.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareeDeletesFromSharedWithMe() throws Exception {
        CloudServer.User owner = server.addUser("13131350001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131350002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:50:01", 2, "Cellar", null);
        server.addShare("AA:BB:CC:0D:50:01", friend.id);
        long home = ownerHome(owner);
        // The friend joins the home as an auto-accepting admin member, the state an accepted
        // camera share leaves. setExtra then links the lock to that home.
        TuyaCloud.addMember(new MemberWrapperBean.Builder().setAccount(friend.tuyaUser).setHomeId(home).setAdmin(true)
                .setAutoAccept(true).build(), new ITuyaDataCallback<MemberBean>() {
                    @Override
                    public void onSuccess(MemberBean result) {
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                    }
                });
        server.setExtra("AA:BB:CC:0D:50:01", "", home, -1);

        d.loginAs("13131350002", ShareSteps.PASSWORD);
        // The media folder for the shared device is made after login, named by the serial with its
        // colons removed; deleting the share must remove it.
        File media = media("AABBCC0D5001");
        d.click(R.id.rbtn_account);
        d.click(R.id.rl_share);
        d.waitForTop(ShareDeviceListActivity.class, 5000);
        // This account owns nothing it has shared, so the first tab is empty.
        d.waitFor("no shares of mine", 5000, () -> d.top().findViewById(R.id.rl_share_no_data).isShown() ? true : null);
        // This button switches to the devices shared with this account.
        d.top().findViewById(R.id.rbtn_verification_others).performClick();
        d.settle();
        View row = rows(d, 1).get(0);
        assertEquals("Cellar", text(row, R.id.tv_dev_name));
        assertEquals("Shared by 13131350001", text(row, R.id.tv_bottom_title));
        // on a 320 dp screen the owner's account shows whole, clear of the Delete button
        TextView sharedBy = row.findViewById(R.id.tv_bottom_title);
        Rect shown = new Rect();
        Rect button = new Rect();
        sharedBy.getGlobalVisibleRect(shown);
        row.findViewById(R.id.btn_delete).getGlobalVisibleRect(button);
        assertFalse(Rect.intersects(shown, button));
        // The measured width of the full text must fit inside its visible rect, so the account is
        // not cut off.
        assertTrue(sharedBy.getPaint().measureText(sharedBy.getText().toString()) <= shown.width());
        row.findViewById(R.id.btn_delete).performClick();
        d.settle();
        d.clickInDialog(R.id.dialog_btn_right);

        d.waitForToast(R.string.delete_sharing_suc, 10000);
        assertTrue(d.top().findViewById(R.id.rl_share_no_data).isShown());
        assertFalse(media.exists());
        assertTrue(RunStatus.userInfo.devices.isEmpty());
        // The app last logged Tuya in as the friend, so the owner is logged in again before
        // reading the home's members.
        tuyaLogin(owner);
        assertNull(member(home, friend.tuyaUser));
        // The server's user list for the device is empty, so the owner's side lost the share too.
        assertTrue(OtherPhone.loggedIn("13131350001", ShareSteps.PASSWORD).post("/iot/share_userlist", "device", "AA:BB:CC:0D:50:01")
                .contains("\"userlist\":[]"));
    }

    /** The owner's phone deletes the share and sends the unbind notice: the device and its media leave this phone. */
    @Test
    public void unbindNoticeRemovesSharedDevice() throws Exception {
        CloudServer.User owner = server.addUser("13131360001", null, ShareSteps.PASSWORD);
        CloudServer.User friend = server.addUser("13131360002", null, ShareSteps.PASSWORD);
        server.addDevice(owner.id, "AA:BB:CC:0D:60:01", 2, "Attic", null);
        server.addShare("AA:BB:CC:0D:60:01", friend.id);

        d.loginAs("13131360002", ShareSteps.PASSWORD);
        d.waitFor("shared lock listed", 5000, () -> RunStatus.userInfo.devices.size() == 1 ? true : null);
        File media = media("AABBCC0D6001");

        OtherPhone ownersPhone = OtherPhone.loggedIn("13131360001", ShareSteps.PASSWORD);
        // The owner's client removes the share on the server first. The notice that follows only
        // tells this phone.
        ownersPhone.post("/iot/delete_share", "type", "true", "device", "AA:BB:CC:0D:60:01", "user", "13131360002");
        // The unbind notice is published again until the cancel dialog appears, naming the device
        // and its serial.
        ShareSteps.noticeUntilShown(d, "Sharing of Attic(AA:BB:CC:0D:60:01) has been cancelled by its owner.", () -> {
            ownersPhone.publish("app/13131360002/unbind", "{\"action\":\"unbind\",\"sn\":\"AA:BB:CC:0D:60:01\"}");
            return null;
        });
        d.clickInDialog(R.id.dialog_btn_right);

        // Both must hold: the main screen is on top, and its empty-list view shows.
        d.waitFor("lock gone", 10000, () -> d.top() instanceof MainFragmentActivity
                && d.top().findViewById(R.id.rl_no_data).isShown() ? true : null);
        assertTrue(RunStatus.userInfo.devices.isEmpty());
        assertFalse(media.exists());
    }

    /**
     * mkdirs must return true, so a folder left over from before makes the test fail here instead
     * of passing falsely. A snap.jpg inside makes the folder non-empty.
     */
    private static File media(String folder) throws Exception {
        File dir = new File(Utils.getStorageDir() + "/TuyaMedia/" + folder + "/");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "snap.jpg").createNewFile());
        return dir;
    }

    /** Logs in to Tuya as this account, as the app's login does (the Tuya cloud has one session). */
    private static void tuyaLogin(CloudServer.User user) {
        // Both callbacks ignore the outcome. Callers that need the session wait on a later call's
        // result instead.
        TuyaCloud.login(user.tuyaUser, user.tuyaPwd, new IUidLoginCallback() {
            @Override
            public void onSuccess(User user, long homeId) {
            }

            @Override
            public void onError(String code, String error) {
            }
        });
    }

    /** The owner's Tuya home, made with the owner's Tuya account as the app's login makes it known. */
    private long ownerHome(CloudServer.User owner) throws Exception {
        // A one-element array lets the anonymous callback hand the id back to this method.
        final long[] home = {0};
        tuyaLogin(owner);
        TuyaCloud.createHome("Home", new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                home[0] = bean.getHomeId();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
            }
        });
        // home[0] stays 0 until onSuccess runs, so the lambda yields null until then and the home
        // id after.
        return d.waitFor("home", 5000, () -> home[0] > 0 ? home[0] : null);
    }

    /** The home's member with this Tuya account, or null (asked as the account logged in to Tuya now). */
    private MemberBean member(long home, String tuyaUser) throws Exception {
        // found[0] stays null until a callback runs. It then holds the matching MemberBean, the
        // "none" marker, or an AssertionError.
        final Object[] found = {null};
        TuyaCloud.queryMemberList(home, new ITuyaGetMemberListCallback() {
            @Override
            public void onSuccess(List<MemberBean> list) {
                // A string marker records a finished query with no match, so the wait ends even
                // though no member is found.
                found[0] = "none";
                for (MemberBean m : list) {
                    // If the list held the same account twice, the last match would win.
                    if (m.getAccount().equals(tuyaUser)) {
                        found[0] = m;
                    }
                }
            }

            @Override
            public void onError(String code, String error) {
                // A query error is carried out as an AssertionError and rethrown on the calling
                // thread below.
                found[0] = new AssertionError(code);
            }
        });
        Object r = d.waitFor("members", 5000, () -> found[0]);
        if (r instanceof AssertionError) {
            throw (AssertionError) r;
        }
        // The "none" marker, or anything else that isn't a member, becomes null.
        return r instanceof MemberBean ? (MemberBean) r : null;
    }
}
