/*
 * Publishes each change event as a Pub/Sub Lite message on the topic its destination maps to.
 * connect picks the publisher factory: a @CustomConsumerBuilder bean when one resolves, otherwise
 * one that builds the topic path from project id and region and, if an address is set, points the
 * service and admin clients at it. handleBatch starts one publisher per mapped topic on first use,
 * publishes the whole batch, waits for every delivery and only then marks the records. close stops
 * every cached publisher.
 */
package io.debezium.server.pubsub;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

import com.google.api.core.ApiFuture;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ClientSettings;
import com.google.cloud.pubsublite.AdminClient;
import com.google.cloud.pubsublite.AdminClientSettings;
import com.google.cloud.pubsublite.TopicPath;
import com.google.cloud.pubsublite.cloudpubsub.Publisher;
import com.google.cloud.pubsublite.cloudpubsub.PublisherSettings;
import com.google.cloud.pubsublite.v1.AdminServiceClient;
import com.google.cloud.pubsublite.v1.AdminServiceSettings;
import com.google.cloud.pubsublite.v1.PublisherServiceClient;
import com.google.cloud.pubsublite.v1.PublisherServiceSettings;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;

/**
 * Publishes each change event to the Pub/Sub Lite topic that its destination maps to.
 */
@Named("pubsublite")
public class PubSubLiteChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {
    private static final Logger LOGGER = Logger.getLogger(PubSubLiteChangeConsumer.class);
    private static final String PROP_PREFIX = "debezium.sink.pubsublite.";
    // The client retries for minutes when its service cannot be reached, so every wait is bounded.
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * One started publisher per mapped topic name, added by handleBatch on the first event for
     * that name and stopped by close.
     */
    private final Map<String, Publisher> publishers = new HashMap<>();
    /**
     * Set by connect; startPublisher calls it, so connect must run before the first batch.
     */
    private PublisherBuilder publisherBuilder;

    /**
     * Makes the publisher for a topic name; the sink starts it.
     */
    public interface PublisherBuilder {
        Publisher get(String topicName);
    }

    @Inject
    @CustomConsumerBuilder
    Instance<PublisherBuilder> customPublisherBuilder;

    /**
     * Ordering key used for events whose key is null.
     */
    @ConfigProperty(name = PROP_PREFIX + "null.key", defaultValue = "default")
    String nullKey;

    /**
     * When false, no ordering key is set at all, so the event key is not sent.
     */
    @ConfigProperty(name = PROP_PREFIX + "ordering.enabled", defaultValue = "true")
    boolean orderingEnabled;

    void connect() {
        // A custom builder wins, and project id, region and address are then never read, so they
        // need not be configured.
        if (customPublisherBuilder.isResolvable()) {
            publisherBuilder = customPublisherBuilder.get();
            LOGGER.infof("Obtained custom configured PublisherBuilder '%s'", publisherBuilder);
            return;
        }
        Config config = ConfigProvider.getConfig();
        // getValue throws NoSuchElementException naming the property when it is missing, so
        // connect fails without a project id or region.
        String projectId = config.getValue(PROP_PREFIX + "project.id", String.class);
        String region = config.getValue(PROP_PREFIX + "region", String.class);
        Optional<String> address = config.getOptionalValue(PROP_PREFIX + "address", String.class);
        publisherBuilder = (topicName) -> {
            // Example: project "test-project", region "us-central1" and topic "orders" give
            // "projects/test-project/locations/us-central1/topics/orders".
            TopicPath topicPath = TopicPath.parse(String.format("projects/%s/locations/%s/topics/%s", projectId, region, topicName));
            PublisherSettings.Builder settings = PublisherSettings.newBuilder().setTopicPath(topicPath);
            // Without an address the settings keep the library's own service and admin clients.
            if (address.isPresent()) {
                try {
                    settings.setServiceClient(PublisherServiceClient.create(local(PublisherServiceSettings.newBuilder(), address.get()).build()));
                    // The admin client's region is taken from the location of the parsed topic
                    // path.
                    settings.setAdminClient(AdminClient.create(AdminClientSettings.newBuilder().setRegion(topicPath.location().extractRegion())
                            .setServiceClient(AdminServiceClient.create(local(AdminServiceSettings.newBuilder(), address.get()).build())).build()));
                } catch (IOException e) {
                    // The factory is a PublisherBuilder lambda, which cannot throw checked
                    // exceptions, so client creation failures become unchecked.
                    throw new UncheckedIOException(e);
                }
            }
            // The publisher comes back unstarted; startPublisher starts it.
            return Publisher.create(settings.build());
        };
    }

    /**
     * Points a service client at host:port in plain text, with no credentials.
     */
    private static <B extends ClientSettings.Builder<?, B>> B local(B builder, String address) {
        return builder.setEndpoint(address).setCredentialsProvider(NoCredentialsProvider.create())
                .setTransportChannelProvider(InstantiatingGrpcChannelProvider.newBuilder().setEndpoint(address)
                        .setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build());
    }

    void close() {
        for (Publisher publisher : publishers.values()) {
            try {
                // Each publisher gets up to 30 seconds to stop. A timeout, or an
                // IllegalStateException from a publisher that failed, is logged so that the
                // remaining publishers are still stopped.
                publisher.stopAsync().awaitTerminated(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException | IllegalStateException e) {
                LOGGER.warn("Exception while stopping publisher", e);
            }
        }
    }

    private Publisher startPublisher(String topicName) {
        Publisher publisher = publisherBuilder.get(topicName);
        try {
            // Thrown from inside computeIfAbsent, a timeout or failed start leaves no entry in
            // publishers, so the next batch tries to start that topic's publisher again.
            publisher.startAsync().awaitRunning(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Publisher for '" + topicName + "' did not start", e);
        }
        return publisher;
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // publish is asynchronous, so all messages of the batch are in flight before the first
        // wait.
        List<ApiFuture<String>> deliveries = new ArrayList<>();
        for (ChangeEvent<Object, Object> record : records) {
            // The cache is keyed by the mapped name, not the raw destination, so two destinations
            // that map to one name share a publisher.
            Publisher publisher = publishers.computeIfAbsent(streamNameMapper.map(record.destination()), this::startPublisher);
            PubsubMessage.Builder message = PubsubMessage.newBuilder().setData(ByteString.copyFrom(getBytes(record.value())));
            if (orderingEnabled) {
                // Example: events ("k1","v1") and (null,"v2") get ordering keys "k1" and "default"
                // (the nullKey default).
                message.setOrderingKey(record.key() == null ? nullKey : getString(record.key()));
            }
            deliveries.add(publisher.publish(message.build()));
        }
        for (ApiFuture<String> delivery : deliveries) {
            try {
                // Each delivery is bounded on its own, so a batch of 3 records can wait up to 90
                // seconds.
                delivery.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException e) {
                // A failed or timed-out delivery ends the batch before any record is marked,
                // although earlier messages may already be published.
                throw new IllegalStateException("Publishing failed", e);
            }
        }
        // Records are marked only once every delivery of the batch has completed.
        for (ChangeEvent<Object, Object> record : records) {
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
