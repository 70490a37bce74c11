/*
 * Sends intents to Audio30774_PlaylistManager as the app does, then checks the broadcasts it ends
 * with, the status readStatus reports and the playlist it holds as current. A receiver registered
 * before each test turns every local broadcast into a short string: the action's last part plus
 * any status extra. Whole sequences can then be compared as lists. Helpers build LOAD, EXPAND and
 * CANCEL intents, write or re-date the playlist file in app storage, and build a two-sound
 * playlist. Each test starts with no current playlist and a fresh LocalBroadcastManager; one test
 * also launches the screen to see the manager's results reach its list.
 */
package com.mivorio.dev230101.app279723;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action name: requests add "action." and replies add "broadcast." before the
     * name.
     */
    private static final String M = "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, STATUS included.
     */
    private static final String X = "com.mivorio.dev230101.app279723.PlaylistManager.extra.";
    private static final String FILE = "Audio30774_playlist.json";
    /**
     * One day in milliseconds, the age limit passed with most loads.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver as broadcasts arrive and cleared at the start of each run().
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // The support library's singleton outlives a test, with the receivers of earlier tests'
        // screens; each test starts with its own, as the app does in a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            filter.addAction(M + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Skips the prefix and the 10 characters of "broadcast.", so a not-loaded
                // broadcast with status NOT_FOUND is heard as "PLAYLIST_NOT_LOADED NOT_FOUND", and
                // one with no status as its bare name.
                heard.add(intent.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Clears the static current playlist an earlier test may have left; an EXPAND with nothing
        // current then fails, as expandSavesWhenAFileIsNamed expects.
        Audio30774_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        // An explicit intent: the action names the operation and the class picks the manager
        // service.
        return new Intent(M + "action." + action, null, app, Audio30774_PlaylistManager.class);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS sets how old the file's timestamp may be and still count as fresh.
        return intent("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String saveAs) {
        // Points the manager at the four parallel track arrays and asks it to save the result
        // under saveAs; with an empty name nothing is written.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio30774_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio30774_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio30774_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio30774_track_types)
                .putExtra(X + "FILENAME", saveAs).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents as the app does and returns the broadcasts they end in. */
    private List<String> run(Intent... intents) throws Exception {
        heard.clear();
        for (Intent intent : intents)
            app.startService(intent);
        host.run();
        // Returns a copy, so the next run() clearing heard leaves this result intact.
        return new ArrayList<>(heard);
    }

    private PlaylistStatus status() {
        return Audio30774_PlaylistManager.readStatus(app);
    }

    /** A playlist of two of the sounds, Drum first, as a playlist file would hold it. */
    private static Playlist twoSounds() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio30774/playlist_0", "p");
        expander.setTracks(new String[] {"drum.wav", "bell.wav"}, new String[] {"Drum", "Bell"}, null, null);
        return expander.build();
    }

    private String read(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.openFileInput(name)) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Rewrites the saved file's timestamp to now plus the offset. */
    private void date(long offsetMillis) throws Exception {
        JSONObject json = new JSONObject(read(FILE));
        // Only the timestamp is replaced; the tracks and other fields stay as saved.
        write(FILE, json.put("timestamp", System.currentTimeMillis() + offsetMillis).toString());
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void theScreenShowsTheExpandedThenTheLoadedPlaylist() throws Exception {
        Audio30774 activity = (Audio30774) AppStart.launch(host);
        RecyclerView list = activity.findViewById(R.id.recycler);

        // The bundled sounds take the static branch, so the test sends the load the expandable
        // one sends. No file: the screen has the sounds expanded, and the manager saves them.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(load(DAY)));
        Playlist expanded = Audio30774_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("Bell", "Buzzer", "Chirp", "Drum"), titles(expanded));
        // assertSame shows the adapter holds the manager's item objects, not copies of them.
        assertSame(expanded.getItem(0), ((PlaylistAdapter) list.getAdapter()).getItem(0));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // A saved playlist of two sounds: the screen shows it and has it saved again.
        new Playlist.PlaylistFile(twoSounds()).save(app, FILE);
        // With the screen up, a loaded file is saved again afterwards; without it, the same load
        // ends in PLAYLIST_LOADED alone, as the next test shows.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), run(load(DAY)));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Drum", adapter.getItem(0).title);
        assertEquals("Bell", adapter.getItem(1).title);
    }

    @Test
    public void loadIsFreshOnlyWithinItsAgeLimit() throws Exception {
        // Before any operation the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        new Playlist.PlaylistFile(twoSounds()).save(app, FILE);
        assertEquals(asList("PLAYLIST_LOADED"), run(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(asList("Drum", "Bell"), titles(Audio30774_PlaylistManager.getCurrentPlaylist()));

        // 25 hours old against a 24-hour limit, so the file is STALE and nothing loads.
        date(-DAY - 3600000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));
        assertEquals(PlaylistStatus.STALE, status());
        // createLoadIntent sets no limit.
        assertEquals(asList("PLAYLIST_LOADED"), run(Audio30774_PlaylistManager.createLoadIntent(app, FILE)));
        // An hour in the future also counts as STALE, so only a timestamp within the past DAY is
        // fresh.
        date(3600000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));

        // A truncated JSON object fails to parse and gives not-loaded with ERROR_LOADING; a LOAD
        // with no file name gives the ERROR broadcast instead, leaving the same status.
        write(FILE, "{\"timestamp\": 1");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(DAY)));
        assertEquals(asList("ERROR ERROR_LOADING"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandSavesWhenAFileIsNamed() throws Exception {
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand(FILE)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // A spec with an id and no tracks of its own; expanding it fills in the bundled tracks
        // from the resource arrays.
        Playlist spec = new Playlist.PlaylistExpander("Audio30774/playlist_0", null).build();
        Audio30774_PlaylistManager.setCurrentPlaylist(spec);
        assertEquals(asList("PLAYLIST_EXPANDED"), run(expand("")));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // The empty name expands without saving, so no file appears.
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // Set again because the previous expansion replaced the current playlist with its result.
        Audio30774_PlaylistManager.setCurrentPlaylist(spec);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(FILE)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio30774_PlaylistManager.getCurrentPlaylist();
        // The expansion keeps the spec's id.
        assertEquals("Audio30774/playlist_0", expanded.id);
        assertEquals(asList("Bell", "Buzzer", "Chirp", "Drum"), titles(expanded));
        assertEquals(asList("PLAYLIST_LOADED"), run(load(DAY)));
        // Loading the saved file gives items equal to the expanded ones.
        assertEquals(expanded.items, Audio30774_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpansionBehindIt() throws Exception {
        new Playlist.PlaylistFile(twoSounds()).save(app, "other.json");
        File pipe = new File(app.getFilesDir(), FILE);
        // A named pipe takes the playlist file's place, so the load blocks on reading it until a
        // writer appears; mkfifo must be on the machine and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio30774_PlaylistManager.setCurrentPlaylist(twoSounds());
        // Taken from the host so onStartCommand can be called directly, with start ids 1 to 3,
        // while the load is still in progress.
        Audio30774_PlaylistManager manager = host.service(Audio30774_PlaylistManager.class);

        // The load waits on the pipe until the test writes to it.
        manager.onStartCommand(load(DAY), 0, 1);
        // Polls up to 500 times at 10 ms, about 5 s, for the status to reach LOADING.
        for (int i = 0; i < 500 && status() != PlaylistStatus.LOADING; i++)
            Thread.sleep(10);
        assertTrue(Audio30774_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio30774_PlaylistManager.isExpanding(app));
        manager.onStartCommand(expand(FILE), 0, 2);
        manager.onStartCommand(intent("CANCEL"), 0, 3);
        // Writing the other file's contents releases the blocked read; the CANCEL sent earlier
        // must still end both the load and the expansion queued behind it.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(read("other.json").getBytes("UTF-8"));
        }
        host.run();
        // heard is read directly because run() was not used; the expansion's cancellation is the
        // last status set.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(Audio30774_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void fileRoundTripKeepsThePlaylist() throws Exception {
        Playlist playlist = twoSounds();
        // A third item with a remote URL, and an artist set on it, checks that fields beyond file
        // name and title survive the file.
        playlist.items.add(new AudioItem("Remote", "far", "http://127.0.0.1/a.mp3", AudioItem.TrackType.AUDIO));
        playlist.items.get(2).artist = "A";
        playlist.title = "T";
        playlist.className = Audio30774.class.getName();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Current index 2 points at that added item.
        playlist.setCurrentIndex(2);
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(app, FILE);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist loaded = new Playlist(file, app, (byte) 0);
        assertEquals(saved.timestamp, file.timestamp);
        // id, path, title and class name come back as saved, while folder and context are null
        // after loading.
        assertEquals(asList(playlist.id, playlist.path, null, "T", playlist.className, null),
                asList(loaded.id, loaded.path, loaded.folder, loaded.title, loaded.className, loaded.context));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
    }
}
