package io.quarkus.runtime.generated;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.configuration.ConfigInstantiator;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.smallrye.config.SmallRyeConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

/**
 * The config roots the startup steps read, filled from application.properties (on the class path
 * and in ./config), system properties and the environment.
 */
public class Config {
    public static io.quarkus.runtime.shutdown.ShutdownConfig ShutdownConfig;
    public static io.quarkus.vertx.http.runtime.HttpConfiguration HttpConfiguration;
    public static io.quarkus.vertx.http.runtime.HttpBuildTimeConfig HttpBuildTimeConfig;
    public static io.quarkus.runtime.ThreadPoolConfig ThreadPoolConfig;
    public static io.quarkus.vertx.core.runtime.config.VertxConfiguration VertxConfiguration;
    public static io.quarkus.runtime.LiveReloadConfig LiveReloadConfig;

    /**
     * Installs the run-time config before anything calls ConfigProvider.getConfig(), then reads the
     * roots. Called at each start, so a new start sees the config of its time.
     */
    public static void load() {
        // Quarkus's build gives quarkus.http.host its default; without it the server cannot listen.
        SmallRyeConfig config = ConfigUtils.configBuilder(true, LaunchMode.NORMAL)
                .withDefaultValue("quarkus.http.host", "0.0.0.0").build();
        // The roots below are read from this config, so it is installed first.
        QuarkusConfigFactory.setConfig(config);
        ShutdownConfig = read(new io.quarkus.runtime.shutdown.ShutdownConfig());
        HttpConfiguration = read(new io.quarkus.vertx.http.runtime.HttpConfiguration());
        HttpBuildTimeConfig = read(new io.quarkus.vertx.http.runtime.HttpBuildTimeConfig());
        ThreadPoolConfig = read(new io.quarkus.runtime.ThreadPoolConfig());
        VertxConfiguration = read(new io.quarkus.vertx.core.runtime.config.VertxConfiguration());
        LiveReloadConfig = read(new io.quarkus.runtime.LiveReloadConfig());
    }

    private static <T> T read(T root) {
        ConfigInstantiator.handleObject(root);
        // Filled first, then optional items without a value are replaced.
        emptyOptionals(root);
        return root;
    }

    /**
     * ConfigInstantiator leaves an optional item that has no value null, where the recorders expect
     * an empty Optional; groups are walked the same way.
     */
    private static void emptyOptionals(Object group) {
        // Only fields declared by the group's own class are seen, not inherited ones.
        try {
            for (Field field : group.getClass().getDeclaredFields()) {
                // Static and final fields are not config items and are left as they are.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(group);
                Class<?> type = field.getType();
                // E.g. a null OptionalInt becomes OptionalInt.empty(); a non-null value is kept.
                if (value == null && Set.of(Optional.class, OptionalInt.class, OptionalLong.class, OptionalDouble.class).contains(type)) {
                    // empty() is static, so it is invoked with no target.
                    field.set(group, type.getMethod("empty").invoke(null));
                } else if (value != null && type.isAnnotationPresent(ConfigGroup.class)) {
                    // A nested group is walked the same way; other non-null values are left alone.
                    emptyOptionals(value);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops startup.
            throw new IllegalStateException(e);
        }
    }
}
