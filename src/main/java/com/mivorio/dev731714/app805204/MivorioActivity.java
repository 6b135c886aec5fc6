package com.mivorio.dev731714.app805204;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The toolbar is the platform action bar of the theme; Up goes to the
 * first class of getParentClassNamesArray() that resolves to an activity of this app.
 */
public abstract class MivorioActivity extends Activity {

    private boolean delayedAdLoadPosted;

    /** Sets the screen's content view; called from onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** True: the window's status bar takes the toolbar colour; false leaves the window colour alone. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is read.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when some parent class resolves, so the button never appears where
                // onOptionsItemSelected would do nothing.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentIntent() != null);
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screens' views (music controls included) exist only once their onCreate has run.
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // No text colour is known here, so -1 is passed.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    /** The toolbar's colour and its text colour, -1 where unknown. */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag belongs to this instance, so a recreated screen posts again. Posting defers the
        // call until after this resume pass, and a finishing screen skips it.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Called once, after the screen first shows. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // This signature does not override Activity's menu callback; only callers of this form
        // reach it, and the super result is ignored.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final so subclasses use onRetainCustomNonConfigurationInstance; its value comes back
        // from getLastNonConfigurationInstance after recreation.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and drops the
                // screens above it instead of stacking a new copy. finish() removes this screen
                // even when the parent was not in the task.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent getParentIntent() {
        String[] parents = getParentClassNamesArray();
        if (parents != null) {
            for (String name : parents) {
                Intent intent = new Intent().setClassName(this, name);
                // Only classes declared as activities of this package resolve; the first match in
                // the array wins, so array order is the preference.
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    public static class ActivityHelper {
        /** Up lives in the app bar of the named theme; "material" is the platform action bar. */
        public boolean isReachable(Activity activity, String theme) {
            // A null theme or a missing action bar gives false.
            return "material".equals(theme) && activity.getActionBar() != null;
        }
    }
}
