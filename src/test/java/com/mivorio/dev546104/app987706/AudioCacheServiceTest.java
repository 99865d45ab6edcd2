/*
 * Robolectric tests of AudioCacheService and the FileDownloader jobs it starts, run against a
 * local HttpServer. The server sends a whole song, an HTML page, a reply held back eleven seconds,
 * and a 3 MB body that pauses after its first megabyte. Each test either calls onStartCommand or
 * uses the CacheBinding that a screen gets from onBind. runWorkers then runs every started job
 * until none is left. Results are read from the cache map, the files on disk and the local
 * broadcasts the receiver keeps. setUp clears the static registry and tearDown puts null for both
 * cache files, so no map survives from one test to the next.
 */
package com.mivorio.dev546104.app987706;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev546104.app987706.";
    /**
     * The song is 40000 bytes, all set to 7 in setUp, so a downloaded file can be compared byte
     * for byte.
     */
    private static final byte[] SONG = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * These two latches pass turns between the /slow.mp3 handler thread and the cancel test. The
     * handler counts down firstPartSent after the first megabyte. It then waits up to ten seconds
     * for cancelSent, which the test counts down once the cancel has been delivered.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        // A new process: no maps and no receivers left by the screens' tests.
        AppHost.forgetReceivers();
        // The static field is set to null by its name, so renaming cacheRegistry breaks this setup
        // when it runs, not when it compiles.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Arrays.fill(SONG, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", SONG));
        server.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // The 11000 ms sleep holds back the reply, and the error test expects this uri to end in
        // ERROR. An interrupt ends the sleep early, keeps the interrupt flag set and still sends
        // the song.
        server.createContext("/stalled.mp3", exchange -> {
            try {
                Thread.sleep(11000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, "audio/mpeg", SONG);
        });
        server.createContext("/slow.mp3", exchange -> {
            // 1 MB, then, once the test has cancelled, 2 MB more: the first progress report comes at 2 MB
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 3 << 20 bytes: 1 << 20 bytes go out before the wait and 2 <<
            // 20 after it.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1 << 20]);
                body.flush();
                firstPartSent.countDown();
                // If the test never counts down, the await gives up after ten seconds and the
                // remaining 2 MB are written anyway.
                cancelSent.await(10, SECONDS);
                body.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Each action is P plus "AudioCache.broadcast." plus a name, for example P +
        // "AudioCache.broadcast.ERROR", and these are the five the tests look for.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds every category the intent carries, so adding
        // CATEGORY_DEFAULT lets through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Running AsyncTask work on the calling thread means background steps finish inside the
        // call that starts them. Their results are still posted to the main looper, which is why
        // the tests idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create only runs onCreate, and the tests then call onStartCommand or onBind themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Putting null under both cache file names drops whatever maps the test left registered.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio545850_cache.dat", null);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        // The content type is set before sendResponseHeaders, because headers can't be changed
        // after that call. The fixed length tells the client to read exactly body.length bytes.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What a screen's ServiceConnection gets. */
    private CacheBinding bind() {
        // onBind returns a ServiceBinder, and its serviceRef holds the object that is cast to
        // CacheBinding, so the tests use the same interface a screen does.
        return (CacheBinding) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    /** Runs the services the code started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runWorkers() throws ClassNotFoundException {
        // The looper is idled first so that pending posts can start services. Each started intent
        // is then taken in order, and IntentService types are built, run to the end and destroyed.
        // Idling after each job lets its results start more jobs. Intents for other services are
        // only taken off the queue.
        ShadowLooper.idleMainLooper();
        for (Intent job; (job = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> type = Class.forName(job.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) // the service itself is running already
                Robolectric.buildIntentService((Class<? extends IntentService>) type, job).create().handleIntent().destroy();
        }
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only status changes whose extra.FILE equals this uri are kept, in the order they
            // arrived, so a test can compare the whole sequence.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                result.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                result.add(intent);
            }
        }
        return result;
    }

    private static Intent request(String action, String uri) {
        // Builds a command such as P + "AudioCache.action.DOWNLOAD" with the uri under
        // extra.FROM_URI, in the form the tests pass to onStartCommand.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectory() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = controller.get();
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        // The foreground notification already exists once the command is taken, before any worker
        // has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runWorkers();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The sequence for this uri must be exactly these three, so one extra status broadcast
        // fails the test.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(file.getPath(), broadcasts("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached uri is not downloaded again, and no notification comes back for it.
        service.onStartCommand(request("DOWNLOAD", uri), 0, 2);
        ShadowLooper.idleMainLooper();
        // No started service means that no second download was queued for the cached uri.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Download and play plays it at once.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The uri is already cached, so the PendingIntent given last is sent at once, and the next
        // started service must be the PLAY intent.
        service.download(uri, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void theCacheIndexIsSavedAndLoadedByTheNextService() throws Exception {
        String song = url("/song.mp3");
        String other = url("/other.mp3");
        CacheBinding cache = bind();
        // The song is downloaded while Audio545850_cache.dat is selected, and then audio_cache.dat
        // is chosen, so the song is recorded only in the first file.
        cache.selectCache("Audio545850_cache.dat");
        cache.startDownload(song);
        runWorkers();
        cache.selectCache("audio_cache.dat");
        runWorkers();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setStatus(other, CacheState.QUEUED);
        // The jobs that destroy starts are run before the maps are dropped, so the index files are
        // on disk for the next service to load.
        controller.destroy();
        runWorkers();
        // A new process starts with no maps.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio545850_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = bind();
        cache.selectCache("audio_cache.dat");
        runWorkers();
        assertEquals(CacheState.QUEUED, cache.getItem(other).state);
        // The song was recorded only in the other file, so loading audio_cache.dat alone does not
        // bring it back.
        assertFalse(cache.contains(song));

        cache.mergeCacheFile("Audio545850_cache.dat");
        runWorkers();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(song).state);
        assertTrue(new File(cache.getPath(song)).exists());
        assertEquals(CacheState.QUEUED, cache.getItem(other).state);
        // The merged file is removed after the merge, so merging the same name again starts no
        // service.
        assertFalse(app.getFileStreamPath("Audio545850_cache.dat").exists());
        cache.mergeCacheFile("Audio545850_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void whatIsCachedBeforeTheFirstCacheFileIsChosenStaysInIt() throws Exception {
        String uri = url("/song.mp3");
        CacheBinding cache = bind();
        // The download happens before any selectCache, and choosing audio_cache.dat afterwards
        // must keep the entry as downloaded.
        cache.startDownload(uri);
        runWorkers();
        cache.selectCache("audio_cache.dat");
        runWorkers();
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        CacheBinding cache = bind();
        cache.startDownload(uri);
        Intent job = shadowOf(app).getNextStartedService();
        // The downloader is built by hand and run on its own thread. This lets the test send the
        // cancel while the /slow.mp3 body is paused after its first megabyte.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, job).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(job));
        worker.start();
        assertTrue(firstPartSent.await(10, SECONDS));

        // Started as well as bound while it downloads: the screen may go.
        assertEquals(P + "AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
        cache.cancelDownload(uri);
        // peek leaves the CANCEL intent queued. The next line takes it and hands it to the same
        // downloader object while that object is still running, as a second start command would.
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).peekNextStartedService().getAction());
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only now, so the cancel is already recorded when the
        // downloader reads on.
        cancelSent.countDown();
        // The join gives up after 10 s, so a stuck worker can't hang the test.
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        // The download ends as CANCELLED and not ERROR, with no ERROR broadcast, and the partial
        // file is gone.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        assertTrue(broadcasts("ERROR").isEmpty());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        CacheBinding cache = bind();
        cache.startDownload(uri);
        runWorkers();
        String path = cache.getPath(uri);
        assertTrue(new File(path).exists());

        // DELETE is sent through onStartCommand, not the binding. The entry stays in the map with
        // state READY and is no longer downloaded.
        controller.get().onStartCommand(request("DELETE", uri), 0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(path, broadcasts("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void anHtmlAnswerAFailingUrlAndAServerThatStopsAnsweringEndInError() throws Exception {
        String page = url("/page");
        String missing = url("/missing.mp3");
        String stalled = url("/stalled.mp3");
        CacheBinding cache = bind();
        // All three downloads are queued before any worker runs, and runWorkers takes them in that
        // order. That is why the errors arrive as page, missing, stalled. No context serves
        // /missing.mp3, so the server answers 404.
        cache.startDownload(page);
        cache.startDownload(missing);
        cache.startDownload(stalled);
        runWorkers();

        List<Intent> errors = broadcasts("ERROR");
        assertEquals(3, errors.size());
        assertEquals(stalled, errors.get(2).getStringExtra(P + "extra.FILE"));
        assertEquals(page, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(missing, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getPath(page)).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingUnderAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = url("/song.mp3");
        CacheBinding cache = bind();
        cache.selectCache("Audio545850_cache.dat");
        runWorkers();
        cache.startDownload(uri);
        // The download job is taken off the queue before the switch and run after it, so it
        // finishes while audio_cache.dat is selected.
        Intent download = shadowOf(app).getNextStartedService();
        cache.selectCache("audio_cache.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        runWorkers();

        assertFalse(cache.contains(uri));
        assertEquals(1, broadcasts("DOWNLOADED").size());
        // Reading Audio545850_cache.dat from disk shows that the result was written into that file
        // and not into the selected map.
        CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("Audio545850_cache.dat")).getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(new File(cache.getDirectory(), item.fileName).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndIsNotAskedForAgainForMerging() throws Exception {
        CacheBinding cache = bind();
        cache.selectCache("audio_cache.dat");
        runWorkers();
        // No audio_cache.dat exists in this test, so selecting it broadcasts an ERROR whose
        // extra.FILE is empty.
        assertEquals("", broadcasts("ERROR").get(0).getStringExtra(P + "extra.FILE"));

        cache.mergeCacheFile("Audio545850_cache.dat");
        runWorkers();
        // The count is still one after merging the missing file, and a second merge of it starts
        // no service at all.
        assertEquals(1, broadcasts("ERROR").size());
        cache.mergeCacheFile("Audio545850_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMapKeepsItsLimitAndDeletesTheFilesItDrops() throws IOException {
        List<String> reports = new ArrayList<>();
        // The map is built with 2 and a callback that records the uri, the file name and whether
        // the delete worked. Its directory is created so the files below can be made.
        AudioCacheMap map = new AudioCacheMap(2, (uri, fileName, success) -> reports.add(uri + " " + fileName + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] {"a", "b"}) {
            map.setFileName(uri, uri + ".mp3");
            map.setDownloaded(uri, true);
            new File(map.getPath(uri)).createNewFile();
        }
        // b's file cannot be deleted: it is a directory that holds a file.
        new File(map.getPath("b")).delete();
        // The parent of b/x is b's own path, so these lines turn b into a directory that holds a
        // file.
        new File(map.getPath("b"), "x").getParentFile().mkdirs();
        new File(map.getPath("b"), "x").createNewFile();
        String pathA = map.getPath("a");
        // Reading a moves it ahead of b, so b becomes the oldest entry.
        map.getItem("a");

        // Trace with a limit of 2. c pushes out b, whose directory can't be deleted, giving false.
        // d pushes out a, whose file is deleted, giving true. e pushes out c, which has no file
        // and gives no report. d and e remain.
        map.setStatus("c", CacheState.QUEUED);
        map.setStatus("d", CacheState.QUEUED);
        map.setStatus("e", CacheState.QUEUED);
        assertEquals(Arrays.asList("b b.mp3 false", "a a.mp3 true"), reports);
        assertFalse(new File(pathA).exists());
        assertFalse(map.contains("c"));
        assertTrue(map.contains("d") && map.contains("e"));
    }
}
