/*
 * Stand-in for the ad service, which this project does not rebuild: it loads no ad and leaves
 * the ad slot empty and hidden, so that the screens run without an ad network.
 */
package com.galrenor.lawsofhumannature;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement.Type type) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}
