package rollup.wifiblelockapp.lock;

import org.robolectric.RuntimeEnvironment;

import rollup.wifiblelockapp.AppDriver;

/** What the lock tests share: the app's strings and the device rows. */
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
}
