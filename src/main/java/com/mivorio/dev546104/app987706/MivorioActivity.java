/*
 * Shared setup of the screens. onCreate sets the layout through the hook, shows the action bar
 * with an Up button or hides it, and schedules onDelayedAdLoad on the main thread. onPostCreate
 * hands the theme's primary colour to onToolbarSwatchReady, and onDestroy drops a pending ad load.
 * The subclasses answer the abstract questions that steer these steps.
 */
package com.mivorio.dev546104.app987706;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's layout through the setContentView() hook, sets up
 * the toolbar (the theme's action bar) with an Up button that returns to the screen below, tells
 * the screen when its controls may be coloured, and asks it to load its ad a little later.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay of onDelayedAdLoad after onCreate. */
    static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * Tied to the main looper, so the delayed ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the screen that opened this one can be returned to. */
    static class ActivityHelper {
        boolean isReachable(Activity activity, String style) {
            // The style is not read: a screen that is not its task's root has one below it to go
            // back to.
            return !activity.isTaskRoot();
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Decides whether the Up button is shown, so it should be true only when finish() will land on
     * another screen.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called some time after onCreate; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** Called once the screen has inflated its controls, with the toolbar's colours; -1 means none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is set before the action bar is configured and before any delayed
        // work is posted.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
                toolbar.show();
            } else {
                toolbar.hide();
            }
        }
        // Posted once per creation, so a screen destroyed within the 2000 ms never gets the call.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The controls take the toolbar's colour, with the toolbar theme's text colour on it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the post keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The screen has inflated its own menu into {@code menu}; nothing is added here. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Returns the platform's answer; the inflater and addItems are not read.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the screen below, which is there when isParentReachable() showed the button. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes, so no new parent screen is started and the one below comes back as
            // it was.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
