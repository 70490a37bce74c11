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
    private static final byte[] SOUND = new byte[3500];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch slowAsked = new CountDownLatch(1), slowGo = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add("ACCEPT " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, 1000);
                if (path.equals("/slow.wav")) {
                    slowAsked.countDown();
                    slowGo.await(10, TimeUnit.SECONDS);
                }
                out.write(SOUND, 1000, SOUND.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Arrays.fill(SOUND, (byte) 7);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGED);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM);
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + (status != null
                        ? intent.getStringExtra("com.mivorio.dev230101.app279723.extra.FILE") + " " + status
                        : from != null ? from : intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
            }
        }, filter);
    }

    @After
    public void stop() {
        slowGo.countDown();
        server.stop(0);
    }

    private void choose(Audio30774 activity, int group, int row) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "item"));
    }

    private void awaitSeen(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !seen.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(event, seen.contains(event));
    }

    /** Downloads, a refused page, a cancel and a delete from the context menu; the cache saved and loaded back. */
    @Test
    public void theScreenDownloadsCancelsDeletesAndTheCacheComesBack() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ServiceHost host = new ServiceHost();
        Audio30774 activity = (Audio30774) AppStart.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        int row = playlist.size();
        String[] uris = {base + "/a.wav", base + "/b.wav", base + "/page", base + "/slow.wav"};
        for (String uri : uris)
            playlist.items.add(new AudioItem(uri, "", uri, AudioItem.TrackType.AUDIO));

        for (int i = 0; i < 3; i++)
            choose(activity, 12, row + i);
        host.run();
        for (String uri : Arrays.asList(uris[0], uris[1])) {
            assertEquals(Arrays.asList("STATUS_CHANGE " + uri + " QUEUED", "STATUS_CHANGE " + uri + " DOWNLOADING",
                    "STATUS_CHANGE " + uri + " DOWNLOADED", "DOWNLOADED " + uri), eventsOf(uri));
            File file = new File(cache.getItemPath(uri));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
            assertTrue(cache.getItem(uri).keep);
        }
        assertTrue(seen.contains("ACCEPT audio/*"));
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(uris[2]));
        assertFalse(new File(cache.getItemPath(uris[2])).exists());

        choose(activity, 12, row + 3);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        choose(activity, 13, row + 3);
        slowGo.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(uris[3]));

        String pathA = cache.getItemPath(uris[0]);
        choose(activity, 19, row);
        host.run();
        awaitSeen("DELETED " + uris[0]);
        assertFalse(new File(pathA).exists());
        assertEquals(CacheItem.Status.READY, cache.cacheMap.getStatus(uris[0]));
        assertFalse(cache.getItem(uris[0]).keep);

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.run();
        assertTrue(seen.contains("SAVED audio_cache.dat"));
        String saved = cache.cacheMap.toJson();

        // The service goes away with its process, and with it the maps it had registered.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ServiceHost again = new ServiceHost();
        AppStart.launch(again);
        AudioCacheService recreated = again.service(AudioCacheService.class);
        assertNotSame(cache, recreated);
        assertEquals(saved, recreated.cacheMap.toJson());
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        again.run();
        assertEquals(saved, recreated.cacheMap.toJson());
        assertTrue(new File(recreated.getItemPath(uris[1])).exists());
    }

    private List<String> eventsOf(String uri) {
        List<String> events = new ArrayList<>();
        for (String event : seen)
            if (event.contains(" " + uri) && !event.startsWith("ACCEPT"))
                events.add(event);
        return events;
    }
}
