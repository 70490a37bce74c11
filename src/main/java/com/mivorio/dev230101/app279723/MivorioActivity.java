/*
 * Subclasses answer abstract questions about the toolbar, parent screens, analytics strings and
 * window colour. onCreate uses the answers in a fixed order: super.onCreate, then the layout, then
 * the toolbar and its Up button. ParentActivityChecker resolves the short parent names by
 * reflection, while onCreate takes the Up button from isParentReachable.
 */
package com.mivorio.dev230101.app279723;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's own layout through setContentView(), then the
 * toolbar as the action bar when the screen enables it, with the Up button when a parent screen
 * is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the screen's parent class names (entries of this package) name
     * an activity of this app other than the screen itself.
     */
    static class ParentActivityChecker {
        /**
         * Returns true at the first listed name that resolves to an Activity subclass. A screen
         * that is not a MivorioActivity, an empty list, or a list naming only the screen itself
         * gives false.
         */
        boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof MivorioActivity))
                return false;

            // Each name is prefixed with the package name, so "Home" in package com.example is
            // looked up as com.example.Home; a class outside that package never matches.
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                String className = packagePrefix + name;
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    // Class.forName loads and initialises the class. A name with no class is
                    // skipped by the catch, and a class that is not an Activity is passed over.
                    if (Activity.class.isAssignableFrom(Class.forName(className)))
                        return true;
                } catch (ClassNotFoundException e) {
                    // not a class of this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchId, int backgroundColor);

    /** Sets the screen's layout; onCreate calls it before the screen looks up its views. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup below finds
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // When the layout has no view with id toolbar, the support action bar is not replaced
            // and no Up button is set here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Falls back to the window title when there is no support action bar, so it also works on
     * screens without a toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own items into the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParentItems) {
        // Returns the framework's answer for menu; a true answer is what lets the menu be shown.
        return super.onCreateOptionsMenu(menu);
    }
}
