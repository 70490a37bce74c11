/*
 * Runs as an IntentService in the foreground, writing one registered cache map at a time to its
 * file and reporting by local broadcast. The map is looked up by file name in AudioCacheService's
 * registry when the request is handled, so the file gets the map's state at that moment, not at
 * the moment the request was sent. write and goForeground are shared with AudioCacheUpdater.
 */
package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered in AudioCacheService under EXTRA_FILENAME to that file in the app's
 * files, and answers SAVED, CANCELLED (no map is registered under the name) or ERROR, each with
 * EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate, before any intent is handled, meets the deadline
        // that a service started with startForegroundService has to keep.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action;

        // With no map under the name nothing is written, and the file stays as it was.
        if (cacheMap == null) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                write(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** The map's JSON form, in UTF-8, replaces the file of that name in the app's files. */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the old file
        // untouched; MODE_PRIVATE replaces the file rather than appending to it.
        String json = cacheMap.toJson();
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which
     * asks them to go to the foreground, on the channel the service made.
     */
    static void goForeground(android.app.Service service) {
        // The saver and the updater share one notification id, so both show the same notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }
}
