/*
 * Checks that Audio546048 remembers a stream that answered with a plain page, so the same stream
 * is not asked again. A local HttpServer counts its requests and sends an HTML page. The test
 * points the playlist's "stream" item at that server and asks twice for track info from the
 * context menu. It waits each time until showingTrackInfo turns true, then expects exactly one
 * request.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule Audio546048 adds to the jobs: a stream that is no Shoutcast server is not asked twice. */
@RunWith(RobolectricTestRunner.class)
public class Audio546048Test {
    private TrackServer server;
    private ScreenDriver s;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(300);
        s = new ScreenDriver(Audio546048.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** GAPS §J7: the stream's uri, not the page it sent, is kept as the last bad one. */
    @Test
    public void aStreamWithoutAShoutcastStatusPageIsAskedOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, and getAddress reads it back when the stream
        // uri is built.
        HttpServer icecast = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path gets the same HTML page and adds one to the count, so the count tells how
        // many times the screen went to the network.
        icecast.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Icecast</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        icecast.start();
        try {
            Audio546048 a = (Audio546048) s.open();
            // The item's uri is replaced in the adapter itself, so the menu choice below works on
            // the test server's address.
            int stream = s.first("stream");
            ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(stream).uri =
                    "http://127.0.0.1:" + icecast.getAddress().getPort() + "/stream";
            for (int i = 0; i < 2; i++) {
                // The flag is cleared before each round, so the await waits for this round's
                // dialog and not for the flag left true by the first round.
                a.showingTrackInfo = false;
                s.choose(a, stream, R.string.audio_context_menu_track_info);
                s.host.await(() -> a.showingTrackInfo);
            }
            // Two requests for info and one hit on the server: the second answer came from the
            // remembered uri.
            assertEquals(1, asked.get());
        } finally {
            icecast.stop(0);
        }
    }
}
