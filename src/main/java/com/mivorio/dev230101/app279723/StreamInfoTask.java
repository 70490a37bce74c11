package com.mivorio.dev230101.app279723;

// SKELETON(issue 8)
class StreamInfoTask extends MetadataLoader<String> {
    StreamInfoTask(OnLoadListener listener) { super(listener); }
    @Override protected ShoutcastInfo doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
