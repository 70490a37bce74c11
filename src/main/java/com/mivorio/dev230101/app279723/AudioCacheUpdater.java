package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Intent;

// SKELETON(issue 7)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
