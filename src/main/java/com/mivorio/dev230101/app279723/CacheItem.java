/*
 * A mutable record for each cached item. One shared empty instance stands for every miss, and copy
 * lets callers change a snapshot without touching the stored entry.
 */
package com.mivorio.dev230101.app279723;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a source URI is kept, whether the
 * file is held (keep), and the item's download or playback status, priority and playback
 * progress.
 */
class CacheItem {
    /** One status for both the download and the playback of an item. */
    enum Status { READY, NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    /** True while the file at cachePath holds the downloaded item. */
    boolean keep;
    /**
     * The file's name within the cache directory, or a full path for a file kept elsewhere;
     * empty until a download is assigned a file.
     */
    String cachePath = "";
    Status status = Status.NONE;
    int priority;
    int progress;

    /** The entry of an item the cache does not hold; it is shared and never changed. */
    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field. cachePath is an immutable String and status an enum, so the copy
     * shares nothing that can change, and editing it never alters this item or EMPTY.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.cachePath = cachePath;
        item.status = status;
        item.priority = priority;
        item.progress = progress;
        return item;
    }
}
