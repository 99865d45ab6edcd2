/*
 * Robolectric tests of the metadata tasks. StreamMetadataTask reads a Shoutcast status line from a
 * local HttpServer. AssetMetadataTask and HttpMetadataTask read tags that
 * ShadowMediaMetadataRetriever was given. Both callbacks add what they get to one calls list, so
 * each test checks the order and number of callbacks. run waits for the background result and then
 * idles the main looper, where the callbacks are delivered.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private final List<Object> calls = new ArrayList<>();

    private final ShoutcastInfoFetcher.PlaylistCallback streamCallback = new ShoutcastInfoFetcher.PlaylistCallback() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // Errors are recorded as code:html, for example -1:<page> for a 404 answer.
            calls.add(code + ":" + html);
        }
    };

    private final TrackInfoCallback trackCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    /** Serves /7.html with the given status and body; returns the stream URL on that server. */
    private String serve(final int status, final String body) throws Exception {
        // Only /7.html is served, while the task is given the /stream URL, so parsed values can
        // only have come from /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void run(MetadataTask<?, ?> task) throws Exception {
        // get blocks until the background work is done, and idling then runs the result step on
        // the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void streamTaskReadsTheShoutcastStatusLine() throws Exception {
        // The fields are read in order: 12 current listeners, status 1, peak 40, max 100, unique 9
        // and bitrate 128. Everything after the sixth comma is the title, commas included.
        String url = serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        StreamMetadataTask task = new StreamMetadataTask(streamCallback);
        task.execute(new String[]{url});
        run(task);

        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void streamTaskReportsAnOtherPageOrNoServerThenGivesTheEmptyInfo() throws Exception {
        String page = "<html><body>Not a Shoutcast server</body></html>";
        String url = serve(404, page);
        StreamMetadataTask task = new StreamMetadataTask(streamCallback);
        task.execute(url);
        run(task);
        // A 404 with a page gives -1 and the page body, and then the shared empty info instance.
        assertEquals("-1:" + page, calls.get(0));
        assertSame(ShoutcastInfo.emptyTrackInfo(), calls.get(1));

        // With the server stopped the connection is refused. This is reported as -3 with the
        // exception text, again followed by the empty info, and nothing else is called.
        server.stop(0);
        calls.clear();
        task = new StreamMetadataTask(streamCallback);
        task.execute(url);
        run(task);
        assertTrue(((String) calls.get(0)).startsWith("-3:java.net.ConnectException"));
        assertSame(ShoutcastInfo.emptyTrackInfo(), calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void assetTaskReadsTagsOfTheAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio545850/playlist_0/tone.wav");
        // The DataSource uses the same descriptor, offset and length the task is given, so the
        // metadata added for it is what the task finds.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetMetadataTask task = new AssetMetadataTask(trackCallback);
        task.execute(file);
        run(task);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void httpTaskReadsTagsOrGivesNullWhenThereAreNone() throws Exception {
        String url = serve(200, "");
        // Tags are keyed by the full URL string. /untagged.mp3 has none, and the task then hands
        // null to the callback.
        ShadowMediaMetadataRetriever.addMetadata(url + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        HttpMetadataTask task = new HttpMetadataTask(trackCallback);
        task.execute(url + "/song.mp3");
        run(task);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("2001", info.year);
        assertNull(info.artist);

        task = new HttpMetadataTask(trackCallback);
        task.execute(url + "/untagged.mp3");
        run(task);
        assertEquals(2, calls.size());
        assertNull(calls.get(1));
    }

    @Test
    public void cancelledTasksCallNothing() throws Exception {
        // The body holds six numbers and a title, so a finished task would report. Cancelling
        // right after execute, waiting 200 ms and idling shows that neither task calls back.
        String url = serve(200, "1,1,1,1,1,1,Song");
        StreamMetadataTask stream = new StreamMetadataTask(streamCallback);
        stream.execute(url);
        stream.cancel(true);
        HttpMetadataTask http = new HttpMetadataTask(trackCallback);
        http.execute(url + "/song.mp3");
        http.cancel(true);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
