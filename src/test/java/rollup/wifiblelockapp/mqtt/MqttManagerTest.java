/*
 * Checks the MQTT request path end to end. After login the app's client connects, a heartbeat
 * request goes to a gateway's request topic, and the reply on its response topic reaches the app's
 * callback. The test installs its own RollupMqttCallback to collect the replies and waits on that
 * list.
 */
package rollup.wifiblelockapp.mqtt;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rollup.wifiblelockapp.AppDriver;
import rollup.wifiblelockapp.AppRunner;
import rollup.wifiblelockapp.standin.CloudServer;
import rollup.wifiblelockapp.standin.StandIns;

@RunWith(AppRunner.class)
public class MqttManagerTest {
    /** After login the app's MQTT client is connected and subscribed, and a gateway's reply comes back through the broker. */
    @Test
    public void requestGetsGatewayReplyThroughBroker() throws Exception {
        AppDriver d = new AppDriver();
        CloudServer server = StandIns.server();
        CloudServer.User user = server.addUser("13500000005", null, "pass5555");
        CloudServer.Device gw = server.addDevice(user.id, "AA:BB:CC:05:00:01", 1, "Hall", null);
        // The gateway is connected before login, so it is there to answer the request.
        StandIns.gateway(gw.sn).awaitConnected(10000);
        d.loginAs("13500000005", "pass5555");
        MqttManager mqtt = MqttManager.getInstance();
        d.waitFor("MQTT connected", 10000, mqtt::isConnected);

        // The callback adds to this list while the test's wait reads it, hence a thread-safe list.
        final List<String> replies = new CopyOnWriteArrayList<>();
        mqtt.setRollupMqttCallback(new MqttManager.RollupMqttCallback() {
            @Override
            public void mqttUpdate(String topic, String msg) {
                // Only messages on this gateway's response topic are kept.
                if (topic.equals(MqttUtils.getTopic(gw.token, "/respons/info"))) {
                    replies.add(msg);
                }
            }

            @Override
            public void mqttRequestTimeout(String topic) {
            }

            @Override
            public void mqttDisconnect() {
            }
        });
        mqtt.sendMqttRequest(gw.token, "/request/info", MqttUtils.getContentHeartBeat(gw.sn));
        // The wait gets null until the first reply arrives; that reply must be the heartbeat
        // carrying this gateway's sn.
        JSONObject reply = new JSONObject(d.waitFor("heartbeat reply", 10000, () -> replies.isEmpty() ? null : replies.get(0)));
        assertEquals("heartbeat", reply.getString("mode"));
        assertEquals(gw.sn, reply.getString("sn"));
    }
}
