/*
 * Gives fixed answers without looking at any connection. isDownloadAllowed is derived from
 * isAllowed, so changing isAllowed changes both.
 */
package com.mivorio.dev230101.app279723;

/**
 * The app's policy on the audio cache's use of the network. The app asks for INTERNET and holds
 * no setting that limits the cache, and the checks are made without a context, so no
 * connection is looked at: downloads and deletions are allowed, and a download that finds no
 * network ends in FileDownloader's ERROR, which the item's status shows.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** Whether the cache may act at all: queue downloads and delete cached files. */
    static boolean isAllowed() {
        return true;
    }

    /** Whether queued downloads may be (re)started now. */
    static boolean isDownloadAllowed() {
        // Derived so that a cache that may not act at all may not download either.
        return isAllowed();
    }
}
