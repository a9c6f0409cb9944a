/*
 * Checks the notices that reach the app over MQTT while it runs: a new share request, a shared
 * device changed and then taken back by its owner, an owner deleting their account, and the same
 * account logging in on another phone. Each test waits for Screen.noticesSubscribed before making
 * the change, so the change comes only once the app listens on its topics. Another phone, logged
 * in as the owner, calls the server or publishes to the app's topics. The test then reads the
 * dialog and follows its OK button.
 */
package rollup.wifiblelockapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.List;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.OtherPhone;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class MqttNoticeTest {
    /** A share request arrives while the main screen shows: the notice leads to the request list. */
    @Test
    public void newShareRequest() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000301", null, "pass1234");
        CloudServer.User owner = s.addUser("18000000302", null, "pass1234");
        s.addDevice(owner.id, "AA:BB:CC:08:03:01", 2, "Gate", null);
        d.loginAs("18000000301", "pass1234");
        Screen.noticesSubscribed(d, "18000000301");
        // The request is made on the server only; the app learns of it through the notice.
        s.addShareRequest("AA:BB:CC:08:03:01", u.id);
        assertTrue(Screen.dialogShown(d).contains(d.app.getString(R.string.new_share_info)));
        d.clickInDialog(R.id.dialog_btn_right);
        ShareReqlistActivity list = d.waitForTop(ShareReqlistActivity.class, 5000);
        // The request list loads after the screen opens, so the test waits until the requester's
        // account shows in it.
        d.waitFor("the request listed", 10000, () -> Screen.texts(list.getWindow().getDecorView()).toString().contains("18000000302"));
    }

    /** The owner changes a shared device, then takes it back: each notice brings the user back to a fresh list. */
    @Test
    public void sharedDeviceChangedThenTakenBack() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000303", null, "pass1234");
        CloudServer.User owner = s.addUser("18000000304", null, "pass1234");
        s.addDevice(u.id, "AA:BB:CC:08:03:03", 2, "Study", null);
        s.addDevice(owner.id, "AA:BB:CC:08:03:04", 2, "Loaned", null);
        s.addShare("AA:BB:CC:08:03:04", u.id);
        d.loginAs("18000000303", "pass1234");
        Screen.noticesSubscribed(d, "18000000303");
        Screen.listShowing(d, "Loaned");
        // The notice must appear over the lock page as well, not only over the main screen.
        d.clickText("Study");
        assertTrue(d.top() instanceof DeviceDetailActivity);

        OtherPhone ownerPhone = OtherPhone.loggedIn("18000000304", "pass1234");
        // The rename goes to the server, and the notice is published separately to the app's
        // update topic.
        ownerPhone.post("/iot/rename", "device", "AA:BB:CC:08:03:04", "name", "Lent out");
        ownerPhone.publish("app/18000000303/update", "{\"action\":\"data_change\",\"sn\":\"AA:BB:CC:08:03:04\"}");
        // The notice still uses the old name because the app has not refreshed yet; OK must return
        // to the main screen, which then shows the new name.
        assertTrue(Screen.dialogShown(d).contains("The data of Loaned(AA:BB:CC:08:03:04) has changed. Tap OK to refresh the device list."));
        d.clickInDialog(R.id.dialog_btn_right);
        assertTrue(d.top() instanceof MainFragmentActivity);
        Screen.listShowing(d, "Lent out");

        ownerPhone.post("/iot/delete_share", "type", "true", "device", "AA:BB:CC:08:03:04", "user", "18000000303");
        // Once the share is deleted, the unbind notice names the device by its refreshed name.
        ownerPhone.publish("app/18000000303/unbind", "{\"action\":\"unbind\",\"sn\":\"AA:BB:CC:08:03:04\"}");
        assertTrue(Screen.dialogShown(d).contains("Sharing of Lent out(AA:BB:CC:08:03:04) has been cancelled by its owner."));
        d.clickInDialog(R.id.dialog_btn_right);
        // Only the user's own Study remains once the list reloads.
        d.waitFor("device gone", 10000, () -> RunStatus.userInfo.devices.size() == 1);
        assertFalse(Screen.listShowing(d, "Study").contains("Lent out"));
        d.top().onBackPressed();
        assertNull("one main screen, so back leaves the app", d.settle());
    }

    /** The owner deletes the account: the notice names it, the photos of its lock go and so do its devices. */
    @Test
    public void ownerDeletedAccount() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser("18000000305", null, "pass1234");
        CloudServer.User owner = s.addUser("18000000306", null, "pass1234");
        s.addDevice(owner.id, "AA:BB:CC:08:03:06", 2, "Borrowed", null);
        s.addShare("AA:BB:CC:08:03:06", u.id);
        d.loginAs("18000000305", "pass1234");
        Screen.noticesSubscribed(d, "18000000305");
        Screen.listShowing(d, "Borrowed");
        // A photo folder named after the lock's MAC with the colons removed is made before the
        // notice, so its removal can be checked.
        File photos = new File(Utils.getStorageDir() + "/TuyaMedia/AABBCC080306");
        // Both calls must succeed, or the later exists() check would prove nothing.
        assertTrue(photos.mkdirs() && new File(photos, "a.jpg").createNewFile());

        OtherPhone ownerPhone = OtherPhone.loggedIn("18000000306", "pass1234");
        ownerPhone.post("/iot/get_captcha", "user", "18000000306", "type", "cancel");
        // The account is deleted with the captcha the server issued for it.
        ownerPhone.post("/iot/cancel_account", "captcha", s.captcha("18000000306"));
        List<String> notice = Screen.dialogShown(d);
        assertTrue(notice.toString(), notice.contains("Account 18000000306 has deleted its account, the devices it shared with you have been removed."));
        d.clickInDialog(R.id.dialog_btn_right);
        // Confirming the notice deletes the lock's photo folder, and the device list then empties
        // to the no-data page.
        assertFalse(photos.exists());
        d.waitFor("the empty page", 10000, () -> RunStatus.userInfo.devices.isEmpty()
                && d.top().findViewById(R.id.rl_no_data).getVisibility() == android.view.View.VISIBLE);
    }

    /**
     * The account logs in on another phone: the notice logs this one out, back to the login screen
     * with the account kept in the form; its own login echo does not.
     */
    @Test
    public void signedInElsewhere() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer.User u = StandIns.server().addUser("18000000307", null, "pass1234");
        d.loginAs("18000000307", "pass1234");
        Screen.noticesSubscribed(d, "18000000307");
        OtherPhone phone = new OtherPhone();
        // Two messages that must not log the app out: a login carrying this app's own token, and
        // an unbind for a device the account lacks. Only the real login from loginAndTell may
        // bring the dialog, whose texts are compared in full.
        phone.publish("app/" + u.id + "/login", "{\"action\":\"login\",\"token\":\"" + RunStatus.userInfo.loginToken + "\"}");
        phone.publish("app/" + u.id + "/unbind", "{\"action\":\"unbind\",\"sn\":\"AA:BB:CC:08:03:99\"}");
        phone.loginAndTell("18000000307", "pass1234");
        List<String> notice = Screen.dialogShown(d);
        assertEquals(List.of(d.app.getString(R.string.tip), d.app.getString(R.string.logout_tip), d.app.getString(R.string.ok)), notice);
        d.clickInDialog(R.id.dialog_btn_right);
        d.waitForTop(LoginActivity.class, 5000);
        // After logout the account stays in the form, the saved login status is cleared and the
        // MQTT client is disconnected.
        assertEquals("18000000307", d.text(R.id.et_account));
        assertFalse(SpUtils.getLoginStatus(d.app));
        assertFalse(MqttManager.getInstance().isConnected());
    }
}
