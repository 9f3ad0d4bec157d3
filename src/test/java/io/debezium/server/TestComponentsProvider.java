package io.debezium.server;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.pubsub.PubSubLiteChangeConsumer.PublisherBuilder;
import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.setup.Singleton_Bean;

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
    public static volatile boolean mapperEnabled;
    public static volatile PublisherBuilder customPublisherBuilder;

    public Components getComponents() {
        return new Components(List.of(
                new Singleton_Bean<StreamNameMapper>(StreamNameMapper.class, Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
                        () -> (topic) -> topic + "-mapped") {
                    public boolean isSuppressed() {
                        return !mapperEnabled;
                    }
                },
                new Singleton_Bean<PublisherBuilder>(PublisherBuilder.class, Set.of(new CustomConsumerBuilder_Shared_AnnotationLiteral(), Any.Literal.INSTANCE),
                        () -> (topic) -> customPublisherBuilder.get(topic)) {
                    public boolean isSuppressed() {
                        return customPublisherBuilder == null;
                    }
                }),
                List.of(), List.of(), Map.of());
    }

    /**
     * A committer that records what the sink marked: each record, then "finished".
     */
    public static DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer(List<Object> marks) {
        return new DebeziumEngine.RecordCommitter<>() {
            public void markProcessed(ChangeEvent<Object, Object> record) {
                marks.add(record);
            }

            public void markBatchFinished() {
                marks.add("finished");
            }
        };
    }
}
