// Stands in for another phone of the same user: it logs in to the server and tells the account's other phones, as the app does after its login.
package rollup.wifiblelockapp.standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The login goes over HTTPS to the stand-in server like the app's own (the server then hands out a
 * newer token for the account); the notice {"action":"login","token":...} goes through the broker on
 * the account's "app/<id>/login" topic, where the app listens.
 */
public final class OtherPhone {
    private OtherPhone() {
    }

    /** Logs in as this user from another phone; returns the server's new token. */
    public static String login(String user, String password) throws Exception {
        String body = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&push=2&company_id=3&platform_id=1&info=" + URLEncoder.encode("Other:Phone:Android 14", "UTF-8");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(CloudServer.BASE_URL + "/iot/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
        }
        JSONObject json = new JSONObject(reply.toString("UTF-8"));
        if (!"success".equals(json.getString("status"))) {
            throw new IllegalStateException("login refused: " + json);
        }
        JSONObject u = json.getJSONObject("user");
        String token = u.getString("token");
        StandIns.publish("app/" + u.getInt("id") + "/login", new JSONObject().put("action", "login").put("token", token).toString(), false);
        return token;
    }
}
