/*
 * Works from three extras: the AudioItem, whose streamUri is the asset's file name, an optional
 * asset folder, and a RingtoneManager type that chooses both the public folder and which
 * MediaStore flag is set. onHandleIntent checks its input, copies the file with copyAsset,
 * replaces any MediaStore row for the destination path, inserts a new row and hands its content
 * URI to RingtoneManager. A failing step broadcasts through broadcastError and ends the request.
 * Both broadcasts go through LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a bundled sound as the ringtone, notification sound or alarm sound, one request at a time
 * on the worker thread. The sound is copied from the app's assets into the public folder of its
 * type, registered with MediaStore and made the default of that type. The outcome is broadcast as
 * RINGTONE_SET, or as ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app279723.SetRingtoneService.AUDIO_ITEM");
        // A null or empty folder is the root of the assets.
        String folder = intent.getStringExtra("com.mivorio.dev230101.app279723.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to -1, which publicDirectoryForType maps to null, so it is
        // reported as invalid input, just like a missing item.
        int type = intent.getIntExtra("com.mivorio.dev230101.app279723.SetRingtoneService.RINGTONE_TYPE", -1);

        String directory = publicDirectoryForType(type);
        if (item == null || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        String fileName = item.streamUri;
        // For example, folder "sounds" and file "bell.ogg" give "sounds/bell.ogg", while the
        // destination keeps only "bell.ogg".
        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File dest = new File(dir, fileName);

        try {
            // The mkdirs result is not checked; it is false when the folder already exists, and a
            // folder that could not be made shows up as an IOException from copyAsset.
            dir.mkdirs();
            copyAsset(assetPath, dest);
        } catch (IOException e) {
            e.printStackTrace();

            broadcastError(getString(R.string.unable_to_save_sound, fileName));
            return;
        }

        String path = dest.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        // Exactly one of the three flags is true, since type is one of the three values that
        // publicDirectoryForType accepted.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A copy set before under the same path is registered again, so its old entry goes first.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            broadcastError(getString(R.string.unable_to_register_sound, item.title));
            return;
        }

        // Makes the new entry the system default for the same type that chose the folder and the
        // flags.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        Intent broadcastIntent = new Intent("com.mivorio.dev230101.app279723.SetRingtoneService.RINGTONE_SET");
        // An IntentFilter matches only if it lists every category the intent carries, so a
        // receiver must add CATEGORY_DEFAULT to hear this.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** The public folder a sound of this RingtoneManager type goes to; null for any other value. */
    private static String publicDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the asset in 8 KiB chunks. The nested finally blocks close the output before the
     * input, and still close the input if the output cannot be opened. FileOutputStream truncates
     * dest, so a repeated request replaces the earlier copy.
     */
    private void copyAsset(String assetPath, File dest) throws IOException {
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcastError(String errorMessage) {
        Intent broadcastIntent = new Intent("com.mivorio.dev230101.app279723.SetRingtoneService.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app279723.SetRingtoneService.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
