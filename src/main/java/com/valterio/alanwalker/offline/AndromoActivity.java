/*
 * Supplies the common lifecycle of the app's screens. onCreate lets the subclass set its layout,
 * installs R.id.toolbar as the action bar when the subclass enables it, and shows Up for detail
 * screens or for screens with a reachable parent. onPostCreate then works out the toolbar colour
 * and a readable text colour, passes both to onToolbarSwatchReady, and calls onDelayedAdLoad.
 * onStart logs the screen with Analytics. The toolbar field, set only in onCreate, is the state
 * that the swatch, the icon tinting and the colour lookups depend on, so each of them does nothing
 * when there is no toolbar.
 */
package com.valterio.alanwalker.offline;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the layout, the toolbar and its Up button, hands the
 * toolbar colours to the screen, and logs the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen that Up can return to. */
    public static class ParentChecker {

        /**
         * True when a class named in the activity's getParentClassNamesArray() is another
         * activity of this app. The style (e.g. "material") names the caller's design and does
         * not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Each subclass supplies the candidate parents, and null or empty means there is no Up
            // target.
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) return false;
            ActivityInfo[] activities;
            try {
                // GET_ACTIVITIES fills the activities array from this package's manifest; that
                // array can be null, which is checked next.
                activities = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (activities == null) return false;
            // A screen listing itself as a parent is skipped, so it never counts as its own
            // parent. For example, parents {self, "x.Main"} gives true only if x.Main is declared.
            String self = activity.getClass().getName();
            for (String parent : parents) {
                if (parent == null || parent.equals(self)) continue;
                for (ActivityInfo info : activities) {
                    if (parent.equals(info.name)) return true;
                }
            }
            return false;
        }
    }

    /**
     * Null until onCreate finds R.id.toolbar with the toolbar enabled. Every colour method below
     * checks it or runs only after that check.
     */
    private Toolbar toolbar;

    /** True when the screen colours the window (status bar) itself instead of the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always shows Up. */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the screens this one may return to. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup returns null.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // After this call getSupportActionBar returns the toolbar. Without it,
                // getSupportActionBar returns whatever action bar the theme provides, possibly
                // none.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Because of short-circuit evaluation, isParentReachable is not called for detail screens.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The screen's onCreate has finished here, so its views exist for the swatch and the ad.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // Read after the subclass's onCreate, so a background it set on the toolbar there is
            // the one used.
            int swatchColor = getToolbarColor();
            onToolbarSwatchReady(swatchColor, getTextColorOn(swatchColor));
        }
        // This runs even when there is no toolbar.
        onDelayedAdLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // It is logged on every start, so returning to a screen from another one logs it again.
        Analytics.logScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The toolbar's background colour, or the theme's colorPrimary when it is not plain. */
    private int getToolbarColor() {
        // A themed or drawable background is not a ColorDrawable, and its colour cannot be read
        // directly.
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable)background).getColor();
        }
        return ThemeUtils.resolveColor(this, R.attr.colorPrimary);
    }

    /** White or black, whichever reads better on the given colour. */
    private static int getTextColorOn(int color) {
        // The alpha byte is forced to opaque so only the RGB value decides. For example,
        // 0x00FFFFFF becomes opaque white with luminance 1.0, which is above 0.5 and gives black,
        // while 0x000000 gives luminance 0 and white.
        return ColorUtils.calculateLuminance(color | 0xff000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Called once after onCreate with the toolbar colour and the text colour that reads on it.
     * Not called without a toolbar.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once after onCreate; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a menu the screen has inflated. With tintIcons, item icons take the toolbar's
     * text colour so the black icons read on a dark bar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            // The colour is read from the toolbar again here, not taken from the value computed in
            // onPostCreate.
            int textColor = getTextColorOn(getToolbarColor());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // other users of the same resource.
                    icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // The framework's answer for the menu decides whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to whatever is below on the back stack instead of starting a parent
            // activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
