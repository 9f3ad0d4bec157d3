/*
 * Holds one ApplicationImpl shared by all test classes in the JVM. Each class starts it with its
 * own system properties and stops it itself. The helpers send requests with the JDK HTTP client
 * and read the bodies as strings.
 */
package io.quarkus.runner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the server as the program does, one per test JVM, and sends it requests.
 */
public class TestServer {
    public static final ApplicationImpl APP = new ApplicationImpl();

    public static ApplicationImpl start(String... properties) {
        // Arguments come as name, value pairs, and an odd count makes properties[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        APP.start(new String[0]);
        return APP;
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:18089" + path)));
    }
}
