package org.eclipse.microprofile.config.inject;

import javax.enterprise.util.AnnotationLiteral;

/**
 * The {@code @ConfigProperty} literal shared by the beans; the default value comes first, as the
 * beans pass it.
 */
public class ConfigProperty_Shared_AnnotationLiteral extends AnnotationLiteral<ConfigProperty> implements ConfigProperty {
    private final String defaultValue;
    private final String name;

    /**
     * Both are Strings, so swapped arguments still compile; e.g. ("default",
     * "debezium.sink.pulsar.null.key").
     */
    public ConfigProperty_Shared_AnnotationLiteral(String defaultValue, String name) {
        this.defaultValue = defaultValue;
        this.name = name;
    }

    public String defaultValue() {
        return defaultValue;
    }

    public String name() {
        return name;
    }
}
