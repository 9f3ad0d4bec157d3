/*
 * Starts the shared server once with only the default test settings and probes it over HTTP on
 * port 18089 through TestServer. After all tests, the stop hook checks that the readiness shutdown
 * check reads DOWN once the application has stopped. CorsTest reuses preflight against a server
 * started with CORS on.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.arc.Arc;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessCheck;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.microprofile.health.HealthCheckResponse;
import org.eclipse.microprofile.health.Readiness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP server with the test config (its port among it): health, health UI, unknown paths, CORS off
 * and the graceful shutdown.
 */
public class ApplicationImplTest {

    @BeforeAll
    static void start() {
        TestServer.start();
    }

    @AfterAll
    static void stop() {
        // The check that readiness reports; stop() must turn it DOWN before the server closes.
        ShutdownReadinessCheck check = Arc.container().select(ShutdownReadinessCheck.class, Readiness.Literal.INSTANCE).get();
        TestServer.APP.stop();
        assertEquals(HealthCheckResponse.Status.DOWN, check.call().getStatus());
    }

    @Test
    void healthEndpointsAnswerUp() throws Exception {
        // The empty entry probes /q/health itself. Each path must answer 200 with a body reporting
        // UP, and the path is put in the assertion message so a failure names it.
        for (String path : new String[] { "", "/live", "/ready", "/started", "/well", "/group" }) {
            HttpResponse<String> response = TestServer.get("/q/health" + path);
            assertEquals(200, response.statusCode(), path);
            assertTrue(response.body().contains("\"status\": \"UP\""), response.body());
        }
        // The readiness body names the Graceful Shutdown check, the same check that stop reads
        // afterwards.
        assertTrue(TestServer.get("/q/health/ready").body().contains("Graceful Shutdown"));
    }

    @Test
    void healthUiIsServed() throws Exception {
        assertTrue(TestServer.get("/health-ui/").body().contains("healthui.js"));
        assertEquals(200, TestServer.get("/health-ui/healthui.js").statusCode());
        assertEquals(200, TestServer.get("/health-ui/bootstrap.min.css").statusCode());
    }

    @Test
    void unknownPathIsNotFound() throws Exception {
        assertEquals(404, TestServer.get("/no-such-path").statusCode());
    }

    @Test
    void corsIsOffByDefault() throws Exception {
        HttpResponse<String> response = TestServer.send(preflight());
        // Only the header is checked, not the status. Without CORS the preflight must get no
        // access-control-allow-origin at all.
        assertTrue(response.headers().firstValue("access-control-allow-origin").isEmpty());
    }

    static HttpRequest.Builder preflight() {
        // Port 18089 is written here as well as in TestServer.get, so both depend on the test
        // config using that port.
        return HttpRequest.newBuilder(URI.create("http://localhost:18089/q/health")).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://example.test").header("Access-Control-Request-Method", "GET");
    }
}
