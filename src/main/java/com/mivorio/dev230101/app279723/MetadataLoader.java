package com.mivorio.dev230101.app279723;

import android.os.AsyncTask;

// SKELETON(issue 8)
abstract class MetadataLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    interface OnLoadListener { void onLoadComplete(ShoutcastInfo metaInfo); }
    MetadataLoader(OnLoadListener listener) { }
}
