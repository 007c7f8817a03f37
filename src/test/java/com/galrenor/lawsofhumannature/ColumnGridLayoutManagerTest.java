/*
 * Lays a RecyclerView with a ColumnGridLayoutManager given 2 spans into an activity, under screen
 * qualifiers set per test. It then reads the span count the manager holds after layout.
 */
package com.galrenor.lawsofhumannature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;

    private int spanCountOnScreen() {
        // Built once per test, so a later call reattaches the same RecyclerView and manager.
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        }
        // Setting it as content view attaches it again, and the idle lets layout run.
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheGivenSpanCount() {
        // In portrait the given count stays 2.
        assertEquals(2, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeFitsChildrenToHalfTheScreenHeight() {
        // The example of computeSpanCount: width 1920, height 1080, given 2.
        assertEquals(4, spanCountOnScreen());
        // Attached again, it starts from the given 2 once more, not from the 4 it computed.
        activity.setContentView(new View(activity));
        assertEquals(4, spanCountOnScreen());
    }
}
