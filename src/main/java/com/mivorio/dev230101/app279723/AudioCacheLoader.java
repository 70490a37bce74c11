/*
 * Runs as an IntentService that handles one request at a time on its worker thread. It reads a
 * cache map from the app's private files, hands it to AudioCacheService's registry and reports the
 * outcome by local broadcast. AudioCacheUpdater also calls read directly, outside this service.
 */
package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files and registers its map in
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR (the file cannot
 * be read or parsed), each with EXTRA_FILENAME and the request's EXTRA_MERGE_AND_DELETE, which
 * tells the service to merge the map into its current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The merge flag is only passed along: it is echoed in the answer so that the receiver
        // knows what to do with the registered map.
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String action;

        try {
            // When anything fails, putCacheMap is never reached, so nothing is registered under
            // the name.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** The map AudioCacheSaver wrote; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when a read fails, and the text is parsed only
        // once the whole file is in memory.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
