package io.debezium.server;

/**
 * Maps the destination of a change event to the name of the stream the sink sends it to.
 */
public interface StreamNameMapper {
    /**
     * Called for each event; the result picks, and keys, the sink's per-stream publisher or
     * producer.
     */
    String map(String topic);
}
