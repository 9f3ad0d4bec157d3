/*
 * Runs one server for all tests, with a file source on a temporary file and the sink pointed at
 * the local Pub/Sub Lite gRPC server on port 18085. It then reads what that server stored. Topic
 * names start with RUN, so this run's messages sit in their own topics. One test goes through the
 * whole server; the others create the pubsublite bean directly through TestComponentsProvider.
 * Those tests change a system property or the custom builder around the call and restore it in
 * finally.
 */
package io.debezium.server.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.debezium.server.TestComponentsProvider;
import io.grpc.Server;
import io.quarkus.arc.Arc;
import io.quarkus.runner.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.api.core.AbstractApiService;
import com.google.api.core.ApiFuture;
import com.google.api.core.ApiFutures;
import com.google.cloud.pubsublite.cloudpubsub.Publisher;
import com.google.pubsub.v1.PubsubMessage;

import pubsublite.PubSubLiteServer;

/**
 * Change events published to the Pub/Sub Lite stand-in, through the running server and through the
 * bean the container makes.
 */
public class PubSubLiteChangeConsumerTest {
    /**
     * The millisecond timestamp gives this run's topics names that another run does not use.
     */
    static final String RUN = "run" + System.currentTimeMillis();
    static final String PROJECT_ID = "debezium.sink.pubsublite.project.id";
    static Server standIn;
    static Path source;

    @BeforeAll
    static void start() throws Exception {
        // Started first so it is listening before the server starts.
        standIn = PubSubLiteServer.start(18085);
        source = Files.createTempFile("source", ".txt");
        // Alternating name and value pairs. The source topic RUN + "-file" is used unmapped, since
        // the mapper bean is off, so its messages land in topic("-file").
        TestServer.start("debezium.sink.type", "pubsublite", PROJECT_ID, "test-project", "debezium.sink.pubsublite.region", "us-central1",
                "debezium.sink.pubsublite.address", "127.0.0.1:18085", "debezium.source.file", source.toString(), "debezium.source.topic", RUN + "-file");
    }

    @AfterAll
    static void stop() {
        // The server stops before the gRPC server, so its publishers stop while their endpoint
        // still answers.
        TestServer.APP.stop();
        standIn.shutdownNow();
    }

    static List<String> stored(String topic, int count) throws Exception {
        // Polls up to 300 times at 100 ms, i.e. up to 30 seconds, until the list stored under the
        // topic plus "/0" holds count messages, then reads whatever is there.
        for (int i = 0; i < 300 && PubSubLiteServer.MESSAGES.getOrDefault(topic + "/0", List.of()).size() < count; i++) {
            Thread.sleep(100);
        }
        // Each message is rendered as key=data, e.g. "k1=v1".
        return PubSubLiteServer.MESSAGES.get(topic + "/0").stream().map(m -> m.getKey().toStringUtf8() + "=" + m.getData().toStringUtf8())
                .collect(Collectors.toList());
    }


    static String topic(String name) {
        // The same path the built-in factory formats from test-project and us-central1.
        return "projects/test-project/locations/us-central1/topics/" + RUN + name;
    }

    @Test
    void fileLinesArePublishedWithTheNullKey() throws Exception {
        Files.writeString(source, "first\nsecond\n", StandardOpenOption.APPEND);
        // File lines arrive with no key, so the ordering key is nullKey's default; the data is
        // compared with the quotes included.
        assertEquals(List.of("default=\"first\"", "default=\"second\""), stored(topic("-file"), 2));
    }

    @Test
    void orderingKeysFollowTheSetting() throws Exception {
        // Two records plus "finished" make 3 marks.
        assertEquals(3, TestComponentsProvider.sendThroughBean("pubsublite", RUN + "-keyed").size());
        assertEquals(List.of("k1=v1", "default=v2"), stored(topic("-keyed"), 2));
        // Config properties are read when the bean is created, and each sendThroughBean call
        // creates a new instance, so this setting reaches only the next call.
        System.setProperty("debezium.sink.pubsublite.ordering.enabled", "false");
        try {
            TestComponentsProvider.sendThroughBean("pubsublite", RUN + "-unordered");
        } finally {
            System.clearProperty("debezium.sink.pubsublite.ordering.enabled");
        }
        // With ordering off no ordering key is set, so the key renders as "".
        assertEquals(List.of("=v1", "=v2"), stored(topic("-unordered"), 2));
    }

    @Test
    void customPublisherBuilderReplacesTheBuiltInOne() throws Exception {
        List<String> published = new ArrayList<>();
        // While this is non-null, TestComponentsProvider's PublisherBuilder bean is not
        // suppressed, so connect uses it.
        TestComponentsProvider.customPublisherBuilder = (topic) -> new Custom(topic, published);
        try {
            TestComponentsProvider.sendThroughBean("pubsublite", "custom");
        } finally {
            TestComponentsProvider.customPublisherBuilder = null;
        }
        // The destination "custom" is not mapped, so each message is recorded under the topic
        // "custom".
        assertEquals(List.of("custom:k1=v1", "custom:default=v2"), published);
    }

    @Test
    void missingProjectIdFailsConnect() {
        // clearProperty returns the old value, which finally restores. Creating the instance runs
        // connect, whose getValue fails naming the property.
        String projectId = System.clearProperty(PROJECT_ID);
        try {
            Exception e = assertThrows(NoSuchElementException.class, () -> Arc.container().instance("pubsublite"));
            assertEquals(true, e.getMessage().contains(PROJECT_ID), e.getMessage());
        } finally {
            System.setProperty(PROJECT_ID, projectId);
        }
    }

    /**
     * A user's own publisher, which records what it is given.
     */
    static class Custom extends AbstractApiService implements Publisher {
        final String topic;
        final List<String> published;

        Custom(String topic, List<String> published) {
            this.topic = topic;
            this.published = published;
        }

        public ApiFuture<String> publish(PubsubMessage message) {
            published.add(topic + ":" + message.getOrderingKey() + "=" + message.getData().toStringUtf8());
            // An already completed future, so handleBatch's wait returns at once.
            return ApiFutures.immediateFuture("0:" + published.size());
        }

        protected void doStart() {
            // notifyStarted lets awaitRunning in startPublisher return.
            notifyStarted();
        }

        protected void doStop() {
            notifyStopped();
        }
    }
}
