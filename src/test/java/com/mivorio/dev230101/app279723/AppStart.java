/*
 * launch starts the app the way the home screen would, by resolving the launcher intent, and
 * returns the activity after setup(). start then prints the toolbar title, the visible list rows
 * and the player panel's time, and draws the decor view into a bitmap. The w360dp-h640dp
 * qualifiers set the screen size, and native graphics mode makes draw() paint real pixels.
 */
package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app's launcher activity under Robolectric, prints what
 * the screen shows and writes target/screen.png. Not a test; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The launcher's intent, resolved to the activity class the app declares for it. */
    static Activity launch(ServiceHost host) throws Exception {
        // The host is told of both services before setup(), which takes the activity through
        // create, start and resume.
        host.bindable(SoundboardService.class);
        host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is used; if none matches, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The class name is set on the launcher intent itself, so the activity's getIntent()
        // returns it, as on a real launch.
        Activity activity = Robolectric.buildActivity(activityClass,
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        host.run();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(new ServiceHost());
        View root = activity.getWindow().getDecorView();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows attached to the RecyclerView, so items below the
        // 640dp screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        System.out.println("Player panel: " + ((TextView) activity.findViewById(R.id.time_current)).getText());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for FileOutputStream to open it.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
