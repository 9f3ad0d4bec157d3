/*
 * Sets debezium.sink.type first to an unknown name and then to empty, and expects each start to
 * throw an IllegalStateException listing pubsublite and pulsar.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * A missing or unknown debezium.sink.type stops the start and names the sinks that exist.
 */
public class SinkSelectionTest {

    @Test
    void unknownOrMissingSinkStopsTheStart() {
        for (String sinkType : new String[] { "nosuch", "" }) {
            System.setProperty("debezium.sink.type", sinkType);
            Exception e = assertThrows(IllegalStateException.class, () -> new ApplicationImpl().start(new String[0]));
            // The value is quoted in the message, so the empty case reads as two single quotes.
            assertEquals("No sink is named '" + sinkType + "' by debezium.sink.type; the sinks are: pubsublite, pulsar", e.getMessage());
        }
    }
}
