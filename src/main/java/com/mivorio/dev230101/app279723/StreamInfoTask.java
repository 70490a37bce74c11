/*
 * doInBackground opens the stream itself, reads only as far as the end of the first metadata
 * block, then disconnects, so it fetches no more than the first icy-metaint bytes of audio plus
 * one block. parseTitle then pulls the title out of that block.
 */
package com.mivorio.dev230101.app279723;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the stream title from a live stream's ICY metadata. Asked for with "Icy-MetaData: 1", the
 * server sends a metadata block after every icy-metaint bytes of audio: one byte giving its length
 * in 16-byte units, then text such as "StreamTitle='Artist - Song';StreamUrl='';". The stream
 * answering makes the status online, and icy-br gives the bitrate. A stream that cannot be
 * reached, or that sends no metadata, gives ShoutcastInfo.getEmpty().
 */
class StreamInfoTask extends MetadataLoader<String> {

    private static final String TITLE_START = "StreamTitle='";

    StreamInfoTask(OnLoadListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getHeaderFieldInt gives 0 when icy-metaint is absent or not a number. A server that
            // ignores the request header therefore ends at the check below, as does any answer
            // other than 200.
            int metaInt = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? connection.getHeaderFieldInt("icy-metaint", 0)
                    : 0;
            if (metaInt <= 0)
                return ShoutcastInfo.getEmpty();

            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            // Skips the audio before the first block; a stream that ends early throws
            // EOFException, an IOException, and so gives the empty value.
            in.readFully(new byte[metaInt]);
            // The length byte counts 16-byte units, so 3 means 48 bytes and 0 means an empty
            // block.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);

            ShoutcastInfo info = new ShoutcastInfo(parseTitle(new String(block, StandardCharsets.UTF_8)));
            info.status = 1;
            info.bitrate = connection.getHeaderFieldInt("icy-br", 0);
            return info;
        } catch (IOException e) {
            return ShoutcastInfo.getEmpty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The title runs to the "';" that ends its field, so it may hold apostrophes. An empty block,
     * sent while the title is unchanged or unknown, gives "".
     */
    private static String parseTitle(String metadata) {
        int start = metadata.indexOf(TITLE_START);
        if (start < 0)
            return "";
        start += TITLE_START.length();
        int end = metadata.indexOf("';", start);
        // trim removes every character up to U+0020, zero bytes included, so such bytes after an
        // unterminated title are dropped as well.
        return (end >= 0 ? metadata.substring(start, end) : metadata.substring(start)).trim();
    }
}
