/*
 * Declares a broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.mivorio.dev230101.app279723;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends  BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
