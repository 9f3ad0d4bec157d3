/*
 * Sends each change event to the Pulsar topic its destination maps to, as a string message keyed
 * by the event key. connect builds one client from the debezium.sink.pulsar.client.* properties.
 * handleBatch creates a producer per mapped topic on first use, sends each event synchronously and
 * marks it right after its send. close closes the producers, then the client.
 */
package io.debezium.server.pulsar;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Sends each change event to the Pulsar topic that its destination maps to.
 */
@Named("pulsar")
public class PulsarChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {
    private static final Logger LOGGER = Logger.getLogger(PulsarChangeConsumer.class);
    private static final String PROP_CLIENT_PREFIX = "debezium.sink.pulsar.client.";

    /**
     * One producer per mapped topic name, created by handleBatch on first use and closed by close.
     */
    private final Map<String, Producer<String>> producers = new HashMap<>();
    private PulsarClient pulsarClient;

    @ConfigProperty(name = "debezium.sink.pulsar.null.key", defaultValue = "default")
    String nullKey;

    void connect() {
        try {
            // Example: debezium.sink.pulsar.client.serviceUrl reaches loadConf as serviceUrl;
            // every value is passed as a String.
            pulsarClient = PulsarClient.builder().loadConf(new HashMap<>(getConfigSubset(ConfigProvider.getConfig(), PROP_CLIENT_PREFIX))).build();
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

    void close() {
        // Producers close before the client that made them, and a failure on one is only logged so
        // the rest still close.
        for (Producer<String> producer : producers.values()) {
            try {
                producer.close();
            } catch (PulsarClientException e) {
                LOGGER.warn("Exception while closing producer", e);
            }
        }
        try {
            pulsarClient.close();
        } catch (PulsarClientException e) {
            LOGGER.warn("Exception while closing client", e);
        }
    }

    private Producer<String> createProducer(String topicName) {
        try {
            return pulsarClient.newProducer(Schema.STRING).topic(topicName).create();
        } catch (PulsarClientException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            String topicName = streamNameMapper.map(record.destination());
            Producer<String> producer = producers.computeIfAbsent(topicName, this::createProducer);
            // Example: a null key is sent as "default" unless null.key is set.
            String key = record.key() == null ? nullKey : getString(record.key());
            try {
                // send blocks until the broker acknowledges. getString decodes a byte[] value as
                // UTF-8.
                producer.newMessage().key(key).value(getString(record.value())).send();
            } catch (PulsarClientException e) {
                // A send failure stops the batch: records sent before it stay marked, and
                // markBatchFinished is not called.
                throw new UncheckedIOException(e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
