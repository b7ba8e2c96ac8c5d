/*
 * Starts small HTTP servers with the JDK's built-in server, each on a free loopback port, and
 * returns the base URL for a test to append any path to. Every server stays in a static list until
 * stopAll stops them, which the tests do after each case.
 */
package com.torvolix.gas;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' own pages, for answers the stand-in server never gives: a server on 127.0.0.1 (any free port) a
 * test, stopped after it.
 */
class Pages {

    /**
     * Static, so stopAll reaches the servers started by any test since the last call.
     */
    private static final List<HttpServer> running = new ArrayList<HttpServer>();

    /** The base URL of a new server that answers every path with the handler. */
    static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        running.add(server);
        // The chosen port is read back after binding.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL of a new server that answers every path with this status, type and body. */
    static String serve(int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is announced before the body, so the client receives a
            // Content-Length.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static void stopAll() {
        for (HttpServer server : running) {
            // A delay of 0 closes the server at once, without waiting for exchanges still running.
            server.stop(0);
        }
        running.clear();
    }
}
