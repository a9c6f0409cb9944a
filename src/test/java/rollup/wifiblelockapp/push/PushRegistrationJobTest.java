/*
 * Checks which push channels the app registers at login, based on the manufacturer that
 * ShadowBuild reports. Each test adds an account to the CloudServer, then logs in through
 * AppDriver or calls TuyaCloud directly. It then polls TuyaCloud for the token stored under a Tuya
 * user and a channel key. The constructor registers a broadcast receiver that collects the
 * accounts XG feedback reports as set without error, and the first test reads that list. The
 * manufacturer is changed before each later PushHelpUtils.InitializePush call, so each call
 * registers under the maker set just before it.
 */
package rollup.wifiblelockapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.standin.TuyaCloud;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.receiver.HuaweiPushHelp;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapp.utils.PushHelpUtils;

@RunWith(AppRunner.class)
public class PushRegistrationJobTest {
    private static final String PASSWORD = "push1234";
    private final AppDriver d;
    /** Accounts the XG service reports bound to this phone. */
    private final List<String> xgAccounts = new CopyOnWriteArrayList<>();

    public PushRegistrationJobTest() throws Exception {
        d = new AppDriver();
        // Registered in the constructor, before any login, so no set-account feedback is missed.
        // The copy-on-write list can be read by the test's contains checks while the receiver adds
        // to it.
        d.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only set-account operations with error code 0 count. The -1 default means a
                // broadcast with no error code is treated as a failure and not recorded.
                if (intent.getIntExtra(XGPushBaseReceiver.EXTRA_OPERATION, 0) == XGPushBaseReceiver.OP_SET_ACCOUNT
                        && intent.getIntExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, -1) == 0) {
                    xgAccounts.add(intent.getStringExtra(XGPushBaseReceiver.EXTRA_DATA));
                }
            }
        }, new IntentFilter(XGPushBaseReceiver.ACTION_FEEDBACK), Context.RECEIVER_EXPORTED);
    }

    /** Login on a phone without a vendor channel: Umeng alias and Tuya push on the Tuya account, XG on the user's account. */
    @Test
    public void loginRegistersUmengWithTuyaAndTheAccountWithXg() throws Exception {
        CloudServer.User u = StandIns.server().addUser("11700000201", null, PASSWORD);
        d.loginAs("11700000201", PASSWORD);
        // The lambda yields null until the app has stored a token under the umeng key for this
        // Tuya user. The value expected there is the Tuya user id itself, not a device token.
        String token = d.waitFor("Tuya push token", 5000, () -> TuyaCloud.pushToken(u.tuyaUser, "umeng"));
        assertEquals(u.tuyaUser, token);
        // XG is bound to the login mobile, while the umeng entry above is keyed by the Tuya
        // account.
        d.waitFor("XG account", 5000, () -> xgAccounts.contains("11700000201"));
    }

    /** Each maker's phone registers its own channel with Tuya (Huawei with its notification channels), never Umeng. */
    @Test
    public void vendorPhonesUseTheirOwnChannel() throws Exception {
        CloudServer.User u = StandIns.server().addUser("11700000202", null, PASSWORD);
        // Set before login so that the login's own push setup already takes the vendor path.
        ShadowBuild.setManufacturer("HUAWEI");
        d.loginAs("11700000202", PASSWORD);
        d.waitFor("Huawei token at Tuya", 5000, () -> TuyaCloud.pushToken(u.tuyaUser, "HUAWEI"));
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // channelIds and channelNames are paired by index: each created channel must carry the
        // name at the same position.
        for (int i = 0; i < HuaweiPushHelp.channelIds.length; i++) {
            assertEquals(HuaweiPushHelp.channelNames[i], nm.getNotificationChannel(HuaweiPushHelp.channelIds[i]).getName());
        }

        // The manufacturer string and the Tuya key differ here: a OnePlus build is expected to
        // register under the OPPO key.
        ShadowBuild.setManufacturer("OnePlus");
        PushHelpUtils.InitializePush(d.app);
        d.waitFor("OPPO token at Tuya", 5000, () -> TuyaCloud.pushToken(u.tuyaUser, "OPPO"));
        ShadowBuild.setManufacturer("vivo");
        PushHelpUtils.InitializePush(d.app);
        d.waitFor("vivo token at Tuya", 5000, () -> TuyaCloud.pushToken(u.tuyaUser, "VIVO"));
        ShadowBuild.setManufacturer("Xiaomi");
        PushHelpUtils.InitializePush(d.app);
        // For this maker the check is the SDK's own registration id, not a token stored at Tuya.
        assertNotNull(MiPushClient.getRegId(d.app));
        // A 500 ms pause gives any umeng upload time to arrive, so the null check means none was
        // made across all four makers.
        d.pass(500);
        assertNull(TuyaCloud.pushToken(u.tuyaUser, "umeng"));
    }

    /** Tuya refuses the Huawei token while its user is not signed in; the token is offered again until accepted. */
    @Test
    public void vendorTokenOfferedAgainUntilTuyaAccepts() throws Exception {
        CloudServer.User u = StandIns.server().addUser("11700000203", null, PASSWORD);
        // Signing Tuya out first means the token offered next arrives while no Tuya user is logged
        // in, and the cloud refuses it.
        TuyaCloud.logout(new ILogoutCallback() {
            public void onSuccess() {
            }

            public void onError(String code, String error) {
            }
        });
        d.waitFor("Tuya signed out", 2000, () -> TuyaCloud.uid() == null);
        // HuaweiPushHelp.initVivo hands the app this token while Tuya is signed out, so its first
        // offer is refused.
        HuaweiPushHelp.initVivo(d.app, "hms11700000203");
        // The login comes only after the refusal. The wait below passes only if the app offers the
        // same token again and the stored HUAWEI value then equals it.
        TuyaCloud.login(u.tuyaUser, u.tuyaPwd, new IUidLoginCallback() {
            public void onSuccess(User user, long homeId) {
            }

            public void onError(String code, String error) {
            }
        });
        d.waitFor("Huawei token at Tuya", 5000, () -> "hms11700000203".equals(TuyaCloud.pushToken(u.tuyaUser, "HUAWEI")));
    }
}
