package com.mivorio.dev230101.app279723;

// SKELETON(issue 7)
final class NetworkPolicy {
    static boolean isAllowed() { throw new UnsupportedOperationException(); }
    static boolean isDownloadAllowed() { throw new UnsupportedOperationException(); }
}
