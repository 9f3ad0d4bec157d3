/*
 * Creates the HTTP body handler from the build-time and runtime HTTP config and stores it in the
 * startup context at "proxykey22", for any later task that reads that key.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

/**
 * setup the BodyHandler
 */
public class VertxHttpProcessor$bodyHandler1176441513 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxHttpProcessor.bodyHandler");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey22"
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        // Only the runtime config is wrapped in a RuntimeValue. This constructor takes the
        // build-time config first, which is the reverse of the argument order the static resources
        // recorder uses.
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        VertxHttpRecorder recorder = new VertxHttpRecorder(buildTimeConfig, httpConfigValue);
        Object bodyHandler = recorder.createBodyHandler();
        context.putValue("proxykey22", bodyHandler);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
