/*
 * Runs a local HTTP server with fixed replies for tests. The constructor binds a free port and
 * starts the server, and serve adds a path's reply and returns this so calls chain. url gives the
 * address to fetch, and close stops the server at once.
 */
package com.valterio.alanwalker.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The tests' own HTTP server on 127.0.0.1: answers each path with the status, type and body given. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body is sent with length -1, which the JDK server takes as no body; 0 would
            // instead mean a chunked body of any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
