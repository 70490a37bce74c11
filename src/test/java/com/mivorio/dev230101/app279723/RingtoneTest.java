/*
 * Checks what happens when a sound is long-pressed and ringtone, notification or alarm is picked.
 * The sound is copied into the matching public folder, registered with the media store and made
 * the default for that type, and SetRingtoneService reports the outcome through local broadcasts.
 * A small ContentProvider answers for the media store under its authority so inserted rows can be
 * read back. The shadow environment controls external storage, the storage permission and the
 * write-settings app op. The tests cover the normal case, removed storage, a sound missing from
 * the assets, and the settings screen and permission prompt that must be passed before the action
 * is replayed.
 */
package com.mivorio.dev230101.app279723;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RingtoneTest {

    /** The host's MediaStore: keeps the inserted rows and answers RingtoneManager's type lookup. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Rows in insertion order; the id in a row's URI is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // Ids from insert start at 1, so the row with id 1 is rows.get(0).
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Copied so later changes to the caller's values leave the stored row as it was.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * RingtoneManager's type lookup gets the MIME type stored with the row.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PREFIX = "com.mivorio.dev230101.app279723.SetRingtoneService.";
    /**
     * TYPES, DIRS and FLAGS are indexed by the context menu entry, so entry 2 means the alarm
     * type, the alarms folder and IS_ALARM.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;
    private Audio30774 activity;
    private MediaStoreHost media;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        // Registered under MediaStore.AUTHORITY before the screen launches, so the service's
        // inserts land in this provider.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Storage starts mounted and the permission granted; single tests remove or deny them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        host = new ServiceHost();
        activity = (Audio30774) AppStart.launch(host);
        files = activity.getResources().getStringArray(R.array.Audio30774_track_files);
        // Only RINGTONE_SET and ERROR broadcasts are collected, in arrival order.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Long-presses the row and picks the entry of its context menu: 0 ringtone, 1 notification, 2 alarm. */
    private void choose(int row, int entry) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The latest alert dialog is the context menu the long press opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.run();
    }

    /** The sound of the row is the default of the entry's type, through its copy in the public folder. */
    private void assertSet(int row, int entry) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(DIRS[entry]), files[row]);
        // The copy has the asset's exact length; the copy's path is the failure message.
        assertEquals(copy.getPath(), app.getAssets().openFd(files[row]).getLength(), copy.length());
        // The default URI for the type must resolve to a row the service inserted.
        ContentValues values = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[entry]));
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(activity.getResources().getStringArray(R.array.Audio30774_track_titles)[row],
                values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(FLAGS[entry]));
        // The last broadcast is checked, not the only one, since earlier sets in the same test
        // also succeed.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private void setCanWrite(boolean canWrite) {
        // Sets the write_settings app op for this app's uid: allowed when canWrite, errored
        // otherwise.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_settings",
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void longPressSetsEachTypeForTwoSoundsAndRefusesWithoutStorage() throws Exception {
        for (int row : new int[]{0, 2}) {
            for (int entry = 0; entry < 3; entry++) {
                choose(row, entry);
                assertSet(row, entry);
            }
        }
        // Two rows times three types gives six successful sets.
        assertEquals(6, broadcasts.size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, a toast names the alarm type, no copy is made and the broadcast
        // count stays at six.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(DIRS[2]), files[1]).exists());
        assertEquals(6, broadcasts.size());
    }

    @Test
    public void aSoundMissingFromTheAssetsIsReportedAsError() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.FILE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        host.run();

        // The missing asset is reported with its file name in the message, and no alarm default is
        // set.
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.unable_to_save_sound, "gone.wav"),
                broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void writeSettingsScreenReplaysTheActionOnceAccessIsGiven() throws Exception {
        setCanWrite(false);
        ShadowActivity shadowActivity = shadowOf(activity);
        for (boolean granted : new boolean[]{false, true}) {
            choose(3, 1);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Without the write-settings op, a dialog asks for it; its positive button opens the
            // system screen for this package.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idled so the click's work on the main looper runs before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent screen = shadowActivity.getNextStartedActivityForResult().intent;
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.getAction());
            assertEquals("package:" + app.getPackageName(), screen.getDataString());

            // The op is changed before the result comes back: the first pass leaves it errored and
            // nothing is set, the second allows it and the held action runs once.
            setCanWrite(granted);
            shadowActivity.receiveResult(screen, 0, null);
            host.run();
            assertEquals(granted ? 1 : 0, broadcasts.size());
        }
        assertSet(3, 1);
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerDecides() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        ShadowActivity shadowActivity = shadowOf(activity);
        String[] asked = {STORAGE};

        choose(1, 2);
        // Here the request code is the entry plus one: 3 for alarm, and 1 for ringtone below.
        assertEquals(3, shadowActivity.getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is started while the answer is pending.
        assertNull(shadowOf(app).peekNextStartedService());
        // 0 is PERMISSION_GRANTED, so the pending alarm is set.
        activity.onRequestPermissionsResult(3, asked, new int[]{0});
        host.run();
        assertSet(1, 2);

        choose(2, 0);
        assertEquals(1, shadowActivity.getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, so no ringtone default is set and only the earlier broadcast
        // remains.
        activity.onRequestPermissionsResult(1, asked, new int[]{-1});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, broadcasts.size());
    }
}
