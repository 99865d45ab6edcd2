package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio546046's own rule: its stream helper marks a stream that is no Shoutcast server as bad. */
@RunWith(RobolectricTestRunner.class)
public class Audio546046Test {
    @Test
    public void aStreamThatIsNoShoutcastServerIsNotAskedAgain() throws Exception {
        AtomicInteger statusRequests = new AtomicInteger();
        HttpServer server = null;
        // Other test runs on this machine may hold the port for a while.
        for (long end = System.currentTimeMillis() + 300000; server == null; Thread.sleep(250)) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), TrackServer.PORT), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html"))
                statusRequests.incrementAndGet();
            byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\nhttp://localhost:18546/extra.mp3\n"
                    : "<html><body>No status here</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ScreenDriver s = new ScreenDriver(Audio546046.class);
        try {
            Activity a = s.open();
            int stream = s.first("stream");
            for (int ask = 1; ask <= 2; ask++) {
                s.choose(a, stream, R.string.audio_context_menu_track_info);
                s.host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                Dialog info = ShadowDialog.getLatestDialog();
                assertEquals(s.titles[stream], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                info.dismiss();
            }
            assertEquals(1, statusRequests.get());
        } finally {
            s.closeAll();
            server.stop(0);
        }
    }
}
