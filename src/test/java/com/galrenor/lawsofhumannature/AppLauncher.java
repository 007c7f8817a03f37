/*
 * Resolves the app's launcher activities through the package manager and chooses one. It then
 * starts that screen with Robolectric and drains the main looper before reading the WebView with
 * id webView1.
 */
package com.galrenor.lawsofhumannature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here: a launcher screen of the manifest
 * (-Dscreen=Html151154, else the first), optionally on a page of its archive
 * (-Dpage=/page2.html), and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String screen = System.getProperty("screen", "");
        // Starts from the first entry; an empty list makes get(0) throw before any screen is
        // chosen.
        ResolveInfo entry = entries.get(0);
        for (ResolveInfo each : entries) {
            // A match on the class's simple name replaces the first entry, and the last match
            // wins. With no screen given the suffix is only ".", which no class name ends with, so
            // the first entry stays.
            if (each.activityInfo.name.endsWith("." + screen)) {
                entry = each;
            }
        }
        Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // The page extra is put only when the property is set and non-empty.
        if (!System.getProperty("page", "").isEmpty()) {
            intent.putExtra("com.galrenor.lawsofhumannature.NAVIGATION_PAGE", System.getProperty("page"));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the screen posted during setup, so the title and page printed below are the
        // ones start-up left.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("Screen: " + entry.activityInfo.name);
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Page:   " + shadowOf(webView).getLastLoadedUrl());
    }
}
