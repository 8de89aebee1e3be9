/*
 * Template for the app's screens. onCreate asks the subclass for its content, installs the toolbar
 * if enabled and sets the Up arrow. onPostCreate colours the status bar and reports the primary
 * colour. onResume schedules the ad hook a second later, and onPause cancels it. Up from the menu
 * opens the first parent class named by the subclass that resolves to another activity, clearing
 * the screens above it.
 */
package com.mivorio.dev331365.app807481;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: puts up the screen's content and its toolbar, offers Up navigation to
 * the parent screen, and calls the hooks that the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on the main thread, so the ad hook runs there.
     */
    private final Handler handler = new Handler();
    /**
     * One instance, so onPause removes exactly the callback that onResume posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Finds the parent screen of an activity among the classes it names. */
    public static class ParentHelper {
        /**
         * Whether one of the activity's parent classes is a screen of this app, in the given UI
         * flavour.
         */
        public boolean isParentReachable(Activity activity, String flavor) {
            return findParent(activity) != null;
        }

        /**
         * Returns an intent for the first named class that is not the activity itself and that the
         * package manager resolves, or null if none does; array order sets priority. The cast
         * requires the activity to be a MivorioActivity.
         */
        static Intent findParent(Activity activity) {
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                // Skipping the activity's own class keeps Up from reopening the current screen.
                if (!name.equals(activity.getClass().getName())
                        && intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Puts up the screen's content. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String[] getParentClassNamesArray();

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the toolbar's colours are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /** Called a moment after the screen comes to the front, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be in place before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves whatever action bar the theme provides.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar bar = getSupportActionBar();
        // Null when the theme has no action bar and no toolbar was installed, so the Up arrow is
        // then left unset.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        // setStatusBarColor exists only from Lollipop on; older devices keep their default status
        // bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primary);
        }
        // The hook gets the theme's primary colour, with -1 for the accent, which is not known
        // here.
        onToolbarSwatchReady(primary, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted every time the screen comes to the front; if the screen leaves within the second,
        // onPause removes it and the hook never runs.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed before super so that a pending ad load cannot fire once the screen has paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    public void setToolbarTitle(int titleId) {
        // Falls back to the activity's own title when no action bar is set up.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Finishes the screen's options menu; with addDefaultItems, the base's own items would be added. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here only when the subclass reports a parent; otherwise the home button gets the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The result is used without a null check, so isParentReachable must be true only when
            // findParent finds a class.
            Intent parent = ParentHelper.findParent(this);
            // CLEAR_TOP brings an existing copy of the parent to the front and closes the screens
            // above it instead of stacking a new one; finish then closes this screen.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
