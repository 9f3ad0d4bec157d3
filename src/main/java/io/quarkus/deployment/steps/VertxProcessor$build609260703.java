/*
 * Configures the Vert.x instance supplied at proxykey37, then forces it to start and stores the
 * result at proxykey50.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.runtime.VertxRecorder;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * configure Vertx and force its start
 */
public class VertxProcessor$build609260703 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxProcessor.build");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey50"
        VertxRecorder recorder = new VertxRecorder();
        // Both maps stay empty, so configureVertx receives no message consumer configurations and
        // no codecs by class.
        HashMap messageConsumerConfigurations = new HashMap();
        HashMap codecByClass = new HashMap();
        Object vertx = context.getValue("proxykey37");
        LaunchMode launchMode = LaunchMode.NORMAL;
        // This is the shutdown context stored under its class name, the same one the executor and
        // server tasks use.
        Object shutdownContext = context.getValue("io.quarkus.runtime.ShutdownContext");
        recorder.configureVertx((Supplier) vertx, messageConsumerConfigurations, launchMode, (ShutdownContext) shutdownContext, codecByClass);
        // Runs after configureVertx so the instance is configured before it is forced to start.
        // The supplier is read from proxykey37 a second time here instead of reusing the local
        // variable.
        Object started = recorder.forceStart((Supplier) context.getValue("proxykey37"));
        context.putValue("proxykey50", started);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
