/*
 * Runs as an IntentService in the foreground, like the saver, marking one key as a kept download
 * in a cache file other than the service's current one and then writing that file back. It takes
 * the map from the registry first, then from the file, and otherwise starts a new one.
 */
package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in another cache file than the service's current one that a download of KEY is kept
 * at PATH (SET_DOWNLOADED, with EXTRA_AUDIO_CACHE_FILENAME naming the file). The map registered
 * under that name is updated, or else the file's own map (a new one when there is no file), and
 * the file is written. Answers SAVED, CANCELLED when the file was merged away (the service
 * marked it not found) or ERROR; each answer carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app279723.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, and no answer is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.PATH");
        String action;

        // Checked first, so a file that was merged into the current map and deleted is not written
        // again.
        if (AudioCacheService.wasNotFound(this, filename)) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                // The registered map is preferred, so its own unsaved changes go into the file
                // along with this one.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a new map of the default size is used, and it has no
                        // callbacks.
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }

                // setPath adds the item, evicting another one if the map is full, and the next two
                // calls find it. An empty key adds nothing, and the map is still written
                // unchanged.
                cacheMap.setPath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                AudioCacheSaver.write(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back, so the receiver can tell which key and file the
        // answer is about.
        broadcastIntent.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
