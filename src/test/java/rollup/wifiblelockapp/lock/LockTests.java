package rollup.wifiblelockapp.lock;

import org.robolectric.RuntimeEnvironment;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;

/** What the lock tests share: the app's strings, the device rows and the BLE link between tests. */
final class LockTests {
    private LockTests() {
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Opens the device row reading this name once the main screen lists it. */
    static void openRow(AppDriver d, String name) throws Exception {
        d.waitFor(name + " listed", 10000, () -> d.shows(name));
        d.clickText(name);
    }

    /**
     * The app's BLE link is a singleton that outlives a test's app; each test starts and ends
     * without one, as a freshly started app has none.
     */
    static void dropBleLink() {
        BluetoothLeClass.getInstance().clear();
    }
}
