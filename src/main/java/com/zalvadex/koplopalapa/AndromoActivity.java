package com.zalvadex.koplopalapa;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: lays out the screen through the setContentView() hook and makes its toolbar
 * the action bar, with an up arrow when the screen has a parent to go back to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens are part of this app.
     */
    public static class NavigationHelper {
        /**
         * True when one of the screen's parent classes is an activity of this app. The style
         * names how the screen draws its navigation; every style has the same parents.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not one of ours; try the next.
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours the status bar itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Once the screen is laid out, it gets the toolbar's colour to match its own controls to.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * swatchColor is the toolbar's colour, or -1 for none; baseThemeColor is -1 for the colour
     * of the toolbar theme's text.
     */
    protected void onToolbarSwatchReady(int swatchColor, int baseThemeColor) {
    }

    /**
     * Called when an ad that was held back may load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    /**
     * The screens inflate their own menu first; withAppItems is for menus the base would add to.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
