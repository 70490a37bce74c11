/*
 * Looks up the label the manifest gives one of this app's activities, choosing the activity by its
 * position in a string array of class names relative to the app's package.
 */
package com.mivorio.dev230101.app279723;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The label of the screen at a position of R.array.activity_000_classes. */
final class ActivityNames {

    private ActivityNames() {
    }

    /** "" for a position outside the array or a class the app does not declare. */
    static String getName(Context context, int classIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex < 0 || classIndex >= classes.length)
            return "";

        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            // Example: package "a.b" and entry "Main" name the component "a.b.Main"; an entry that
            // resolves to no declared activity throws NameNotFoundException, which gives "".
            return packageManager.getActivityInfo(new ComponentName(packageName,
                    packageName + "." + classes[classIndex]), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
