/*
 * Starts the server by hand. doStart loads the config, brings up ArC, Vert.x and the HTTP router
 * through the startup steps in a fixed order, each reading values that earlier code put into the
 * StartupContext. It then starts the chosen sink and the source, and opens the socket last, so
 * HTTP answers only once the source is running. doStop closes the context, which runs the
 * registered shutdown tasks.
 */
package io.quarkus.runner;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.ConnectorEngine;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.InstanceHandle;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.bootstrap.logging.InitialConfigurator;
import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.deployment.steps.ShutdownListenerBuildStep$setupShutdown1209845420;
import io.quarkus.deployment.steps.StaticResourcesProcessor$runtimeInit734215666;
import io.quarkus.deployment.steps.ThreadPoolSetup$createExecutor2117483448;
import io.quarkus.deployment.steps.VertxCoreProcessor$eventLoopCount1012482323;
import io.quarkus.deployment.steps.VertxHttpProcessor$bodyHandler1176441513;
import io.quarkus.deployment.steps.VertxHttpProcessor$finalizeRouter1136011590;
import io.quarkus.deployment.steps.VertxHttpProcessor$initializeRouter1092737031;
import io.quarkus.deployment.steps.VertxHttpProcessor$openSocket1866188241;
import io.quarkus.deployment.steps.VertxHttpProcessor$preinitializeRouter1141331088;
import io.quarkus.deployment.steps.VertxProcessor$build609260703;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.http.runtime.cors.CORSRecorder;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.Bean;

import org.eclipse.microprofile.config.ConfigProvider;

/**
 * The server's start: it supplies what Quarkus's build would have, runs the startup steps in order,
 * starts the chosen sink and the source, and opens the HTTP socket last.
 */
public class ApplicationImpl extends Application {
    private static final String PROP_SINK_TYPE = "debezium.sink.type";
    /**
     * Created by doStart and closed by doStop.
     */
    private StartupContext context;

    public ApplicationImpl() {
        super(false);
    }

    public static void main(String[] args) {
        Quarkus.run(args);
    }

    @Override
    protected void doStart(String[] args) {
        Timing.staticInitStarted(false);
        InitialConfigurator.DELAYED_HANDLER.setHandlers(new java.util.logging.Handler[] { InitialConfigurator.createDefaultHandler() });
        // Must come before anything calls ConfigProvider.getConfig and before any step reads the
        // Config roots.
        Config.load();
        context = new StartupContext();
        context.setCommandLineArguments(args);
        // Every shutdown task registered below, by the steps or by startSinkAndSource, goes into
        // this context.
        ShutdownContext shutdown = (ShutdownContext) context.getValue(ShutdownContext.class.getName());
        try {
            // ArC first, so that it stops after the HTTP server (shutdown tasks run in reverse order).
            ArcRecorder arc = new ArcRecorder();
            ArcContainer container = arc.initContainer(shutdown, null);
            context.putValue("proxykey58", arc.initBeanContainer(container, List.of()));
        } catch (Exception e) {
            // If the container cannot start, doStart ends here before any Vert.x or HTTP step.
            throw new IllegalStateException(e);
        }
        VertxCoreRecorder vertx = new VertxCoreRecorder();
        context.putValue("proxykey7", vertx.createThreadFactory(LaunchMode.NORMAL));
        context.putValue("proxykey15", vertx.executionContextHandler());
        new ThreadPoolSetup$createExecutor2117483448().deploy(context);
        // Reads "proxykey34" as an ExecutorService, so it must follow the ThreadPoolSetup step
        // above.
        context.putValue("proxykey37", vertx.configureVertx(Config.VertxConfiguration, LaunchMode.NORMAL, shutdown, List.of(),
                (ExecutorService) context.getValue("proxykey34")));
        new VertxCoreProcessor$eventLoopCount1012482323().deploy(context);
        new VertxProcessor$build609260703().deploy(context);
        new VertxHttpProcessor$preinitializeRouter1141331088().deploy(context);
        new VertxHttpProcessor$bodyHandler1176441513().deploy(context);
        new StaticResourcesProcessor$runtimeInit734215666().deploy(context);
        // The CORS handler and the 404 handler are put into the context before the router steps
        // that follow.
        context.putValue("proxykey46", new CORSRecorder(Config.HttpConfiguration).corsHandler());
        // The application's "/" and "/*" routes: no resource is served there.
        context.putValue("proxykey68", (Handler<RoutingContext>) (routingContext) -> routingContext.response().setStatusCode(404).end());
        new VertxHttpProcessor$initializeRouter1092737031().deploy(context);
        new VertxHttpProcessor$finalizeRouter1136011590().deploy(context);
        new ShutdownListenerBuildStep$setupShutdown1209845420().deploy(context);
        // Runs before openSocket, so a missing sink or failing sink setup aborts the start before
        // the port is opened.
        startSinkAndSource(shutdown);
        new VertxHttpProcessor$openSocket1866188241().deploy(context);
        Timing.printStartupTime(getName(), null, "2.12.3.Final", "cdi, smallrye-health, vertx", "prod", false, false);
    }

    /**
     * Creates the sink bean named by debezium.sink.type and runs the source into it. At stop the source
     * stops first, then the sink is destroyed.
     */
    private void startSinkAndSource(ShutdownContext shutdown) {
        org.eclipse.microprofile.config.Config config = ConfigProvider.getConfig();
        // A missing property becomes "", which names no bean and leads to the error below.
        String sinkType = config.getOptionalValue(PROP_SINK_TYPE, String.class).orElse("");
        // Looks the bean up by its @Named name ("pulsar" or "pubsublite"). Creating the instance
        // runs the sink's setup, so for example a missing pubsublite project id throws
        // NoSuchElementException from here.
        InstanceHandle<DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>>> sink = Arc.container().instance(sinkType);
        if (!sink.isAvailable()) {
            // Lists the names of all BaseChangeConsumer beans, sorted, e.g. "pubsublite, pulsar".
            String sinks = Arc.container().beanManager().getBeans(BaseChangeConsumer.class).stream().map(Bean::getName).sorted()
                    .collect(Collectors.joining(", "));
            throw new IllegalStateException("No sink is named '" + sinkType + "' by " + PROP_SINK_TYPE + "; the sinks are: " + sinks);
        }
        // Registered before engine::close so that, run in reverse, it comes after it.
        shutdown.addShutdownTask(sink::destroy);
        // Example: debezium.source.file and debezium.source.topic reach the engine as file and
        // topic.
        ConnectorEngine engine = new ConnectorEngine(BaseChangeConsumer.getConfigSubset(config, "debezium.source."), sink.get());
        // The engine runs on its own thread, so doStart goes on to open the socket.
        new Thread(engine, "source").start();
        shutdown.addShutdownTask(engine::close);
    }

    @Override
    protected void doStop() {
        context.close();
    }

    @Override
    public String getName() {
        // Used as the name in the startup time line.
        return "server";
    }
}
