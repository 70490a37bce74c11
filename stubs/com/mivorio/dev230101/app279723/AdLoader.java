package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad
 * layout empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
