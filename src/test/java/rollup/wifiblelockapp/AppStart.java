package rollup.wifiblelockapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;

/**
 * The start: launches the app from its manifest launcher, with the stand-in server, broker, gateway
 * and lock up, and writes target/start.png of the screen it shows (README: mvn test -Dtest=AppStart).
 * The server holds the demo account 13800000000 / demo1234 with a gateway and a lock.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        seedDemo();
        Activity shown = driver.launch();
        File png = driver.screenshot(new File("target/start.png"));
        System.out.println("The app shows " + shown.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }

    /** The demo account: a gateway and a lock bound to it. */
    static CloudServer.User seedDemo() {
        CloudServer server = StandIns.server();
        CloudServer.User user = server.addUser("13800000000", "demo@example.com", "demo1234");
        server.addDevice(user.id, "AA:BB:CC:DD:EE:10", 1, "Hall gateway", null);
        server.addDevice(user.id, "AA:BB:CC:DD:EE:01", 2, "Front door", null);
        server.bindToGateway("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:10");
        return user;
    }
}
