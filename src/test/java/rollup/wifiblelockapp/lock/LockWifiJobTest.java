package rollup.wifiblelockapp.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.WifiSettingsActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(RobolectricTestRunner.class)
public class LockWifiJobTest {
    private static final int WIFI_LOCK = ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_CARD_MASK | 1
            | ConstantValue.FEATURE_WIFI;

    @Before
    @After
    public void noBleLink() {
        LockTests.dropBleLink();
    }

    /** Lock detail, more settings, Wi-Fi: the chosen network goes to the lock over BLE and its result is shown. */
    @Test
    public void setLockWifi() throws Exception {
        AppDriver d = new AppDriver();
        StandInLock lock = ownedLock("19000000301", "AA:BB:CC:09:03:01");
        ListView list = openWifiSettings(d, "19000000301");
        LockTests.chooseWifi(d, list, "Kitchen", "k1tchen!");
        LockTests.waitToast(d, R.string.suc, 5000);
        d.waitForTop(BtLockSeetingsActivity.class, 3000);
        assertEquals("Kitchen", lock.wifiSsid);
        assertEquals("k1tchen!", lock.wifiPassword);
    }

    /** A 5 GHz network is refused before anything is sent; a network the lock cannot join is reported. */
    @Test
    public void refusedAndFailedNetworks() throws Exception {
        AppDriver d = new AppDriver();
        StandInLock lock = ownedLock("19000000302", "AA:BB:CC:09:03:02");
        lock.wifiResult = 1;
        ListView list = openWifiSettings(d, "19000000302");
        WifiSettingsActivity screen = (WifiSettingsActivity) d.top();
        LockTests.chooseWifi(d, list, "Attic5G", "secret99");
        assertEquals(LockTests.text(R.string.not_support_5g), LockTests.toast());
        d.pass(500);
        assertNull(lock.wifiSsid);

        LockTests.chooseWifi(d, list, "Kitchen", "wrong-pass");
        d.waitFor("join failure shown", 5000, () -> ErrorCode.getBleErrorString(d.app, 1).equals(LockTests.toast()));
        assertEquals("Kitchen", lock.wifiSsid);
        assertSame(screen, d.top());
    }

    private static StandInLock ownedLock(String account, String mac) {
        CloudServer s = StandIns.server();
        CloudServer.User u = s.addUser(account, null, "pass1234");
        CloudServer.Device dev = s.addDevice(u.id, mac, 2, "Porch", null);
        dev.feature = WIFI_LOCK;
        StandInLock lock = new StandInLock(mac, "IUPLOCK" + mac.substring(12).replace(":", ""));
        lock.feature = WIFI_LOCK;
        lock.token = dev.token;
        lock.pairing = false;
        lock.advertise();
        LockTests.wifiAround("Kitchen", 2462, "Attic5G", 5180);
        return lock;
    }

    private static ListView openWifiSettings(AppDriver d, String account) throws Exception {
        d.loginAs(account, "pass1234");
        LockTests.openRow(d, "Porch");
        d.waitForTop(DeviceDetailActivity.class, 5000);
        d.click(R.id.rl_content_bl);
        d.waitFor("connected and synced", 5000, () -> RunStatus.currentLock.getBattery() >= 0);
        d.click(R.id.rl_more_set);
        d.waitForTop(BtLockSeetingsActivity.class, 3000);
        d.click(R.id.rl_wifi_setting);
        WifiSettingsActivity wifi = d.waitForTop(WifiSettingsActivity.class, 3000);
        return wifi.findViewById(R.id.listeview);
    }
}
