/*
 * Runs each test once for each of the two archive screens, which start() reaches through the
 * manifest's launcher entry and builds with Robolectric. A screen can start with a navigation page
 * extra or a saved state. Tests drive it through its WebView's client, chrome client and download
 * listener. They read the result from what the shadow WebView last loaded, the activities the
 * shadow application recorded as started, and from toasts and dialogs.
 */
package com.galrenor.lawsofhumannature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both archive screens run every job: they are two classes of the same shape.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlArchiveScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is at once the activity's simple class name, its asset folder and the prefix
        // of its title string.
        return Arrays.asList(new Object[][] {{"Html151153"}, {"Html151154"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private WebView webView;

    public HtmlArchiveScreenTest(String name) {
        this.name = name;
    }

    private String page(String path) {
        return "file:///android_asset/" + name + path;
    }

    /** Starts the screen from its launcher entry, as Android would. */
    @SuppressWarnings("unchecked")
    private void start(String navigationPage, Bundle savedState) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, getClass().getPackage().getName() + "." + name);
        ResolveInfo entry = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull(entry);
        // Left off when null, so the screen opens its home page.
        if (navigationPage != null) {
            launch.putExtra("com.galrenor.lawsofhumannature.NAVIGATION_PAGE", navigationPage);
        }
        try {
            controller = Robolectric.buildActivity(
                    (Class<AppCompatActivity>) Class.forName(entry.activityInfo.name), launch);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // A saved state goes through setup's restore path, the way a recreated screen gets it.
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        // Drains the main looper so work posted while starting has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Removes what it returns and gives null when none is left, so each check sees only what its
     * own step started.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensHomePageNavigationPageOrSavedState() {
        start(null, null);
        // The expected title is looked up by the resource name <name>_activity_title.
        int title = activity.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        assertEquals(page("/index.html"), lastLoaded());

        start("/page2.html", null);
        assertEquals(page("/page2.html"), lastLoaded());

        // Robolectric's WebView keeps a history only of what it is told was visited.
        shadowOf(webView).pushEntryToHistory(page("/page2.html"));
        // The saved state carries the visited page, so the restarted screen reloads page2 instead
        // of its home page.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        start(null, state);
        assertEquals(page("/page2.html"), lastLoaded());
    }

    @Test
    public void linksOpenTheirAppsOrLoadInTheWebView() {
        start(null, null);
        // The number is dialed without its separators: 555-0100 reaches the dialer as 5550100.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:555-0100"));
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("5550100", dial.getData().getSchemeSpecificPart());

        // smsto: goes to a send intent, not a view.
        assertTrue(client().shouldOverrideUrlLoading(webView, "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, nextActivity().getAction());
        // These schemes are each handed to a VIEW intent with the URL unchanged.
        for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x", "vnd.youtube://abc"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent view = nextActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // An app URL is tried like any other intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, "andromo://screen"));
        assertEquals("andromo://screen", nextActivity().getDataString());

        // A web link is left to the WebView, which false means. An empty URL is consumed but
        // starts nothing, as the null below shows.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertTrue(client().shouldOverrideUrlLoading(webView, ""));
        assertNull(nextActivity());
    }

    @Test
    public void linksWithNoAppShowTheirOwnMessage() {
        start(null, null);
        // With activity checking on, starting an intent no app resolves throws, so the screen's
        // fallback toast is what shows.
        shadowOf(app).checkActivities(true);
        // Each URL is paired with the toast expected for it: sms and vnd.youtube share the general
        // message, and the app URL's message names the URL.
        String[][] cases = {
            {"tel:5550100", activity.getString(R.string.dialer_not_available)},
            {"sms:5550100", activity.getString(R.string.no_app_found_to_open_url)},
            {"mailto:a@example.com", activity.getString(R.string.no_email_clients_configured)},
            {"geo:1,2", activity.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=x", activity.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube://abc", activity.getString(R.string.no_app_found_to_open_url)},
            {"andromo://screen", activity.getString(R.string.failed_to_open_url, "andromo://screen")},
        };
        for (String[] c : cases) {
            assertTrue(client().shouldOverrideUrlLoading(webView, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void blankPageReplaysTheLastUrl() {
        start(null, null);
        // The web link becomes the last URL; about:blank then reloads it.
        client().shouldOverrideUrlLoading(webView, "https://example.com/a");
        assertTrue(client().shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("https://example.com/a", lastLoaded());

        // After a tel: link the last URL is that link, so about:blank dials again instead of
        // loading a page.
        client().shouldOverrideUrlLoading(webView, "tel:5550100");
        nextActivity();
        assertTrue(client().shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
    }

    @Test
    public void downloadOpensItsTypeOrTheBrowser() {
        start(null, null);
        String url = "https://example.com/talk.mp3";
        // With a MIME type the download opens as VIEW with that type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
        Intent view = nextActivity();
        assertEquals("audio/mpeg", view.getType());
        assertEquals(url, view.getDataString());

        // Now only the browsable VIEW of the URL resolves, so the typed intent fails and the
        // screen falls back to the browser intent, which has no type.
        shadowOf(app).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
        Intent opened = nextActivity();
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void refreshShowsProgressAndReloadsTheFailedPage() {
        start(null, null);
        String url = page("/index.html");
        // While a page loads, the refresh item shows an action view; finishing the page clears it.
        client().onPageStarted(webView, url, null);
        assertNotNull(refreshItem().getActionView());
        client().onPageFinished(webView, url);
        assertNull(refreshItem().getActionView());

        // A failure of the page itself swaps in about:blank, and refresh afterwards reloads the
        // failed URL rather than the blank page.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", url);
        assertEquals("about:blank", lastLoaded());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(url, lastLoaded());
    }

    private android.view.MenuItem refreshItem() {
        // refreshItem is a private field of the screen, read by reflection.
        return ReflectionHelpers.getField(activity, "refreshItem");
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        start(null, null);
        // With history, Back is consumed by one goBack and the screen stays.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, a full down and up of Back finishes the screen and does not call goBack
        // again.
        shadowOf(webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Once the renderer has died, the WebView is dropped and Back leaves at once.
        start(null, null);
        client().onRenderProcessGone(webView, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainPageErrorShowsTheDialogWhoseRetryReloads() {
        start(null, null);
        String url = page("/index.html");
        client().onPageStarted(webView, url, null);
        // An error on another URL while the page loads, such as a script, shows no dialog and
        // leaves the page.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.com/ad.js");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(url, lastLoaded());

        // An error on the page's own URL blanks it and opens a dialog; its positive button reloads
        // the URL.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", url);
        assertEquals("about:blank", lastLoaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, lastLoaded());

        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", url);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog; the blank page stays.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", lastLoaded());
    }

    @Test
    public void geolocationIsDeniedWhileOffAndAPermissionResultAnswersOnce() {
        start(null, null);
        List<Boolean> answers = new ArrayList<>();
        android.webkit.GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // While geolocation is off the request is answered false at once.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertEquals(Arrays.asList(false), answers);

        // Switched on through its private field, the prompt holds its answer until the permission
        // result arrives.
        ReflectionHelpers.setField(activity, "geolocationEnabled", true);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertEquals(1, answers.size());
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The same result delivered twice answers only once: true, after the earlier false.
        activity.onRequestPermissionsResult(1, permissions, granted);
        activity.onRequestPermissionsResult(1, permissions, granted);
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void onlyTheChildScreenShowsUpToItsParent() {
        start(null, null);
        // Only Html151154 shows the up arrow, and up from it starts Html151153.
        boolean child = name.equals("Html151154");
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertEquals(child, (options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        if (child) {
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(Html151153.class.getName(), nextActivity().getComponent().getClassName());
        }
    }
}
