/*
 * Checks that the repeat mode is chosen from the toolbar menu or by tapping the repeat indicator,
 * and that the choice does four things. It is stored in shared preferences, held by
 * SoundboardService and shown as the checked menu entry, and it decides what happens when a sound
 * ends. Sounds last 2.5 s and playOn runs the clock 2.6 s, just past one end. The single test
 * walks ONE_TRACK, ALL_TRACKS and OFF in turn, then the indicator's cycle, then two more menu
 * actions.
 */
package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RepeatModeTest {
    private final ServiceHost host = new ServiceHost();
    private Activity activity;
    private SoundboardService service;

    /** The toolbar's options menu, prepared again as the screen shows it. */
    private Menu menu() throws Exception {
        // Invalidated first so the checked entries reflect the current mode, not the last prepared
        // menu.
        activity.invalidateOptionsMenu();
        host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) throws Exception {
        // Fails if no menu item with that id handles the action.
        assertTrue(menu().performIdentifierAction(id, 0));
        host.run();
    }

    private void assertMode(Playlist.RepeatMode mode, int checkedId) throws Exception {
        // The mode is stored by its enum name under REPEAT_MODE.
        assertEquals(mode.name(), activity.getSharedPreferences("com.mivorio.dev230101.app279723.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(mode, service.getRepeatMode());
        Menu menu = menu();
        // Exactly the entry for the mode is checked and the other two are not.
        for (int id : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
            assertEquals(id == checkedId, menu.findItem(id).isChecked());
    }

    private void tapRow(int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /** Lets the sound play on past its end (2.5 s). */
    private void playOn() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        host.run();
    }

    @Test
    public void repeatEntriesAndButtonAgreeAndDecideTheEndOfASound() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        activity = AppStart.launch(host);
        service = host.service(SoundboardService.class);
        assertNull(menu().findItem(R.id.share));

        select(R.id.repeat_mode_single);
        assertMode(Playlist.RepeatMode.ONE_TRACK, R.id.repeat_mode_single);
        tapRow(3);
        playOn();
        // ONE_TRACK: Drum at row 3 plays again instead of moving on.
        assertEquals(3, service.getCurrentIndex());
        assertTrue(service.player.isPlaying());

        select(R.id.repeat_mode_all);
        assertMode(Playlist.RepeatMode.ALL_TRACKS, R.id.repeat_mode_all);
        playOn();
        // ALL_TRACKS: the end of the last of four sounds wraps round to index 0.
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());

        select(R.id.repeat_mode_off);
        assertMode(Playlist.RepeatMode.OFF, R.id.repeat_mode_off);
        tapRow(2);
        playOn();
        // OFF: Chirp at index 2 moves on to 3, then the end of the last sound stops playback with
        // the index left at 3.
        assertEquals(3, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        playOn();
        assertEquals(3, service.getCurrentIndex());
        assertTrue(service.isStopped());

        // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and names
        // the new mode in a toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current sound", ShadowToast.getTextOfLatestToast());
        assertMode(Playlist.RepeatMode.ONE_TRACK, R.id.repeat_mode_single);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertMode(Playlist.RepeatMode.ALL_TRACKS, R.id.repeat_mode_all);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertMode(Playlist.RepeatMode.OFF, R.id.repeat_mode_off);

        select(R.id.goto_current_track);
        // With playback stopped, the action only reports that there is no current track.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // The stop entry stops playback and leaves no player, as the panel's stop button does.
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.player);
    }
}
