/*
 * Gives every screen the same start-up. onCreate calls the subclass's setContentView, then, if the
 * subclass enables a toolbar and the layout has a view with id toolbar, installs that view as the
 * action bar. The up arrow shows according to isParentReachable. Subclasses answer the abstract
 * questions and may override the empty hooks. setToolbarTitle falls back to the window title when
 * there is no action bar. ParentChecker works out reachability from getParentClassNamesArray.
 */
package com.teldarel.anashed_mshary;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and, where the screen has one, its toolbar
 * as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names, relative to the package, of the activities that can lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * True when the toolbar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the layout's toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, because the toolbar only exists once the layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the action bar as the theme provides it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // If no toolbar was installed and the theme has no action bar, the activity's own title is
        // set instead.
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Finishes the options menu that a subclass inflated. Returns true when the menu is to be
     * shown: it has a visible item, or showWhenEmpty is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // The superclass result must be true as well; an empty menu is hidden unless showWhenEmpty
        // keeps it.
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }

    /**
     * Called when a background ad may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and foreground colours once they are known; -1 for
     * none.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /**
     * Tells whether another screen of the app can lead to an activity, so that its toolbar offers
     * the way back up.
     */
    public static class ParentChecker {
        /**
         * True when the activity's parent list names an activity of this package other than
         * itself. The style names the toolbar look the up arrow is drawn in.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            // Each parent name is joined to the package prefix, so in package a.b the parent Home
            // becomes a.b.Home. The first name that differs from this class ends the search with
            // true. A list that is empty or names only this class gives false.
            for (String parent : activity.getParentClassNamesArray()) {
                if (!own.equals(prefix + parent))
                    return true;
            }
            return false;
        }
    }
}
