/*
 * Stand-in for AWS IoT's MQTT gateway and its device shadow service, on the moquette broker: a TLS
 * listener on 127.0.0.1:8883 (the port the AWS SDK always dials) that asks for a client certificate
 * signed by IotCloudServer's test CA, and a shadow that answers each update document published on
 * $aws/things/<thing>/shadow/update, by a device or by update(), on .../shadow/update/accepted.
 * The endpoint name reaches it through -Djdk.net.hosts.file=stubs/data/iot-hosts (pom.xml); start()
 * makes the JVM trust the test CA.
 */
package com.selnevex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IotBroker extends AbstractInterceptHandler {
    private static final Pattern UPDATE = Pattern.compile("\\$aws/things/([^/]+)/shadow/update");
    private static IotBroker running;

    private final Server server = new Server();
    private final Map<String, Integer> versions = new ConcurrentHashMap<>();
    /** "connect <client> <will topic>", "disconnect <client>", "subscribe <client> <topic>", "publish <client> <topic> <payload>". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Starts the one broker of this JVM (the port is fixed), or returns it. */
    public static synchronized IotBroker start() throws Exception {
        if (running != null) {
            return running;
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("iot-test-ca", IotCloudServer.CA);
        File file = File.createTempFile("iot-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyPair keys = IotCloudServer.rsa(2048);
        X509Certificate cert = IotCloudServer.sign(IotCloudServer.ENDPOINT, keys.getPublic());
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", "8883");
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        IotBroker broker = new IotBroker();
        broker.server.startServer(new MemoryConfig(p), Collections.singletonList(broker), () -> {
            try {
                return SslContextBuilder.forServer(keys.getPrivate(), cert).trustManager(IotCloudServer.CA)
                        .clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
        running = broker;
        return broker;
    }

    /**
     * Applies an update document {"state":{...}} to the thing's shadow and publishes the accepted
     * document, with the shadow's next version, on .../shadow/update/accepted.
     */
    public void update(String thing, String document) {
        JsonObject accepted = new JsonObject();
        accepted.add("state", JsonParser.parseString(document).getAsJsonObject().get("state"));
        accepted.addProperty("version", versions.merge(thing, 1, Integer::sum));
        accepted.addProperty("timestamp", System.currentTimeMillis() / 1000);
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName("$aws/things/" + thing + "/shadow/update/accepted")
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(accepted.toString(), StandardCharsets.UTF_8))
                .build(), "shadow");
    }

    @Override
    public String getID() {
        return "shadow";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        System.out.println("[IoT broker] " + error);
    }

    @Override
    public void onConnect(InterceptConnectMessage msg) {
        events.add("connect " + msg.getClientID() + " " + msg.getWillTopic());
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        events.add("disconnect " + msg.getClientID());
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) {
        events.add("subscribe " + msg.getClientID() + " " + msg.getTopicFilter());
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
        events.add("publish " + msg.getClientID() + " " + msg.getTopicName() + " " + payload);
        Matcher m = UPDATE.matcher(msg.getTopicName());
        if (m.matches()) {
            try {
                update(m.group(1), payload);
            } catch (RuntimeException e) {
                System.out.println("[IoT shadow] update rejected: " + e);
            }
        }
        super.onPublish(msg);
    }
}
