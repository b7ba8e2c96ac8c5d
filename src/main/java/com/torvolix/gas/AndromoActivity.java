/*
 * Abstract base activity for the audio screens that ties layout, up navigation, toolbar colours
 * and the options menu to hooks the subclasses implement. onCreate first calls the subclass's
 * no-arg setContentView, then turns the action bar's up arrow on or off from isParentReachable.
 * onPostCreate later hands the theme's primary colour to onToolbarSwatchReady. Pressing that up
 * arrow opens the first entry of getParentClassNamesArray and closes this screen. NavHelper gives
 * the same reachability answer from outside by casting the activity to this class.
 */
package com.torvolix.gas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the subclass's layout through the no-arg
 * setContentView() hook, so a subclass can look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up navigation is offered only when the activity names at least one parent class.
     */
    public static class NavHelper {

        public NavHelper() {
        }

        /**
         * The activity must be an AndromoActivity or the cast throws ClassCastException; an empty
         * parent array gives false.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor paints the controls bar and foregroundColor tints the controls. -1
     * (0xFFFFFFFF) means none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched. getSupportActionBar returns null
        // when no action bar is present, and then the up-button setting is skipped.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only shows or hides the arrow; the press itself is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so its controls stub is inflated by now. The action bar
     * colour becomes the controls bar colour; the tint comes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // colorPrimary is resolved against this activity's theme. The tint is the fixed white
        // value that the hook's comment treats as none.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), 0xFFFFFFFF);
    }

    /**
     * Ads are loaded by the subclasses; the base has nothing to add.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Base menu setup, called by the subclasses after they have inflated their own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Delegates to the platform one-argument onCreateOptionsMenu, so the result is whatever
        // the superclass returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home (up) button opens the first parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            // Only the first parent name is used; with an empty array, index 0 throws
            // ArrayIndexOutOfBoundsException.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP removes the activities above the parent if it is already in the task.
            // finish() then closes this one as well, so Back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        // Every other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
