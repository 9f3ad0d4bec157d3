/*
 * Registers the container's beans by hand: the two sink beans, a singleton SmallRyeHealthReporter,
 * and ShutdownReadinessCheck as a readiness check. Both sink beans take the same supplier once for
 * each of their @ConfigProperty fields, so every such field is filled from the current config with
 * its annotated default. The reporter is built outside CDI injection, so healthReporter fills its
 * check fields itself.
 */
package io.quarkus.arc.setup;

import io.debezium.server.pubsub.PubSubLiteChangeConsumer_Bean;
import io.debezium.server.pulsar.PulsarChangeConsumer_Bean;
import io.quarkus.arc.Arc;
import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.InjectionPointProvider;
import io.quarkus.arc.impl.Reflections;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessCheck;
import io.smallrye.config.inject.ConfigProducerUtil;
import io.smallrye.health.SmallRyeHealthReporter;
import io.smallrye.health.api.Wellness;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.health.HealthCheck;
import org.eclipse.microprofile.health.Liveness;
import org.eclipse.microprofile.health.Readiness;
import org.eclipse.microprofile.health.Startup;

/**
 * The application's beans: the two sinks, the health reporter and the graceful shutdown check.
 */
public class Default_ComponentsProvider implements ComponentsProvider {

    public Components getComponents() {
        // Reads the @ConfigProperty of the injection point being filled, with its default.
        Supplier<InjectableReferenceProvider<Object>> configProperty = () -> (context) -> ConfigProducerUtil.getValue(InjectionPointProvider.get(),
                ConfigProvider.getConfig());
        return new Components(List.of(
                new PulsarChangeConsumer_Bean((Supplier) configProperty),
                new PubSubLiteChangeConsumer_Bean((Supplier) configProperty, (Supplier) configProperty),
                new Singleton_Bean<>(SmallRyeHealthReporter.class, Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE), Default_ComponentsProvider::healthReporter),
                new Singleton_Bean<>(ShutdownReadinessCheck.class, Set.of(Readiness.Literal.INSTANCE, Any.Literal.INSTANCE), ShutdownReadinessCheck::new)),
                List.of(), List.of(), Map.of());
    }

    /**
     * The reporter with the container's health checks in the fields that CDI would inject.
     */
    private static SmallRyeHealthReporter healthReporter() {
        SmallRyeHealthReporter reporter = new SmallRyeHealthReporter();
        // Field name to qualifier: each of the five fields gets the HealthCheck beans that carry
        // that qualifier.
        Map<String, Annotation> checks = Map.of("livenessChecks", Liveness.Literal.INSTANCE, "readinessChecks", Readiness.Literal.INSTANCE,
                "wellnessChecks", Wellness.Literal.INSTANCE, "startupChecks", Startup.Literal.INSTANCE, "allHealthChecks", Any.Literal.INSTANCE);
        // The fields are written by reflection because the reporter is made with new, so nothing
        // injects them.
        checks.forEach((field, qualifier) -> Reflections.writeField(SmallRyeHealthReporter.class, field, reporter,
                Arc.container().select(HealthCheck.class, qualifier)));
        // Called only after all five fields are set, as CDI would call it after injection.
        reporter.postConstruct();
        return reporter;
    }
}
