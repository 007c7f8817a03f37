package com.galrenor.lawsofhumannature;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * App URLs open another screen or app rather than a page.
     */
    public static boolean isAppUrl(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * The app's own pages: its assets, about: pages and scripts, which always load in the
     * WebView.
     */
    public static boolean isInternalUrl(Uri uri) {
        String url = uri.toString();
        return url.startsWith("file:///android_asset/") || "about".equals(uri.getScheme())
                || "javascript".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatMessageArg(String arg) {
        return arg == null ? "" : arg;
    }

    /**
     * The dialer takes the number without the separators a page may write in it.
     */
    public static Uri getPhoneNumber(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
