package io.debezium.engine;

import java.io.Closeable;
import java.util.List;

/**
 * STAND-IN: a small replacement for the change-event engine API, whose published form may not be
 * used here. It holds only what the sinks and the source stand-in call: an engine runs on its own
 * thread and hands batches of records to a ChangeConsumer.
 */
public interface DebeziumEngine<R> extends Runnable, Closeable {

    /**
     * Receives each batch of records; it marks every record processed once it is sent, then the batch
     * finished.
     */
    interface ChangeConsumer<R> {
        void handleBatch(List<R> records, RecordCommitter<R> committer) throws InterruptedException;
    }

    interface RecordCommitter<R> {
        void markProcessed(R record) throws InterruptedException;

        void markBatchFinished() throws InterruptedException;
    }
}
