package com.mivorio.dev230101.app279723;

// SKELETON(issue 7)
interface CacheManager {
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
