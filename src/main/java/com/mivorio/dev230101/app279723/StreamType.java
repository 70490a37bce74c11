/*
 * The only constant is STREAM, which PodcastPreferences.load falls back to.
 */
package com.mivorio.dev230101.app279723;

/** How remote sounds are played: streamed as they arrive. */
enum StreamType {
    STREAM
}
