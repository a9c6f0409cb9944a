package rollup.wifiblelockapp.main;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;

/** The same app on another phone: its own server session and its own connection to the broker. */
class OtherPhone {
    private String cookie;

    /** Posts form parameters (name, value, ...) to the server with this phone's session. */
    JSONObject post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL(CloudServer.BASE_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bos);
        }
        return new JSONObject(bos.toString("UTF-8"));
    }

    /** Logs in as the app does; returns the new login token. */
    String login(String account, String password) throws Exception {
        return post("/iot/login", "user", account, "password", password).getJSONObject("user").getString("token");
    }

    /** Publishes as the app does over its own broker connection. */
    void publish(String topic, String payload) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        MqttClient client = new MqttClient("ssl://broker.example:" + StandIns.MQTT_PORT, "other" + System.nanoTime(), new MemoryPersistence());
        client.connect(options);
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }
}
