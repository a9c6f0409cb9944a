package rollup.wifiblelockapp.provisioning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;


import java.util.Arrays;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.BoundLock;
import rollup.wifiblelockapp.activity.SelectAddDevice;
import rollup.wifiblelockapp.activity.btlock.BindActivity;
import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.activity.btlock.ScanLockActivity;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapphjjd.R;

/**
 * An account owning one camera lock in range, and a phone on its home Wi-Fi (2.4 GHz, with a 5 GHz
 * network also in reach). Tests seed further, then connect() logs in from the launcher, opens the
 * lock's page and makes the Bluetooth link ready, with the page's first query answered.
 */
final class CameraLock extends BoundLock {
    static final String HOME_WIFI = "HomeNet", FAST_WIFI = "HomeNet-5G";

    /** The lock bound to the account already. */
    CameraLock(String mobile, String mac, int feature) throws Exception {
        this(mobile, mac, feature, true);
    }

    /** bound: the lock is the account's already; else it is new, waiting to be bound (device null). */
    CameraLock(String mobile, String mac, int feature, boolean bound) throws Exception {
        super(new AppDriver(), mobile, mac, "Door " + mac.substring(12), feature, bound);
        lock.joinMs = 1000;
        lock.battery = 77;
        WifiManager wifi = (WifiManager) d.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        d.wifiConnected(HOME_WIFI, 2437);
        d.wifiAround(FAST_WIFI, 5180, HOME_WIFI, 2437);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.WifiSettings";
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
    }

    /** Login from the launcher, "+", and the new lock found and bound under this name; returns on the screen after binding. */
    void bind(String name) throws Exception {
        d.locationOn();
        lock.advertise();
        d.loginAs(user.mobile, PASSWORD);
        d.click(R.id.iv_add);
        d.waitForTop(SelectAddDevice.class, 5000);
        d.click(R.id.btn_lock);
        d.waitForTop(BindTipsActivity.class, 5000);
        d.click(R.id.btn_ok);
        ListView found = d.waitForTop(ScanLockActivity.class, 5000).findViewById(R.id.listview_lock);
        d.waitFor("the lock found", 10000, () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        found.performItemClick(found, 0, 0);
        d.settle();
        d.waitForTop(BindActivity.class, 5000);
        d.waitFor("BLE ready", 10000, () -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA);
        d.type(R.id.et_name, name);
        d.click(R.id.btn_ok);
    }

    /** What the lock's camera reads off the QR code in the view (dark modules on a clear ground). */
    static String readQr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight(), m = 8, W = w + 2 * m;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] seen = new int[W * (h + 2 * m)];
        Arrays.fill(seen, Color.WHITE);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                seen[(y + m) * W + x + m] = Color.alpha(px[y * w + x]) == 0 ? Color.WHITE : px[y * w + x];
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(W, h + 2 * m, seen)))).getText();
    }

    /** The title of the app's dialog (not a waiting one) once one shows. */
    String dialogTitle(long timeoutMs) throws Exception {
        return d.waitFor("a dialog", timeoutMs, () -> d.dialogTitle());
    }
}
