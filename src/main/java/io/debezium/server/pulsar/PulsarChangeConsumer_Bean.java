/*
 * Describes PulsarChangeConsumer to the ArC container as the bean named "pulsar". The constructor
 * prepares two field injection points: a config-backed nullKey String and an
 * Instance<StreamNameMapper> declared on BaseChangeConsumer. create instantiates the consumer,
 * injects both through child contexts of the caller's context, then invokes BaseChangeConsumer's
 * init reflectively and calls connect. get(CreationalContext) registers the created instance with
 * the caller's context, and destroy closes it and releases that context.
 */
package io.debezium.server.pulsar;

import io.debezium.server.BaseChangeConsumer;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.CurrentInjectionPointProvider;
import io.quarkus.arc.impl.FixedValueSupplier;
import io.quarkus.arc.impl.InstanceProvider;
import io.quarkus.arc.impl.ParameterizedTypeImpl;
import io.quarkus.arc.impl.Qualifiers;
import io.quarkus.arc.impl.Reflections;
import io.quarkus.arc.impl.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.literal.InjectLiteral;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Named_Shared_AnnotationLiteral;

import org.eclipse.microprofile.config.inject.ConfigProperty_Shared_AnnotationLiteral;

public class PulsarChangeConsumer_Bean implements InjectableBean, Supplier {
  private final Set types;
  private final Set qualifiers;
  private final Supplier<InjectableReferenceProvider> nullKeyProviderSupplier;
  private final Supplier<InjectableReferenceProvider> mapperProviderSupplier;

  /**
   * The InjectionPoint supplier describes the nullKey field and is handed to its provider so the
   * config value is resolved against that injection point.
   */
  public PulsarChangeConsumer_Bean(Supplier<InjectionPoint> nullKeyInjectionPointSupplier) {
    try {
      // Classes are loaded with initialize=false through the thread context class loader; a
      // missing one throws ClassNotFoundException, which rethrow passes on unwrapped.
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      Set nullKeyQualifiers = new HashSet();
      // nullKey comes from config property debezium.sink.pulsar.null.key, and the literal also
      // carries "default"; the qualifier set and the annotation set differ only by @Inject.
      Annotation nullKeyQualifier = new ConfigProperty_Shared_AnnotationLiteral("default", "debezium.sink.pulsar.null.key");
      nullKeyQualifiers.add(nullKeyQualifier);
      Set nullKeyAnnotations = new HashSet();
      Annotation nullKeyAnnotation = new ConfigProperty_Shared_AnnotationLiteral("default", "debezium.sink.pulsar.null.key");
      nullKeyAnnotations.add(nullKeyAnnotation);
      Annotation nullKeyInject = InjectLiteral.INSTANCE;
      nullKeyAnnotations.add(nullKeyInject);
      Field nullKeyField = Reflections.findField(PulsarChangeConsumer.class, "nullKey");
      // Position -1 marks a field injection point rather than a parameter position.
      CurrentInjectionPointProvider nullKeyProvider = new CurrentInjectionPointProvider(this, nullKeyInjectionPointSupplier, Class.forName("java.lang.String", false, contextClassLoader), nullKeyQualifiers, nullKeyAnnotations, nullKeyField, -1);
      this.nullKeyProviderSupplier = new FixedValueSupplier(nullKeyProvider);
      // The mapper field has no explicit qualifier, so default qualifiers apply; it is declared on
      // BaseChangeConsumer and looked up there.
      Set mapperQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
      ParameterizedType mapperType =
          new ParameterizedTypeImpl(
              Class.forName("javax.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()),
              new Type[]{Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())});
      Set mapperAnnotations = new HashSet();
      Annotation mapperInject = InjectLiteral.INSTANCE;
      mapperAnnotations.add(mapperInject);
      Field mapperField = Reflections.findField(BaseChangeConsumer.class, "customStreamNameMapper");
      InstanceProvider mapperProvider = new InstanceProvider(mapperType, mapperQualifiers, this, mapperAnnotations, mapperField, -1);
      this.mapperProviderSupplier = new FixedValueSupplier(mapperProvider);
      // Bean types include DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>>, so that
      // parameterized type resolves to this bean, alongside the class itself, BaseChangeConsumer
      // and Object.
      this.types =
          Sets.of(
              new Object[]{new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), new Type[]{
                        new ParameterizedTypeImpl(
                            Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), new Type[]{Class.forName("java.lang.Object", false, contextClassLoader), Class.forName("java.lang.Object", false, contextClassLoader)})
                      }), Class.forName("io.debezium.server.pulsar.PulsarChangeConsumer", false, contextClassLoader), Class.forName("java.lang.Object", false, contextClassLoader), Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader)});
      // @Named("pulsar") matches getName; @Default and @Any make the bean eligible for unqualified
      // and @Any lookups.
      this.qualifiers =
          Sets.of(
              new Object[]{new Named_Shared_AnnotationLiteral("pulsar"), Default.Literal.INSTANCE, Any.Literal.INSTANCE});
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Fixed identifier that equals compares.
   */
  public String getIdentifier() {
    return "62d23d2c54b4c58c9ca06f2e411f60b944447eac";
  }

  public Object get() {
    return this;
  }

  /**
   * Close comes before release, so dependents injected into the consumer are released only after
   * it is closed.
   */
  public void destroy(PulsarChangeConsumer consumer, CreationalContext context) {
    consumer.close();
    context.release();
  }

  public void destroy(Object instance, CreationalContext context) {
    this.destroy((PulsarChangeConsumer)instance, context);
  }

  /**
   * Both fields are injected before init and connect so those run against a populated consumer; a
   * failing step aborts without returning an instance.
   */
  public PulsarChangeConsumer create(CreationalContext context) {
    try {
      PulsarChangeConsumer consumer = new PulsarChangeConsumer();

      try {
        InjectableReferenceProvider provider = this.nullKeyProviderSupplier.get();
        // The child context ties any dependent created for this field to the caller's context,
        // which destroy releases.
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        consumer.nullKey = (String)provider.get(childContext);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting java.lang.String io.debezium.server.pulsar.PulsarChangeConsumer.nullKey", e);
      }

      try {
        InjectableReferenceProvider provider = this.mapperProviderSupplier.get();
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        // The field is declared on BaseChangeConsumer, so it is written by reflection on that
        // class.
        Reflections.writeField(
            BaseChangeConsumer.class, "customStreamNameMapper", consumer, provider.get(childContext));
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting javax.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }

      // The no-argument init is invoked reflectively on BaseChangeConsumer; connect runs only
      // after it returns.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], consumer, new Object[0]);
      consumer.connect();
      return consumer;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public PulsarChangeConsumer get(CreationalContext context) {
    PulsarChangeConsumer consumer = this.create(context);
    // Records the instance in the caller's context so releasing that context can destroy it.
    CreationalContextImpl.addDependencyToParent(this, consumer, context);
    return consumer;
  }

  public Set getTypes() {
    return this.types;
  }

  public Set getQualifiers() {
    return this.qualifiers;
  }

  public Class getBeanClass() {
    return PulsarChangeConsumer.class;
  }

  public String getName() {
    return "pulsar";
  }

  public boolean isSuppressed() {
    return false;
  }

  public boolean equals(Object other) {
    // Equal to itself or to any InjectableBean with the same identifier.
    return this == other || other instanceof InjectableBean && "62d23d2c54b4c58c9ca06f2e411f60b944447eac".equals(((InjectableBean)other).getIdentifier());
  }

  public int hashCode() {
    // Constant hash, consistent with equals among instances of this class.
    return -1065469111;
  }

  public String toString() {
    return Beans.toString(this);
  }

  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
    // Throws the Throwable unchecked, with E inferred as RuntimeException; the return type only
    // allows callers to write throw rethrow(e).
    throw (E) thrown;
  }
}
