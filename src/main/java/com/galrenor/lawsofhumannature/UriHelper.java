package com.galrenor.lawsofhumannature;

import android.net.Uri;

public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Returns the URI to launch. The int argument is an opaque constant of the callers.
     */
    public static Uri buildUri(Uri uri, int id) {
        return uri;
    }

    /**
     * Browsers match schemes in lower case only.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
