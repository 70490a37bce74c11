package com.mivorio.dev230101.app279723;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON(issue 7)
final class HttpDownloader {
    interface ProgressListener {
        int getProgressInterval();
        void setTotalBytes(long totalBytes);
        boolean onProgress(long currentBytes);
    }
    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException { throw new UnsupportedOperationException(); }
}
