package com.mivorio.dev230101.app279723;

// SKELETON(issue 7)
class AudioCacheMap {
    interface DeleteCallback { void onDeleteResult(String key, String filename, boolean deleted); }
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    CacheManager.CacheListener listener;
    DeleteCallback deleteCallback;
    AudioCacheMap(int size, DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    boolean isCached(String key) { throw new UnsupportedOperationException(); }
    boolean isDownloaded(String key) { throw new UnsupportedOperationException(); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    String getItemPath(String key) { throw new UnsupportedOperationException(); }
    String getItemFileName(String key) { throw new UnsupportedOperationException(); }
    String getTempPath(String key) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    void setPath(String key, String path) { throw new UnsupportedOperationException(); }
    void setStatus(String key, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    void setFlag(String key, boolean keep) { throw new UnsupportedOperationException(); }
    void setPriority(String key, int priority) { throw new UnsupportedOperationException(); }
    void setPriorityStatus(String key, int priority, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    CacheItem.Status getStatus(String key) { throw new UnsupportedOperationException(); }
}
