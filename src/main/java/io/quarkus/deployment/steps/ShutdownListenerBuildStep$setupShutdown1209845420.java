/*
 * Builds a shutdown recorder from the shutdown config and gives it an ordered list of two
 * listeners: a new readiness listener, then the graceful shutdown handler that the finalizeRouter
 * task stored at "proxykey72". That task must deploy before this one, or the second entry will not
 * be that handler.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessListener;

import java.util.ArrayList;

/**
 * setup the shutdown listeners
 */
public class ShutdownListenerBuildStep$setupShutdown1209845420 implements io.quarkus.runtime.StartupTask {

    public ShutdownListenerBuildStep$setupShutdown1209845420() {
    }

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("ShutdownListenerBuildStep.setupShutdown");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        ShutdownConfig shutdownConfig = Config.ShutdownConfig;
        ShutdownRecorder recorder = new ShutdownRecorder(shutdownConfig);
        // Capacity 2 matches the exact number of listeners added, and insertion order puts
        // readiness first and graceful shutdown second.
        ArrayList listeners = new ArrayList(2);
        ShutdownReadinessListener readinessListener = new ShutdownReadinessListener();
        listeners.add(readinessListener);
        // the graceful shutdown handler created by the finalizeRouter step
        Object gracefulShutdownListener = context.getValue("proxykey72");
        listeners.add(gracefulShutdownListener);
        recorder.setListeners(listeners);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
