package com.mivorio.dev230101.app279723;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's row-click and context-menu listener (see refreshPlaylistView), and
 * onClick handles the transport and mode button ids by view id.
 */
public class Audio30774 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Name of the SharedPreferences file holding the repeat mode. setRepeatMode stores the enum's
     * name under REPEAT_MODE_NAME and savedRepeatMode turns it back with valueOf, so renaming a
     * RepeatMode constant leaves an already stored value unparseable.
     */
    private static final String REPEAT_SETTING_NAME = "com.mivorio.dev230101.app279723.SoundBoardActivity";
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog:
     * DIALOG_TRACK_INFO shows the gathered details, DIALOG_GET_TRACK_INFO is the spinner shown
     * while a MetadataLoader runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while each entry's item id
     * carries the playlist position; onCreateContextMenu adds entries only for the first four
     * groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Each request code doubles as the pending permission type, so one value goes through
     * requestPermissions and comes back in onRequestPermissionsResult to choose ringtone,
     * notification or alarm.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * One day; passed to loadPlaylist as the stored playlist's maximum age, except that onCreate
     * passes 0 while track info is shown or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Cache file the cache service is switched to when cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** This older cache file is merged into the current cache and deleted */
    private static final String LEGACY_CACHE_FILENAME = "Audio30774_cache.dat";

    /**
     * Last text put in the title view by showStatusText; saved and restored so an error message
     * survives recreation.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every playback action
     * checks it for null first.
     */
    private AudioService service;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; while it is null, download and delete actions fall back
     * to start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved across recreation and reapplied after
     * layout; reset to 0 for every newly shown track info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, written by populateTrackInfo and kept in the saved
     * state so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; saved under GettingTrackInfo so an interrupted fetch
     * can be picked up after recreation, and cleared by showTrackInfo once a result arrives.
     */
    AudioItem trackInfoItem;

    /** Asynchronous task to get information about the current audio item */
    MetadataLoader trackInfoTask;
    /**
     * Stream uri of the last live stream whose metadata came back empty; onPrepareDialog skips the
     * network request for that same uri and shows empty info at once.
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist comes from the playlist manager instead of being built from resources
     * in onCreate; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are available;
     * whichever of onServiceConnected and refreshPlaylistView sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set just before a configuration change replaces this instance, so onDestroy and
     * onUserLeaveHint leave playback running; cleared again in onPause.
     */
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has no refresh entry or has not been
     * built yet.
     */
    private MenuItem refreshMenuItem;
    /** Used to determine if progress animation should be started, since it doesn't play
     * if the menu item is not yet defined  */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
     * it is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own object
     * when both describe the same playlist, so index changes then affect both.
     */
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last swatch id reported by onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; used to name
     * the screen in share text when no track text is available.
     */
    int classIndex = -1;
    // Record of an action requiring permission to write system settings
    private int pendingPermissionType = -1;
    /**
     * Playlist position for the pending action; -1 here together with pendingPermissionType -1
     * means nothing is waiting.
     */
    private int pendingItemId = -1;
    /**
     * Loaded from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One reusable toast, so quickly repeated repeat-mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * White at 87% opacity.
     */
    private int foregroundColor = 0xDFFFFFFF;
    private int secondaryForegroundColor = 0xDFFFFFFF;
    /** Indicates that the connection with the service is established */
    private boolean serviceBound = false;
    /** Indicates that we requested binding to the service */
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context menu entries and their handlers; sharing starts disabled here, so its
     * entry is not added and its handler does nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Puts the share item on the action bar when true; otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = false;
    /**
     * Visibility that the next blink step applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the instance on the main thread's looper, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; played once the
     * service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the service's playlist with this screen's when the player service connects, then
     * handles any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder obj) {
            // The binder carries a reference to the service; the null check below covers the case
            // where that reference yields no service.
            service = (AudioService) ((LocalBinder) obj).serviceRef.get();
            serviceBound = true;

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();

                // A non-empty service playlist is adopted only when isSameAs matches, and a
                // different one is left alone so playback started from elsewhere is not replaced;
                // a missing or empty one is replaced with this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use service object
                        playlist = servicePlaylist;

                        // Player type 1 and autoplay off are set together each time this screen
                        // hands the service its playlist.
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    service.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes priority; returning here keeps
                // autoPlayPending from also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file, starts merging the legacy file into
     * it, then launches the cache sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder obj) {
            cacheService = (AudioCacheService) ((LocalBinder) obj).serviceRef.get();
            cacheBound = true;

            // Switch the service to this activity's cache file, saving any other open cache first
            AudioCacheService activeCache = cacheService;
            // With a cache map loaded under another name, that file is saved and closed before
            // switching; with a map but no recorded name, the switch passes true; with no map at
            // all, the new name is set passing false.
            if (CACHE_FILENAME.length() > 0) {
                if (activeCache.cacheMap != null) {
                    if (!CACHE_FILENAME.equals(activeCache.currentFilename)) {
                        if (activeCache.currentFilename == null || activeCache.currentFilename.length() <= 0) {
                            activeCache.setCurrentFilename(CACHE_FILENAME, true);
                        }
                        else {
                            activeCache.saveCache(activeCache.currentFilename);
                            activeCache.closeCache(activeCache.currentFilename);
                            activeCache.setCurrentFilename(CACHE_FILENAME, false);
                        }
                    }
                }
                else {
                    activeCache.setCurrentFilename(CACHE_FILENAME, false);
                }
            }

            // Now merge the legacy cache and delete the old one
            AudioCacheService mergingCache = cacheService;
            // The merge is started only when the legacy file is neither loading already nor the
            // file in use, so a repeated connection does not queue a second merge of it.
            if (LEGACY_CACHE_FILENAME.length() > 0
                    && !AudioCacheService.isCacheLoading(mergingCache, LEGACY_CACHE_FILENAME)
                    && !LEGACY_CACHE_FILENAME.equals(mergingCache.currentFilename)) {
                Intent intent = new Intent(mergingCache, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app279723.extra.FILENAME", LEGACY_CACHE_FILENAME);
                intent.putExtra("com.mivorio.dev230101.app279723.extra.MERGE_AND_DELETE", true);
                mergingCache.startService(intent);
            }

            // Started here because doInBackground needs cacheService and returns early without it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio30774.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache manager is dropped together with the cache connection.
            cacheManager = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; nothing happens until that view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself every 1000 ms while the service reports
     * playing, so the loop ends on its own once playback stops or the service field is null. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service == null)
                return;

            if (progressBar != null) {
                int seekPosition = service.getProgress();
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for an item: the title with artist, album and year in parentheses, then
     * the stream uri when the item has a path. Title Song, artist A, no album, year 1999 gives
     * Song (A, 1999); album B alone gives Song (B); the year alone gives Song (1999). Without a
     * title the uri alone is used; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean artistPresent = trackArtist != null && trackArtist.length() > 0;
                boolean albumPresent = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearPresent = trackYear != null && trackYear.length() > 0;

                if (artistPresent || albumPresent || yearPresent) {
                    trackName += " (";

                    if (artistPresent) {
                        trackName += trackArtist;

                        if (albumPresent)
                            trackName += ", " + trackAlbum;

                        if (yearPresent)
                            trackName += ", " + trackYear;
                    }
                    else if (!albumPresent) {
                        if (yearPresent)
                            trackName += trackYear;
                    }
                    else {
                        trackName += trackAlbum;

                        if (yearPresent)
                            trackName += ", " + trackYear;
                    }

                    trackName += ")";
                }

                trackText = trackName;
                if (item.hasPath()) {
                    if (trackText.length() > 0)
                        trackText += " ";

                    trackText += item.streamUri;
                }
            }
            else {
                // No title: the bare stream uri is used if present, otherwise the text stays
                // empty.
                String streamUri = item.streamUri;
                if (streamUri != null && streamUri.length() > 0)
                    trackText = item.streamUri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * The action and item are recorded first because the permission result arrives later in
     * onRequestPermissionsResult. The permission type doubles as the request code, so the result
     * maps back to the right sound type. Declining or cancelling the rationale dialog clears both
     * fields. When the permission is already held, the action runs now
     * and the pending state is cleared.
     */
    private void requestRingtoneAction(int permissionType, int itemId) {
        pendingPermissionType = permissionType;
        pendingItemId = itemId;

        // Writing the sound file needs storage permission; without it the request goes out now and
        // setAsSound later runs from onRequestPermissionsResult instead of here.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button sends the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio30774.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }

        // Permission already held: the action runs at once and the pending record is cleared
        // below.
        switch (permissionType) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing expirationMillis as the
     * maximum age; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent i = new Intent("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.LOAD", null, this,
                Audio30774_PlaylistManager.class);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.FILENAME", "Audio30774_playlist.json");
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(i);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. Real metadata puts
     * the stream title under the item title after a blank line and builds a five-line block:
     * online or offline status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are set empty on both paths, so onPrepareDialog hides those sections; the
     * description comes from the item.
     */
    private static void populateTrackInfo(Audio30774 activity, AudioItem item, ShoutcastInfo metaInfo) {
        String shoutcast;

        // Identity comparison with the shared empty instance, which callers pass when no metadata
        // could be read.
        if (metaInfo != null && metaInfo != ShoutcastInfo.getEmpty()) {
            String newLine = System.getProperty("line.separator");

            activity.trackInfoTitle = metaInfo.getStreamTitle().length() > 0
                    ? item.title + newLine + newLine + metaInfo.getStreamTitle()
                    : item.title;

            shoutcast = "";
            shoutcast += activity.getString(metaInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcast += newLine;

            shoutcast += activity.getString(R.string.metadata_current_listeners,
                    metaInfo.currentListeners, metaInfo.uniqueListeners);
            shoutcast += newLine;

            shoutcast += activity.getString(R.string.metadata_peak_listeners,
                    metaInfo.peakListeners);
            shoutcast += newLine;

            shoutcast += activity.getString(R.string.metadata_max_listeners,
                    metaInfo.maxListeners);
            shoutcast += newLine;

            shoutcast += activity.getString(R.string.metadata_bitrate,
                    metaInfo.bitrate);
        }
        else {
            activity.trackInfoTitle = item.title;
            shoutcast = "";
        }

        activity.trackInfoShoutcast = shoutcast;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Receives a loader's result. The task and item are cleared first so a later recreation does
     * not restart the fetch, and the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metaInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Swaps the spinner for the info dialog; showingTrackInfo is set before
                    // showDialog so onPrepareDialog fills the view instead of returning early.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    populateTrackInfo(Audio30774.this, item, metaInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result for a live stream records its uri, so asking again about the
                    // same stream shows the empty info without another request.
                    if (metaInfo == ShoutcastInfo.getEmpty() && item.trackType.isLiveStream()
                            && isNewErrorHtml(item.streamUri)) {
                        lastErrorHtml = item.streamUri;
                    }
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and local playlist and persists it for
     * currentRepeatMode; messageText is shown as a toast only when non-empty, so menu selections,
     * which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(REPEAT_SETTING_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; backing out
     * of the dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the cache service maps that path to.
     */
    private static boolean isFileCached(Audio30774 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the one last recorded as returning no metadata; null is
     * never treated as new.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Records the pending action and offers to open the system screen granting write-settings
     * access for this package. On return onActivityResult resumes through requestRingtoneAction;
     * declining or cancelling the dialog clears the record.
     */
    private void requestWriteSettings(int permissionType, int itemId) {
        pendingPermissionType = permissionType;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev230101.app279723"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service's
     * playlist equals this screen's current one by identity or field by field, no index search is
     * done. Otherwise a service playlist that isSameAs rejects is left untouched and the method
     * returns; a matching one keeps its index when the service's current item still sits there,
     * else that item is looked up in newPlaylist. With no service playlist, newPlaylist is set
     * directly.
     */
    private static void syncPlaylist(Audio30774 activity, Playlist newPlaylist) {
        if (activity.service == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = activity.service.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.getEmptyState();

            Playlist localCopy = activity.playlist;

            // Field-by-field comparison of the service's playlist with the local one; any
            // difference, such as a reloaded item list, sends control into the relocation below.
            boolean playlistsMatched = localCopy == servicePlaylist
                    || localCopy instanceof Playlist
                    && ObjectUtils.equal(servicePlaylist.type, localCopy.type)
                    && ObjectUtils.equal(servicePlaylist.id, localCopy.id)
                    && ObjectUtils.equal(servicePlaylist.name, localCopy.name)
                    && ObjectUtils.equal(servicePlaylist.folder, localCopy.folder)
                    && ObjectUtils.equal(servicePlaylist.shuffleMode, localCopy.shuffleMode)
                    && ObjectUtils.equal(servicePlaylist.title, localCopy.title)
                    && ObjectUtils.equal(servicePlaylist.repeatMode, localCopy.repeatMode)
                    && ObjectUtils.equal(servicePlaylist.description, localCopy.description)
                    && ObjectUtils.equal(servicePlaylist.items, localCopy.items)
                    && ObjectUtils.equal(servicePlaylist.className, localCopy.className);
            if (!playlistsMatched) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's own index is kept when the item there is still the track the
                // service is on, so current index 2 holding that track stays 2.
                int currIndex = servicePlaylist.getCurrentIndex();
                if (currIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currIndex),
                        activity.service.getCurrentItem())) {
                    // Locate the current item in the new playlist, first by item, then by stream uri
                    AudioItem currItem = activity.service.getCurrentItem();
                    // First pass matches by item equality, the second by stream uri ignoring case;
                    // a current item with uri a.mp3 found at position 1 of newPlaylist gives index
                    // 1.
                    currIndex = -1;
                    if (currItem != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currItem.equals(newPlaylist.items.get(i))) {
                                    currIndex = i;
                                    break;
                                }
                            }
                        }

                        if (currIndex == -1) {
                            String currStreamUri = currItem.streamUri;
                            if (newPlaylist.items != null && currStreamUri != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currStreamUri.equalsIgnoreCase(newPlaylist.items.get(i).streamUri)) {
                                        currIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A search that finds nothing leaves -1, which is not a valid index, so
                // newPlaylist keeps its own current index.
                if (newPlaylist.isValidIndex(currIndex))
                    newPlaylist.setCurrentIndex(currIndex);
            }

            // Whenever the service had a playlist, its current index is copied into
            // playbackPosition before the hand-over.
            newPlaylist.playbackPosition = activity.service.getCurrentIndex();
        }

        activity.service.setPlaylist(newPlaylist);
        activity.service.playerType = 1;
    }

    /**
     * Keeps the text for the saved state and finds the title view lazily, since onStop drops it
     * and playTrack clears it.
     */
    private void showStatusText(String text) {
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Selects the row and starts the service's play action for it. The item comes from the
     * adapter, so nothing plays before refreshPlaylistView has attached one, when the position has
     * no item, or without a service.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 1;
            service.setAutoPlay(false);

            Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
            i.putExtra("com.mivorio.dev230101.app279723.extra.TRACK_INDEX", position);
            startService(i);

            // Forces the next showStatusText to look the title view up again.
            titleView = null;

            // The play intent doubles as the bind intent when no connection exists;
            // serviceBindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the position, not a live
     * stream, and a telephony-capable device for ringtones, each failure with its own toast. Only
     * then does SetRingtoneService receive the item, the playlist folder and the sound type; it
     * reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev230101.app279723.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev230101.app279723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev230101.app279723.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types setAsSound handles.
     */
    private String soundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    /**
     * Lowercases the literal and appends a suffix, giving soundboard_event.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A bare
     * playlist carrying key, type, modes and class name is placed in the manager's static slot
     * before the service starts, and the request asks the manager to save after expanding. The
     * refresh item spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30774_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio30774/playlist_0";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Audio30774_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30774_track_files);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30774_track_titles);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30774_track_descriptions);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30774_track_types);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.FILENAME", "Audio30774_playlist.json");
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    /**
     * Attaches an adapter on first use, with this activity as click and context-menu listener, or
     * gives the existing adapter the current playlist; then restores the scroll position and, once
     * playlist and service both exist, handles pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceOwnedByThis = playlist.isSameAs(service.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on some other
                // playlist, so a paused track of this playlist is not restarted; the request is
                // dropped either way.
                if (service.isStopped() || (service.isPaused() && !serviceOwnedByThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;

                boolean serviceOwnedByThis = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !serviceOwnedByThis)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins; savedRepeatMode already defaults to OFF when nothing is stored,
     * so the playlist and service are consulted only if the preferences object is unavailable. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The value starts as SEQUENTIAL, so the branches that consult the playlist and the service
     * run only if it is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(REPEAT_SETTING_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Uses this activity's own preferences, so the row stored under listIndex is kept per screen
     * class; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row; called from onPause and before a refresh replaces the
     * list.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service plays from a playlist that isSameAs this screen's; decides whether
     * transport buttons and service broadcasts apply here.
     */
    private boolean serviceHoldsPlaylist() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists only from API 23; earlier versions treat it as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * refused ringtone setting.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Read-only storage does not count, since setting a sound writes a file.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // If action not ready, show it after it is created
        startProgressWhenReady = true;
        // Swaps the refresh icon for an indeterminate ProgressBar; the flag set above stays on
        // until a menu item exists to receive it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
    }

    /**
     * Restores the plain icon and drops any pending request to show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts the save;
     * PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.action.SAVE", null, this,
                Audio30774_PlaylistManager.class);
        i.putExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.FILENAME", "Audio30774_playlist.json");
        Audio30774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Negative positions are ignored; any other row click plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the row position as item id so onContextItemSelected can find the track; the
     * ringtone entry needs both its flag and a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && isPhone())
            menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with the permission now held, the recorded action
     * continues through requestRingtoneAction, which next checks storage permission; without it
     * the record is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemId != -1)
                        requestRingtoneAction(pendingPermissionType, pendingItemId);
                }
                else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (service == null)
                return;

            // Hands the service this playlist and starts at its current index, or 0 without a
            // playlist.
            service.setPlaylist(playlist);
            service.playerType = 1;
            final Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.mivorio.dev230101.app279723.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYER_TYPE", 1);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            return;
        }

        if (id == R.id.pause) {
            if (service == null)
                return;

            final Intent pauseIntent = new Intent(service.getPauseAction(), null,
                    this, service.getClass());
            startService(pauseIntent);

            return;
        }

        if (id == R.id.stop) {
            if (service == null)
                return;

            final Intent stopIntent = new Intent(service.getStopAction(), null,
                    this, service.getClass());
            startService(stopIntent);

            return;
        }

        // With the service on this playlist, rewind goes to the service; otherwise only the local
        // current index moves back and the rows redraw to show it.
        if (id == R.id.prev) {
            if (serviceHoldsPlaylist()) {
                final Intent rewindIntent = new Intent(service.getRewindAction(), null,
                        this, service.getClass());
                startService(rewindIntent);
                return;
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        // Same split for skipping ahead; MANUAL marks the advance as user-driven.
        if (id == R.id.next) {
            if (serviceHoldsPlaylist()) {
                final Intent skipIntent = new Intent(service.getSkipAction(), null,
                        this, service.getClass());
                startService(skipIntent);
                return;
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            String messageText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                messageText = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                messageText = getString(R.string.audio_shuffle_is_off);
            }

            return;
        }

        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with a toast.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position set in
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes to the superclass unhandled.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Stores the item and opens the spinner; onPrepareDialog starts the actual fetch.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound actions first need write-settings access; with it they move to the
            // storage-permission step, otherwise to the system settings screen.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtoneAction(REQUEST_CODE_SET_RINGTONE, itemId);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, itemId);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtoneAction(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, itemId);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtoneAction(REQUEST_CODE_SET_ALARM, itemId);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, itemId);
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String trackText = describeTrack(selected);
                            // Falls back to naming this screen when the described track text is
                            // empty.
                            String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, ActivityNames.getName(this, classIndex))
                                    : trackText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because the system treats
                        // PendingIntents with equal intents and the same request code as one and
                        // keeps the first one's extras. The play intent names the track, playlist,
                        // manager prefix and a playlist-load intent, and is handed over with the
                        // download.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.mivorio.dev230101.app279723.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app279723.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio30774_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app279723.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio30774_PlaylistManager.createLoadIntent(this, "Audio30774_playlist.json");
                        playIntent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selected.streamUri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev230101.app279723.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", selected.streamUri);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279723.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279723.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev230101.app279723.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", selected.streamUri);
                            downloadIntent.putExtra("com.mivorio.dev230101.app279723.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadIfAbsent(selected.streamUri);
                        }
                    }
                }
                break;

            // Only a queued or running download can be cancelled; the cancel intent goes to
            // FileDownloader with the uri, the current time and the cache file in use.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService activeCache = cacheService;
                        String streamUri = selected.streamUri;
                        if (activeCache.cacheMap != null && streamUri != null && streamUri.length() > 0) {
                            CacheItem.Status status = activeCache.cacheMap.getStatus(streamUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app279723.FileDownloader.action.CANCEL",
                                        null, activeCache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", streamUri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app279723.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app279723.extra.AUDIO_CACHE_FILENAME",
                                        activeCache.currentFilename);
                                activeCache.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESUME:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently on in this playlist.
            case CONTEXT_GROUP_PAUSE:
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 1;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 1;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;

            // Resetting the current track stops playback and zeroes its stored progress; any other
            // row only has its progress zeroed, which needs the cache service. The list redraws
            // when anything changed.
            case CONTEXT_GROUP_RESET:
                if (service != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        service.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, by intent when the cache service is not bound.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev230101.app279723.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", selected.streamUri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(selected.streamUri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, locates this class in the activity list, restores dialog and menu state,
     * then gets the playlist either from resources at once or through the playlist manager, whose
     * broadcast fills it in later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio30774_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the class name with the package name plus each array entry; entry Audio30774
        // matches only if this class has that name directly inside the application's package.
        if (classIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String clazz = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, n = classes.length; i < n; i++) {
                if (clazz.equals(packagePrefix + classes[i])) {
                    classIndex = i;
                    break;
                }
            }
        }

        // True when the info dialog was open or a fetch was under way when the previous instance
        // went away.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();
        if (i != null) {
            // -1 when the launching intent asks for no particular track.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starts a load only when the manager is idle; otherwise the running job's broadcast,
        // received once onStart registers the receiver, supplies the playlist.
        if (!Audio30774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // If showing or getting track info, don't let the stored playlist expire
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio30774/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.STATIC_LIST;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio30774_track_files);
                String[] titles = res.getStringArray(R.array.Audio30774_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio30774_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio30774_track_types);
                expander.setTracks(files, titles, descriptions, types);

                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // If being loaded or expanded, the refresh action shows progress while loading
            if (savedInstanceState == null) {
                // Without saved state the expandable flag is computed here; with saved state the
                // restored values stand.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio30774_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);

        // Get the initial orientation for use on subsequent checks
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation, compared in onPause.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs; showDialog reuses a built dialog until removeDialog discards
     * it, which is why the spinner is removed after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or back clears the flag so the info is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface di) {
                    // Cancelling the spinner aborts the loader and forgets the item so recreation
                    // does not restart it; removing the dialog makes the next request build a
                    // fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and progress requested before
     * the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);
    }

    /**
     * Playback stops with the screen unless this instance is being replaced for a configuration
     * change; a running loader is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (service != null && !configurationRetained) {
            if (service.isPlaying()) {
                final Intent stopIntent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(stopIntent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean processed = true;

        // Handle item selection
        switch (itemId) {

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
                processed = false;

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
                processed = false;

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
                processed = false;

            break;

        case R.id.shuffle_mode_off:
            processed = false;
            break;

        case R.id.shuffle_mode_on:
            processed = false;
            break;

        // Prefers the service's current title and uri, then the playlist's current item; the
        // no_track placeholder title is not shared. With nothing found the screen's name is used.
        case R.id.share: {
            String shareText = "";

            if (service != null && service.hasTrack()) {
                String currentTitle = service.getTrackTitle();
                if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currItem = service.getCurrentItem();
                if (currItem != null && currItem.hasPath()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currItem.streamUri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        ActivityNames.getName(this, classIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            break;
        }

        // Stores the scroll position first so the rebuilt list can return to it.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();

            break;
        }

        // The stop menu item sends the service's stop action when a service is known.
        case R.id.stop: {
            if (service == null)
                break;

            final Intent stopIntent = new Intent(service.getStopAction(), null,
                    this, service.getClass());
            startService(stopIntent);

            break;
        }

        default:
            processed = false;
            break;
        }

        // Unhandled items, both shuffle entries among them, go to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (service != null && service.isPlaying()) {
            // Stop playback unless the activity is only being rotated
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Stops playing audio when the screen is left with the display still in its creation
            // orientation. Created at ROTATION_0 and paused at ROTATION_0 sends stop, while a
            // pause caused by turning to ROTATION_90 leaves playback running for the new instance.
            if (display != null) {
                if (initialRotation == display.getRotation()) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
        }

        saveScrollPosition();

        // Reset so a later destroy that is not a configuration change stops playback.
        configurationRetained = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields or, for the spinner, starts the loader
     * matching the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Only filled while the dialog is meant to be shown and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Each section below pairs a heading, a divider and a text view, all shown when the
            // field is non-empty and set to GONE otherwise.
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String displayText = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                tv.setText(displayText);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView info = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoArtist);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            info = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            info = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoYear);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            info = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoShoutcast);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            info = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (info != null) {
                    info.setText(trackInfoDescription);
                    info.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout, when the content height
                        // reflects the new text.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (info != null)
                    info.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams are queried over the network unless their uri last returned nothing, in
            // which case empty info is shown directly.
            final AudioItem currItem = trackInfoItem;
            if (currItem != null) {
                if (currItem.trackType.isLiveStream()) {
                    if (isNewErrorHtml(currItem.streamUri)) {
                        trackInfoItem = currItem;

                        MetadataLoader.OnLoadListener listener = new MetadataLoader.OnLoadListener() {

                            @Override
                            public void onLoadComplete(ShoutcastInfo metaInfo) {
                                showTrackInfo(currItem, metaInfo);
                            }
                        };
                        StreamInfoTask urlTask = new StreamInfoTask(listener);
                        trackInfoTask = urlTask;

                        urlTask.execute(new String[] { currItem.streamUri });
                        return;
                    }

                    showTrackInfo(currItem, ShoutcastInfo.getEmpty());
                    return;
                }

                // Audio file (from assets or a remote file)
                trackInfoItem = currItem;

                MetadataLoader.OnLoadListener listener = new MetadataLoader.OnLoadListener() {

                    @Override
                    public void onLoadComplete(ShoutcastInfo metaInfo) {
                        showTrackInfo(currItem, metaInfo);
                    }
                };

                // Bundled files are read from assets at folder/name, or name alone when the
                // playlist has no folder; an asset that cannot be opened shows empty info instead.
                if (currItem.isFile()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    trackInfoTask = infoTask;

                    try {
                        String fileName = currItem.streamUri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName
                                : fileName;

                        infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);

                                    showTrackInfo(currItem, ShoutcastInfo.getEmpty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor asset files are read from their uri by a
                // ShoutcastInfoTask.
                ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                trackInfoTask = infoTask;

                infoTask.execute(new String[] { currItem.streamUri });
                return;
            }

            // Without an item there is nothing to fetch; the spinner is removed on a later message
            // rather than while it is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching currentRepeatMode; OFF and any unlisted mode check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();

                int actionId = R.id.repeat_mode_off;

                switch (mode) {
                default: // OFF
                    break;
                case ALL_TRACKS:
                    actionId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    actionId = R.id.repeat_mode_single;
                    break;
                }

                MenuItem mi = repeatModeMenu.findItem(actionId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permission request responses. Once permission is
     * granted for an action, the action is performed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which the system sends for an interrupted request, counts
        // as refusal. The pending record is cleared after every result, including codes passed to
        // the superclass.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable playlists, picks up work the manager finished while the screen was stopped:
     * an EXPANDED status triggers a fresh expansion, a SAVED one a reload with the usual maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio30774_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change before the old instance is destroyed, so the flag tells
     * onDestroy and onUserLeaveHint to keep playing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; the scroll offset is taken from the live dialog only
     * while it is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers three local receivers; each guard keeps a
     * repeated onStart from binding or registering twice before onStop undoes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.load(this);
        progressBar = findViewById(R.id.progress);

        // serviceBindRequested covers the gap between bindService and the connection callback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to the service
            final Intent intent = new Intent("com.mivorio.dev230101.app279723.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app279723.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Registered with LocalBroadcastManager, so only broadcasts sent within this process reach
        // these receivers.
        if (audioReceiver == null) {
            // Create the broadcast receiver and IntentFilter for this Activity
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279723.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            // Create the broadcast receiver and IntentFilter for this Activity
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279723.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev230101.app279723.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // Create the broadcast receiver and IntentFilter for this Activity
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, then undoes everything onStart set up and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio30774_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Detach from the service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null out child components of this Activity to avoid leaks
        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no swatch and leaves the stored one unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int backgroundColor) {
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
        }
    }

    /**
     * Runs when the user leaves by choice, such as pressing Home; playback stops unless a
     * configuration change is replacing this instance.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback when leaving, unless the activity is about to be re-instantiated
        if (service != null && !configurationRetained) {
            if (service.isPlaying()) {
                final Intent stopIntent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev230101.app279723.SetRingtoneService.RINGTONE_SET".equals(action)) {

                return;
            }

            if ("com.mivorio.dev230101.app279723.SetRingtoneService.ERROR".equals(action)) {

                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // serviceOwnedByThis is computed against the old playlist before it is replaced: the
            // service counts as this screen's when it has no playlist or plays the same one.
            if ("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the object playing is same as the one associated with this
                // Activity, then re-assign service's playlist and set its player
                // to the expected type
                boolean serviceOwnedByThis = service != null && (service.getPlaylist() == null
                        || service.getPlaylist().isSameAs(playlist));

                // The loaded playlist takes the modes currently in effect rather than the ones
                // stored with it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio30774_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio30774.this, playlist);

                    refreshPlaylistView();
                    // Saved again after the current modes were applied to it.
                    savePlaylist();

                    if (serviceOwnedByThis) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }
                return;
            }

            if ("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored or usable: rebuild from resources.
                expandPlaylist();
                return;
            }

            // Handled like a load, except the expand request already asked the manager to save,
            // and the refresh spinner stops.
            if ("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the object playing is same as the one associated with this
                // Activity, then re-assign service's playlist and set its player
                // to the expected type
                boolean serviceOwnedByThis = service != null && (service.getPlaylist() == null
                        || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio30774_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio30774.this, playlist);

                    refreshPlaylistView();

                    if (serviceOwnedByThis) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }

                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }

            if ("com.mivorio.dev230101.app279723.Audio30774.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev230101.app279723.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives and processes broadcast intents for this Activity */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing from this screen's playlist.
            if (!serviceHoldsPlaylist())
                return;

            if ("com.mivorio.dev230101.app279723.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app279723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app279723.extra.PLAYER_TYPE", 0);

                // State changes redraw every row so play and pause markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The bar spans the sound, as SEEK_POSITION counts milliseconds into it.
                if (progressBar != null && service.player != null && (service.isPlaying() || service.isPaused()))
                    progressBar.setMax(service.player.getDuration());

                return;
            }

            if ("com.mivorio.dev230101.app279723.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Moves the bar and time label to the reported position.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app279723.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.mivorio.dev230101.app279723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev230101.app279723.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev230101.app279723.broadcast.ERROR".equals(action)) {
                // An error replaces the title text, which is then kept in the saved state.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Async task that synchronizes the cache state of the playlist's items
     * with external storage, network and player state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; the task reads and writes the activity's fields from its background
         * thread.
         */
        Audio30774 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Becomes true whenever a cache record changes, which tells onPostExecute to redraw.
            boolean reloadPlaylist = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return reloadPlaylist;
            }

            // Determine if there is read access to external storage
            String state = Environment.getExternalStorageState();
            // Read-only storage still counts, since cached files only need to be found.
            boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            // Determine if current network connection allows download
            boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

            // With a service, playing and streaming records are also reconciled against what the
            // service plays.
            if (activity.service != null) {
                boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.service.getPlaylist());
                // Outside this playlist the current item is an empty placeholder, so no row is
                // treated as the current track.
                AudioItem currentItem = currentPlaylistPlaying ? activity.service.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String fileKey = item.streamUri;

                    // Uris are normalized and compared ignoring case.
                    boolean sameTrack = currentItem != null && item.streamUri != null && currentItem.streamUri != null
                            && AudioItem.normalize(item.streamUri).equalsIgnoreCase(AudioItem.normalize(currentItem.streamUri));

                    if (activity.cacheService.isDownloaded(fileKey)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileKey);

                        // A kept item whose file is gone, or unreachable because storage is
                        // missing, loses its keep flag. A downloaded item without the flag gets it
                        // when its file exists, otherwise its status drops to NONE.
                        if (cacheItem.keep) {
                            if (!externalStorage || !isFileCached(activity, cacheItem.cachePath)) {
                                // No longer stored on external storage; remove flag
                                activity.cacheService.setItemFlag(fileKey, false);

                                reloadPlaylist = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            if (externalStorage && isFileCached(activity, cacheItem.cachePath)) {
                                activity.cacheService.setItemFlag(fileKey, true);
                            } else {
                                // No longer stored on external storage
                                activity.cacheService.setItemStatus(fileKey, CacheItem.Status.NONE);
                            }

                            reloadPlaylist = true;
                        }

                        // Queued downloads resume when the network policy allows, for cacheable
                        // non-live items only; playing or streaming records of anything but the
                        // service's current track become STOPPED.
                        CacheItem.Status status = cacheItem.status;
                        if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                            // Download is allowed; restart download of queued items
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                activity.cacheService.downloadIfAbsent(item.streamUri);
                            }
                        }
                        else if ((status == CacheItem.Status.PLAYING
                                || status == CacheItem.Status.STREAMING)
                                && (!currentPlaylistPlaying || !sameTrack)) {
                            // Stop any playing item not current
                            activity.cacheService.setItemStatus(fileKey, CacheItem.Status.STOPPED);
                            reloadPlaylist = true;
                        }
                    }

                    // Reset current item status
                    if (currentPlaylistPlaying && sameTrack) {
                        // The current track's record becomes STREAMING or PLAYING by the service's
                        // mode, or PAUSED; when the service is neither, the item is left
                        // unchanged.
                        CacheItem.Status status;
                        if (activity.service.isPlaying()) {
                            status = activity.service.isStreamMode()
                                    ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING;
                        }
                        else if (activity.service.isPaused()) {
                            status = CacheItem.Status.PAUSED;
                        }
                        else
                            continue;

                        activity.cacheService.setItemStatus(fileKey, status);
                        reloadPlaylist = true;
                    }
                }
            }
            else {
                // Without a service only the keep flag and downloaded status are reconciled; the
                // continue statements skip items needing no change, so those do not set
                // reloadPlaylist.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String fileKey = item.streamUri;
                    if (activity.cacheService.isDownloaded(fileKey)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fileKey);
                        if (cacheItem.keep) {
                            if (externalStorage && isFileCached(activity, cacheItem.cachePath))
                                continue;

                            activity.cacheService.setItemFlag(fileKey, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                continue;

                            if (externalStorage && isFileCached(activity, cacheItem.cachePath)) {
                                activity.cacheService.setItemFlag(fileKey, true);
                            } else {
                                activity.cacheService.setItemStatus(fileKey, CacheItem.Status.NONE);
                            }
                        }

                        reloadPlaylist = true;
                    }
                }
            }

            return reloadPlaylist;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            Boolean reloadPlaylist = (Boolean) result;
            // A cancelled task or an unchanged cache does nothing; otherwise all rows redraw to
            // show the new cache states.
            if (isCancelled() || !reloadPlaylist)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
