/*
 * Completes the HTTP routing. It creates the graceful shutdown handler, mounts the framework
 * router inside the main router, and calls finalizeRouter with a one-entry filter list plus the
 * handlers, routers, executor and config gathered from the startup context. It reads values put by
 * other tasks: the main and Mutiny routers (proxykey44, proxykey47), the framework router
 * (proxykey70), the static resources handler (proxykey62) and the executor (proxykey34). Those
 * tasks must deploy first, and the shutdown listener task reads the handler stored here.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.filters.Filters;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * finalize the routers
 */
public class VertxHttpProcessor$finalizeRouter1136011590 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey72"
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        VertxHttpRecorder recorder = new VertxHttpRecorder(buildTimeConfig, httpConfigValue);
        Object gracefulShutdownHandler = recorder.createGracefulShutdownHandler();
        // Stored first so the same object can be read back further down and passed as the
        // GracefulShutdownFilter argument.
        context.putValue("proxykey72", gracefulShutdownHandler);
        Object mainRouter = context.getValue("proxykey44");
        Object frameworkRouter = context.getValue("proxykey70");
        // The framework router built by the initializeRouter task is placed in the main router
        // under the "/q/" prefix.
        recorder.mountFrameworkRouter((RuntimeValue) mainRouter, (RuntimeValue) frameworkRouter, "/q/");
        ArrayList filters = new ArrayList(1);
        Filters.SimpleFilter filter = new Filters.SimpleFilter();
        Object filterHandler = context.getValue("proxykey46");
        filter.setHandler((Handler) filterHandler);
        // The single filter wraps the handler found at proxykey46 and has priority 300.
        filter.setPriority(300);
        filters.add(filter);
        LiveReloadConfig liveReloadConfig = Config.LiveReloadConfig;
        Optional emptyOptional = Optional.empty();
        ShutdownConfig shutdownConfig = Config.ShutdownConfig;
        Object beanContainer = context.getValue("proxykey58");
        Object staticResourcesHandler = context.getValue("proxykey62");
        Object vertx = context.getValue("proxykey37");
        Object router = context.getValue("proxykey44");
        Object mutinyRouter = context.getValue("proxykey47");
        LaunchMode launchMode = LaunchMode.NORMAL;
        Object shutdownFilter = context.getValue("proxykey72");
        Object executor = context.getValue("proxykey34");
        // Both mainRouter and router come from proxykey44, so the mount above and this call work
        // on the same main router. The root path passed here is "/", the Optional is empty, and
        // null fills one argument.
        recorder.finalizeRouter((BeanContainer) beanContainer, (Consumer) staticResourcesHandler, filters, (Supplier) vertx, liveReloadConfig, emptyOptional, (RuntimeValue) router, (RuntimeValue) mutinyRouter, "/", launchMode, false, null, (GracefulShutdownFilter) shutdownFilter, shutdownConfig, (Executor) executor);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
