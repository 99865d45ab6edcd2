/*
 * Runs a small loopback HTTP server with one handler. The handler picks its reply body and content
 * type from the request path alone. The constructor polls until the fixed port can be bound,
 * starts serving at once, and close stops it.
 */
package com.mivorio.dev546104.app987706;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the screens' remote tracks on 127.0.0.1:18546 as their arrays name them: each screen's
 * /AudioNNNNNN/song.mp3 and /AudioNNNNNN.m3u (one more track), and the live /stream with its
 * Shoutcast status page /7.html.
 */
final class TrackServer implements AutoCloseable {
    static final int PORT = 18546;
    /** Listeners 3, online, peak 9, max 100, unique 5, 128 kbps, song "Evening News". */
    static final String STATUS_PAGE = "<html><body>3,1,9,100,5,128,Evening News</body></html>";

    private final HttpServer server;

    /** Waits up to that long for the port, which other test runs on this machine may hold. */
    TrackServer(int waitSeconds) throws IOException, InterruptedException {
        // The deadline is computed once, so the loop keeps retrying every 250 ms until it has
        // passed.
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        HttpServer bound = null;
        while (bound == null) {
            try {
                bound = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            } catch (BindException e) {
                // Past the deadline the last BindException is rethrown, which lets callers fall
                // back to whoever holds the port.
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(250);
            }
        }
        server = bound;
        // A single root context receives every path, so unknown paths are still answered.
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any path other than the status page or a playlist gets a tiny MP3-typed body, whatever
        // file it names.
        String body = "ID3";
        String type = "audio/mpeg";
        if (path.equals("/7.html")) {
            body = STATUS_PAGE;
            type = "text/html";
        } else if (path.endsWith(".m3u")) {
            body = "#EXTM3U\nhttp://localhost:" + PORT + path.substring(0, path.length() - 4) + "/extra.mp3\n";
            type = "audio/x-mpegurl";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is the UTF-8 byte count, so a fixed Content-Length is sent. Closing the body
        // stream ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
