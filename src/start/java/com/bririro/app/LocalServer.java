/*
 * Runs a small HTTP server on the loopback address for tests, answering each request from the
 * first of the given folders that holds the requested path. The constructor registers one handler
 * for every path, gives it a cached thread pool and starts serving, so the server is live once the
 * constructor returns. url builds addresses from the port actually bound, and close stops the
 * server without waiting. Each request is recorded before any delay is applied, so a test can read
 * paths and headers as soon as its own call returns.
 */
package com.bririro.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The network of runs and tests: serves the files of some folders on 127.0.0.1. A file NAME.redirect
 * holding "CODE [LOCATION]" answers with that status and Location ("{base}" in it stands for this
 * server's http://127.0.0.1:PORT/); a query "delay=MS" holds the answer back, "stall=MS" the second
 * half of the file, as a slow network does. Each request's path and headers are kept.
 */
public final class LocalServer implements AutoCloseable {

    /**
     * Synchronized because handlers add to it on pool threads while the test thread reads it. Each
     * entry pairs the path, without its leading slash, with that request's headers.
     */
    public final List<Map.Entry<String, Headers>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalServer(int port, Path... roots) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so the path resolves under each root, e.g.
            // /redirect/a.redirect becomes redirect/a.redirect.
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(Map.entry(path, exchange.getRequestHeaders()));
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("delay=")) pause(query.substring(6));
            Path file = null;
            for (Path root : roots) {
                // The file == null check keeps the first root that holds the file, so earlier
                // roots win when several share a path.
                if (file == null && Files.isRegularFile(root.resolve(path))) file = root.resolve(path);
            }
            if (file == null) {
                // -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith(".redirect")) {
                String[] answer = Files.readString(file).trim().split("\\s+");
                if (answer.length > 1) exchange.getResponseHeaders().set("Location", answer[1].replace("{base}", url("")));
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8")
                        ? "application/vnd.apple.mpegurl" : path.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Only a stall query splits the body. With half = 0 the first write is empty
                    // and the whole body goes out in the second. A 564-byte file with stall=3000
                    // sends 282 bytes, waits 3 seconds, then sends the other 282.
                    int half = query != null && query.startsWith("stall=") ? body.length / 2 : 0;
                    out.write(body, 0, half);
                    // Pushes the first half to the client before the pause, so the client really
                    // holds part of the file while it waits.
                    out.flush();
                    if (half > 0) pause(query.substring(6));
                    out.write(body, half, body.length - half);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Sleeps on the handler's pool thread, so other requests are still served meanwhile. An
     * interrupt ends the wait early and is swallowed. A value that is not a number throws out of
     * the handler.
     */
    private static void pause(String ms) {
        try {
            Thread.sleep(Long.parseLong(ms));
        } catch (InterruptedException ignored) {}
    }

    /**
     * Reads the bound port, so it gives the real port when the server was created with port 0.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
