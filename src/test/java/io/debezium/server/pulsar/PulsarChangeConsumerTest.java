package io.debezium.server.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.debezium.server.TestComponentsProvider;
import io.quarkus.runner.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Change events reach the broker started by stubs/pulsar/pulsar.sh, through the running server and
 * through the bean the container makes.
 */
public class PulsarChangeConsumerTest {
    /**
     * The millisecond suffix gives each run its own topic names. Subscriptions start at Earliest,
     * so a reused topic would hand back an earlier run's messages first.
     */
    static final String RUN = "run" + System.currentTimeMillis();
    static Path source;
    static PulsarClient client;

    @BeforeAll
    static void start() throws Exception {
        source = Files.createTempFile("source", ".txt");
        // These properties must be set before the server starts. The file source then watches the
        // temp file and publishes to the RUN-file topic.
        TestServer.start("debezium.source.file", source.toString(), "debezium.source.topic", RUN + "-file");
        client = PulsarClient.builder().serviceUrl("pulsar://127.0.0.1:6650").build();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        TestServer.APP.stop();
    }

    static List<String> receive(String topic, int count) throws Exception {
        List<String> received = new ArrayList<>();
        // Earliest lets a new subscription see messages sent before it subscribed, which the bean
        // tests rely on because they send first and read afterwards.
        try (Consumer<String> consumer = client.newConsumer(Schema.STRING).topic(topic).subscriptionName("test")
                .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest).subscribe()) {
            while (received.size() < count) {
                Message<String> message = consumer.receive(30, TimeUnit.SECONDS);
                received.add(message.getKey() + "=" + message.getValue());
            }
        }
        return received;
    }


    @Test
    void fileLinesReachTheTopic() throws Exception {
        Files.writeString(source, "first\nsecond\n", StandardOpenOption.APPEND);
        // The expected strings show file lines arriving as JSON string values, quotes included,
        // under the key default.
        assertEquals(List.of("default=\"first\"", "default=\"second\""), receive(RUN + "-file", 2));
    }

    @Test
    void keyedAndNullKeyedEventsAreSentWithTheirKeys() throws Exception {
        assertEquals(3, TestComponentsProvider.sendThroughBean("pulsar", RUN + "-bean").size());
        // Going by the expected list, the event with a null key arrives with the key default.
        assertEquals(List.of("k1=v1", "default=v2"), receive(RUN + "-bean", 2));
    }

    @Test
    void customMapperRenamesTheTopic() throws Exception {
        // mapperEnabled is static state shared by every test in the JVM. The finally block turns
        // it off even if sending throws, so later tests use the default topic naming.
        TestComponentsProvider.mapperEnabled = true;
        try {
            TestComponentsProvider.sendThroughBean("pulsar", RUN + "-custom");
        } finally {
            TestComponentsProvider.mapperEnabled = false;
        }
        // The mapper's topic is the requested name with -mapped appended.
        assertEquals(List.of("k1=v1", "default=v2"), receive(RUN + "-custom-mapped", 2));
    }
}
