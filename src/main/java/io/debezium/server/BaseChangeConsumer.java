/*
 * Shared base of the sinks. init swaps the identity stream name mapper for a StreamNameMapper bean
 * when the container resolves one, so a subclass maps destinations with the identity until init
 * has run. getConfigSubset cuts a prefixed slice out of the config, and getString and getBytes
 * turn an event key or value, which must be a String or a byte[], into UTF-8 text or bytes.
 */
package io.debezium.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

/**
 * What the sinks share: the stream name mapper, and turning event keys and values into what they send.
 */
public class BaseChangeConsumer {
    private static final Logger LOGGER = Logger.getLogger(BaseChangeConsumer.class);

    /**
     * Injected as Instance so that having no mapper bean is not an injection error; isResolvable
     * is true only when exactly one bean matches.
     */
    @Inject
    Instance<StreamNameMapper> customStreamNameMapper;

    protected StreamNameMapper streamNameMapper = (x) -> x;

    void init() {
        if (customStreamNameMapper.isResolvable()) {
            streamNameMapper = customStreamNameMapper.get();
        }
        LOGGER.infof("Using '%s' stream name mapper", streamNameMapper);
    }

    /**
     * The properties under the prefix, with the prefix removed.
     */
    public static Map<String, String> getConfigSubset(Config config, String prefix) {
        Map<String, String> subset = new HashMap<>();
        for (String name : config.getPropertyNames()) {
            if (name.startsWith(prefix)) {
                // Example: with prefix "debezium.source." the property "debezium.source.file" is
                // stored under "file"; properties without the prefix are skipped.
                subset.put(name.substring(prefix.length()), config.getValue(name, String.class));
            }
        }
        return subset;
    }

    protected String getString(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof byte[]) {
            return new String((byte[]) object, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("Unexpected data type '" + object.getClass() + "'");
    }

    protected byte[] getBytes(Object object) {
        // A byte[] is returned as given; a String is encoded as UTF-8, and any other type fails in
        // getString.
        return object instanceof byte[] ? (byte[]) object : getString(object).getBytes(StandardCharsets.UTF_8);
    }
}
