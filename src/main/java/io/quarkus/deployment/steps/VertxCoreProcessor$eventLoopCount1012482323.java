/*
 * Computes the effective event-loop thread count from the Vert.x configuration and stores the
 * result at "proxykey12".
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

/**
 * determine the effective event-loop count
 */
public class VertxCoreProcessor$eventLoopCount1012482323 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxCoreProcessor.eventLoopCount");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey12"
        VertxCoreRecorder recorder = new VertxCoreRecorder();
        // The result is kept as a plain Object. The openSocket task later reads "proxykey12" and
        // casts it to a Supplier for startServer, so the recorder's result must be a Supplier or
        // that cast fails.
        Object eventLoopCount = recorder.calculateEventLoopThreads(Config.VertxConfiguration);
        context.putValue("proxykey12", eventLoopCount);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
