/*
 * Creates the static resource handler from the runtime and build-time HTTP config and a set of
 * known file paths, then publishes it at "proxykey62" in the startup context. The finalizeRouter
 * task reads that key and passes the handler on as a Consumer, so this task must deploy first.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.StaticResourcesRecorder;

import java.util.HashSet;

/**
 * Initialize static resource support
 */
public class StaticResourcesProcessor$runtimeInit734215666 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("StaticResourcesProcessor.runtimeInit");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey62"
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        // The recorder takes the runtime HTTP config wrapped in a RuntimeValue but takes the
        // build-time config as is.
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        StaticResourcesRecorder recorder = new StaticResourcesRecorder(httpConfigValue, buildTimeConfig);
        // Eleven paths, all under /health-ui/: ten files plus the directory path itself with its
        // trailing slash. A HashSet drops any path that is added twice.
        HashSet knownFiles = new HashSet();
        knownFiles.add("/health-ui/index.html");
        knownFiles.add("/health-ui/jquery.min.js");
        knownFiles.add("/health-ui/settings.png");
        knownFiles.add("/health-ui/logo.png");
        knownFiles.add("/health-ui/favicon.ico");
        knownFiles.add("/health-ui/style.css");
        knownFiles.add("/health-ui/refresh.png");
        knownFiles.add("/health-ui/healthui.js");
        knownFiles.add("/health-ui/bootstrap.min.css");
        knownFiles.add("/health-ui/bootstrap.min.js");
        knownFiles.add("/health-ui/");
        Object staticHandler = recorder.start(knownFiles);
        context.putValue("proxykey62", staticHandler);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
