/*
 * Checks that HttpsUtils talks to the local server started by StandIns: a failed login reports its
 * error code, and a successful login keeps its session. A following token request with no
 * parameters must return the same token, and a device refresh must fill the static
 * RunStatus.userInfo. The server is created once per class, and the user and device are seeded on
 * it before any request.
 */
package rollup.wifiblelockapp.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpsUtilsTest {
    @BeforeClass
    public static void up() throws Exception {
        // Started once for the whole class and stopped in down, so every test method shares one
        // server and its seeded data.
        StandIns.start();
    }

    @AfterClass
    public static void down() {
        StandIns.stop();
    }

    @Test
    public void logsInKeepsSessionAndReadsDevices() throws Exception {
        CloudServer.User user = StandIns.server().addUser("13800000001", null, "secret1");
        StandIns.server().addDevice(user.id, "AA:BB:CC:DD:EE:01", 2, "Front door", null);
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("user", "13800000001");
        params.put("password", "wrong");
        // The wrong password comes first, so the response must carry status "failure" and code
        // CloudServer.WRONG_PASSWORD instead of a session.
        JSONObject bad = new JSONObject(HttpsUtils.sendPostResquest(ctx, "/iot/login", params, "UTF-8"));
        assertEquals("failure", bad.getString("status"));
        assertEquals(CloudServer.WRONG_PASSWORD, bad.getInt("code"));

        params.put("password", "secret1");
        // The same map is reused: the password is replaced and an "email" key mapped to null is
        // added, so the request has to cope with a null value.
        params.put("email", null);
        JSONObject ok = new JSONObject(HttpsUtils.sendPostResquest(ctx, "/iot/login", params, "UTF-8"));
        assertEquals("success", ok.getString("status"));
        String token = ok.getJSONObject("user").getString("token");
        // No credentials are sent here, so the token matches only if HttpsUtils carried the login
        // session over from the previous call.
        JSONObject check = new JSONObject(HttpsUtils.sendPostResquest(ctx, "/iot/token", null, "UTF-8"));
        assertEquals(token, check.getString("token"));

        // The result lands in static RunStatus state and must hold only the single device seeded
        // for this user.
        HttpsUtils.updateRunStatusUserInfoDevices(ctx);
        assertEquals(1, RunStatus.userInfo.devices.size());
        assertEquals("Front door", RunStatus.userInfo.devices.get(0).getName());
        assertEquals("", RunStatus.userInfo.devices.get(0).getBoundGwSn());
    }
}
