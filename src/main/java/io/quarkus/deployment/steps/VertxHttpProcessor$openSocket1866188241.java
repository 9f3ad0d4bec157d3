/*
 * Starts the HTTP server using the Vert.x supplier, the shutdown context and the event-loop count
 * supplier, all taken from the startup context. It puts nothing back into the context. The
 * eventLoopCount task must deploy before this one so that proxykey12 holds the count.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Start the HTTP server
 */
public class VertxHttpProcessor$openSocket1866188241 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxHttpProcessor.openSocket");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will not be put anywhere
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        VertxHttpRecorder recorder = new VertxHttpRecorder(buildTimeConfig, httpConfigValue);
        // The WebSocket sub-protocol list is passed in empty.
        ArrayList websocketSubProtocols = new ArrayList();
        Object vertx = context.getValue("proxykey37");
        // The shutdown context is looked up by its class name, as in the executor and Vert.x build
        // tasks.
        Object shutdownContext = context.getValue("io.quarkus.runtime.ShutdownContext");
        LaunchMode launchMode = LaunchMode.NORMAL;
        Object eventLoopCount = context.getValue("proxykey12");
        // deploy_0 declares no checked exceptions, so an IOException from startServer is rethrown
        // as an UncheckedIOException that carries the original as its cause.
        try {
            recorder.startServer((Supplier) vertx, (ShutdownContext) shutdownContext, launchMode, false, true, (Supplier) eventLoopCount, websocketSubProtocols, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
