/*
 * The constants group into load, expand and save phases, each with a running, a done and an error
 * state; UNKNOWN precedes them.
 */
package com.mivorio.dev230101.app279723;

/** What the playlist manager last did with the playlist, as it persists it. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
