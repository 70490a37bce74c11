/*
 * A soundboard playback service built on AudioService. onStartCommand maps action strings to the
 * base class's playback methods, and a noisy-output receiver feeds a PAUSE intent back into that
 * same method. Audio focus is requested and abandoned through focusHelper, with one branch for API
 * 26 and above and one for older versions. On API 26 and above the AudioFocusRequest is cached so
 * both calls share one object. onCreate registers the noisy receiver on the application context
 * and onDestroy unregisters it.
 */
package com.mivorio.dev230101.app279723;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * Stays null until getAudioFocusRequest first runs, which only happens on API 26 and above.
	 */
	protected AudioFocusRequest focusRequest = null;

	// Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			if (intent.getAction().equals(
					"android.media.AUDIO_BECOMING_NOISY")) {
				// The intent is passed straight to onStartCommand rather than sent to the system,
				// so only its action and extra matter here; the PAUSE action then leads to
				// pause(true).
				Intent pauseIntent = new Intent("com.mivorio.dev230101.app279723.soundboard.action.PAUSE", null,
						context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev230101.app279723.extra.IGNORE_PAUSE_IF_STOPPED", true);
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	/**
	 * Acts only when the state is FOCUSED and a helper exists. The state becomes NO_FOCUS only if
	 * the helper reports success, so after a failed release it stays FOCUSED and a later call
	 * tries again.
	 */
	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if ((this.audioFocus == AudioService.AudioFocus.FOCUSED) && (this.focusHelper != null)
					&& (this.focusHelper.abandonFocus(getAudioFocusRequest()))) {
				this.audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		} else {
			// if SDK < 26
			if ((this.audioFocus == AudioService.AudioFocus.FOCUSED) && (this.focusHelper != null)
					&& (this.focusHelper.abandonFocus())) {
				this.audioFocus = AudioService.AudioFocus.NO_FOCUS;
			}
		}
	}

	@Override
	final int getServiceType() {
		return 2;
	}

	@Override
	final int getSessionType() {
		return 1;
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if ((this.audioFocus != AudioService.AudioFocus.FOCUSED) && (this.focusHelper != null)
					&& (this.focusHelper.requestFocus(getAudioFocusRequest()))) {
				this.audioFocus = AudioService.AudioFocus.FOCUSED;
			}
		} else {
			// if SDK < 26
			if ((this.audioFocus != AudioService.AudioFocus.FOCUSED) && (this.focusHelper != null)
					&& (this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
				this.audioFocus = AudioService.AudioFocus.FOCUSED;
			}
		}
	}

	@Override
	final void startPlayback(Intent intent) {
		// Restart from the beginning when the current sound is already playing
		if ((this.playbackState == AudioService.PlaybackState.Playing) && (this.player != null)
				&& (this.player.supports(MediaControls.Command.SEEK_TO))) {
			this.player.seekTo(0);
		}

		// When the player lacks SEEK_TO, or nothing is playing, no seek happens and the base class
		// handles the intent unchanged.
		super.startPlayback(intent);
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so abandonFocus passes the same request object that requestFocus
		// used, which the platform needs in order to release focus. It uses the same gain as the
		// pre-26 path.
		if (this.focusRequest == null) {
			// The same gain, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, is used here as in the pre-26
			// branch. focusHelper is the listener, so focus changes reach the same helper that
			// made the request.
			this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper).build();
		}

		return this.focusRequest;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new LocalBinder<SoundboardService>(
				this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		 // If registration throws, onCreate returns after super.onCreate has already run, and the
		 // service keeps going without the noisy receiver.
		 try {
		      getApplicationContext().registerReceiver( this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		    } catch( Exception e ) {
		      return;
		    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The exception is swallowed because Android throws when unregistering a receiver that was
		// never registered, for example after a failed registration in onCreate.
		try {
		    getApplicationContext().unregisterReceiver( this.noisyReceiver );
		    } catch( Exception e ) {
		    }
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The state is set to Playing before the notification is updated and the player is
		// started. The notification text is the track title followed by the playing label in
		// parentheses.
		setPlaybackState(AudioService.PlaybackState.Playing);
		updateNotification(getTrackTitle()
				+ " ("
				+ getString(R.string.audio_notification_playing)
				+ ")");
		
		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any unmatched action do nothing, yet both still return
		// START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app279723.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.PAUSE".equals(action)) {
				pause(true);

			} else if ("com.mivorio.dev230101.app279723.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev230101.app279723.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			} 
		}

		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
	
	/**
	 * The status, time, buffering and pause/resume callbacks from the base class are deliberately
	 * left empty here.
	 */
	@Override
	protected final void onStatusChanged(String status) {

	}

	@Override
	protected final void onTimeChanged(String text, long time) {

	}

	@Override
	protected final void onBufferingStarted() {
	}

	@Override
	protected final void onBufferingEnded() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackResumed() {
	}
	
	/**
	 * These getters return the exact strings that onStartCommand matches, so intents built with
	 * them reach the matching branch.
	 */
	@Override
	public final String getPlayAction()
	  {
	    return "com.mivorio.dev230101.app279723.soundboard.action.PLAY";
	  }

	  @Override
	  public final String getPauseAction() {
	    return "com.mivorio.dev230101.app279723.soundboard.action.PAUSE";
	  }

	  @Override
	  public final String getStopAction() {
	    return "com.mivorio.dev230101.app279723.soundboard.action.STOP";
	  }

	  @Override
	  public final String getSkipAction() {
	    return "com.mivorio.dev230101.app279723.soundboard.action.SKIP";
	  }

	  @Override
	  public final String getRewindAction() {
	    return "com.mivorio.dev230101.app279723.soundboard.action.REWIND";
	  }
}
