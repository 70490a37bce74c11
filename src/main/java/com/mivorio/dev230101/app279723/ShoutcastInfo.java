package com.mivorio.dev230101.app279723;

// SKELETON(issue 8)
class ShoutcastInfo {
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    static ShoutcastInfo getEmpty() { throw new UnsupportedOperationException(); }
    String getStreamTitle() { throw new UnsupportedOperationException(); }
}
