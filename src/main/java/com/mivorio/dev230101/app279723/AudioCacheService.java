/*
 * Keeps an in-memory map of audio cache entries for the current cache file and runs the helper
 * services that download, save, load and update those entries, as an Android service that can be
 * both started and bound. Requests arrive as onStartCommand actions or as direct calls through the
 * binder. download starts FileDownloader, and four nested receivers turn the local broadcasts of
 * the downloader, saver, loader and updater into status changes and into this service's own
 * broadcasts. Before passing the saver only a file name, startSaving registers the map in the
 * static cacheMaps registry. activeDownloads keeps the foreground notification up until it falls
 * back to zero, and at that point unsaved changes are saved. onCreate must run before any
 * broadcast, since it sets broadcastManager and registers the receivers.
 */
package com.mivorio.dev230101.app279723;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheManager item methods below delegate to cacheMap, the map of the current cache file, and
 * answer with defaults while it is null.
 */
public class AudioCacheService extends Service
        implements CacheManager {

    /**
     * Start-command actions, dispatched by string comparison in onStartCommand.
     */
    public static final String ACTION_START = "com.mivorio.dev230101.app279723.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app279723.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app279723.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev230101.app279723.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app279723.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app279723.AudioCache.action.LOAD_CACHE";
    /**
     * Actions of the local broadcasts this service sends through broadcastManager to report item
     * and cache-file events; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app279723.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279723.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_CACHED = "com.mivorio.dev230101.app279723.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra keys shared with the helper services and the receivers below. EXTRA_FROM holds the
     * item's key in the cache map, which is also what the downloader fetches. EXTRA_TO holds its
     * local path.
     */
    public static final String EXTRA_FROM = "com.mivorio.dev230101.app279723.extra.FROM_URI";
    public static final String EXTRA_TO = "com.mivorio.dev230101.app279723.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app279723.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279723.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app279723.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app279723.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app279723.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app279723.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app279723.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev230101.app279723.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app279723.extra.MERGE_AND_DELETE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app279723.extra.TIMESTAMP";

    /**
     * Name of the cache file whose map is cacheMap, or empty when there is none. download tags
     * each downloader request with it, so FileDownloaderReceiver can tell downloads for the
     * current file from those started for another file.
     */
    String currentFilename = "";

    /**
     * Keys whose downloader has been started and has not yet reported an end. The set is null when
     * empty, because removePendingDownload drops it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of requests holding the foreground notification. showForegroundNotification raises
     * it, and finishActiveDownload lowers it and clamps it at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * File to load once the running save ends. The saver receiver loads it after SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Static registry of maps by cache file name, created lazily as a ConcurrentHashMap. Being
     * static, it outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File the saver is writing, empty when idle. While it is set, startSaving refuses a second
     * save of the same file until a saver broadcast for it clears the field.
     */
    private String savingFilename;
    /**
     * Stamped by statusListener on each status change and after each load. hasUnsavedChanges
     * compares it with lastSavedTime.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    /**
     * Time the running save started. It becomes lastSavedTime only when SAVED arrives.
     */
    private long savingStartTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the loader was asked to read, empty when idle. The loader receiver accepts CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts only for this name.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. statusListener forwards each change to it when it is non-null.
     */
    private CacheManager.CacheListener listener;

    /**
     * Attached to each map this service makes current. It turns the map's delete result into a
     * DELETED broadcast, or into an error broadcast carrying the unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Field initialisers run in declaration order, so deleteCallback is already set here.
     * statusListener is declared below and is still null, which is why onCreate attaches the
     * listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Capacity handed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Stamps lastUpdateTime first, so any status change counts as unsaved. It then reports the
     * change locally and to listener.
     */
    private CacheManager.CacheListener statusListener = new CacheManager.CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call must be balanced by one finishActiveDownload. The same notification id is reused
     * by the progress updates, which replace this notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sends a download that finished for another cache file to AudioCacheUpdater with its
     * SET_DOWNLOADED action. Nothing happens unless all three strings are non-empty. The
     * downloader broadcast's extras are copied first, so the autoplay extras travel along. The
     * file name, key and path are put afterwards, so they override any copied values with the same
     * keys.
     */
    private void startUpdater(String cacheFilename, String fromUri, String toFile, Intent extraIntent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toFile != null && !toFile.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev230101.app279723.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (extraIntent != null) {
                intent.putExtras(extraIntent.getExtras());
            }

            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
            intent.putExtra("com.mivorio.dev230101.app279723.extra.KEY", fromUri);
            intent.putExtra("com.mivorio.dev230101.app279723.extra.PATH", toFile);

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map unregisters the name. A null or empty name is ignored in both cases.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a file that is already being saved.
     * The map is registered under the name before the saver starts, because the saver is given
     * only the file name. The start time is recorded for the SAVED handler.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);

            intent.putExtra(EXTRA_FILENAME, filename);

            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null for a null or empty name, for a name never registered, or while no map has ever been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        else {
            cacheMap = null;
        }

        return cacheMap;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name in this service's
     * private preferences, and is false when unset. filename must not be null, because length() is
     * called on it.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean wasNotFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                wasNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return wasNotFound;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a secondary cache file into the current one. The map registered under filename is
     * wired to this service, takes the old current map's entries through mergeFrom, becomes
     * cacheMap and is re-registered under currentFilename. Then the file is deleted in the
     * background, flagged not found and dropped from the registry. Returns false and changes
     * nothing for a null or empty name, for the current file's own name, or when no map is
     * registered under it.
     */
    private boolean mergeAndDelete(String filename) {
        boolean merged = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);

            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteCallback = deleteCallback;
                    cacheMap.listener = statusListener;

                    // mergeFrom is called on the map that becomes current, with the old current
                    // map as its source.
                    if  (cacheMap != this.cacheMap && this.cacheMap != null) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }

                    this.cacheMap = cacheMap;

                    // Replaces the entry under the current name, so later saves of the current
                    // file write the merged map. With an empty currentFilename, putCacheMap
                    // ignores this and the merged map is reachable only as cacheMap.
                    putCacheMap(currentFilename, this.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();

                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // the merged cache file is no longer needed; the result is ignored
                        }
                    });

                    task.execute(path);
                }

                // Flagged before the asynchronous delete completes, so wasNotFound reports the
                // file as gone right away.
                markNotFound(this, filename);

                merged = true;

                // The merged map stays in use through cacheMap and its entry under
                // currentFilename. Only its registration under the secondary name is dropped.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
        }

        return merged;
    }

    /**
     * With an empty currentFilename, startSaving ignores the request even when there are changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under filename whether or not it changed. startSaving also registers
     * the current map under that name, replacing any other map held there.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Stops this service acting on the cache file: its map's callbacks into this service are
     * detached and it is no longer current, nor awaited from the loader. The map stays
     * registered, so a save started just before still finds it.
     */
    final void closeCache(String filename) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }

        if (filename != null && filename.equals(currentFilename)) {
            currentFilename = "";
        }

        if (filename != null && filename.equals(loadingFilename)) {
            loadingFilename = "";
        }
    }

    /**
     * True while the service waits for the loader to read filename. A null service is not
     * loading anything.
     */
    static boolean isCacheLoading(AudioCacheService service, String filename) {
        return service != null && filename != null && filename.length() > 0
                && filename.equals(service.loadingFilename);
    }

    /**
     * The full path of a cache item's cachePath: a file name is taken in the cache directory, a
     * full path is returned as it is.
     */
    final String getFilePath(String path) {
        // For example, with a cache directory "/d", the name "a.mp3" gives "/d/a.mp3", while
        // "/x/a.mp3" is returned unchanged.
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    /** Sets the playback progress kept for the item. */
    public final void setItemProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    /**
     * Like the other item setters, this does nothing while cacheMap is null, as it is after
     * onDestroy.
     */
    public final void setItemPriority(String from, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(from, priority);
        }
    }

    public final void setItemPriorityStatus(String from, int priority, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setPriorityStatus(from, priority, status);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    /**
     * The status travels as its enum name, so a null status throws here. The key goes under the
     * FILE extra.
     */
    private void broadcastStatusChanged(String from, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra("com.mivorio.dev230101.app279723.extra.FILE", from);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the key under EXTRA_FROM and the final path under EXTRA_TO.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM, from);
        intent.putExtra(AudioCacheService.EXTRA_TO, to);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache file. If no map is registered under it, a fresh empty map
     * is created, registered and handed to the loader. The LOADED handler later calls back here
     * with merge true, adopting whatever map is then registered under the name. If a map is
     * already registered, it is wired to this service and, with merge, takes the previous current
     * map's entries. A null or empty name gets a fresh map that is neither registered nor loaded.
     */
    final void setCurrentFilename(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            this.cacheMap.listener = statusListener;

            putCacheMap(filename, this.cacheMap);

            loadFile(filename);
        }
        else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.listener = statusListener;

            if (merge) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        // Set last, after any loadFile call. The LOADED handler applies a plain load only when the
        // name equals this field.
        this.currentFilename = filename;
    }

    /**
     * Returns true for a key that is already pending, before any notification or counting, so
     * repeated requests for one key start only one downloader. Every call that gets past that
     * check adds one to activeDownloads through showForegroundNotification, and one that starts no
     * downloader takes it off again through finishActiveDownload.
     */
    public final boolean download(String from, boolean overwrite, final boolean viewAfter, final PendingIntent postDownloadIntent) {
        if (isPending(from)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The foreground notification is raised before the cache and network checks, so requests
        // that end up already cached or refused end it again.
        showForegroundNotification(notification);

        // With a null map (after onDestroy) or a null or empty key, control falls through to the
        // refusal at the end, which returns false.
        if (cacheMap != null && from != null && from.length() > 0) {
            // The cached file is skipped only when it still exists on disk. A cached entry whose
            // file has gone is downloaded again.
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getItemPath(from);

                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyCached(from, path);
                    finishActiveDownload();
                    return true;
                }
            }

            // When NetworkPolicy refuses, nothing is queued and the request ends as refused below.
            if (NetworkPolicy.isAllowed()) {
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());

                dir.mkdirs();

                // Whatever the caller passed, the downloader is told not to overwrite. The
                // caller's flag only decided whether the cache check above could end the request.
                overwrite = false;

                // The item's path is switched to the temporary path before EXTRA_TO is read back
                // from the map, so the downloader is given whatever path the map now holds for the
                // item.
                String path = cacheMap.getTempPath(from);

                cacheMap.setPath(from, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM, from);
                intent.putExtra(EXTRA_TO, cacheMap.getItemPath(from));
                intent.putExtra("com.mivorio.dev230101.app279723.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, viewAfter);
                // The tag lets FileDownloaderReceiver set sameFilename. If another file has become
                // current by the time the download ends, the result is routed to the updater
                // instead.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (postDownloadIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, postDownloadIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, overwrite);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev230101.app279723.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // The key becomes pending only after the downloader is started. Its count is
                // released when a DOWNLOADED, CANCELLED or ERROR broadcast for it arrives.
                addPendingDownload(from);

                return true;
            }
        }
        // The count taken above is given back, which may save changes and drop the foreground
        // state.
        finishActiveDownload();
        return false;
    }

    private void broadcastAlreadyCached(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM, from);
        intent.putExtra(AudioCacheService.EXTRA_TO, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty while no map is current.
     */
    public final String getCacheDirectory() {
        String directory;

        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        else {
            directory = "";
        }

        return directory;
    }

    /**
     * True when a status change or load happened after the start of the last completed save. For
     * example, a save starting at time 100 and a change at 150 leave lastSavedTime 100 and
     * lastUpdateTime 150, so the state still counts as unsaved. Both fields start at 0, so this is
     * false until the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Does nothing for a null or empty name or for the file that is already loading. The name is
     * marked in loadingFilename before the loader starts.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM, key);
        intent.putExtra(AudioCacheService.EXTRA_TO, path);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Built once and reused. Content text and progress set by one caller stay on the shared
     * builder until another call overwrites them, so download resets the text but keeps any
     * earlier progress bar. The channel id matches the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is recreated after removePendingDownload has dropped it. Adding a key that is
     * already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * The set is dropped when it empties, which is why isPending and addPendingDownload handle
     * null.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Releases one count. For example, with two downloads running the count goes from 2 to 1 and
     * the notification stays. The second release reaches 0, saves if changed and leaves the
     * foreground, removing the notification. A release at zero stays at zero but still runs the
     * save and stop.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the item is already cached or is queued, and false when the request is
     * refused.
     */
    public final boolean downloadIfAbsent(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns true for a cached item even while its file delete is still running, or when its path
     * is empty and nothing is done. Returns false with no map, an empty key, a NetworkPolicy
     * refusal, or an item that is not cached.
     */
    public final boolean deleteItem(final String from) {
        boolean handled;

        if (cacheMap == null
                || from == null
                || from.length() <= 0
                || !NetworkPolicy.isAllowed()) {
            handled = false;
        }
        else if (cacheMap.isCached(from)) {
            final String path = cacheMap.getItemPath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The file is deleted asynchronously. The flag and status are reset only after
                    // a successful delete, together with the DELETED broadcast, in the map the
                    // item was deleted from, which onDestroy or a load may have let go by then.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                map.setFlag(from, false);
                                map.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            }
                            else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                }
                else {
                    // The file is already gone, so only the entry is reset, at once and without a
                    // DELETED broadcast.
                    cacheMap.setFlag(from, false);
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                }
            }

            handled = true;
        }
        else {
            handled = false;
        }

        return handled;
    }

    /**
     * A null map yields CacheItem.empty(), never null.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(from);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * This and the queries below answer false or "" while no map is current.
     */
    public final boolean isDownloaded(String from) {
        boolean downloaded;
        if (cacheMap != null) {
            downloaded = cacheMap.isDownloaded(from);
        }
        else {
            downloaded = false;
        }
        return downloaded;
    }

    public final boolean isCached(String from) {
        boolean cached;
        if (cacheMap != null) {
            cached = cacheMap.isCached(from);
        }
        else {
            cached = false;
        }
        return cached;
    }

    public final String getItemPath(String from) {
        String path;
        if (cacheMap != null) {
            path = cacheMap.getItemPath(from);
        }
        else {
            path = "";
        }
        return path;
    }

    public final String getItemFileName(String from) {
        String fileName;
        if (cacheMap != null) {
            fileName = cacheMap.getItemFileName(from);
        }
        else {
            fileName = "";
        }
        return fileName;
    }

    public final void setItemFlag(String from, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(from, flag);
        }
    }

    /**
     * Null-safe on both the set and the key.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null
                && from != null
                && pendingDownloads.contains(from);
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no slash. A
     * string with neither comes back whole, and null becomes "". For example, "a/b/c.mp3" gives
     * "c.mp3", and a trailing slash as in "a/b/" gives "".
     */
    static String getFileName(String url) {
        int separatorIndex;

        if (url == null) {
            url = "";
        }
        else {
            separatorIndex = url.lastIndexOf('/');
            if (separatorIndex < 0) separatorIndex = url.lastIndexOf('\\');

            if (separatorIndex >= 0) {
                url = url.substring(separatorIndex + 1);
            }
        }

        return url;
    }

    public AudioCacheService() {
    }

    /**
     * Each bind returns a new LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is obtained first because the rest depends on it. On Android O and
     * later the notification channel must exist before any notification is posted on it. The null
     * checks on the receivers keep each one registered at most once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map normally already exists from the field initialiser. It is replaced when it is
        // the shared EMPTY map, so that no callbacks are attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached here because statusListener was still null when the field initialiser built the
        // map.
        cacheMap.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared only when a new saver receiver is registered, so no stale save name can
                // block startSaving.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each start intent must carry an action, because a null action throws on equals.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do, the service only needs to be running
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without a file name, the current file is used. With neither, saveCache reaches
            // startSaving with a null or empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With onlyIfChanged, the save is skipped unless hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Falls back to the current file as the save branch does. loadFile refuses an empty
            // name or the file that is already loading.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean viewAfter = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent postDownloadIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(from, overwrite, viewAfter, postDownloadIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM));
        }

        // The platform does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no helper broadcast lands on a half-destroyed
     * service. The SAVED reply to the final save below is therefore never received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }


        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged, so a save of the current file that was still running
            // cannot block this final save.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while cacheMap is still set, because startSaving needs the map.
        saveIfChanged();

        // The map stays in the static registry after this instance is gone. Its callbacks are
        // detached so it no longer reaches into the destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * A downloader broadcast is treated as this service's own when it is tagged with
     * currentFilename, or when the current map reports the key as downloaded. Each action is
     * checked with its own if, and one broadcast carries a single action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String broadcastFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean sameFilename = broadcastFilename != null
                    && broadcastFilename.equals(currentFilename);

            if ("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);

                if (from != null && from.length() > 0
                        && (sameFilename || cacheMap.isDownloaded(from))) {
                    String to = intent.getStringExtra(EXTRA_TO);

                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // This also marks keys that this instance did not queue through download. They
                    // carry no count of their own, so releasing them relies on the clamp in
                    // finishActiveDownload.
                    addPendingDownload(from);

                    broadcastDownloading(from, to);
                }
            }

            if ("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0) {
                    boolean handled = false;
                    if (sameFilename || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra(EXTRA_TO);

                        // The flag and the DOWNLOADED status are set before autoplay fires, so the
                        // pending intent's target finds the item ready.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean viewAfter = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (viewAfter) {
                            PendingIntent postDownloadIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (postDownloadIntent != null) {
                                try {
                                    postDownloadIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before removePendingDownload clears the key, otherwise
                        // isPending would always be false here.
                        handled = (sameFilename || isPending(from));

                        removePendingDownload(from);

                        broadcastDownloaded(from, to);

                        if (handled) finishActiveDownload();
                    }

                    // A download tagged with another file, or with no file, goes to the updater
                    // even when it was handled above. startUpdater ignores it when the tag is null
                    // or empty.
                    if (!sameFilename) {
                        String to = intent.getStringExtra(EXTRA_TO);
                        startUpdater(broadcastFilename, from, to, intent);
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0
                        && (sameFilename || cacheMap.isDownloaded(from))) {
                    long progress = intent.getLongExtra("com.mivorio.dev230101.app279723.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev230101.app279723.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra(EXTRA_TO);

                    String fileName = "";

                    if (to != null) {
                        fileName = getFileName(to);
                    }

                    // The byte counts are narrowed with (int) casts, and counts above
                    // Integer.MAX_VALUE wrap. Missing extras give 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress,
                                    false)
                            .build();

                    // Uses the startForeground id, so the running foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev230101.app279723.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0
                        && (sameFilename || cacheMap.isDownloaded(from))) {
                    // The CANCELLED status is set for any matching key, but the count is released
                    // only for downloads tagged with the current file or pending here.
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                    if (sameFilename || isPending(from)) {
                        removePendingDownload(from);
                        finishActiveDownload();
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                if (from != null && from.length() > 0
                        && (sameFilename || cacheMap.isDownloaded(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the downloader's message is passed on as the error's file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev230101.app279723.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // Without a message, the generic error is sent with an empty FILE extra.
                        broadcastError();
                    }

                    if (sameFilename || isPending(from)) {
                        removePendingDownload(from);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on the save this service started. Each outcome frees savingFilename and runs any
     * deferred load. Only SAVED advances lastSavedTime, so after a cancel or error the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // hasUnsavedChanges compares this time with lastUpdateTime, which the status
                    // listener sets on every change. The save's start time is used, so a change
                    // made while the save ran still counts as unsaved.
                    lastSavedTime = savingStartTime;

                    broadcastSaved(filename);

                    // Freed only after the broadcast is sent. From here on, startSaving accepts
                    // this file again.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcasts carrying EXTRA_MERGE_AND_DELETE concern a secondary file being folded into the
     * current one. The others concern loadingFilename and currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {

                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        // The merged state is stamped as changed, so the next saveIfChanged writes
                        // it under the current file. Nothing is broadcast when mergeAndDelete
                        // returns false.
                        if (mergeAndDelete(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                            // merge true lets the map registered under the name absorb the entries
                            // held in the current map while the load ran.
                            setCurrentFilename(filename, true);

                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Stamped as changed so the loaded state is written out by the next
                            // saveIfChanged.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }


            if ("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing secondary file is only flagged for wasNotFound. No error is broadcast
                // for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while merging a secondary file are not broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Completes downloads handed to the updater. SAVED fires any autoplay intent on its broadcast
     * and then reports DOWNLOADED, while CANCELLED and ERROR only release the count. A key that
     * FileDownloaderReceiver already removed from pendingDownloads is no longer pending here, so
     * its count is never released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.PATH");

                    boolean viewAfter = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (viewAfter) {
                        PendingIntent postDownloadIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (postDownloadIntent != null) {
                            try {
                                postDownloadIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPending(from)) {
                        removePendingDownload(from);

                        broadcastDownloaded(from, to);

                        finishActiveDownload();
                    }
                    else {
                        broadcastDownloaded(from, to);
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePendingDownload(from);

                        finishActiveDownload();
                    }
                }
            }

            if ("com.mivorio.dev230101.app279723.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePendingDownload(from);

                        finishActiveDownload();
                    }
                }
            }

        }
    }

    /**
     * Sent when a save this service started finishes, with the file name under EXTRA_FILENAME.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so the broadcast carries only the file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279723.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key under FILE and the text under EXTRA_ERROR_MESSAGE, unlike the downloader
     * error path, which puts its message under FILE.
     */
    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.mivorio.dev230101.app279723.extra.FILE", from);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports a download under way for a key this service accepts.
     */
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM, from);
        intent.putExtra(AudioCacheService.EXTRA_TO, to);

        broadcastManager.sendBroadcast(intent);
    }
}
