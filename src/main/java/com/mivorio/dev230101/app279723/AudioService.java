package com.mivorio.dev230101.app279723;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

// SKELETON(issue 3): compile-only outline, to be written for real.
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum AudioFocus { FOCUSED, NO_FOCUS }

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(AudioFocusRequest request) { throw new UnsupportedOperationException(); }
        boolean requestFocus(int streamType) { throw new UnsupportedOperationException(); }
        boolean abandonFocus(AudioFocusRequest request) { throw new UnsupportedOperationException(); }
        boolean abandonFocus() { throw new UnsupportedOperationException(); }
        @Override public void onAudioFocusChange(int focusChange) { }
    }

    static class Player {
        boolean supports(MediaControls.Command command) { throw new UnsupportedOperationException(); }
        void seekTo(int position) { throw new UnsupportedOperationException(); }
    }

    int playerType;
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    FocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    private Playlist playlist;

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

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    AudioAttributes getAudioAttributes() { throw new UnsupportedOperationException(); }
    void setPlaybackState(PlaybackState state) { throw new UnsupportedOperationException(); }
    void updateNotification(String text) { throw new UnsupportedOperationException(); }
    String getTrackTitle() { throw new UnsupportedOperationException(); }
    void startPlayer() { throw new UnsupportedOperationException(); }
    void startPlayback(Intent intent) { throw new UnsupportedOperationException(); }
    void pause(boolean ignoreIfStopped) { throw new UnsupportedOperationException(); }
    void skip() { throw new UnsupportedOperationException(); }
    void stop() { throw new UnsupportedOperationException(); }
    void rewind() { throw new UnsupportedOperationException(); }
    void playUrl(Intent intent) { throw new UnsupportedOperationException(); }
    void pauseIfPlaying() { throw new UnsupportedOperationException(); }
    void playIfPaused(Intent intent) { throw new UnsupportedOperationException(); }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setAutoPlay(boolean autoPlay) { }
    int getProgress() { return -1; }
    boolean isPlaying() { return playbackState == PlaybackState.Playing; }
    boolean isPaused() { return playbackState == PlaybackState.Paused; }
    boolean isStopped() { return playbackState == PlaybackState.Stopped; }
    boolean hasTrack() { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    int getCurrentIndex() { throw new UnsupportedOperationException(); }
    void stopPlayback() { throw new UnsupportedOperationException(); }
    boolean isStreamMode() { throw new UnsupportedOperationException(); }
    Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException(); }
    Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }
}
