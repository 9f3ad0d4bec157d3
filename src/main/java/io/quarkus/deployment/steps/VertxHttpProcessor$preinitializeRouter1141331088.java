/*
 * Creates the main router from the Vert.x supplier at proxykey37 and stores it at proxykey44, then
 * wraps it in a Mutiny router stored at proxykey47. The initializeRouter and finalizeRouter tasks
 * read these keys, so this task must deploy before them.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.function.Supplier;

/**
 * create the main router and its Mutiny counterpart
 */
public class VertxHttpProcessor$preinitializeRouter1141331088 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxHttpProcessor.preinitializeRouter");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey44" "proxykey47"
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        VertxHttpRecorder recorder = new VertxHttpRecorder(buildTimeConfig, httpConfigValue);
        Object vertx = context.getValue("proxykey37");
        Object router = recorder.initializeRouter((Supplier) vertx);
        context.putValue("proxykey44", router);
        // The main router is read back from the key just written rather than from the local
        // variable, so the put on the line above must come first. The Mutiny router is built from
        // that stored value.
        Object mutinyRouter = recorder.createMutinyRouter((RuntimeValue) context.getValue("proxykey44"));
        context.putValue("proxykey47", mutinyRouter);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
