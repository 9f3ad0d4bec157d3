/*
 * Describes PubSubLiteChangeConsumer to the ArC container as the bean named "pubsublite", with its
 * types, qualifiers, creation and destruction. The constructor resolves four field injection
 * points once and keeps one provider for each. create builds a consumer, fills its fields from
 * those providers through child contexts of the caller's context, then runs BaseChangeConsumer's
 * init and the consumer's connect. get(CreationalContext) wraps create and registers the instance
 * with the caller's context, and destroy closes the consumer and releases that context. Checked
 * failures from class loading or reflection escape unwrapped through rethrow.
 */
package io.debezium.server.pubsub;

import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder_Shared_AnnotationLiteral;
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
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.literal.InjectLiteral;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Named_Shared_AnnotationLiteral;

import org.eclipse.microprofile.config.inject.ConfigProperty_Shared_AnnotationLiteral;

public class PubSubLiteChangeConsumer_Bean implements InjectableBean, Supplier {
  /**
   * Bean types, built once in the constructor and returned as-is by getTypes.
   */
  private final Set types;
  private final Set qualifiers;
  /**
   * Each supplier wraps a provider created once in the constructor, so every create call reuses
   * the same provider for a given field.
   */
  private final Supplier<InjectableReferenceProvider> builderProviderSupplier;
  private final Supplier<InjectableReferenceProvider> nullKeyProviderSupplier;
  private final Supplier<InjectableReferenceProvider> orderingProviderSupplier;
  private final Supplier<InjectableReferenceProvider> mapperProviderSupplier;

  /**
   * The two InjectionPoint suppliers describe the nullKey and orderingEnabled fields; each is
   * handed to its config-property provider so that value is resolved against its own field's
   * injection point.
   */
  public PubSubLiteChangeConsumer_Bean(
      Supplier<InjectionPoint> nullKeyInjectionPointSupplier,
      Supplier<InjectionPoint> orderingInjectionPointSupplier) {
    try {
      // Classes are loaded with initialize=false through the thread context class loader, so no
      // static initializer runs here; a missing class throws ClassNotFoundException, which rethrow
      // passes on unwrapped.
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      // The qualifier set holds only the CustomConsumerBuilder literal, while the annotation set
      // below also carries @Inject: the provider matches beans by the qualifiers and reports the
      // annotations as the field's own.
      Set builderQualifiers = new HashSet();
      Annotation builderQualifier = new CustomConsumerBuilder_Shared_AnnotationLiteral();
      builderQualifiers.add(builderQualifier);
      ParameterizedType builderType =
          new ParameterizedTypeImpl(
              Class.forName("javax.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()),
              new Type[]{Class.forName("io.debezium.server.pubsub.PubSubLiteChangeConsumer$PublisherBuilder", false, Thread.currentThread().getContextClassLoader())});
      Set builderAnnotations = new HashSet();
      Annotation builderAnnotation = new CustomConsumerBuilder_Shared_AnnotationLiteral();
      builderAnnotations.add(builderAnnotation);
      Annotation builderInject = InjectLiteral.INSTANCE;
      builderAnnotations.add(builderInject);
      Field builderField = Reflections.findField(PubSubLiteChangeConsumer.class, "customPublisherBuilder");
      // Position -1 marks a field injection point rather than a constructor or method parameter.
      InstanceProvider builderProvider = new InstanceProvider(builderType, builderQualifiers, this, builderAnnotations, builderField, -1);
      this.builderProviderSupplier = new FixedValueSupplier(builderProvider);
      Set nullKeyQualifiers = new HashSet();
      // nullKey is a String resolved from config property debezium.sink.pubsublite.null.key; the
      // literal also carries the value "default".
      Annotation nullKeyQualifier = new ConfigProperty_Shared_AnnotationLiteral("default", "debezium.sink.pubsublite.null.key");
      nullKeyQualifiers.add(nullKeyQualifier);
      Set nullKeyAnnotations = new HashSet();
      Annotation nullKeyAnnotation = new ConfigProperty_Shared_AnnotationLiteral("default", "debezium.sink.pubsublite.null.key");
      nullKeyAnnotations.add(nullKeyAnnotation);
      Annotation nullKeyInject = InjectLiteral.INSTANCE;
      nullKeyAnnotations.add(nullKeyInject);
      Field nullKeyField = Reflections.findField(PubSubLiteChangeConsumer.class, "nullKey");
      CurrentInjectionPointProvider nullKeyProvider = new CurrentInjectionPointProvider(this, nullKeyInjectionPointSupplier, Class.forName("java.lang.String", false, contextClassLoader), nullKeyQualifiers, nullKeyAnnotations, nullKeyField, -1);
      this.nullKeyProviderSupplier = new FixedValueSupplier(nullKeyProvider);
      Set orderingQualifiers = new HashSet();
      // orderingEnabled is resolved as primitive boolean (Boolean.TYPE) from
      // debezium.sink.pubsublite.ordering.enabled, with "true" carried in the literal alongside
      // the name.
      Annotation orderingQualifier = new ConfigProperty_Shared_AnnotationLiteral("true", "debezium.sink.pubsublite.ordering.enabled");
      orderingQualifiers.add(orderingQualifier);
      Set orderingAnnotations = new HashSet();
      Annotation orderingAnnotation = new ConfigProperty_Shared_AnnotationLiteral("true", "debezium.sink.pubsublite.ordering.enabled");
      orderingAnnotations.add(orderingAnnotation);
      Annotation orderingInject = InjectLiteral.INSTANCE;
      orderingAnnotations.add(orderingInject);
      Field orderingField = Reflections.findField(PubSubLiteChangeConsumer.class, "orderingEnabled");
      CurrentInjectionPointProvider orderingProvider = new CurrentInjectionPointProvider(this, orderingInjectionPointSupplier, Boolean.TYPE, orderingQualifiers, orderingAnnotations, orderingField, -1);
      this.orderingProviderSupplier = new FixedValueSupplier(orderingProvider);
      // The stream-name mapper point has no explicit qualifier, so it takes the default qualifier
      // set; its field is declared on BaseChangeConsumer, so it is looked up there.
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
      // Bean types are the class, its superclass BaseChangeConsumer, Object and
      // DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>>, so an injection point of that
      // parameterized consumer type can receive this bean.
      this.types =
          Sets.of(
              new Object[]{
                new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), new Type[]{
                        new ParameterizedTypeImpl(
                            Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), new Type[]{Class.forName("java.lang.Object", false, contextClassLoader), Class.forName("java.lang.Object", false, contextClassLoader)})
                      }),
                Class.forName("java.lang.Object", false, contextClassLoader),
                Class.forName("io.debezium.server.pubsub.PubSubLiteChangeConsumer", false, contextClassLoader),
                Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader)
              });
      this.qualifiers =
          Sets.of(
              new Object[]{
                Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_Shared_AnnotationLiteral("pubsublite")
              });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Fixed identifier; equals compares beans by it.
   */
  public String getIdentifier() {
    return "042e4595861d7e723f396a33657c1c2faa2d483c";
  }

  /**
   * As a Supplier, the bean hands out itself.
   */
  public Object get() {
    return this;
  }

  /**
   * Closes the consumer before releasing its context, so dependents injected into it through child
   * contexts are released only after close returns.
   */
  public void destroy(PubSubLiteChangeConsumer consumer, CreationalContext context) {
    consumer.close();
    context.release();
  }

  /**
   * Untyped entry point for the container; an argument that is not a PubSubLiteChangeConsumer
   * fails with ClassCastException.
   */
  public void destroy(Object instance, CreationalContext context) {
    this.destroy((PubSubLiteChangeConsumer)instance, context);
  }

  /**
   * Injection runs in the order builder, nullKey, orderingEnabled, mapper, and all four finish
   * before init and connect, so both see populated fields; any step that throws means no consumer
   * is returned.
   */
  public PubSubLiteChangeConsumer create(CreationalContext context) {
    try {
      PubSubLiteChangeConsumer consumer = new PubSubLiteChangeConsumer();

      try {
        InjectableReferenceProvider provider = this.builderProviderSupplier.get();
        // A child context per injection ties any dependent instance created for this field to the
        // caller's context, which destroy later releases.
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        consumer.customPublisherBuilder = (Instance)provider.get(childContext);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting javax.enterprise.inject.Instance<io.debezium.server.pubsub.PubSubLiteChangeConsumer$PublisherBuilder> io.debezium.server.pubsub.PubSubLiteChangeConsumer.customPublisherBuilder", e);
      }

      try {
        InjectableReferenceProvider provider = this.nullKeyProviderSupplier.get();
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        consumer.nullKey = (String)provider.get(childContext);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting java.lang.String io.debezium.server.pubsub.PubSubLiteChangeConsumer.nullKey", e);
      }

      try {
        InjectableReferenceProvider provider = this.orderingProviderSupplier.get();
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        // The value is cast to Boolean and unboxed into the boolean field; a null would raise
        // NullPointerException here, reported through the wrapper below.
        consumer.orderingEnabled = (Boolean)provider.get(childContext);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting boolean io.debezium.server.pubsub.PubSubLiteChangeConsumer.orderingEnabled", e);
      }

      try {
        InjectableReferenceProvider provider = this.mapperProviderSupplier.get();
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, context);
        // The field is declared on BaseChangeConsumer, so it is written by reflection on that
        // class instead of by direct assignment.
        Reflections.writeField(
            BaseChangeConsumer.class, "customStreamNameMapper", consumer, provider.get(childContext));
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting javax.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }

      // init is looked up on BaseChangeConsumer with no parameters and invoked reflectively on the
      // new consumer; connect runs only after it returns.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], consumer, new Object[0]);
      consumer.connect();
      return consumer;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public PubSubLiteChangeConsumer get(CreationalContext context) {
    PubSubLiteChangeConsumer consumer = this.create(context);
    // Records the new consumer in the caller's context so that releasing that context can destroy
    // it through destroy.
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
    return PubSubLiteChangeConsumer.class;
  }

  public String getName() {
    // Matches the @Named("pubsublite") qualifier.
    return "pubsublite";
  }

  public boolean isSuppressed() {
    return false;
  }

  public boolean equals(Object other) {
    // Equal to itself or to any InjectableBean reporting the same identifier.
    return this == other || other instanceof InjectableBean && "042e4595861d7e723f396a33657c1c2faa2d483c".equals(((InjectableBean)other).getIdentifier());
  }

  public int hashCode() {
    // Constant hash, so every instance of this class hashes alike, as equals requires among them.
    return 1995809481;
  }

  public String toString() {
    return Beans.toString(this);
  }

  /**
   * Throws the given Throwable as if it were unchecked: E is inferred as RuntimeException at the
   * call sites, so checked exceptions pass through without wrapping. The declared return type only
   * lets callers write throw rethrow(e); the method never returns.
   */
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
