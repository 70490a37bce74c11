package com.mivorio.dev230101.app279723;

import android.content.res.AssetFileDescriptor;

// SKELETON(issue 8)
class AssetInfoTask extends MetadataLoader<AssetFileDescriptor> {
    AssetInfoTask(OnLoadListener listener) { super(listener); }
    @Override protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException(); }
}
