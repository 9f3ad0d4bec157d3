package io.debezium.server;

import javax.enterprise.util.AnnotationLiteral;

/**
 * The {@code @CustomConsumerBuilder} literal shared by the beans.
 */
public class CustomConsumerBuilder_Shared_AnnotationLiteral extends AnnotationLiteral<CustomConsumerBuilder>
        implements CustomConsumerBuilder {
}
