/*
 * Describes one hand-registered @Singleton bean to ArC. Its identity, types and qualifiers come
 * from the constructor arguments, and create calls the supplier. get goes to the active singleton
 * context, which calls create on the first request and returns that same instance afterwards.
 */
package io.quarkus.arc.setup;

import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.Beans;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.enterprise.context.spi.CreationalContext;
import javax.inject.Singleton;

/**
 * A @Singleton bean of a class that the container makes with the given supplier. Its types are the
 * class, its interfaces and Object.
 */
public class Singleton_Bean<T> implements InjectableBean<T> {
    private final Class<T> beanClass;
    private final Set<Annotation> qualifiers;
    private final Supplier<T> creator;

    public Singleton_Bean(Class<T> beanClass, Set<Annotation> qualifiers, Supplier<T> creator) {
        this.beanClass = beanClass;
        this.qualifiers = qualifiers;
        this.creator = creator;
    }

    public String getIdentifier() {
        // The qualifier set is part of the identifier, so one class registered with other
        // qualifiers gets a different identifier.
        return beanClass.getName() + qualifiers;
    }

    public Class<? extends Annotation> getScope() {
        return Singleton.class;
    }

    public Set<Type> getTypes() {
        // Only directly declared interfaces count. Example: for PublisherBuilder, itself an
        // interface, getInterfaces is empty and the types are PublisherBuilder and Object.
        Set<Type> types = new HashSet<>(List.of(beanClass.getInterfaces()));
        types.add(beanClass);
        types.add(Object.class);
        return types;
    }

    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public T create(CreationalContext<T> context) {
        return creator.get();
    }

    /**
     * Goes through the singleton context, which creates the instance once.
     */
    public T get(CreationalContext<T> context) {
        return Arc.container().getActiveContext(Singleton.class).get(this, context);
    }

    public String toString() {
        return Beans.toString(this);
    }
}
