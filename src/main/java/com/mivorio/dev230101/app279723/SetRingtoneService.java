package com.mivorio.dev230101.app279723;

import android.app.IntentService;
import android.content.Intent;

// SKELETON(issue 5)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
