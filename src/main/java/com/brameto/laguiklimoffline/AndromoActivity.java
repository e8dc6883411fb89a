/*
 * Base class for the app's screens, with its steps in a set order. onCreate asks the subclass for
 * its layout, then sets up the toolbar with an up arrow only when isParentReachable agrees, may
 * colour the status bar, and logs a View event. onPostCreate then passes the toolbar's colours to
 * onToolbarSwatchReady, and while the screen is started a one-second timer calls onDelayedAdLoad.
 * Up presses reach onOptionsItemSelected, which opens the first listed parent other than this
 * class, or only finishes for a detail screen. ParentChecker runs the same search through the
 * package manager and keeps its answer.
 */
package com.brameto.laguiklimoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view the subclass names, puts up the toolbar
 * with up navigation when a parent screen can be reached, reports the screen to analytics, and
 * tells the subclass the toolbar's colours and when to load its delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Ads wait until the screen has settled, so they do not slow its first frame.
     */
    private static final long AD_DELAY_MS = 1000L;
    /**
     * Created along with the activity on the main thread, so the delayed runnable also runs on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks in onStop cancels exactly what onStart posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the screen that up navigation returns to: the first of getParentClassNamesArray that
     * is another activity of this app. Each screen class keeps one checker, so the look-up is made
     * once.
     */
    public static class ParentChecker {
        private boolean checked;
        private String parentClassName;

        /**
         * navigationStyle names the app's navigation style; every style looks parents up the
         * same way.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (!checked) {
                parentClassName = null;
                for (String className : activity.getParentClassNamesArray()) {
                    // The screen's own class is skipped, so up never leads back to the same
                    // screen.
                    if (className.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // Throws NameNotFoundException unless the class is an activity declared
                        // for this package.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        parentClassName = className;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }
                // Set even when nothing was found, so a screen without a parent is not searched
                // again. A checker reused by another class keeps the first answer.
                checked = true;
            }
            return parentClassName != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only if the subclass reports a reachable parent; the base
                    // class always says false.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ScreenUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * The swatch is reported after the subclass's onCreate, once the views it colours exist. -1
     * stands for a colour the toolbar does not have.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A gradient or image background has no single colour, so it gives -1.
            int primaryColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(primaryColor, ScreenUtils.getPrimaryTextColor(toolbar.getContext()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted again on every start, so a screen brought back from the background gets its ad
        // call again after the delay.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        // Cancelled before stopping, so no ad is requested for a screen that is no longer visible.
        // A screen stopped within the first second never gets the ad call.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True lets the base colour the status bar with the theme's dark primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * A detail screen returns to the screen that opened it; others open their parent.
     */
    protected abstract boolean isDetailActivity();

    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /**
     * Subclasses inflate their own items first; showMenu false hides the menu altogether.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // With showMenu false the check short-circuits, so the superclass is not called and no
        // menu is shown.
        return showMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen skips launching the parent and only finishes, which returns to the
            // screen below it.
            if (!isDetailActivity()) {
                for (String className : getParentClassNamesArray()) {
                    // The first name other than this class is taken, without the package-manager
                    // check that ParentChecker makes.
                    if (!className.equals(getClass().getName())) {
                        Intent intent = new Intent().setClassName(this, className);
                        // CLEAR_TOP reuses an instance of the parent already on the stack and
                        // closes the screens above it, instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    }
                }
            }
            // Finishing after starting the parent keeps this screen from staying on the stack
            // behind it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
