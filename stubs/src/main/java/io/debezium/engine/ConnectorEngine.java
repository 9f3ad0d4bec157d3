/*
 * markProcessed stores each record's source offset in the map that offset and offsets read back,
 * so the task sees its offsets only within this instance. The published embedded engine writes
 * them to the store named by its offset.storage setting.
 */
package io.debezium.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.jboss.logging.Logger;

/**
 * STAND-IN for the engine that captures database changes, whose published form and connectors may
 * not be used here. It runs one task of a Kafka Connect source connector (the class named by
 * "connector.class", started with all the given properties), turns each polled SourceRecord into a
 * ChangeEvent whose key and value are JSON text and whose destination is the record's topic, and
 * hands each non-empty poll to the consumer. Offsets live in memory only.
 */
public class ConnectorEngine implements DebeziumEngine<ChangeEvent<Object, Object>>, SourceTaskContext, OffsetStorageReader,
        DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> {
    private static final Logger LOGGER = Logger.getLogger(ConnectorEngine.class);

    private final Map<String, String> props;
    private final ChangeConsumer<ChangeEvent<Object, Object>> consumer;
    private final Map<Map<String, ?>, Map<String, ?>> offsets = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private SourceTask task;

    public record Event(Object key, Object value, String destination, SourceRecord source) implements ChangeEvent<Object, Object> {
    }

    public ConnectorEngine(Map<String, String> props, ChangeConsumer<ChangeEvent<Object, Object>> consumer) {
        this.props = props;
        this.consumer = consumer;
    }

    public void run() {
        try {
            SourceConnector connector = (SourceConnector) Class.forName(props.get("connector.class")).getDeclaredConstructor().newInstance();
            connector.start(props);
            task = (SourceTask) connector.taskClass().getDeclaredConstructor().newInstance();
            task.initialize(this);
            task.start(connector.taskConfigs(1).get(0));
            JsonConverter keys = new JsonConverter();
            keys.configure(Map.of("schemas.enable", "false"), true);
            JsonConverter values = new JsonConverter();
            values.configure(Map.of("schemas.enable", "false"), false);
            while (running) {
                List<SourceRecord> records = task.poll();
                if (records == null || records.isEmpty()) {
                    continue;
                }
                List<ChangeEvent<Object, Object>> events = new ArrayList<>();
                for (SourceRecord r : records) {
                    events.add(new Event(json(keys.fromConnectData(r.topic(), r.keySchema(), r.key())),
                            json(values.fromConnectData(r.topic(), r.valueSchema(), r.value())), r.topic(), r));
                }
                consumer.handleBatch(events, this);
            }
            task.stop();
            connector.stop();
        } catch (Exception e) {
            LOGGER.error("The source stopped on an error", e);
        } finally {
            stopped.countDown();
        }
    }

    private static String json(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Stops polling and waits for the batch in hand to finish.
     */
    public void close() {
        running = false;
        try {
            stopped.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void markProcessed(ChangeEvent<Object, Object> record) throws InterruptedException {
        SourceRecord source = ((Event) record).source();
        offsets.put(source.sourcePartition(), source.sourceOffset());
        // The task gets null metadata here, whereas the Kafka Connect worker passes the producer's
        // RecordMetadata for records it sent.
        task.commitRecord(source, null);
    }

    public void markBatchFinished() throws InterruptedException {
        task.commit();
    }

    public Map<String, String> configs() {
        return props;
    }

    public OffsetStorageReader offsetStorageReader() {
        return this;
    }

    public <T> Map<String, Object> offset(Map<String, T> partition) {
        return (Map<String, Object>) offsets.get(partition);
    }

    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        Map<Map<String, T>, Map<String, Object>> found = new HashMap<>();
        partitions.forEach(partition -> found.put(partition, offset(partition)));
        return found;
    }
}
