// Stands in for another phone with the app: its own session on the server and its own connections to the broker.
package rollup.wifiblelockapp.standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts go over HTTPS to the stand-in server like the app's own, with this phone's session cookie
 * (a login hands out a newer token for the account); notices go through the broker over a
 * connection of its own with the app's client certificate, as the app's do. listen() hears a topic
 * until close().
 */
public final class OtherPhone implements AutoCloseable {
    private String cookie;
    private MqttClient listening;

    /** A phone on which this user has logged in. */
    public static OtherPhone loggedIn(String user, String password) throws Exception {
        OtherPhone phone = new OtherPhone();
        phone.loginUser(user, password);
        return phone;
    }

    /**
     * Logs in, then tells the account's other phones as the app does after its login: the notice
     * {"action":"login","token":...} on the account's "app/<id>/login" topic, where the app listens.
     * Returns the new token.
     */
    public String loginAndTell(String user, String password) throws Exception {
        JSONObject u = loginUser(user, password);
        String token = u.getString("token");
        publish("app/" + u.getInt("id") + "/login", new JSONObject().put("action", "login").put("token", token).toString());
        return token;
    }

    private JSONObject loginUser(String user, String password) throws Exception {
        JSONObject json = new JSONObject(post("/iot/login", "user", user, "password", password, "push", "2",
                "company_id", "3", "platform_id", "1", "info", "Other:Phone:Android 14"));
        if (!"success".equals(json.getString("status"))) {
            throw new IllegalStateException("login refused: " + json);
        }
        return json.getJSONObject("user");
    }

    /** Posts form parameters (name, value, ...) with this phone's session; returns the server's answer. */
    public String post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpsURLConnection conn = (HttpsURLConnection) new URL(CloudServer.BASE_URL + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String set = conn.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Publishes over a broker connection of its own, as the app does. */
    public void publish(String topic, String payload) throws Exception {
        MqttClient client = connect();
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** Hears what is published on the topic from now on, into the queue, until closed. */
    public OtherPhone listen(String topic, BlockingQueue<String> into) throws Exception {
        listening = connect();
        listening.subscribe(topic, 1, (t, m) -> into.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        return this;
    }

    /** Ends what listen() hears. */
    @Override
    public void close() throws Exception {
        if (listening != null) {
            listening.disconnect();
            listening.close();
            listening = null;
        }
    }

    private static MqttClient connect() throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        MqttClient client = new MqttClient("ssl://broker.example:" + StandIns.MQTT_PORT, "other" + System.nanoTime(), new MemoryPersistence());
        client.connect(options);
        return client;
    }
}
