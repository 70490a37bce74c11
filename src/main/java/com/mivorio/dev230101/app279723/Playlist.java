/*
 * Keeps an ordered list of AudioItem with repeat and shuffle settings and an index cursor, plus
 * two helpers that produce a playlist. PlaylistExpander turns parallel string arrays into items,
 * either at once or on a worker thread that another thread can cancel through volatile flags, and
 * build copies them into a new Playlist. PlaylistFile writes a playlist as one JSON object to
 * app-private storage and parses it back; the Playlist(PlaylistFile, ...) constructor then copies
 * the loaded fields and drops an out-of-range cursor. previous and advance wrap only under
 * ALL_TRACKS.
 */
package com.mivorio.dev230101.app279723;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sounds with a cursor on the current one. currentIndex is -1 until a sound is chosen.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * Shared by every getEmptyState caller; its fields are mutable, so a change made through one
     * caller is seen by all of them.
     */
    private static final Playlist EMPTY = new Playlist();

    String id;
    String path;
    String context;
    PlaylistType type = PlaylistType.MANUAL;
    String name;
    String folder;
    String title;
    String description;
    String extra;
    List<AudioItem> items = new ArrayList<>();
    String className;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Stays -1 until a position is stored; it is saved and loaded as is, with no check against the
     * item.
     */
    int playbackPosition = -1;
    /**
     * setCurrentIndex and the file constructor turn an out-of-range index into -1, and previous
     * and advance only move within 0 to size() - 1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that a loaded file holds. */
    Playlist(PlaylistFile file, Context context, byte flags) {
        Playlist saved = file.playlist;
        id = saved.id;
        path = saved.path;
        this.context = saved.context;
        type = saved.type;
        name = saved.name;
        folder = saved.folder;
        title = saved.title;
        description = saved.description;
        extra = saved.extra;
        items = saved.items;
        className = saved.className;
        repeatMode = saved.repeatMode;
        shuffleMode = saved.shuffleMode;
        playbackPosition = saved.playbackPosition;
        // The stored cursor is checked against the copied items, since a file may hold any index;
        // currentIndex 5 with 3 items becomes -1.
        currentIndex = isValidIndex(saved.currentIndex) ? saved.currentIndex : -1;
    }

    static Playlist getEmptyState() {
        return EMPTY;
    }

    /**
     * A playlist must be expanded (built by the playlist manager and kept in a file) when any of
     * the app's tracks is not a bundled sound; bundled sounds make a static list.
     */
    static boolean isExpandable(Context context) {
        // Reads the track-type resource array and returns true at the first type that fromName
        // does not map to FILE; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio30774_track_types)) {
            if (AudioItem.TrackType.fromName(type) != AudioItem.TrackType.FILE)
                return true;
        }
        return false;
    }

    int size() {
        // A null item list counts as empty, so every index check below still works.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.streamUri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No index is valid on an empty list, so there this always stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Moves to the previous sound; from the first, only ALL_TRACKS wraps to the last. */
    boolean previous() {
        // With no current sound the cursor is -1, which is not above 0, so only ALL_TRACKS moves
        // it, to the last item: 3 items and cursor -1 give 2.
        if (size() == 0)
            return false;
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /** Moves to the next sound; from the last, only ALL_TRACKS wraps to the first. */
    boolean advance(AdvanceMode mode) {
        if (size() == 0)
            return false;
        // From -1 the first call moves to 0 on any non-empty list. With 3 items and cursor 2, OFF
        // and ONE_TRACK return false and leave it at 2, while ALL_TRACKS wraps to 0.
        if (currentIndex + 1 < size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same playlist of the same screen, whatever its items and cursor. */
    boolean isSameAs(Playlist other) {
        // Compares only id and className, each null-safe, so two playlists with null id and null
        // className count as the same.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(className, other.className);
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, types): at once as a
     * static list through setTracks, or by expand on the playlist manager's thread, which
     * cancel stops.
     */
    static class PlaylistExpander {

        /**
         * PENDING before any work, RUNNING during expand, and STATIC_LIST once every item is
         * built; a cancelled expand stays RUNNING.
         */
        enum ExpandState { PENDING, RUNNING, STATIC_LIST }

        String key;
        String path;
        PlaylistType type = PlaylistType.MANUAL;
        String context;
        String description;
        String extra;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String path) {
            this.key = id;
            this.path = path;
        }

        /**
         * One item per file, so files sets the count. A missing title, description or type at an
         * index reads as an empty string: 3 files and 2 titles give a third item titled "".
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++)
                items.add(track(files, titles, descriptions, types, i));
            state = ExpandState.STATIC_LIST;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            items.clear();
            // The cancel flag is checked before each track, so a cancel stops the loop between
            // tracks; items already built stay in the list, but build then returns null.
            for (int i = 0; i < files.length && !cancelled; i++)
                items.add(track(files, titles, descriptions, types, i));
            if (!cancelled)
                state = ExpandState.STATIC_LIST;
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // Arguments follow the order load uses: title, description, stream URI, type. The file
            // name therefore becomes the item's streamUri.
            return new AudioItem(at(titles, i), at(descriptions, i), files[i],
                    AudioItem.TrackType.fromName(at(types, i)));
        }

        private static String at(String[] values, int i) {
            // Returns an empty string rather than null for a null or short array, so every item
            // gets non-null text.
            return values != null && i < values.length ? values[i] : "";
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** The playlist built, or null when cancelled. */
        Playlist build() {
            if (cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.path = path;
            playlist.type = type;
            playlist.context = context;
            playlist.description = description;
            playlist.extra = extra;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // Copies the items, so a later setTracks or expand on this expander does not change a
            // playlist that is already built.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * A playlist kept as JSON in the app's files, with the time it was saved. A load that is
     * cancelled while it reads ends CANCELLED, which isFinished reports.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, FAILED, CANCELLED }

        /**
         * load and save set RUNNING and leave it there on success, and only their parse or JSON
         * failures set FAILED. Only code outside this class sets CANCELLED, and volatile lets the
         * reading thread see it between reads.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        /**
         * Stays null until a load succeeds, unless it was given to the constructor; save needs it
         * set.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFinished() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the whole file into memory and then parses it. An IOException from opening or
         * reading, such as a missing file, propagates with state left RUNNING.
         */
        void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int n;
                // The loop ends on a read of 0 or -1, or as soon as another thread sets CANCELLED.
                while ((n = in.read(buffer)) > 0 && state != FileState.CANCELLED)
                    bytes.write(buffer, 0, n);
            }
            // A cancelled load returns without parsing and keeps any playlist loaded before.
            if (state == FileState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // getLong, getString, getInt and getJSONArray throw JSONException for a missing
                // key, so those fields are required. optString falls back to null, which matches
                // save, since put with a null value removes the key.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.path = json.optString("path", null);
                loaded.context = json.optString("context", null);
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns it into an IOException just like a JSON error.
                loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.extra = json.optString("extra", null);
                loaded.className = json.optString("className", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playbackPosition = json.getInt("playbackPosition");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("title"), o.getString("description"),
                            o.getString("streamUri"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    loaded.items.add(item);
                }
                // Taken as stored, without a check; the Playlist(PlaylistFile, ...) constructor is
                // where an out-of-range value becomes -1.
                loaded.currentIndex = json.getInt("currentIndex");
                // Assigned only after every field has parsed, so a failed parse leaves the earlier
                // playlist in place.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            }
        }

        /**
         * Writes the same keys that load reads, storing enum fields by name(), and replaces the
         * file in private mode.
         */
        void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("path", playlist.path);
                json.put("context", playlist.context);
                json.put("type", playlist.type.name());
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("extra", playlist.extra);
                json.put("className", playlist.className);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("streamUri", item.streamUri)
                            .put("trackType", item.trackType.name()));
                }
                json.put("items", items);
                // The file is opened only after the JSON is complete, so a JSONException leaves
                // the old file untouched; an IOException while writing propagates with state
                // RUNNING.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Playlist not saved to " + name, e);
            }
        }
    }
}
