/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a PlaylistFile and may reject it as stale; expanding feeds four
 * string-array resources into a PlaylistExpander seeded from the static current playlist; saving
 * writes a PlaylistFile. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can query progress from any context. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the file or expander while the
 * worker is still busy.
 */
package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev230101.app279723.Playlist.PlaylistExpander;
import com.mivorio.dev230101.app279723.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio30774_PlaylistManager extends IntentService {
    // ACTIONS
    private static final String ACTION_LOAD = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.CANCEL";

    // MESSAGES
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.ERROR";

    // EXTRAS
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279723.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app279723.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app279723.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app279723.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app279723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app279723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app279723.PlaylistManager.extra.PLAYLIST_ID";

    // PERSISTENCE
    private static final String PREFERENCES_NAME = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager";
    /**
     * SharedPreferences key under which setStatus stores the enum name; EXTRA_STATUS carries that
     * same name in not-loaded and error broadcasts.
     */
    public static final String STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app279723.PlaylistManager.extra.STATUS";
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app279723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so every instance of the service and any caller of the accessors share one playlist.
     * It is replaced by successful load and expand broadcasts or setCurrentPlaylist, and read by
     * the expand and save actions, with no locking.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread loads or saves through it.
     */
    private volatile PlaylistFile playlistFile;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand paths on
     * the worker thread.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance and reflects the last setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast names start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() { return "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished file operation unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == PlaylistFile.FileState.PENDING || playlistFile.state == PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }
        // Unlike the file operation above, a pending or running expansion is cancelled whatever
        // the status is.
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpandState.PENDING || playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Builds an explicit intent targeting this service that asks it to load the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio30774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio30774_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio30774_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist from a file. When maxAgeMillis is positive, a file older than that
     * is treated as stale and no playlist is returned.
     * @param filename file to load from
     * @param maxAgeMillis maximum age of the file, or 0 for no limit
     * @return loaded or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // file's age.
                long timestamp = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isFinished() && playlistFile.state != PlaylistFile.FileState.FAILED) {
                    long ageMillis = timestamp - playlistFile.timestamp;
                    // With the one-day default of 86,400,000 ms and a file stamped two days
                    // earlier, ageMillis is 172,800,000 and the result is STALE, so null is
                    // returned. A stamp in the future gives a negative age and is also stale. A
                    // limit of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else  {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService; stale, missing or
                        // failed loads are not.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file gets its
                // own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. Intents
                // from createLoadIntent carry 0, which means no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name is rejected before any file access. The error broadcast
                // then carries no filename extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Because && binds tighter than ||, any one of the cancel flag, a file reporting
                // isFinished, or a cancelled expander turns the result into CANCELLED_LOADING,
                // even if a playlist was built.
                if (cancelled || playlistFile != null && playlistFile.isFinished() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast carries the status set in loadPlaylist, such as
                    // STALE or NOT_FOUND.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                final Playlist original = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;
                    // Each of these four extras must name a string-array resource; an extra that
                    // is absent falls back to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is honoured whenever the filename is not exactly empty. With a
                    // null name, savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveAs)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation is checked before the resources are read, so a cancel that
                    // arrives early skips all expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistExpander(original.id, original.path);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist inherits context, type, description and
                                // extra from the original; id and path were passed to the
                                // constructor.
                                playlistExpander.context = original.context;
                                playlistExpander.type = original.type;
                                playlistExpander.description = original.description;
                                playlistExpander.extra = original.extra;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands while expand runs is caught here, after the build, and
                    // any built playlist is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        broadcastPlaylistExpanded(playlist);
                        // Saving happens on this same worker pass after the expanded broadcast.
                        // The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAs);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when no current playlist exists, so playlistId is still null and
                // the error carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, which is
        // what lets a cancel reach work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even if other intents are queued, and
            // onDestroy then runs.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save with no current playlist, is reported as ERROR_SAVING
        // together with the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy acts on this save rather than an
            // earlier load.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // The stored value is an enum name written by putStatus; when the key is absent
                // the status stays UNKNOWN.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance's broadcasts; the preference serves the static readers in
        // other contexts.
        putStatus(STATUS, status);
    }

    /**
     * Writes a key-value pair into the SharedPreferences for the PlaylistManager process.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the loaded one.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Broadcast that playlist was not loaded
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast for successful expansion, sends id of the expanded playlist
     * @param playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist is replaced before the broadcast, so receivers
            // read the expanded one by id.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field's current value, so every caller runs setStatus before broadcastError to
        // report the right failure.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // The load paths pass only a filename and the expand paths only an id; absent values add
        // no extra.
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
