/*
 * Runs one HTTP server per instance on a free loopback port and records each request's path, so
 * tests can count fetches; the address is ready as soon as the constructor returns.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a folder over HTTP on the loopback address; a missing file is a 404. It counts the
 * requests it gets, by path.
 */
final class LocalServer {
    final String url;
    final List<String> requests = new ArrayList<>();

    LocalServer(final File folder) throws IOException {
        // Port 0 lets the system choose a free port, read back into url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Handlers run on the server's threads, so adding and counting share the list's lock.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            // The request path is resolved under the folder, e.g. "/remote.mp3" is the folder's
            // remote.mp3.
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", file.getName().endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 sends a 404 with no body; the empty array written after it adds
            // nothing.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    int count(String path) {
        synchronized (requests) {
            int n = 0;
            for (String request : requests) {
                if (request.equals(path)) {
                    n++;
                }
            }
            return n;
        }
    }
}
