/*
 * Drives the soundboard screen and its SoundboardService under Robolectric, where every sound
 * lasts 2.5 s, and checks three things: the shadow player's state, the foreground notification
 * title and the screen's views. Each test launches the screen through AppStart with a ServiceHost.
 * It then acts through row taps, panel buttons, focus callbacks, broadcasts or simulated clock
 * time, and calls host.run() after each action before asserting. The service's player field is
 * read afresh every time: a stop leaves it null, while a second tap on the playing row keeps the
 * same player.
 */
package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    private final ServiceHost host = new ServiceHost();
    private Activity activity;
    private SoundboardService service;

    @Before
    public void start() throws Exception {
        // The host's part: every sound the player is given lasts 2.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2500, 0));
        activity = AppStart.launch(host);
        service = host.service(SoundboardService.class);
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /**
     * Reads whichever player the service holds at the moment of the call, so a test that needs the
     * state after a stop must keep the shadow beforehand.
     */
    private State state() {
        return shadowOf(service.player).getState();
    }

    private String notificationText() {
        // Only the last notification given to startForeground is read; its title is the track
        // title, with " (Playing)" added only while the sound plays.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Advances the main looper's clock so the shadow player's position and any events scheduled in
     * its MediaInfo move forward by that many milliseconds.
     */
    private void play(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tapsAndPanelButtonsDriveThePlayer() throws Exception {
        tapRow(0);
        assertEquals(State.STARTED, state());
        assertEquals("Bell (Playing)", notificationText());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the current row carries the row_current colour; after the tap on row 1, the old
        // row's background is expected to be null rather than a plain colour.
        assertEquals(activity.getResources().getColor(R.color.row_current),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        tapRow(1);
        assertEquals("Buzzer", service.getCurrentItem().title);
        assertEquals(State.STARTED, state());
        assertEquals(null, list.getChildAt(0).getBackground());
        play(1200);
        // 1200 ms into the sound shows as 0:01, dropping the 200 ms, and the seek bar's maximum
        // equals the 2500 ms duration, so it counts milliseconds.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(2500, ((SeekBar) activity.findViewById(R.id.progress)).getMax());

        // The row that is playing starts again from 0.
        ShadowMediaPlayer buzzer = shadowOf(service.player);
        tapRow(1);
        // The same shadow means the player was rewound, not replaced; a position under 100 ms
        // shows it went back from about 1200 ms.
        assertSame(buzzer, shadowOf(service.player));
        assertTrue(service.player.getCurrentPosition() < 100);

        tap(R.id.pause);
        assertEquals(State.PAUSED, state());
        // Paused, the title loses its " (Playing)" suffix.
        assertEquals("Buzzer", notificationText());
        tap(R.id.play);
        assertEquals(State.STARTED, state());
        assertSame(buzzer, shadowOf(service.player));

        // Next moves from Buzzer at index 1 to Chirp at index 2 and starts it.
        tap(R.id.next);
        assertEquals("Chirp (Playing)", notificationText());
        assertEquals(2, service.getCurrentIndex());
        // Kept because stop leaves service.player null, so the END state can only be read from
        // this saved shadow.
        ShadowMediaPlayer chirp = shadowOf(service.player);
        tap(R.id.stop);
        assertEquals(State.END, chirp.getState());
        assertNull(service.player);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void focusLossAndNoisyOutputPauseAndTheGainResumesWhatTheLossPaused() throws Exception {
        tapRow(0);
        // The listener is called directly, as the system would call it, without going through
        // AudioManager.
        AudioManager.OnAudioFocusChangeListener listener = service.focusHelper;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, state());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());

        // Paused by the user during the loss: the gain leaves it paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        tap(R.id.pause);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, state());

        // A permanent loss gives focus up; stop then has none to abandon.
        tap(R.id.play);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocus);
        tap(R.id.stop);
        AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        // Refused focus: the sound waits paused, and starts on the gain.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapRow(2);
        // PREPARED rather than PAUSED: the player was never started, though the service already
        // reports itself paused.
        assertEquals(State.PREPARED, state());
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        tap(R.id.stop);
        // With focus held, stop abandons the very request object the service made.
        assertSame(service.getAudioFocusRequest(), shadowOf(audio).getLastAbandonedAudioFocusRequest());

        // Headphones unplugged pause the sound.
        tapRow(1);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals(State.PAUSED, state());
    }

    @Test
    public void errorsShowInTheTitleAndLeavingTheScreenStopsButARotationDoesNot() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(2500, 0);
            // The error fires 500 ms into every sound; play(600) passes that point, leaving the
            // service stopped and the title naming Drum, the sound of row 3.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tapRow(3);
        play(600);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Drum",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Sounds play without errors for the rest of the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2500, 0));
        tapRow(0);
        ((Audio30774) activity).onUserLeaveHint();
        host.run();
        assertTrue(service.isStopped());

        // A rotation recreates the screen and the sound plays on.
        tapRow(0);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.recreate();
        host.run();
        assertTrue(service.isPlaying());
    }
}
