package rollup.wifiblelockapp.locksettings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.btlock.DoorbellSoundActivity;
import rollup.wifiblelockapp.activity.btlock.LockSettingsActivity;
import rollup.wifiblelockapp.activity.btlock.SoundActivity;
import rollup.wifiblelockapp.standin.GatewayStandIn;
import rollup.wifiblelockapp.standin.StandIns;
import rollup.wifiblelockapphjjd.R;

@RunWith(AppRunner.class)
public class SoundJobTest {
    /** With the lock's gateway online, the doorbell and the alarm tone are read from it and set on it. */
    @Test
    public void doorbellAndAlarmTonesOnGateway() throws Exception {
        BoundLock b = new BoundLock("11100000008", "AA:BB:CC:0B:08:01", 0);
        b.addGateway("AA:BB:CC:0B:08:02");
        GatewayStandIn gw = StandIns.gateway("AA:BB:CC:0B:08:02");
        DeviceDetailActivity page = b.open();
        // The tones are asked on the reply topic of the page's own requests: those are answered first.
        b.d.waitFor("the gateway's answers to the page", 12000, () -> BoundLock.gatewayAnswered(page));
        b.d.waitOnline(gw.sn, 10000);
        b.d.click(R.id.btn_setttings);
        LockSettingsActivity settings = b.d.waitForTop(LockSettingsActivity.class, 5000);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_sound).getVisibility());
        b.d.click(R.id.rl_sound);
        b.d.waitForTop(SoundActivity.class, 5000);

        choose(b, R.id.rl_doorbell, R.id.rbtn_1, R.id.rbtn_3);
        assertEquals(Integer.valueOf(2), gw.getRingtone("doorbell"));
        choose(b, R.id.rl_alarm, R.id.rbtn_1, R.id.rbtn_4);
        assertEquals(Integer.valueOf(3), gw.getRingtone("alarm"));
        choose(b, R.id.rl_doorbell, R.id.rbtn_3, R.id.rbtn_2);
        assertEquals(Integer.valueOf(1), gw.getRingtone("doorbell"));
        assertEquals(Integer.valueOf(3), gw.getRingtone("alarm"));
    }

    /** Opens a row of the sound menu, waits for the gateway's current tone, picks another and saves it. */
    private static void choose(BoundLock b, int row, int current, int chosen) throws Exception {
        b.d.click(row);
        DoorbellSoundActivity screen = b.d.waitForTop(DoorbellSoundActivity.class, 5000);
        RadioGroup group = screen.findViewById(R.id.radiogroup);
        b.d.waitFor("current tone", 10000, () -> group.getCheckedRadioButtonId() == current);
        b.d.click(chosen);
        b.d.click(R.id.btn_ok);
        b.d.waitForTop(SoundActivity.class, 10000);
    }
}
