package com.galrenor.lawsofhumannature;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen supplies its layout through the no-argument
 * setContentView() hook and its parent through getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look their views up right after this, so the layout is set here.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Ads are loaded in onCreate; screens load them again here when the ad service asks.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens the first parent screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        /**
         * A screen can go Up when it names a parent screen other than itself. The theme name
         * does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && !activity.getClass().getName().equals(parents[0]);
        }
    }
}
