/*
 * load reads the name stored under "streamType" and maps it back with valueOf, falling back to
 * STREAM when nothing is stored; a name that matches no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.mivorio.dev230101.app279723;

import android.content.Context;
import android.content.SharedPreferences;

/** The stream type the user chose, kept in the "PodcastPreferences" preferences. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamType load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
        return StreamType.valueOf(preferences.getString("streamType", StreamType.STREAM.name()));
    }
}
