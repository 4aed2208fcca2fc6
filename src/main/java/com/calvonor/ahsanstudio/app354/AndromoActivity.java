package com.calvonor.ahsanstudio.app354;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through the setContentView() hook, titles
 * the action bar and, when a parent screen is reachable, offers Up navigation to the first class
 * named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The content view is set here, so subclasses can look up their views right after
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * There are no app-wide menu items, so addCommonItems has no effect. Returns true so the menu
     * is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the parent screen, clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Hook for a delayed ad load. There are no ads (AdManager is a stand-in), so the base never
    // calls it.
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    // Hook for toolbar colours. The base has no palette source and never calls it.
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Tells whether an activity's parent screen can be opened: some name in its
     * getParentClassNamesArray() is another activity declared in this package. The answer is
     * computed once and kept.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public ParentChecker() {
        }

        // parentStyle is the caller's navigation style tag. It does not change the answer.
        public boolean isReachable(Activity activity, String parentStyle) {
            if (reachable == null) {
                boolean found = false;
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        if (name == null || name.equals(activity.getClass().getName())) {
                            continue;
                        }
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                            found = true;
                            break;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not a declared activity: try the next name.
                        }
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }
}
