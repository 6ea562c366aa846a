/*
 * Base screen class that fixes the order of setup. onCreate calls the subclass's setContentView
 * hook. Then, only when isToolbarEnabled, it installs R.id.toolbar as the action bar and shows Up
 * when isParentReachable. onPostCreate later resolves the toolbar theme's colours and reports them
 * through onToolbarSwatchReady. Subclasses opt in by overriding the boolean hooks, which are all
 * false here. Pressing Up returns to Activity000 and finishes this screen.
 */
package com.mivorio.dev842139.app994010;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, sets up the
 * toolbar, its title and colours, and Up navigation to the launcher screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen can go Up to the launcher screen: it can when the launcher lists
     * it, that is when its class is named in its getParentClassNamesArray().
     */
    public static class NavigationHelper {
        /**
         * Returns true at the first entry equal to this screen's fully qualified class name; an
         * empty array gives false.
         */
        public boolean check(MivorioActivity activity, String style) {
            String className = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(className)) return true;
            }
            return false;
        }
    }

    /**
     * Hook in which the screen calls setContentView with its layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Uses the same array that IntentHelper.openInternalLink matches links against.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * Called once the toolbar's colours are known: its background and the text colour on it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

    /**
     * Called by the ad service when its ads become available late; the ad stand-in never does.
     */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById; otherwise the toolbar lookup finds no view.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips setSupportActionBar, and getSupportActionBar may
            // then be null, which the next check covers.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The screen's onCreate has built its views by now, so the toolbar's colours reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the attribute resolves to 0, onToolbarSwatchReady is not called for this
            // screen.
            if (toolbarTheme != 0) {
                int background = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                // The text colour is derived from the background, so the two always come as a
                // pair.
                onToolbarSwatchReady(background, ThemeUtils.getContrastColor(background));
            }
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Finishes a screen's menu: the menu it inflated is shown as the platform's one.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button on a screen that can reach its parent is handled here; every other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an Activity000 already on the back stack and drops the screens
            // above it. finish() also removes this screen in case it was not above that one.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
