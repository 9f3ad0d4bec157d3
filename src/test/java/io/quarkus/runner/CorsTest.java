/*
 * Starts the shared server with quarkus.http.cors set to true and sends ApplicationImplTest's
 * preflight, which must be answered with its own origin.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With quarkus.http.cors=true a preflight is answered with the allowed origin.
 */
public class CorsTest {

    @BeforeAll
    static void start() {
        TestServer.start("quarkus.http.cors", "true");
    }

    @AfterAll
    static void stop() {
        TestServer.APP.stop();
    }

    @Test
    void preflightIsAnswered() throws Exception {
        // orElse(null) turns a missing header into a failed comparison instead of an exception.
        assertEquals("http://example.test", TestServer.send(ApplicationImplTest.preflight()).headers().firstValue("access-control-allow-origin").orElse(null));
    }
}
