package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeStartupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler;
import io.quarkus.vertx.http.runtime.BasicRoute;
import io.quarkus.vertx.http.runtime.HandlerType;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.vertx.core.Handler;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Initialize the Routes
 */
public class VertxHttpProcessor$initializeRouter1092737031 implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(StartupContext context) {

        context.setCurrentBuildStepName("VertxHttpProcessor.initializeRouter");

        Object[] args = $quarkus$createArray();

        deploy_0(context, args);
    }

    public void deploy_0(StartupContext context, Object[] args) {
        // contract of this method is: value will be put at "proxykey70"
        HttpBuildTimeConfig buildTimeConfig = Config.HttpBuildTimeConfig;
        HttpConfiguration httpConfiguration = Config.HttpConfiguration;
        RuntimeValue httpConfigValue = new RuntimeValue(httpConfiguration);
        VertxHttpRecorder recorder = new VertxHttpRecorder(buildTimeConfig, httpConfigValue);
        Object vertx = context.getValue("proxykey37");
        Object frameworkRouter = recorder.initializeRouter((Supplier) vertx);
        // Stored before any health route is added, because each route below reads the router back
        // from this key rather than using the local variable.
        context.putValue("proxykey70", frameworkRouter);

        // Each health route follows the same pattern: a BasicRoute with a path, passed as a
        // Function, a fresh handler, and the BLOCKING type. The main-router routes at the end use
        // NORMAL instead.
        BasicRoute healthRoute = new BasicRoute();
        healthRoute.setPath("/health");
        SmallRyeHealthHandler healthHandler = new SmallRyeHealthHandler();
        Object healthRouter = context.getValue("proxykey70");
        HandlerType healthType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) healthRouter, (Function) healthRoute, (Handler) healthHandler, healthType);

        BasicRoute livenessRoute = new BasicRoute();
        // These paths are relative to the framework router, so the path a client uses depends on
        // where finalizeRouter mounts that router.
        livenessRoute.setPath("/health/live");
        SmallRyeLivenessHandler livenessHandler = new SmallRyeLivenessHandler();
        Object livenessRouter = context.getValue("proxykey70");
        HandlerType livenessType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) livenessRouter, (Function) livenessRoute, (Handler) livenessHandler, livenessType);

        BasicRoute readinessRoute = new BasicRoute();
        readinessRoute.setPath("/health/ready");
        SmallRyeReadinessHandler readinessHandler = new SmallRyeReadinessHandler();
        Object readinessRouter = context.getValue("proxykey70");
        HandlerType readinessType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) readinessRouter, (Function) readinessRoute, (Handler) readinessHandler, readinessType);

        BasicRoute groupRoute = new BasicRoute();
        groupRoute.setPath("/health/group");
        SmallRyeHealthGroupHandler groupHandler = new SmallRyeHealthGroupHandler();
        Object groupRouter = context.getValue("proxykey70");
        HandlerType groupType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) groupRouter, (Function) groupRoute, (Handler) groupHandler, groupType);

        BasicRoute wellnessRoute = new BasicRoute();
        wellnessRoute.setPath("/health/well");
        SmallRyeWellnessHandler wellnessHandler = new SmallRyeWellnessHandler();
        Object wellnessRouter = context.getValue("proxykey70");
        HandlerType wellnessType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) wellnessRouter, (Function) wellnessRoute, (Handler) wellnessHandler, wellnessType);

        BasicRoute startupRoute = new BasicRoute();
        // This is the sixth and last health route. All six share the framework router and differ
        // only in path and handler class.
        startupRoute.setPath("/health/started");
        SmallRyeStartupHandler startupHandler = new SmallRyeStartupHandler();
        Object startupRouter = context.getValue("proxykey70");
        HandlerType startupType = HandlerType.BLOCKING;
        recorder.addRoute((RuntimeValue) startupRouter, (Function) startupRoute, (Handler) startupHandler, startupType);

        BasicRoute rootRoute = new BasicRoute();
        rootRoute.setPath("/");
        // Order 10001 is set only on the two main-router routes. The health routes keep whatever
        // order BasicRoute has by default.
        rootRoute.setOrder(10001);
        Object rootRouter = context.getValue("proxykey44");
        Object rootHandler = context.getValue("proxykey68");
        HandlerType rootType = HandlerType.NORMAL;
        recorder.addRoute((RuntimeValue) rootRouter, (Function) rootRoute, (Handler) rootHandler, rootType);

        BasicRoute wildcardRoute = new BasicRoute();
        wildcardRoute.setPath("/*");
        wildcardRoute.setOrder(10001);
        Object wildcardRouter = context.getValue("proxykey44");
        Object wildcardHandler = context.getValue("proxykey68");
        HandlerType wildcardType = HandlerType.NORMAL;
        recorder.addRoute((RuntimeValue) wildcardRouter, (Function) wildcardRoute, (Handler) wildcardHandler, wildcardType);
    }

    public Object[] $quarkus$createArray() {
        Object[] args = new Object[0];
        return args;
    }
}
