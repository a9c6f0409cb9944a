package rollup.wifiblelockapp.locksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.DeviceGwNetworkModeActivity;
import rollup.wifiblelockapp.activity.btlock.ActivieDevActivity;
import rollup.wifiblelockapp.activity.btlock.BtLockSeetingsActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.WifiSettingsActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class BtLockSettingsJobTest {
    /** More settings: the lock's clock is set from the phone, and a Wi-Fi lock's Wi-Fi entry opens its Wi-Fi screen. */
    @Test
    public void timeSyncAndWifiEntry() throws Exception {
        BoundLock b = new BoundLock("11100000021", "AA:BB:CC:0B:21:01", 0x1000);
        b.connect();
        b.lock.timeOffset = -3600;
        b.d.click(R.id.rl_more_set);
        b.d.waitForTop(BtLockSeetingsActivity.class, 5000);
        b.d.click(R.id.rl_sycn_time);
        b.d.waitForToast(R.string.syn_time_suc, 5000);
        assertTrue(Math.abs(b.lock.timeOffset) < 5);

        b.d.click(R.id.rl_wifi_setting);
        WifiSettingsActivity wifi = b.d.waitForTop(WifiSettingsActivity.class, 5000);
        // The Wi-Fi screen gets the lock as a LockDevice extra named device, and its address must
        // be the serial number the BoundLock holds.
        assertEquals(b.device.sn, ((LockDevice) wifi.getIntent().getParcelableExtra("device")).getDeviceAddr());
    }

    /** A camera lock in a Tuya home goes to the Tuya network set-up instead, told about its home and gateway. */
    @Test
    public void cameraLockWifiEntryOpensTuyaSetUp() throws Exception {
        BoundLock b = new BoundLock("11100000022", "AA:BB:CC:0B:22:01", 0x20000);
        b.addGateway("AA:BB:CC:0B:22:02");
        // The Tuya home is keyed by the gateway's MAC, and the started network set-up must get
        // that same MAC back in its gw extra.
        b.addTuyaHome("AA:BB:CC:0B:22:02");
        b.connect();
        b.d.click(R.id.rl_more_set);
        b.d.waitForTop(BtLockSeetingsActivity.class, 5000);
        b.d.click(R.id.rl_wifi_setting);
        Intent started = b.d.waitForTop(DeviceGwNetworkModeActivity.class, 5000).getIntent();
        assertTrue(started.getBooleanExtra("networkBl", false));
        assertEquals("AA:BB:CC:0B:22:02", started.getStringExtra("gw"));
    }

    /**
     * A lock that is not activated: the activation entry shows its serial number, a wrong code is
     * refused, the issued one activates it, and the lock's page drops its "not activated" tip.
     */
    @Test
    public void activation() throws Exception {
        BoundLock b = new BoundLock("11100000023", "AA:BB:CC:0B:23:01", 0x8000);
        // Cleared before connect, so the detail page opens with its not-activated tip showing.
        b.lock.activated = false;
        b.lock.barcode = "LK0000000001123";
        DeviceDetailActivity detail = b.connect();
        // This view is kept from the first visit, and the last check reads the same view, so it
        // only passes if the same detail page comes back and hides it.
        View tip = detail.findViewById(R.id.rl_know);
        assertEquals(View.VISIBLE, tip.getVisibility());
        b.d.click(R.id.rl_more_set);
        BtLockSeetingsActivity more = b.d.waitForTop(BtLockSeetingsActivity.class, 5000);
        b.d.click(R.id.rl_active);
        ActivieDevActivity activate = b.d.waitForTop(ActivieDevActivity.class, 5000);
        assertTrue(b.d.shows(activate.getString(R.string.active_barcode, "LK0000000001123")));
        b.d.type(R.id.et_code, "11111111");
        b.d.click(R.id.btn_ok);
        // A wrong code gets err_ble_other with 1 as its argument, and the lock stays unactivated.
        b.d.waitFor("refused", 5000, () -> activate.getString(R.string.err_ble_other, 1).equals(b.d.toast()));
        assertFalse(b.lock.activated);
        b.d.type(R.id.et_code, b.lock.activationCode);
        b.d.click(R.id.btn_ok);
        // Activating closes back onto the same settings screen instance that was opened before.
        assertSame(more, b.d.waitForTop(BtLockSeetingsActivity.class, 5000));
        assertTrue(b.lock.activated);
        // Once the lock is active, the activation entry only reports that instead of opening the
        // screen again.
        b.d.click(R.id.rl_active);
        b.d.waitForToast(R.string.has_actived, 5000);
        b.d.click(R.id.btn_back);
        b.d.waitForTop(DeviceDetailActivity.class, 5000);
        assertEquals(View.GONE, tip.getVisibility());
    }
}
