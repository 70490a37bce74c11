/*
 * Declares no methods of its own, only the nested callback through which an item reports its new
 * status along with its key.
 */
package com.mivorio.dev230101.app279723;

/**
 * A keeper of cached audio items, such as AudioCacheService, whose items report their status
 * changes through a CacheListener.
 */
interface CacheManager {
    interface CacheListener {
        /** Called after the status of the item under key has changed to status. */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
