/*
 * Reads a bundled sound's WAVE tags and turns them into a ShoutcastInfo stream title. The whole
 * descriptor is read into memory and the RIFF and WAVE ids are checked. The top-level chunks are
 * then walked for a LIST chunk of form INFO, and its sub-chunks are scanned for INAM and IART.
 */
package com.mivorio.dev230101.app279723;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a bundled sound's own tags: the LIST/INFO chunk of a RIFF WAVE file, where INAM holds the
 * title and IART the artist. The stream title is "artist - title", or whichever of them is there.
 * A file with neither, or one that is not a WAVE file, gives ShoutcastInfo.getEmpty(), so only
 * the item's own title and description show.
 */
class AssetInfoTask extends MetadataLoader<AssetFileDescriptor> {

    AssetInfoTask(OnLoadListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        byte[] data;
        // Only the first descriptor is read, and a read failure ends in the empty info rather than
        // an exception.
        try (InputStream in = files[0].createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            data = out.toByteArray();
        } catch (IOException e) {
            return ShoutcastInfo.getEmpty();
        }

        // RIFF sizes are little-endian 32-bit values, so the buffer uses that order for getInt.
        ByteBuffer riff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !"RIFF".equals(fourCc(riff, 0)) || !"WAVE".equals(fourCc(riff, 8)))
            return ShoutcastInfo.getEmpty();

        String title = "";
        String artist = "";
        // Chunks are an id, a 32-bit size and the data, padded to an even length.
        for (int pos = 12; pos + 8 <= data.length; pos += 8 + ((riff.getInt(pos + 4) + 1) & ~1)) {
            int size = riff.getInt(pos + 4);
            // A negative size, or one that runs past the data, ends the walk, so getInt and fourCc
            // never read outside the array. Example: a chunk of size 5 at position 12 has its data
            // at 20 to 24 and a pad byte at 25, and the next id is read at 26.
            if (size < 0 || pos + 8 + size > data.length)
                break;
            // size < 4 is checked before the form type is read, since the INFO id sits in the
            // chunk's first four data bytes.
            if (!"LIST".equals(fourCc(riff, pos)) || size < 4 || !"INFO".equals(fourCc(riff, pos + 8)))
                continue;

            int end = pos + 8 + size;
            for (int sub = pos + 12; sub + 8 <= end; sub += 8 + ((riff.getInt(sub + 4) + 1) & ~1)) {
                int length = riff.getInt(sub + 4);
                if (length < 0 || sub + 8 + length > end)
                    break;
                // The text ends with a NUL, which trim() drops with any padding.
                String text = new String(data, sub + 8, length, StandardCharsets.UTF_8).trim();
                // A later tag with the same id replaces an earlier one.
                if ("INAM".equals(fourCc(riff, sub)))
                    title = text;
                else if ("IART".equals(fourCc(riff, sub)))
                    artist = text;
            }
        }

        if (title.length() == 0 && artist.length() == 0)
            return ShoutcastInfo.getEmpty();
        // Example: IART "A" and INAM "T" give "A - T"; INAM "T" alone gives "T".
        return new ShoutcastInfo(artist.length() > 0 && title.length() > 0
                ? artist + " - " + title
                : artist + title);
    }

    private static String fourCc(ByteBuffer riff, int pos) {
        return new String(riff.array(), pos, 4, StandardCharsets.US_ASCII);
    }
}
