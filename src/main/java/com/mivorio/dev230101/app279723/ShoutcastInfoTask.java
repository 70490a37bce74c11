package com.mivorio.dev230101.app279723;

// SKELETON(issue 8)
class ShoutcastInfoTask extends MetadataLoader<String> {
    ShoutcastInfoTask(OnLoadListener listener) { super(listener); }
    @Override protected ShoutcastInfo doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
