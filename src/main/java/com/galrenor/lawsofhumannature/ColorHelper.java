package com.galrenor.lawsofhumannature;

import android.content.Context;
import android.util.TypedValue;

public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * The primary color of the screen's theme, which colors its window and action bar.
     */
    public static int getCustomWindowColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
