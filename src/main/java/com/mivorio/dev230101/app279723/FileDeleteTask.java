/*
 * Runs the deletions on AsyncTask's background thread and hands one combined result to an optional
 * listener through onPostExecute.
 */
package com.mivorio.dev230101.app279723;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether every
 * one of them was deleted. A file that does not exist counts as not deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener { void onDeleted(boolean deleted); }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no path is given, so deleting nothing reports false.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            // The && skips the delete only for a null path, so every other path is still tried
            // after a failure; any null or failed delete makes the result false.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
