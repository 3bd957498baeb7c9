package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate calls the screen's setContentView() hook and sets up the
 * action bar; Up goes to the first parent named by getParentClassNamesArray() that the app
 * declares. The toolbar colour is reported once through onToolbarSwatchReady, and the content ad
 * gets a second chance through onDelayedAdLoad a while after creation.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Delay in milliseconds before onDelayedAdLoad runs; 3000 means the second ad attempt comes
     * three seconds after onCreate.
     */
    private static final long AD_DELAY_MILLIS = 3000;

    /**
     * Bound to the main looper, so the delayed ad callback always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Each screen sets its layout here. It runs before the action bar setup and before any
     * subclass code after super.onCreate, so views can be looked up from then on.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** bg is the toolbar's background colour, fg its text colour; -1 means unknown. */
    protected abstract void onToolbarSwatchReady(int bg, int fg);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posted once per onCreate. onDestroy removes it, so it never runs on a destroyed
        // activity.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reads colorPrimary from the activity theme. When the theme does not define it, getColor
        // returns the -1 default below.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        // The text colour is always passed as -1 here, so receivers have to fall back to their own
        // source for it.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onDestroy() {
        // The pending ad callback is removed before the platform tears the activity down.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // With CLEAR_TOP, an existing parent instance in the task is brought back and the
                // screens above it are closed, instead of a new parent being stacked on top.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        // Up with no declared parent that resolves, and every other item, goes to the platform
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class the app declares, or null. */
    Intent getParentIntent() {
        // The array order is the priority: the first class that resolves wins. An empty array, or
        // no class that resolves, gives null.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen can go Up to its parent. */
    public static class ActivityHelper {
        /**
         * The theme argument is not used. Reachability depends only on whether a parent intent
         * resolves.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return activity.getParentIntent() != null;
        }
    }

    public static class ParentChecker extends ActivityHelper {
    }
}
