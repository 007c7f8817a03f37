/*
 * Hosts a single WebView screen that shows bundled HTML pages or a start URL, and routes links
 * with special schemes out to other apps. onCreate configures the WebView, attaches a chrome
 * client for storage quota and location prompts, attaches a view client for link routing and load
 * errors, then picks the first page. The view client records the page being loaded in currentUrl
 * and the last routed link in lastUrl; refresh and the error dialog reuse these. Location requests
 * from pages are parked in two pending fields until the runtime permission result arrives in
 * onRequestPermissionsResult.
 */
package com.galrenor.lawsofhumannature;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Screen whose lifecycle callbacks pause and resume the WebView and cookie syncing, and save or
 * restore its history across recreation.
 */
public class Html151153 extends AndromoActivity {
	/**
	 * Fine and coarse location are always requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 marks the color as not yet computed, so onCreate looks it up only once.
	 */
	int themeColor = -1;

	WebView webView;
	MenuItem refreshItem;
	/**
	 * URL of the last page whose load started, excluding about:blank. Refresh and the retry button
	 * reload it, and handleLoadError ignores errors for any other URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this
	 * holds.
	 */
	private boolean resumed;
	private int unusedIndex = -1;
	/**
	 * Selects the link routing mode in handleUrlScheme: when true, non-internal links open in the
	 * browser and sms links take this path too; when false, sms links go to openExternalIntent and
	 * other links load in place.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer given to page location
	 * prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a page's location request while the runtime permission prompt or rationale dialog is
	 * open; onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Calls a no-argument public WebView method by name through reflection. It does nothing when
	 * the WebView is null, and swallows a missing method or a failing call.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}

	/**
	 * Swaps the refresh menu item for a progress view while a page loads; onPageFinished restores
	 * it by clearing the action view.
	 */
	protected final void updateRefreshState() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html151153_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Shared by all instances, since it is static.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (this.themeColor == -1) {
			this.themeColor = ColorHelper.getCustomWindowColor(this);
		}

		// Set the Activity Title
		setToolbarTitle(R.string.Html151153_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		// Look up the WebView
		this.webView = findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new ChromeClientImpl());
		// Geolocation is switched on in the WebView only when the flag allows it; prompts are also
		// refused in the chrome client otherwise.
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		// Set webview client
		this.webView.setWebViewClient(new WebViewClientImpl());

		// Configure webview options
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Stores web databases under the app's private databases directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop, mixed HTTP and HTTPS content follows the compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in zoom stays active for pinch gestures, but the on-screen zoom buttons are
		// hidden.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL opens in the browser instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimeType);

				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(Html151153.this.webView.getContext(), url);
				}
			}
		});

		// Load content from Intent Extra or specified file
		String navigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.galrenor.lawsofhumannature.NAVIGATION_PAGE");
		}
		// With no page requested, a recreated activity restores its saved WebView history; a fresh
		// start loads the configured start URL.
		if ((navigationPage == null) || (navigationPage.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html151153_webview_content));
			}
		} else {
			String fullUrl = "file:///android_asset/Html151153" + navigationPage;
			webView.loadUrl(fullUrl);
		}

		// Show ad
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.Type.BANNER);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a load has begun, so the progress view is applied here if a
		// page is already loading.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Call super
		super.onDelayedAdLoad();

		// Show ad
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.Type.BANNER);
	}

	@Override
	public void onDestroy()
	{
		// Call super
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history before leaving the activity. The WebView is null once its
		// renderer has died.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Does nothing when the WebView was destroyed after a renderer crash.
			case R.id.refresh:
				if (webView == null)
					return true;

				// currentUrl is preferred over reload because after an error the WebView shows
				// about:blank, and reload would only reload that blank page.
				if (this.currentUrl != null)
					webView.loadUrl(this.currentUrl);
				else
					webView.reload();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only answers a request made by the location prompt flow; any other request code, or no
		// pending request, goes to the superclass.
		if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, as happens when the prompt is interrupted, counts as denied;
		// otherwise every permission must be granted.
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}

		// The final false tells the WebView not to remember the decision, so the origin is asked
		// again next time.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so back history survives recreation; skipped once
		// the WebView is gone.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		// Call super
		super.onStart();
	}

	@Override
	public void onStop()
	{
		// Call super
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);

	}

	/**
	 * Answers storage quota and location requests from pages.
	 */
	final class ChromeClientImpl
		extends WebChromeClient
	{
		private ChromeClientImpl() {}

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; an estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		/**
		 * Denies at once when geolocation is off, and grants at once when both location
		 * permissions are already held. Otherwise it parks the callback, then either requests
		 * permission directly or first shows a rationale dialog.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!Html151153.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			boolean hasFineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html151153.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean hasCoarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html151153.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			// Both permissions must be granted; holding only coarse location still triggers a
			// request.
			if (hasFineLocation && hasCoarseLocation) {
				callback.invoke(origin, true, false);
				return;
			}

			Html151153.this.pendingGeoCallback = callback;
			Html151153.this.pendingGeoOrigin = origin;

			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html151153.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html151153.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			// Without a rationale to show, the system prompt opens directly and its answer arrives
			// in onRequestPermissionsResult.
			if (!shouldShowRationale) {
				ActivityCompat.requestPermissions(Html151153.this, Html151153.locationPermissions, 1);
				return;
			}

			String message = Html151153.this.getString(R.string.location_permission_request);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html151153.this, Html151153.locationPermissions, 1);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel denies the page's request without asking the system.
							Html151153.this.pendingGeoCallback.invoke(Html151153.this.pendingGeoOrigin, false, false);
							return;
					}
				}
			};

			new android.support.v7.app.AlertDialog.Builder(Html151153.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog by back or outside touch also denies the request.
						Html151153.this.pendingGeoCallback.invoke(Html151153.this.pendingGeoOrigin, false, false);
					}
				})
				.create().show();
		}
	}

	/**
	 * Routes each link the WebView tries to follow, tracks loading state for the refresh item, and
	 * replaces failed pages with a retry dialog.
	 */
	final class WebViewClientImpl
		extends WebViewClient
	{
		/**
		 * Last URL routed through the link handler, including links sent to other apps; it is
		 * replayed when about:blank is requested.
		 */
		String lastUrl = "";

		private WebViewClientImpl() {}

		/**
		 * Acts only when the failing URL is the current page, so failed images or scripts are
		 * ignored. The page is then replaced with about:blank; onPageStarted skips that URL, so
		 * currentUrl still names the page for retry.
		 */
		private void handleLoadError(WebView webView, String errorUrl) {
			if ((currentUrl == null) || (!currentUrl.equals(errorUrl))) {
				return;
			}

			webView.loadUrl("about:blank");
			// The dialog is shown only while the activity is in the foreground and not finishing.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html151153.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							webView.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
			}

		}

		/**
		 * Records the link before trying, so about:blank can replay it. Any exception from
		 * creating or starting the intent shows a toast and returns false.
		 */
		private boolean openExternalIntent(Uri uri, String action) {
			lastUrl = uri.toString();

			// Open with installed apps
			try {
				Intent intent = IntentHelper.createIntent(uri, action);

				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A messageId of 0 suppresses the toast on failure.
		 */
		private boolean openIntentWithFallback(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageId != 0)
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * Returns true when the link was handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order, so app URLs and the fixed schemes are
		 * handled before the externalHandling mode is considered.
		 */
		private boolean handleUrlScheme(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlHelper.isAppUrl(uri)) {
				if (!IntentHelper.tryOpenExternal(Html151153.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// tel links open the dialer with the number taken from the link, never calling
				// directly.
				openIntentWithFallback(Intent.ACTION_DIAL, UriHelper.buildUri(UrlHelper.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html151153.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(UriHelper.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html151153.this.externalHandling) {
				Uri actionUri = null;
				String decodedUrl = null;
				try {
					if (UrlHelper.isInternalUrl(uri)) {
						lastUrl = url;
						return false;
					} else {
						actionUri = UriHelper.normalizeUri(uri);
						decodedUrl = actionUri.toString();

						try {
							IntentHelper.openInBrowser(webView.getContext(), decodedUrl);

						} catch (ActivityNotFoundException e) {
							// Toast if no URI handler found
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = decodedUrl;
						return true;
					}
				} catch (Exception ex) {
					if (UrlHelper.isInternalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatMessageArg(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else if (actionUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(actionUri)), Toast.LENGTH_SHORT).show();
						lastUrl = decodedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean wasExternal = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if (("andromo".equals(lastScheme)) ||
						("tel".equals(lastScheme)) ||
						("mailto".equals(lastScheme)) ||
						("geo".equals(lastScheme)) ||
						("market".equals(lastScheme)) ||
						("vnd.youtube".equals(lastScheme)) ||
						("sms".equals(lastScheme)) ||
						("smsto".equals(lastScheme))) {
						wasExternal = true;
					}
				}
				if (wasExternal) {
					handleUrlScheme(webView, lastUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) { }

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state set in onPageStarted and puts the plain refresh item back.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Ensure Cookies are saved
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank error page means back leaves the screen instead of
			// returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Records the page for refresh and error matching, except the blank page used after
			// errors.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshState();
		}

		/**
		 * Older error callback; it and the request-based one below both pass the failing URL to
		 * handleLoadError.
		 */
		@Override
		public final void onReceivedError(WebView webView, int errorCode, String description, String errorUrl) {
			handleLoadError(webView, errorUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			handleLoadError(webView, request.getUrl().toString());
		}

		/**
		 * Destroys the crashed WebView and nulls the field, which the back key, refresh and state
		 * saving check for. Returning true tells the system the crash was handled, so the app
		 * process keeps running.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (Html151153.this.webView != null) {
				Html151153.this.webView.destroy();
				Html151153.this.webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Process request as normal
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer callback; routes the request URL through the same handler as the string version.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * A null or empty URL cancels the load and is stored as lastUrl; anything else is parsed
		 * and routed.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If url is blank, cancel load request
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(url));
		}
	}

}
