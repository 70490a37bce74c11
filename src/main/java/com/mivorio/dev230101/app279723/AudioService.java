/*
 * Runs a started, foreground player service around one MediaPlayer at a time. prepare loads an
 * item into a fresh Player, and startPlayer starts it once focus is held. Completion, errors,
 * pauses and focus changes move playbackState, and each change goes to the subclass through
 * onStatusChanged and out as STATE_CHANGED. A main-thread Handler runs the once-a-second position
 * reports and the playlist swaps from adopt, which the playlist manager calls from another thread,
 * and the static instance lets those static calls reach the running service.
 */
package com.mivorio.dev230101.app279723;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * The player service: plays the current item of its playlist through a MediaPlayer. A bundled
 * sound is read from the app's assets (in the playlist's folder), anything else from its path or
 * URL. Its state, position, track and errors go out as local broadcasts. Subclasses say how
 * audio focus is asked for and given back, and which intents drive them.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These extras and broadcast actions are shared with the clients that drive this service and
     * listen to it.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app279723.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app279723.extra.PLAYER_TYPE";
    static final String EXTRA_TITLE = "com.mivorio.dev230101.app279723.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev230101.app279723.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app279723.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app279723.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app279723.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app279723.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app279723.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279723.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    enum AudioFocus { FOCUSED, NO_FOCUS }

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Asks the AudioManager for focus and gives it back, in the AudioFocusRequest form (API 26 on)
     * or the stream-type form. As the focus-change listener it pauses on a loss and, on the gain
     * that follows, resumes what the loss paused.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Set up when the helper is made in onCreate, since getSystemService needs the service's
         * context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /** Set when a loss (or a refused request) paused playback; a pause or play by the user clears it. */
        boolean pausedByLoss;

        boolean requestFocus(AudioFocusRequest request) {
            // Only a full grant counts; a delayed or failed request returns false.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.FOCUSED;
                if (pausedByLoss) {
                    pausedByLoss = false;
                    // If the user stopped playback between the loss and the gain, the player is
                    // not paused, so nothing is resumed.
                    if (isPaused())
                        resumePlayer();
                }
            } else if (focusChange < 0) {
                // A permanent loss gives the focus up; a transient one (ducking included, as the
                // request asks to pause then) keeps the request for the gain that follows.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    audioFocus = AudioFocus.NO_FOCUS;
                if (isPlaying()) {
                    pausePlayer();
                    pausedByLoss = true;
                }
            }
        }
    }

    /** The MediaPlayer of the current item; it can seek once prepared, unless it plays a live stream. */
    static class Player extends MediaPlayer implements MediaControls {
        /**
         * Set only in startPlayer; until then seeking is not offered.
         */
        boolean prepared;
        boolean liveStream;

        @Override
        public boolean supports(MediaControls.Command command) {
            return command == MediaControls.Command.SEEK_TO && prepared && !liveStream;
        }
    }

    /** The running instance, which onPlaylistLoaded and onPlaylistExpanded tell. */
    private static AudioService instance;

    /**
     * The client's kind of player, taken from EXTRA_PLAYER_TYPE and sent back with every state
     * broadcast.
     */
    int playerType;
    /**
     * Read right after requestFocus to decide whether playback may start; the focus listener
     * updates it on gains and on permanent losses.
     */
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    FocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    private Playlist playlist;
    /** The item the player holds: the playlist's current one, or a URL played on its own. */
    private AudioItem currentItem;
    /**
     * When set, a playlist adopted while the player is stopped starts playing at once.
     */
    private boolean autoPlay;
    /**
     * Uses the main looper, so position reports and adopted playlists run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** While playing, reports the position every second. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            int position = getProgress();
            onTimeChanged(TimeFormatter.format(position), position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
            // The task stops reposting itself once the state leaves Playing, and each start and
            // resume posts it again.
            if (isPlaying())
                handler.postDelayed(this, 1000);
        }
    };

    abstract void abandonFocus();
    abstract int getServiceType();
    abstract int getSessionType();
    abstract void requestFocus();
    abstract AudioFocusRequest getAudioFocusRequest();
    protected abstract void onStatusChanged(String status);
    protected abstract void onTimeChanged(String text, long time);
    protected abstract void onBufferingStarted();
    protected abstract void onBufferingEnded();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackResumed();
    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
        // Cleared in onDestroy only if it still holds this instance, so the destroy of an old
        // instance never clears a newer one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player and focus are released before the instance goes away.
        stopPlayback();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * The playlist manager calls from its worker thread; on the main thread the running player
     * takes a loaded playlist that isSameAs its own, keeping its current index and repeat mode.
     * With autoPlay set, a stopped player then starts the current item.
     */
    private static void adopt(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;

        // Posted to the main handler, so the swap runs on the same thread as the player code.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist own = service.playlist;
                // Ignored when nothing is loaded yet, when the loaded playlist is the same object,
                // or when it is a different playlist.
                if (own == null || own == loaded || !loaded.isSameAs(own))
                    return;

                // The index and repeat mode are copied before the swap, so the current item and
                // the repeat setting carry over.
                loaded.setCurrentIndex(own.getCurrentIndex());
                loaded.repeatMode = own.repeatMode;
                service.playlist = loaded;
                if (service.autoPlay && service.isStopped() && loaded.size() > 0) {
                    // Example: with autoPlay on, the player stopped and the current index -1,
                    // index 0 is chosen and its item prepared.
                    if (loaded.getCurrentIndex() == -1)
                        loaded.setCurrentIndex(0);
                    service.prepare(loaded.getCurrentItem());
                }
            }
        });
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        onStatusChanged(state.name());
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Shows text in the service's foreground notification. */
    void updateNotification(String text) {
        // The channel is created on every call; creating one that already exists with the same
        // settings changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // getServiceType() is the notification id, so each subclass keeps its own notification.
        startForeground(getServiceType(), new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Starts the prepared player, once audio focus is held; without it, waits paused for a gain. */
    void startPlayer() {
        if (player == null)
            return;

        // Marking the player prepared here is what lets Player offer seeking, unless it plays a
        // live stream.
        player.prepared = true;
        onBufferingEnded();
        requestFocus();
        if (audioFocus != AudioFocus.FOCUSED) {
            // Without focus the player is held back paused with pausedByLoss set, so the next
            // focus gain resumes it through FocusHelper.
            pausePlayer();
            focusHelper.pausedByLoss = true;
            return;
        }
        player.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /**
     * Plays the item at TRACK_INDEX (-1 or absent: the current item, or the first when there is
     * none). The item the player already holds is resumed if paused, and left playing if playing.
     */
    void startPlayback(Intent intent) {
        // When the extra is absent, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: with three items, no index given and nothing current, index 0 plays.
        if (index == -1)
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        if (!playlist.isValidIndex(index)) {
            reportError(getString(R.string.error_invalid_parameters));
            return;
        }

        focusHelper.pausedByLoss = false;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Items are compared by identity, so only the same object at the index counts as already
        // held, not an equal item. A player that is still preparing falls through and is prepared
        // again.
        if (item == currentItem && player != null && (isPlaying() || isPaused())) {
            if (isPaused())
                resumePlayer();
            return;
        }
        prepare(item);
    }

    /**
     * A paused or preparing player is left as it is.
     */
    void pause(boolean ignoreIfStopped) {
        focusHelper.pausedByLoss = false;
        if (isPlaying()) {
            pausePlayer();
        } else if (isStopped() && !ignoreIfStopped) {
            // Nothing to pause: the stopped state is reported again.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    /** Plays the next item; from the last, only ALL_TRACKS goes on (to the first). */
    void skip() {
        focusHelper.pausedByLoss = false;
        // When advance returns false, the current player is left as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            prepare(playlist.getCurrentItem());
    }

    /** Stops playback and the service's started state; a bound client keeps it alive. */
    void stop() {
        stopPlayback();
        stopSelf();
    }

    /** Plays the previous item; from the first (unless ALL_TRACKS wraps), restarts the current one. */
    void rewind() {
        focusHelper.pausedByLoss = false;
        // The seek to 0 happens only when the player supports it, so a live stream or an
        // unprepared player is left alone.
        if (playlist != null && playlist.previous())
            prepare(playlist.getCurrentItem());
        else if (player != null && player.supports(MediaControls.Command.SEEK_TO))
            player.seekTo(0);
    }

    /** Plays the URL of the intent's data as a stream, titled by the TITLE extra when given. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            reportError(getString(R.string.error_invalid_parameters));
            return;
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        focusHelper.pausedByLoss = false;
        // The URL item is not in the playlist, so when it ends onCompletion stops instead of
        // advancing.
        prepare(new AudioItem(title != null ? title : url, "", url, AudioItem.TrackType.STREAM));
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent) {
        // Only a paused player is started again; with no index given, the current item is resumed.
        if (isPaused())
            startPlayback(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in milliseconds while playing or paused, else -1. */
    int getProgress() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentIndex() {
        // -1 both when there is no playlist and when no item is current.
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** Releases the player, gives up focus and the notification; the current item stays. */
    void stopPlayback() {
        // Callbacks are removed first, so the progress task never asks a released player for its
        // position.
        handler.removeCallbacks(progressTask);
        focusHelper.pausedByLoss = false;
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        // Only a real change is broadcast, so repeated stops stay quiet.
        if (!isStopped())
            setPlaybackState(PlaybackState.Stopped);
    }

    /** True while the current item comes over the network. */
    boolean isStreamMode() {
        // A bundled sound or a local path is not stream mode; only http and https URLs are.
        return currentItem != null && !currentItem.isFile() && URLUtil.isNetworkUrl(currentItem.streamUri);
    }

    /** The repeat mode is the playlist's, which advance and previous follow too. */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** At the end of a sound: ONE_TRACK plays it again, else the next plays, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // Calling start on a completed MediaPlayer plays it again from the beginning.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            player.start();
            handler.post(progressTask);
        } else if (playlist != null && currentItem == playlist.getCurrentItem()
                && playlist.advance(Playlist.AdvanceMode.AUTO)) {
            // The identity check above skips advancing when the finished item was played by URL
            // and not from the playlist.
            prepare(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stopPlayback();
        reportError(getString(R.string.audio_error_playing, getTrackTitle()));
        return true;
    }

    /** Loads the item into a new player, which calls onPrepared when it can start. */
    private void prepare(AudioItem item) {
        handler.removeCallbacks(progressTask);
        // The old player is released before the new one is made, so at most one player exists.
        if (player != null)
            player.release();
        // currentItem is set before the data source, so an error reported later through
        // getTrackTitle names this item.
        currentItem = item;
        player = new Player();
        // Live streams are marked so that Player never offers seeking for them.
        player.liveStream = item.trackType.isLiveStream();
        player.setAudioAttributes(getAudioAttributes());
        // The listeners are set before prepareAsync, so no callback can be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isFile()) {
                // Example: folder "sounds" and file "a.wav" give "sounds/a.wav"; no folder gives "a.wav".
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.streamUri
                        : item.streamUri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.streamUri);
            }
        } catch (IOException e) {
            // stopPlayback releases the player just made and reports Stopped before the error goes
            // out.
            stopPlayback();
            reportError(getString(R.string.audio_error_playing, item.title));
            return;
        }

        setPlaybackState(PlaybackState.Preparing);
        // TRACK_CHANGED goes out after the state becomes Preparing, so listeners already see the
        // new state when they look up the track.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onBufferingStarted();
        // prepareAsync returns at once, and onPrepared follows later.
        player.prepareAsync();
    }

    private void pausePlayer() {
        handler.removeCallbacks(progressTask);
        // The state becomes Paused even when the player is not running, as when startPlayer holds
        // a prepared player back for lack of focus.
        if (player != null && player.isPlaying())
            player.pause();
        setPlaybackState(PlaybackState.Paused);
        // Pausing also puts the service in the foreground, showing the track's title.
        updateNotification(getTrackTitle());
        onPlaybackPaused();
    }

    private void resumePlayer() {
        requestFocus();
        // Without focus the player stays paused, and nothing is reported.
        if (audioFocus != AudioFocus.FOCUSED)
            return;
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackResumed();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void reportError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Everything goes through LocalBroadcastManager, so only receivers in this app hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
