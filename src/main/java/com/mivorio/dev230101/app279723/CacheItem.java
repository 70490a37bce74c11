package com.mivorio.dev230101.app279723;

// SKELETON(issue 7)
class CacheItem {
    enum Status { READY, NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
    boolean keep;
    String cachePath;
    Status status = Status.NONE;
    static CacheItem empty() { throw new UnsupportedOperationException(); }
}
