/*
 * Subclasses implement doInBackground for their own parameter type P; this base only keeps the
 * optional listener and hands it the result on the main thread.
 */
package com.mivorio.dev230101.app279723;

import android.os.AsyncTask;

/**
 * The base of the track-info loaders. doInBackground reads the item's metadata off the main
 * thread and never returns null; AsyncTask hands the result to the listener on the main thread.
 * A cancelled load reports nothing.
 */
abstract class MetadataLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    interface OnLoadListener {
        void onLoadComplete(ShoutcastInfo metaInfo);
    }

    /** How long a network loader waits to connect, and then for each read. */
    static final int TIMEOUT_MILLIS = 15000;

    private final OnLoadListener listener;

    MetadataLoader(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo metaInfo) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, which is why a
        // cancelled load reports nothing; a null listener makes every load silent.
        if (listener != null)
            listener.onLoadComplete(metaInfo);
    }
}
