/*
 * A plain holder: the loaders fill the package-visible int fields after construction, and any
 * field they leave untouched stays 0, as every field does in the shared empty value.
 */
package com.mivorio.dev230101.app279723;

/**
 * What the track-info loaders learn of an item: the figures of a SHOUTCAST server's status page,
 * 7.html, and the title of what is playing. getEmpty() is the one "no metadata" value, and
 * callers compare it by identity.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    ShoutcastInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static ShoutcastInfo getEmpty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
