package io.debezium.server;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.ConnectorEngine;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.pubsub.PubSubLiteChangeConsumer.PublisherBuilder;
import io.quarkus.arc.Arc;
import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.InstanceHandle;
import io.quarkus.arc.setup.Singleton_Bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;

/**
 * Beans that a user registers with their own ComponentsProvider: a StreamNameMapper and a custom
 * PublisherBuilder, each seen only while a test turns it on.
 */
public class TestComponentsProvider implements ComponentsProvider {
    /**
     * Volatile, as the test thread sets them while the container reads them in lookups.
     */
    public static volatile boolean mapperEnabled;
    public static volatile PublisherBuilder customPublisherBuilder;

    public Components getComponents() {
        return new Components(List.of(
                new Singleton_Bean<StreamNameMapper>(StreamNameMapper.class, Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
                        () -> (topic) -> topic + "-mapped") {
                    public boolean isSuppressed() {
                        // The mapper is seen only while mapperEnabled is true.
                        return !mapperEnabled;
                    }
                },
                new Singleton_Bean<PublisherBuilder>(PublisherBuilder.class, Set.of(new CustomConsumerBuilder_Shared_AnnotationLiteral(), Any.Literal.INSTANCE),
                        () -> (topic) -> customPublisherBuilder.get(topic)) {
                    public boolean isSuppressed() {
                        // Suppressed while no builder is set, so the sink falls back to its own.
                        return customPublisherBuilder == null;
                    }
                }),
                List.of(), List.of(), Map.of());
    }

    /**
     * Hands a keyed and a null-keyed event to a new instance of the named sink bean, then destroys it;
     * returns what the sink marked: each record, then "finished".
     */
    public static List<Object> sendThroughBean(String sinkName, String destination) throws InterruptedException {
        List<Object> marks = new ArrayList<>();
        // A new sink each call, so connect reads the config as it is at that moment.
        InstanceHandle<DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>>> sink = Arc.container().instance(sinkName);
        // A keyed event and a null-keyed one; a full run marks three items: both records, then
        // "finished".
        sink.get().handleBatch(List.of(new ConnectorEngine.Event("k1", "v1", destination, null), new ConnectorEngine.Event(null, "v2", destination, null)),
                new DebeziumEngine.RecordCommitter<>() {
                    public void markProcessed(ChangeEvent<Object, Object> record) {
                        marks.add(record);
                    }

                    public void markBatchFinished() {
                        marks.add("finished");
                    }
                });
        // Ends this instance, stopping the publishers or producers it made.
        sink.destroy();
        return marks;
    }
}
