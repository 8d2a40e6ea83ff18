/*
 * A base activity whose onCreate runs a fixed sequence: the detail style, super.onCreate, the
 * subclass's setContentView, toolbar setup, then the status bar colour. Subclasses answer the
 * abstract questions about layout, toolbar, detail style, parent list and analytics strings.
 * NavigationHelper.findParent reads the parent list, both when Up is chosen and for
 * isParentReachable checks. Each resume logs the analytics pair, and the first resume of an
 * instance posts onDelayedAdLoad on the main thread, which onDestroy cancels if it is still
 * pending.
 */
package com.mivorio.dev628657.app615407;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It applies the detail overrides, lets the subclass set its
 * layout, sets the layout's toolbar as the action bar with Up navigation to a reachable parent,
 * calls onDelayedAdLoad once a short delay after the first resume and logs the analytics
 * type and title (no analytics service exists; they go to the log).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";

    /** Delay between the first resume and onDelayedAdLoad. */
    private static final long DELAYED_AD_LOAD_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept per instance, so a recreated activity schedules its own delayed load again.
     */
    private boolean delayedAdLoadScheduled = false;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the parent screen that Up navigation leads to.
     */
    public static class NavigationHelper {

        /**
         * True when a class named by the activity's getParentClassNamesArray(), other than the
         * activity's own, exists. The activity is a MivorioActivity. The style names the look of the navigation ("material") and
         * does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first existing class of the activity's parent list other than its own, or null. */
        static Class<?> findParent(Activity activity) {
            // The cast throws ClassCastException when the activity is not a MivorioActivity.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // Loaded without initialising, so checking that a class exists runs none of
                    // its static code.
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                    // An activity that names itself is skipped, so Up never leads back to the same
                    // class.
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // Applied before super.onCreate and before the layout is inflated, so the views pick
            // up the overrides; true lets the style replace values the theme already sets.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Up is shown according to the subclass's answer; the click in
                // onOptionsItemSelected looks the parent up again on its own.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // setStatusBarColor exists from API 21, hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtil.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * The toolbar's swatch is the theme's primary colour. It is handed on after the subclass's
     * onCreate has finished, so the views it colours exist by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 as the text colour means no matching text colour is given.
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Screen: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());

        // Only the first resume of this instance schedules the call; later resumes just log.
        if (!delayedAdLoadScheduled) {
            delayedAdLoadScheduled = true;
            handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a still pending call, so onDelayedAdLoad never runs after destroy.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes to the first reachable parent, brought back to the top of its task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP reuses a parent already in the task and removes the activities above
                // it; this activity is finished as well.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // With no parent found, or for any other item, the framework default handles it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The framework entry point passes baseItems as true.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * The base's menu step, which the subclasses' onCreateOptionsMenu ends with. The base adds no
     * items of its own, so the flag changes nothing; true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return true;
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int stringRes) {
        // Without a support action bar, because the toolbar is disabled or missing, the activity's
        // own title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /** The style applied over the theme for detail activities. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called once the toolbar's colours are known: the background swatch and a matching text
     * colour; -1 means none (keep the background, or take the colour from R.attr.toolbar_theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once, a short delay after the first resume, when ads may be (re)loaded. */
    public void onDelayedAdLoad() {
    }

    /** Sets the activity's layout, which holds R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    /** True to colour the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True to apply getDetailOverridesResId() over the theme before the layout is set.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True to look up R.id.toolbar and make it the action bar; a layout without that view is
     * ignored.
     */
    protected abstract boolean isToolbarEnabled();

    /** True to show Up in the toolbar. */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the activities that Up may lead to, in order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
