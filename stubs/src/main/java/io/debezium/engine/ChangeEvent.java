package io.debezium.engine;

/**
 * STAND-IN: a small replacement for the change-event API (see DebeziumEngine): one change, with its
 * key, its value and the name of the stream it belongs to.
 */
public interface ChangeEvent<K, V> {
    K key();

    V value();

    String destination();
}
