/*
 * Tests the audio cache end to end against a local HttpServer in three ways: through the
 * activity's context menu, through a service whose cache file is switched mid-download, and
 * through AudioCacheMap and HttpDownloader directly. The server's Accept headers and the service's
 * local broadcasts are both recorded in seen as short strings, which the tests then match.
 * Broadcasts arrive only when the main looper is idled, either by host.run() or by awaitSeen,
 * which polls for about five seconds.
 */
package com.mivorio.dev230101.app279723;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served with a Content-Length of 3500 in two writes, first 1000 bytes and then 2500, so
     * /slow.wav can pause between them; serve() sets every byte to 7.
     */
    private static final byte[] SOUND = new byte[3500];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread and the main looper both add to it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * slowAsked tells the test that /slow.wav has sent its first 1000 bytes; slowGo lets the
     * server send the rest.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1), slowGo = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // A new process: no broadcast manager and no cache maps left from tests before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add("ACCEPT " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            // /missing still sends a body, so it is refused for its 404 status alone; /page is
            // refused for its text/html type.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, 1000);
                if (path.equals("/slow.wav")) {
                    slowAsked.countDown();
                    slowGo.await(10, TimeUnit.SECONDS);
                }
                out.write(SOUND, 1000, SOUND.length - 1000);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Arrays.fill(SOUND, (byte) 7);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGED);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED})
            filter.addAction(action);
        // A filter matches only when it holds every category the intent carries, so broadcasts
        // with CATEGORY_DEFAULT need it added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM);
                // Keeps the last part of the action name, then either the FILE extra and the
                // status, as in "STATUS_CHANGE <uri> QUEUED", or EXTRA_FROM, or else
                // EXTRA_FILENAME, as in "SAVED audio_cache.dat".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + (status != null
                        ? intent.getStringExtra("com.mivorio.dev230101.app279723.extra.FILE") + " " + status
                        : from != null ? from : intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void choose(Audio30774 activity, int group, int row) {
        // The group picks the action (in these tests 12 downloads, 13 cancels, 19 deletes) and the
        // item id is the playlist row.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "item"));
    }

    private void awaitSeen(String event) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds; idling the main looper on each round
        // delivers any posted broadcasts.
        for (int i = 0; i < 500 && !seen.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(event, seen.contains(event));
    }

    /** Downloads, a refused page, a cancel and a delete from the context menu; the cache saved and back. */
    @Test
    public void theScreenDownloadsCancelsDeletesAndTheCacheComesBack() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio30774 activity = (Audio30774) AppStart.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The appended items take rows row to row + 3, in the order a, b, page, slow.
        int row = playlist.size();
        String[] uris = {base + "/a.wav", base + "/b.wav", base + "/page", base + "/slow.wav"};
        for (String uri : uris)
            playlist.items.add(new AudioItem(uri, "", uri, AudioItem.TrackType.AUDIO));

        // Downloads are requested for a, b and page; slow is kept for the cancel case.
        for (int i = 0; i < 3; i++)
            choose(activity, 12, row + i);
        host.run();
        for (String uri : Arrays.asList(uris[0], uris[1])) {
            // Each of a and b sees exactly these four events, in this order, and no others.
            assertEquals(Arrays.asList("STATUS_CHANGE " + uri + " QUEUED", "STATUS_CHANGE " + uri + " DOWNLOADING",
                    "STATUS_CHANGE " + uri + " DOWNLOADED", "DOWNLOADED " + uri), eventsOf(uri));
            File file = new File(cache.getItemPath(uri));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
            assertTrue(cache.getItem(uri).keep);
        }
        assertTrue(seen.contains("ACCEPT audio/*"));
        // The text/html answer is refused, leaving an ERROR status and no file.
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(uris[2]));
        assertFalse(new File(cache.getItemPath(uris[2])).exists());
        // A request for a sound already cached starts no download and leaves no download notification.
        choose(activity, 12, row + 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.run();

        choose(activity, 12, row + 3);
        // The downloader's start is delivered by hand, with start id 100, so that the cancel below
        // is chosen while /slow.wav is held after its first 1000 bytes.
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        choose(activity, 13, row + 3);
        slowGo.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(uris[3]));

        // Taken before the delete, so the check afterwards looks at the same file.
        String pathA = cache.getItemPath(uris[0]);
        choose(activity, 19, row);
        host.run();
        awaitSeen("DELETED " + uris[0]);
        assertFalse(new File(pathA).exists());
        // A delete returns the item to READY with keep cleared, not to NONE.
        assertEquals(CacheItem.Status.READY, cache.cacheMap.getStatus(uris[0]));
        assertFalse(cache.getItem(uris[0]).keep);

        seen.clear();
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.run();
        assertTrue(seen.contains("SAVED audio_cache.dat"));
        String saved = cache.cacheMap.toJson();

        // The service goes away with its process, and with it the maps it had registered.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A fresh host and a new launch load the saved file, so the new service's map serialises
        // to the same JSON.
        ServiceHost again = new ServiceHost();
        AppStart.launch(again);
        AudioCacheService recreated = again.service(AudioCacheService.class);
        assertTrue(seen.contains("LOADED audio_cache.dat"));
        assertEquals(saved, recreated.cacheMap.toJson());
        seen.clear();
        // An explicit load of the same file changes nothing, and b's downloaded file survives both
        // loads.
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        again.run();
        assertTrue(seen.contains("LOADED audio_cache.dat"));
        assertEquals(saved, recreated.cacheMap.toJson());
        assertTrue(new File(recreated.getItemPath(uris[1])).exists());
    }

    /** A download that ends after its cache file was closed is recorded in that file by the updater. */
    @Test
    public void aDownloadForAClosedCacheFileGoesToTheUpdater() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/a.wav";
        // host.run() lets the load of old.dat finish before the download starts; new.dat is still
        // loading when the download ends.
        cache.setCurrentFilename("old.dat", false);
        host.run();
        cache.download(uri, false, false, null);
        cache.closeCache("old.dat");
        cache.setCurrentFilename("new.dat", false);
        assertFalse(AudioCacheService.isCacheLoading(cache, "old.dat"));
        assertTrue(AudioCacheService.isCacheLoading(cache, "new.dat"));
        host.run();

        assertTrue(seen.contains("DOWNLOADED " + uri));
        assertFalse(cache.isPending(uri));
        // The current map, now new.dat's, never sees the item, while old.dat read back from disk
        // records it as DOWNLOADED and kept, with the full sound.
        assertEquals(CacheItem.Status.NONE, cache.cacheMap.getStatus(uri));
        AudioCacheMap old = AudioCacheLoader.read(app, "old.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, old.getStatus(uri));
        assertTrue(old.getItem(uri).keep);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(old.getItemPath(uri)).toPath()));
    }

    /** Bound, eviction by priority with the file deleted, merge, listener and the stored path. */
    @Test
    public void theMapsRules() throws Exception {
        List<String> changes = new ArrayList<>();
        // Capacity 2, so a third key evicts one; the eviction callback reports the key and whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, deleted) -> seen.add("DELETE " + key + " " + deleted));
        map.listener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status again, and setting a priority, raise no listener call: changes
        // ends up holding only "a QUEUED".
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setPriority("a", 1);
        File kept = new File(map.getTempPath("b"));
        // Keys that differ give different temp file names, even when one key ends like the other.
        assertNotEquals(kept.getName(), new File(map.getTempPath(base + "/b")).getName());
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), SOUND);
        // The map keeps only the file name and rebuilds the full path; the service's getFilePath
        // gives the same path for that name.
        map.setPath("b", kept.getPath());
        assertEquals(kept.getName(), map.getItem("b").cachePath);
        assertEquals(kept.getPath(), map.getItemPath("b"));
        assertEquals(kept.getPath(), Robolectric.setupService(AudioCacheService.class).getFilePath(kept.getName()));
        assertTrue(map.isCached("a") && !map.isDownloaded("a") && map.isDownloaded("b"));

        // With a third key, b, whose priority was never raised as a's was, is evicted and its file
        // deleted; the report is awaited because it can arrive later.
        map.setFlag("c", true);
        awaitSeen("DELETE b true");
        assertFalse(kept.exists());
        assertTrue(map.isCached("a") && map.isCached("c") && !map.isCached("b"));
        assertEquals(Collections.singletonList("a QUEUED"), changes);

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("c", CacheItem.Status.ERROR);
        map.mergeFrom(other);
        // Changing other after the merge leaves map's c at ERROR, so the merged items are not
        // shared with other.
        other.setStatus("c", CacheItem.Status.PAUSED);
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c"));
        assertFalse(map.getItem("c").keep);
        assertEquals(CacheItem.Status.NONE, map.getStatus("b"));
    }

    /** Accept header, progress on whole intervals, a stop, and the refused answers. */
    @Test
    public void theDownloadersRules() throws Exception {
        File file = new File(app.getCacheDir(), "sound");
        List<Long> progress = new ArrayList<>();
        long[] stopAt = {Long.MAX_VALUE}, total = {0};
        HttpDownloader.ProgressListener listener = new HttpDownloader.ProgressListener() {
            // An interval of 1000 bytes reports 1000, 2000 and 3000; the last 500 bytes do not
            // fill an interval.
            public int getProgressInterval() { return 1000; }
            public void setTotalBytes(long totalBytes) { total[0] = totalBytes; }
            public boolean onProgress(long currentBytes) { progress.add(currentBytes); return currentBytes >= stopAt[0]; }
        };
        List<String> refused = Collections.singletonList("text/html");
        HttpDownloader.download(base + "/a.wav", file, "audio/*", refused, listener);
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), progress);
        assertEquals(SOUND.length, total[0]);
        assertEquals(SOUND.length, file.length());
        assertTrue(seen.contains("ACCEPT audio/*"));

        progress.clear();
        // onProgress returning true at 2000 stops the download, and the partial file is removed.
        stopAt[0] = 2000;
        HttpDownloader.download(base + "/a.wav", file, "audio/*", refused, listener);
        assertEquals(Arrays.asList(1000L, 2000L), progress);
        assertFalse(file.exists());

        // /page fails on its refused type and /missing on its 404; both throw IOException and
        // leave no file.
        for (String path : new String[] {"/page", "/missing"}) {
            try {
                HttpDownloader.download(base + path, file, "audio/*", refused, listener);
                fail(path);
            } catch (IOException expected) {
                assertFalse(file.exists());
            }
        }
    }

    private List<String> eventsOf(String uri) {
        List<String> events = new ArrayList<>();
        // Matches the URI after a space and drops the server's ACCEPT lines, so only broadcast
        // events remain, in the order they arrived.
        for (String event : seen)
            if (event.contains(" " + uri) && !event.startsWith("ACCEPT"))
                events.add(event);
        return events;
    }
}
