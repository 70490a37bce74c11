/*
 * Starts the app through `AppStart` with a fresh `ServiceHost`. It checks that the first screen is
 * the `Audio30774` soundboard, titled "Soundboard". The screen must list one row per entry of the
 * track-title array, in the same order, and show the play control and track title.
 */
package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @Test
    public void launcherOpensTheSoundboardWithEverySound() throws Exception {
        Activity activity = AppStart.launch(new ServiceHost());

        assertTrue(activity instanceof Audio30774);
        assertEquals("Soundboard", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio30774_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // `getChildCount` counts only rows laid out on screen, so this relies on the 360x640dp
        // screen from `@Config` holding every title.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        // `isShown` needs the view and all its ancestors visible, not just the view itself.
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_title).getVisibility());
    }
}
