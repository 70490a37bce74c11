/*
 * doInBackground takes the first URI, builds a URL to the status page on the same host and port,
 * reads the whole body and hands it to parse, which turns the comma-separated line into a
 * ShoutcastInfo. Every failure path ends in the shared empty value rather than an exception: a bad
 * URL, a timeout, an answer other than 200 or a malformed line.
 */
package com.mivorio.dev230101.app279723;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page, 7.html, of the server at the item URL's host and port. The page's body
 * is one line: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A server that cannot be reached, or that answers with anything else, gives ShoutcastInfo.getEmpty().
 */
class ShoutcastInfoTask extends MetadataLoader<String> {

    ShoutcastInfoTask(OnLoadListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL uri = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(uri.getProtocol(), uri.getHost(), uri.getPort(), "/7.html").openConnection();
            // A SHOUTCAST server sends the page only to a browser, and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastInfo.getEmpty();

            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
                page.write(buffer, 0, n);
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return ShoutcastInfo.getEmpty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The song title may itself hold commas, so it is everything after the sixth. A page without
     * the six numbers gives ShoutcastInfo.getEmpty().
     */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, so "<html><body>12,1,40,100,9,128,A,
        // B</body></html>" gives seven fields with "A, B" last; the limit of 7 keeps any later
        // commas inside the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return ShoutcastInfo.getEmpty();

        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.getEmpty();
        }
    }
}
