/*
 * An HTTP server on localhost port 8089, built on the JDK's HttpServer, that answers each
 * registered path with the content type and bytes given to serve and every other path with 404. A
 * single context on "/" receives every request and looks the path up by exact match. The port is
 * fixed, so only one instance can be bound at a time, and close must run before another is
 * created.
 */
package com.melsano.blackpink;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server that the playlists' remote entries name (http://localhost:8089/), on loopback for one
 * test: each path answers with the content type and body it was given, others with 404.
 */
public final class LocalServer implements AutoCloseable {

    static final String BASE = "http://localhost:8089";

    private final HttpServer server;
    /**
     * The handler runs on the server's thread while the test thread calls serve, so both maps are
     * concurrent.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        // getPath leaves out any query string, so "/podcast.xml?x=1" finds the body served for
        // "/podcast.xml".
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The type is put before the body in serve, so a request that finds a body also
                // finds its content type.
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The declared length is the body's exact byte count, so the response is sent with
                // a fixed length rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Returns this so calls can be chained. Serving a path again replaces its type and body for
     * the next request, which lets a test change a feed between fetches.
     */
    public LocalServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    public LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
