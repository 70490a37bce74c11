/*
 * Keeps the audio cache's bookkeeping. For each source URI it holds where the file is, whether to
 * keep it, and its download status, priority and progress, all within a bounded size and with a
 * JSON form. Every setter goes through item(), which creates the entry on demand and calls
 * makeRoom first, so adding never goes past size. makeRoom drops entries and hands their files to
 * FileDeleteTask, whose result reaches deleteCallback, while status changes go to listener outside
 * the lock. toJson and fromJson give the file form that AudioCacheSaver writes and
 * AudioCacheLoader reads.
 */
package com.mivorio.dev230101.app279723;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each source URI (the key), at most size of them. Setting
 * anything on an unknown key adds its item; when the map is full, the eldest item of the lowest
 * priority makes room, and its file is deleted. Methods are synchronized, since the service, its
 * sync task and the saver reach one map from different threads.
 */
class AudioCacheMap {
    /**
     * Called when the delete of an evicted item's file finishes, with the key and path it had and
     * whether the file was removed.
     */
    interface DeleteCallback { void onDeleteResult(String key, String filename, boolean deleted); }

    /** Holds nothing and takes nothing, since its size is 0. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read without the lock whenever a status changes; null means no one is told.
     */
    CacheManager.CacheListener listener;
    DeleteCallback deleteCallback;

    /**
     * The most items held at once; 0 or less makes the map refuse every key.
     */
    private final int size;
    /** In the order keys were first added, eldest first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies every item of other into this map, replacing the item under the same key, so that
     * on a clash other's item wins. The listener is not called.
     */
    void mergeFrom(AudioCacheMap other) {
        // A map of size 0 takes nothing, and merging a map into itself would change nothing.
        if (other == null || other == this || size <= 0) {
            return;
        }

        // Items are copied under other's lock and only later put in under this map's lock, so the
        // two locks are never held at the same time.
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                // Only a new key can overflow the map, so room is made only then; a replaced item
                // keeps its place in the order.
                if (!items.containsKey(entry.getKey())) {
                    makeRoom();
                }
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** True when the map has an item for key, whether or not a file was assigned to it. */
    synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when a download has been assigned a file for key. */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cachePath != null && item.cachePath.length() > 0;
    }

    /** The item under key, or CacheItem.empty() when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of the item's file, or "" when none was assigned. */
    synchronized String getItemPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.cachePath == null || item.cachePath.length() == 0) {
            return "";
        }
        // A relative path is a name inside the cache directory, as setPath stores it. Example:
        // "x.mp3" gives "<cache directory>/x.mp3", while "/sdcard/x.mp3" comes back as it is.
        return new File(item.cachePath).isAbsolute() ? item.cachePath : new File(getDirectory(), item.cachePath).getPath();
    }

    /**
     * The last path component only, or "" when no file was assigned.
     */
    String getItemFileName(String key) {
        String path = getItemPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Where a download of key is written: a file in the cache directory named after the key's
     * hash and the last segment of its URI, so that two URIs ending alike do not clash.
     */
    String getTempPath(String key) {
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        String name = Integer.toHexString(key != null ? key.hashCode() : 0)
                + (segment != null && segment.length() > 0 ? "-" + segment : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's cache directory on external storage (Android/data/<package>/cache), which the
     * user may clear, so callers create it before writing. The map is built before its service
     * has a context, so the path is made from the external storage directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    /** A path in the cache directory is kept as the file's name, so it follows the directory. */
    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        if (item != null) {
            File file = new File(path != null ? path : "");
            // Example: "<cache directory>/x.mp3" is kept as "x.mp3" and any other path is kept in
            // full; a null path becomes "", which getItemPath treats as no file.
            item.cachePath = getDirectory().equals(file.getParent()) ? file.getName() : file.getPath();
        }
    }

    /** The listener hears of the change only when the status differs from the item's own. */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed = false;

        // The listener is called after the lock is released, so it can call back into the map
        // without the lock being held.
        synchronized (this) {
            CacheItem item = item(key);
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }

        CacheManager.CacheListener listener = this.listener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean keep) {
        CacheItem item = item(key);
        if (item != null) {
            item.keep = keep;
        }
    }

    synchronized void setPriority(String key, int priority) {
        CacheItem item = item(key);
        if (item != null) {
            item.priority = priority;
        }
    }

    /**
     * These are two separate locked calls, so another thread may act between the priority change
     * and the status change.
     */
    void setPriorityStatus(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** NONE for a key the map has no item for. */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** The form AudioCacheSaver writes: the size, and the items eldest first with their keys. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.cachePath)
                    .put("keep", item.keep)
                    .put("status", item.status.name())
                    .put("priority", item.priority)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("size", size).put("items", array).toString();
    }

    /** The map that AudioCacheLoader reads back; its callbacks are set by the service adopting it. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // The size comes from the file, not from the service's current setting.
        AudioCacheMap map = new AudioCacheMap(object.getInt("size"), null);
        JSONArray array = object.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Going through item() rebuilds the order eldest first. If the saved size is smaller
            // than the number of saved items, makeRoom evicts among those already read, and an
            // entry with an empty key is skipped.
            CacheItem item = map.item(entry.getString("key"));
            if (item == null) {
                continue;
            }
            item.cachePath = entry.getString("path");
            item.keep = entry.getBoolean("keep");
            // An unknown status name throws IllegalArgumentException, which AudioCacheLoader
            // reports as an error.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.priority = entry.getInt("priority");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /** The item under key, added when missing; null for an empty key or a map of size 0. */
    private CacheItem item(String key) {
        if (key == null || key.length() == 0 || size <= 0) {
            return null;
        }

        CacheItem item = items.get(key);
        if (item == null) {
            makeRoom();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** While the map is full, drops the eldest item of the lowest priority and deletes its file. */
    private void makeRoom() {
        // Runs until there is room for one more item. Example: size 3 and priorities 2, 1, 1 in
        // insertion order evict the first item of priority 1, since only a strictly lower priority
        // replaces the candidate.
        while (!items.isEmpty() && items.size() >= size) {
            String evicted = null;
            int lowest = Integer.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().priority < lowest) {
                    lowest = entry.getValue().priority;
                    evicted = entry.getKey();
                }
            }

            final String key = evicted;
            // The path is read before the item is removed, because getItemPath finds it through
            // the item.
            final String path = getItemPath(key);
            items.remove(key);

            // The delete runs as a task, and the callback field is read only when the task
            // reports, so a callback set in the meantime is still used.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
