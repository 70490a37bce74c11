/*
 * Streams one HTTP response body into a file in 8192-byte reads, after checking the status and
 * content type. Progress follows the listener's byte interval rather than a timer, and the
 * connection and both streams are released however the transfer ends.
 */
package com.mivorio.dev230101.app279723;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HttpURLConnection, reporting progress as it goes. */
final class HttpDownloader {
    interface ProgressListener {
        int getProgressInterval();
        void setTotalBytes(long totalBytes);
        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends accept as the Accept header. A status other than 2xx, or a Content-Type whose MIME
     * type is one of unacceptableMimeTypes, fails with an IOException before anything is
     * written. The listener gets the Content-Length (0 when unknown) and then onProgress each
     * time another getProgressInterval bytes have arrived (asked again after each report); when
     * onProgress returns true the download stops and returns. A stopped or failed transfer
     * deletes the partial file, so it is never taken for a finished one.
     */
    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // Opening the connection sends nothing yet; getResponseCode sends the request, so the
        // Accept header must be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails, so a redirect that the connection did not
            // follow itself is an error too.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case before the lookup, so "Text/HTML; charset=UTF-8" is
                // checked as "text/html"; the collection must therefore hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }

            if (listener != null) {
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                // Without a listener the next report is Long.MAX_VALUE, so every read fills the
                // whole buffer and no report is made. An interval of 0 or less becomes 1, because
                // a read of length 0 would never advance.
                long nextReport = listener != null ? Math.max(listener.getProgressInterval(), 1) : Long.MAX_VALUE;
                int count;
                // A read never crosses the next report, so reports fall on whole intervals.
                while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - current))) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    // Reads stop at nextReport, so current equals it here. With an interval of
                    // 10000 the reads are 8192 and then 1808 bytes, and onProgress gets exactly
                    // 10000.
                    if (current >= nextReport) {
                        if (listener.onProgress(current)) {
                            break;
                        }
                        // The interval is asked again after each report and counted from the bytes
                        // already received, so the listener may change it during the download.
                        nextReport = current + Math.max(listener.getProgressInterval(), 1);
                    }
                }
                // Only reaching end of stream counts as complete. A break by the listener leaves
                // count positive and an exception skips this line, so both leave complete false.
                complete = count == -1;
            } finally {
                // Try-with-resources closes both streams before this finally runs, so the partial
                // file is deleted only after its output stream is closed.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
