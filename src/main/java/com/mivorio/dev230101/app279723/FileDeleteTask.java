package com.mivorio.dev230101.app279723;

import android.os.AsyncTask;

// SKELETON(issue 7)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener { void onDeleted(boolean deleted); }
    FileDeleteTask(FileDeleteListener listener) { }
    @Override protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
