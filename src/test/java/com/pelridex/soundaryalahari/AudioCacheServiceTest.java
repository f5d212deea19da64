/*
 * Exercises AudioCacheService against a loopback HTTP server. Each test starts the service through
 * Host, delivers action intents straight to onStartCommand, and waits with Host.pump for the local
 * broadcasts the service sends. The server counts requests and serves a body that differs per
 * path, so downloaded bytes can be compared exactly and repeat fetches detected. Tests cover
 * queueing and status broadcasts, rejected downloads, cache hits and overwrite, and delete. They
 * also cover saving and loading the map through AudioCacheSaver and AudioCacheLoader, the binder,
 * and least-recently-used eviction in AudioCacheMap.
 */
package com.pelridex.soundaryalahari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built from these prefixes, so they must match the
     * strings the service itself uses.
     */
    private static final String ACTION = "com.pelridex.soundaryalahari.AudioCache.action.";
    private static final String BROADCAST = "com.pelridex.soundaryalahari.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelridex.soundaryalahari.extra.";
    private static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    private static final String ERROR = BROADCAST + "ERROR";
    private static final String SAVED = BROADCAST + "SAVED";
    private static final String LOADED = BROADCAST + "LOADED";

    /**
     * Records every broadcast the service sends; only actions listed here reach the recorder, so
     * any broadcast a test waits on must be in this list.
     */
    private final Host host = new Host(BROADCAST + "DOWNLOADING", DOWNLOADED, BROADCAST + "STATUS_CHANGE",
            ERROR, BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", SAVED, LOADED);
    /**
     * Counts requests the server answers, which is how the cache-hit test tells a real fetch from
     * a cache hit.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Storage is reported mounted first, because download refuses to run otherwise, as the
        // read-only case below shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and backlog 0 takes the default; base is built
        // from the chosen port once the server is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // Paths ending in .html get an HTML content type so the service's check can reject
            // them; every other path looks like audio.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is known up front, so the response is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Closing the host unregisters the recorder and destroys every service it started before
        // the server is stopped.
        host.close();
        server.stop(0);
    }

    private static byte[] body(String path) {
        // The line is repeated 5000 times, so for /a.mp3 the body is 16 bytes × 5000 = 80,000
        // bytes; each path gets its own content, which lets every cached file be checked byte for
        // byte.
        return ("audio of " + path + "\n").repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    private Intent intent(String action) {
        // The explicit component makes the intent address AudioCacheService; the action is the
        // shared prefix plus the given name.
        return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private Intent named(String action, String filename) {
        return intent(action).putExtra(EXTRA + "FILENAME", filename);
    }

    private AudioCacheService startService() {
        return host.start(AudioCacheService.class, intent("START"));
    }

    private void deliver(AudioCacheService service, Intent intent) {
        // Calls onStartCommand on the existing instance rather than starting a new service, so its
        // cache map and queue carry over between requests.
        service.onStartCommand(intent, 0, 100);
    }

    private void awaitAny(String action) throws InterruptedException {
        host.pump(() -> !host.received(action).isEmpty());
    }

    private void downloadAndWait(AudioCacheService service, Intent intent) throws InterruptedException {
        // The count is taken before delivering, so an earlier DOWNLOADED broadcast for the same
        // file cannot satisfy the wait.
        int before = host.received(DOWNLOADED).size();
        deliver(service, intent);
        host.pump(() -> host.received(DOWNLOADED).size() > before);
    }

    private List<String> statuses(String uri) {
        // Keeps the STATUS extras of STATUS_CHANGE broadcasts whose FILE extra equals uri, in the
        // order they were received.
        List<String> statuses = new ArrayList<>();
        for (Intent change : host.received(BROADCAST + "STATUS_CHANGE")) {
            if (uri.equals(change.getStringExtra(EXTRA + "FILE"))) statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadsFilesIntoCacheAndReportsEachStep() throws Exception {
        AudioCacheService service = startService();
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0,
                new Intent(host.app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Both downloads are queued before any pumping, so the service is in the foreground while
        // they wait; AUTOPLAY with its PendingIntent on the first one should open MainActivity
        // when it finishes.
        deliver(service, download(a).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        deliver(service, download(b));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Pumping starts no download by itself; it waits until both DOWNLOADED broadcasts have
        // been recorded.
        host.pump(() -> host.received(DOWNLOADED).size() == 2);
        for (String uri : new String[] {a, b}) {
            assertTrue(service.isCached(uri));
            File file = new File(service.getPath(uri));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(body(uri.substring(base.length())), Files.readAllBytes(file.toPath()));
        }
        assertEquals(2, host.received(BROADCAST + "DOWNLOADING").size());
        // Each file passes through QUEUED, DOWNLOADING and DOWNLOADED exactly once and in that
        // order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        // With the queue empty, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void htmlAnswerEmptyUriAndUnwritableStorageFail() throws Exception {
        AudioCacheService service = startService();
        String page = base + "/page.html";
        deliver(service, download(page));
        // An HTML answer ends in ERROR: the item keeps ERROR status, the message names the content
        // type, and no file is left behind.
        awaitAny(ERROR);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        Intent error = host.received(ERROR).get(0);
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getPath(page)).exists());

        // download returns false for an empty URI and, once storage is switched to read-only, for
        // any URI.
        assertFalse(service.download(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(service.download(base + "/c.mp3"));
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
        AudioCacheService service = startService();
        String a = base + "/a.mp3";
        downloadAndWait(service, download(a));
        assertEquals(1, fetches.get());

        // A second request for the same URI answers ALREADY_IN_CACHE and leaves the fetch count at
        // 1; only OVERWRITE forces a second fetch.
        deliver(service, download(a));
        awaitAny(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(1, fetches.get());

        downloadAndWait(service, download(a).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, fetches.get());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = startService();
        String a = base + "/a.mp3";
        downloadAndWait(service, download(a));
        File file = new File(service.getPath(a));
        assertTrue(file.exists());

        // Reuses the download intent and swaps only the action, so DELETE finds its target in the
        // same FROM_URI extra.
        deliver(service, download(a).setAction(ACTION + "DELETE"));
        awaitAny(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(a));
    }

    @Test
    public void savedCacheLoadsBackInNewInstance() throws Exception {
        AudioCacheService first = startService();
        String a = base + "/a.mp3";
        downloadAndWait(first, download(a));
        // SAVE_CACHE is handed to AudioCacheSaver; awaitAny pumps Host, which starts that queued
        // service and waits for SAVED.
        deliver(first, named("SAVE_CACHE", "cache-saved"));
        awaitAny(SAVED);
        String path = first.getPath(a);
        host.stop(first);
        // A new process starts with no cache map registered.
        AudioCacheService.registerCacheMap("cache-saved", null);

        // The second instance starts empty and gains the entry only through LOAD_CACHE, which must
        // restore the same file path.
        AudioCacheService second = startService();
        deliver(second, named("LOAD_CACHE", "cache-saved"));
        awaitAny(LOADED);
        assertTrue(second.isCached(a));
        assertEquals(path, second.getPath(a));
    }

    @Test
    public void onlyChangedCacheIsSavedAndLoadWaitsForSaveThenReportsMissingFile() throws Exception {
        AudioCacheService service = startService();
        // With nothing changed, ONLY_IF_CHANGED skips the save and no service is started.
        deliver(service, named("SAVE_CACHE", "cache-changed").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Changing one status marks the map changed, so the same request now starts
        // AudioCacheSaver.
        service.setStatus("key", CacheItem.Status.QUEUED);
        deliver(service, named("SAVE_CACHE", "cache-changed").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());

        // The saver intent is held back here; a load asked for while that save is pending starts
        // nothing yet.
        deliver(service, named("LOAD_CACHE", "cache-missing"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Running the saver writes cache-changed and reports SAVED; the pending load of the
        // never-written cache-missing then ends in ERROR.
        host.start(AudioCacheSaver.class, save);
        awaitAny(ERROR);
        assertEquals(1, host.received(SAVED).size());
        assertTrue(host.app.getFileStreamPath("cache-changed").exists());
    }

    @Test
    public void mergeLoadFoldsFileIntoCurrentMapAndDeletesIt() throws Exception {
        AudioCacheService service = startService();
        // Builds a map file with capacity 8 and one available entry, the input the merging loader
        // reads.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("key", "/music/key.mp3");
        other.setFlag("key", true);
        other.write(host.app, "cache-merged");

        // MERGE_AND_DELETE folds the file's entries into the running service's map and then
        // removes the file; the wait covers both steps.
        host.start(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "cache-merged").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.pump(() -> !host.received(LOADED).isEmpty() && !host.app.getFileStreamPath("cache-merged").exists());
        assertTrue(service.isCached("key"));
        assertEquals("/music/key.mp3", service.getPath("key"));
    }

    @Test
    public void resultForAnotherCacheFileIsWrittenThereByUpdater() throws Exception {
        AudioCacheService service = startService();
        String a = base + "/a.mp3";
        // Loads cache-one, queues a download and then switches to cache-two, so the finished
        // download belongs to cache-one.
        deliver(service, named("LOAD_CACHE", "cache-one"));
        deliver(service, download(a));
        deliver(service, named("LOAD_CACHE", "cache-two"));
        awaitAny(DOWNLOADED);

        // The result is written into cache-one's file rather than the now current map, and the
        // service still leaves the foreground.
        AudioCacheMap one = AudioCacheMap.read(host.app, "cache-one");
        assertTrue(one.isCached(a));
        assertTrue(new File(one.getPath(a)).exists());
        assertFalse(service.isCached(a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void binderHandsOutServiceAsApi() {
        AudioCacheService service = startService();
        service.cacheMap.setPath("key", "/music/key.mp3");
        service.cacheMap.setFlag("key", true);
        // onBind returns a ServiceBinder whose getService exposes the service as AudioCacheApi,
        // reading the same cacheMap.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(intent("START"))).getService();
        assertTrue(api.isCached("key"));
        assertEquals("/music/key.mp3", api.getPath("key"));
        assertEquals("key.mp3", api.getFileName("key"));
        assertSame(service.cacheMap.getItem("key"), api.getItem("key"));
        // Unknown keys give the shared CacheItem.empty() instance, not null.
        assertSame(CacheItem.empty(), api.getItem("unknown"));
        // The cache directory is AudioCache under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), api.getCacheDirectory());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedEntryAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each removed key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        for (String key : new String[] {"a", "b"}) {
            File file = new File(host.app.getCacheDir(), key);
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setFlag(key, true);
        }
        // Reading a makes b the least recently used, so adding c evicts b, deletes its file and
        // reports "b true".
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.isAvailable("a"));
        assertFalse(map.isAvailable("b"));
        assertFalse(new File(host.app.getCacheDir(), "b").exists());
        assertEquals(Arrays.asList("b true"), deleted);
    }
}
