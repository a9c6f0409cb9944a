package rollup.wifiblelockapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;

/**
 * The app's client certificate gets through the broker, and a bound gateway answers a heartbeat. Runs in
 * Robolectric's sandbox like the other tests, so it shares their stand-ins instead of binding the ports twice.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayOverBrokerTest {
    @BeforeClass
    public static void up() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void down() {
        StandIns.stop();
    }

    @Test
    public void gatewayAnswersHeartbeat() throws Exception {
        CloudServer server = StandIns.server();
        CloudServer.User user = server.addUser("13800000002", null, "pw");
        CloudServer.Device gw = server.addDevice(user.id, "AA:BB:CC:00:00:01", 1, "", null);
        server.addDevice(user.id, "AA:BB:CC:00:00:02", 2, "Back door", null);
        server.bindToGateway("AA:BB:CC:00:00:02", gw.sn);
        assertTrue(StandIns.gateway(gw.sn).awaitConnected(10000));

        MqttClient app = new MqttClient("ssl://broker.example:8883", "13800000002" + System.currentTimeMillis(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(StandIns.sslContext(StandIns.file("src/main/assets/client_a.crt"),
                StandIns.file("src/main/assets/client_a.key")).getSocketFactory());
        app.connect(options);
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        String request = MqttUtils.getTopic(gw.token, "/request/info");
        app.subscribe(MqttUtils.getSubTopicFromPub(request), 0, (t, m) -> replies.add(new String(m.getPayload())));
        app.publish(request, MqttUtils.getContentHeartBeat(gw.sn).getBytes(), 1, false);

        String reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        JSONObject json = new JSONObject(reply);
        assertEquals("heartbeat", json.getString("mode"));
        assertEquals(gw.sn, json.getString("sn"));
        assertEquals("AA:BB:CC:00:00:02", json.getJSONArray("locklist").getJSONObject(0).getString("sn"));
        assertEquals("online", json.getJSONArray("locklist").getJSONObject(0).getString("status"));
        app.disconnect();
        app.close();
    }
}
