// Stands in for the company's cloud: starts its HTTPS server, its MQTT broker and the gateways bound to it.
package rollup.wifiblelockapp.standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * One call starts everything: StandIns.start(); StandIns.stop() stops it all (start again for a fresh
 * cloud). Host names come from -Djdk.net.hosts.file=stubs/peers/hosts; paths are relative to the
 * project directory (system property "basedir", else the working directory).
 *
 * Certificates, generated once (OpenSSL 3.0) and shipped:
 *   openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 36500 -subj "/CN=Lock Cloud CA" \
 *       -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
 *   openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=server.example"
 *   printf "subjectAltName=DNS:server.example,DNS:broker.example\nbasicConstraints=CA:FALSE\n" > server.ext
 *   openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 36500 -extfile server.ext -out server.crt
 *   openssl req -newkey rsa:2048 -nodes -keyout client_a.pk8 -out client_a.csr -subj "/CN=client_a"
 *   printf "basicConstraints=CA:FALSE\n" > client.ext
 *   openssl x509 -req -in client_a.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 36500 -extfile client.ext -out client_a.crt
 *   openssl rsa -in client_a.pk8 -traditional -out client_a.key
 * ca.crt, client_a.crt, client_a.key -> src/main/assets; server.crt, server.key -> stubs/peers (the HTTPS
 * server, the broker and the gateways' own client certificate). ca.key was not kept.
 */
public final class StandIns {
    public static final int MQTT_PORT = 8883;
    private static final String STOPPER_KEY = "standins.running";

    private static Server broker;
    private static CloudServer cloud;

    private StandIns() {
    }

    public static File file(String relative) {
        return new File(System.getProperty("basedir", "."), relative);
    }

    /** Stops this class loader's stand-ins; kept in the JVM's properties while they hold the ports. */
    private static final Runnable STOPPER = StandIns::stop;

    public static synchronized void start() throws Exception {
        if (cloud != null) {
            return;
        }
        // Each Robolectric sandbox (and plain JUnit) loads its own copy of this class, but the ports
        // are the JVM's: stand-ins started by another copy give them up first.
        Object other = System.getProperties().get(STOPPER_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        SSLContext tls = sslContext(file("stubs/peers/server.crt"), file("stubs/peers/server.key"));
        final KeyManagerFactory kmf = keyManagers(file("stubs/peers/server.crt"), file("stubs/peers/server.key"));
        final TrustManagerFactory tmf = trustManagers();
        // The phone trusts the server's CA as it would a public one (downloads outside HttpsUtils).
        SSLContext trustOnly = SSLContext.getInstance("TLS");
        trustOnly.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustOnly.getSocketFactory());
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", String.valueOf(MQTT_PORT));
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(1024 * 1024));
        Server b = new Server();
        b.startServer(new MemoryConfig(p), Collections.emptyList(), () -> {
            try {
                return SslContextBuilder.forServer(kmf).trustManager(tmf).clientAuth(ClientAuth.REQUIRE)
                        .sslProvider(SslProvider.JDK).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
        broker = b;
        try {
            CloudServer c = new CloudServer();
            c.start(tls);
            cloud = c;
            System.getProperties().put(STOPPER_KEY, STOPPER);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        System.getProperties().remove(STOPPER_KEY, STOPPER);
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    /** The running server, for seeding and inspecting its state. */
    public static synchronized CloudServer server() {
        return cloud;
    }

    /** The stand-in of the gateway with this serial (bound or powered-on ones). */
    public static GatewayStandIn gateway(String sn) {
        return cloud.gateway(sn);
    }

    /** Publishes as the server itself, through the broker. */
    static void publish(String topic, String payload, boolean retained) {
        Server b = broker;
        if (b == null) {
            return;
        }
        b.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(retained)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "server");
    }

    /** A TLS context presenting this certificate and key and trusting only assets/ca.crt. */
    public static SSLContext sslContext(File crt, File key) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers(crt, key).getKeyManagers(), trustManagers().getTrustManagers(), null);
        return context;
    }

    private static KeyManagerFactory keyManagers(File crt, File key) throws Exception {
        PrivateKey privateKey;
        try (PEMParser parser = new PEMParser(new FileReader(key))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            privateKey = o instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) o).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) o);
        }
        Certificate cert;
        try (InputStream in = new FileInputStream(crt)) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("key", privateKey, new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        return kmf;
    }

    private static TrustManagerFactory trustManagers() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = new FileInputStream(file("src/main/assets/ca.crt"))) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return tmf;
    }
}
