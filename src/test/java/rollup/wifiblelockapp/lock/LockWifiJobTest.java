package rollup.wifiblelockapp.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.WifiSettingsActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.standin.StandInLock;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class LockWifiJobTest {
    private static final int WIFI_LOCK = ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_CARD_MASK | 1
            | ConstantValue.FEATURE_WIFI;

    /** Lock detail, more settings, Wi-Fi: the chosen network goes to the lock over BLE and its result is shown. */
    @Test
    public void setLockWifi() throws Exception {
        BoundLock porch = porch("19000000301", "AA:BB:CC:09:03:01");
        AppDriver d = porch.d;
        StandInLock lock = porch.lock;
        ListView list = openWifiSettings(porch);
        d.chooseWifi(list, "Kitchen", "k1tchen!");
        d.waitForToast(R.string.suc, 5000);
        d.waitForTop(BtLockSeetingsActivity.class, 3000);
        assertEquals("Kitchen", lock.wifiSsid);
        assertEquals("k1tchen!", lock.wifiPassword);
    }

    /** A 5 GHz network is refused before anything is sent; a network the lock cannot join is reported. */
    @Test
    public void refusedAndFailedNetworks() throws Exception {
        BoundLock porch = porch("19000000302", "AA:BB:CC:09:03:02");
        AppDriver d = porch.d;
        StandInLock lock = porch.lock;
        lock.wifiResult = 1;
        ListView list = openWifiSettings(porch);
        WifiSettingsActivity screen = (WifiSettingsActivity) d.top();
        d.chooseWifi(list, "Attic5G", "secret99");
        assertEquals(LockTests.text(R.string.not_support_5g), d.toast());
        d.pass(500);
        assertNull(lock.wifiSsid);

        d.chooseWifi(list, "Kitchen", "wrong-pass");
        d.waitFor("join failure shown", 5000, () -> ErrorCode.getBleErrorString(d.app, 1).equals(d.toast()));
        assertEquals("Kitchen", lock.wifiSsid);
        assertSame(screen, d.top());
    }

    /** A Wi-Fi lock "Porch" of the account's, in BLE range, with a 2.4 GHz and a 5 GHz network around. */
    private static BoundLock porch(String account, String mac) throws Exception {
        BoundLock porch = new BoundLock(new AppDriver(), account, mac, "Porch", WIFI_LOCK);
        porch.d.wifiAround("Kitchen", 2462, "Attic5G", 5180);
        return porch;
    }

    /** The lock's page connected over BLE, more settings, Wi-Fi; returns the screen's network list. */
    private static ListView openWifiSettings(BoundLock porch) throws Exception {
        porch.connect();
        porch.d.click(R.id.rl_more_set);
        porch.d.waitForTop(BtLockSeetingsActivity.class, 3000);
        porch.d.click(R.id.rl_wifi_setting);
        WifiSettingsActivity wifi = porch.d.waitForTop(WifiSettingsActivity.class, 3000);
        return wifi.findViewById(R.id.listeview);
    }
}
