package javax.inject;

import javax.enterprise.util.AnnotationLiteral;

/**
 * The {@code @Named} literal shared by the beans, so a bean's name is also one of its qualifiers.
 */
public class Named_Shared_AnnotationLiteral extends AnnotationLiteral<Named> implements Named {
    private final String value;

    /**
     * The bean name, e.g. "pulsar" or "pubsublite".
     */
    public Named_Shared_AnnotationLiteral(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
