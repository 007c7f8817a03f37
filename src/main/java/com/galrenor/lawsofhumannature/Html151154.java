/*
 * An activity that shows HTML pages in a WebView, either a page from the app's assets named by an
 * intent extra, a restored session, or a home URL from a string resource. ViewClient decides for
 * each navigation whether the WebView loads it, an external app gets an intent, or the browser
 * opens it. It remembers the last routed URL so an about:blank navigation can replay it.
 * ChromeClient answers geolocation prompts, and may ask for location permissions with request code
 * 1. It parks the callback and origin in fields until onRequestPermissionsResult resolves them.
 * pageUrl, isLoading, refreshItem and resumed are shared between the page callbacks, the options
 * menu and the lifecycle methods to drive the error dialog, refresh and the loading spinner.
 */
package com.galrenor.lawsofhumannature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html151154 extends AndromoActivity
{
	/**
	 * Assigned in onCreate and set to null again in onRenderProcessGone, which is why later users
	 * check it for null.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so spinner code must tolerate its absence.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;

	/**
	 * URL of the most recent page start other than about:blank; it tells main-page errors from
	 * sub-resource errors and is what Retry and Refresh reload.
	 */
	private String pageUrl;

	/**
	 * -1 means not read yet; onCreate fills it in once from ColorHelper.
	 */
	int customWindowColor = -1;
	private int lastRequestId = -1;

	/**
	 * When false, links load inside the WebView and the SMS branch of handleUrlLoading is active;
	 * when true, non-internal links go to the browser.
	 */
	private boolean useExternalHandler = false;
	private boolean isLoading = false;
	/**
	 * While false, every geolocation prompt is denied and the WebView setting is left off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
																	 Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Held while a rationale dialog or permission request is outstanding, because the answer
	 * arrives asynchronously; cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;


	final class ChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
											long estimatedSize, long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				// Denies the origin; the false third argument means the decision is not retained,
				// so the page may prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to allow without asking.
			if (ContextCompat.checkSelfPermission(Html151154.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Html151154.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// A rationale dialog is shown first when the system reports one is needed for either
			// permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html151154.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
				ActivityCompat.shouldShowRequestPermissionRationale(Html151154.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String message = Html151154.this.getString(R.string.location_permission_request);

				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// OK starts the system permission request; Cancel denies the parked
						// callback at once.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html151154.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html151154.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, rationaleListener)
						.setNegativeButton(android.R.string.cancel, rationaleListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			}
			else
			{
				// No rationale needed, so request directly; the result comes back to
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Html151154.this, locationPermissions, 1);
			}
		}
	}

	final class ViewClient extends WebViewClient
	{
		/**
		 * Last URL routed through the navigation handlers; handleUrlLoading replays it when an
		 * about:blank navigation arrives.
		 */
		String lastUrl = "";

		private void showConnectionErrorDialog(final WebView view, String url)
		{
			// Only a failure of the page itself counts. A failing image on that page has a URL
			// different from pageUrl, so no dialog appears.
			if ((pageUrl == null) || !pageUrl.equals(url))
			{
				return;// Do not show connection errors for sub-resources/requests
			}

			// Load a blank page so the error page doesn't show up.
			view.loadUrl("about:blank");

			// The blank page is loaded regardless; the dialog is only shown when the activity is
			// in the foreground and not finishing.
			if (resumed && !Html151154.this.isFinishing())
			{
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html151154.this);

				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// pageUrl still names the failed page because onPageStarted ignores
						// about:blank.
						if (pageUrl != null)
						{
							view.loadUrl(pageUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});

				android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		public void onLoadResource(WebView view, String url)
		{
		}

		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading state; a null action view restores the plain refresh icon.
			isLoading = false;

			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			// With the history cleared, canGoBack is false, so the Back key falls through to the
			// activity instead of revisiting pages behind the error.
			if (url.equals("about:blank"))
			{
				// Drop the history when the blank page is shown
				view.clearHistory();
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Keeps pageUrl on the real page so the blank error placeholder never replaces it.
			if (!url.equals("about:blank"))
			{
				pageUrl = url;
			}

			isLoading = true;
			showRefreshSpinner();
		}

		/**
		 * Older error callback; both overloads feed the same dialog logic.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showConnectionErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
		{
			showConnectionErrorDialog(view, req.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The crashed view cannot be reused; nulling the field makes back, refresh and
			// lifecycle code skip it.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;  // return true to prevent crash
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer overload; the String overload below serves older platforms, and both end in
		 * handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req)
		{
			Uri uri = req.getUrl();
			return handleUrlLoading(view, uri);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView loads nothing.
			if ((url == null) || url.equals(""))
			{
				lastUrl = url;
				return true;// Empty URL
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}

		/**
		 * Checks run in a fixed order: app URLs, tel, sms (only without the external handler),
		 * mailto, geo, market, YouTube, external-handler mode, then the in-WebView default.
		 * Returns true when the URL was handled here, false to let the WebView load it.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// A failed open only shows a toast; true is still returned so the WebView does not try
			// to load the URL.
			if (UrlHelper.isAppUrl(uri))
			{
				if (!IntentHelper.tryOpenExternal(Html151154.this, uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
								UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))// Phone Call
			{
				launchIntentWithAction(Intent.ACTION_DIAL,
										UriHelper.buildUri(UrlHelper.getPhoneNumber(uri), 5432),// tel:number
										R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))// SMS
			{
				launchIntentFromUri(UriHelper.buildUri(uri, 5432),// sms:number
									scheme);
				return true;
			}
			else if ("mailto".equals(scheme))// Mailto
			{
				launchIntentWithAction(Intent.ACTION_VIEW,
										UriHelper.buildUri(uri, 5418),// mailto:address
										R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))// Geo URL
			{
				launchIntentWithAction(Intent.ACTION_VIEW,
										UriHelper.buildUri(uri, 5418),// geo:lat,long<?z=12>
										R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))// Store URL
			{
				launchIntentWithAction(Intent.ACTION_VIEW,
										UriHelper.buildUri(uri, 5432),// market://details?id=xxx.xxx.xxx
										R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))// YouTube URL
			{
				launchIntentWithAction(Intent.ACTION_VIEW,
										UriHelper.buildUri(uri, 5383),// vnd.youtube://123abc678
										R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useExternalHandler)// External Handler
			{
				String normalizedUrl = null;
				Uri normalizedUri = null;

				try
				{
					if (UrlHelper.isInternalUrl(uri))
					{
						// Load it inside the WebView
						lastUrl = url;
						return false;
					}

					normalizedUri = UriHelper.normalizeUri(uri);
					normalizedUrl = normalizedUri.toString();

					try
					{
						try
						{
							// Load it in browser
							IntentHelper.openInBrowser(view.getContext(), normalizedUrl);

						} catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
											Toast.LENGTH_SHORT).show();
						}

						// Counts as handled even when no activity was found and only the toast
						// appeared.
						lastUrl = normalizedUrl;
						return true;// We have handled this Url

					} catch (Exception e)
					{
						// Opening the Url failed; notify the user below
					}

				} catch (Exception e)
				{
					// We failed to handle this Url so notify the user and return
				}

				// Reached only after an exception; the message chosen depends on how far handling
				// got. A non-null normalizedUri means normalization succeeded but opening failed.
				if (UrlHelper.isInternalUrl(uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
										UrlHelper.formatMessageArg(UrlHelper.getDisplayUrl(uri))),
																	Toast.LENGTH_SHORT).show();

				}
				else if (normalizedUri != null)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
								UrlHelper.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();

					lastUrl = normalizedUrl;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)),
																	Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}
			else
			{
				// This exact asset URL loads in the WebView without updating lastUrl.
				String forwardingMarker = "file:///android_asset/webkit/";

				if (forwardingMarker.equals(url))
				{
					return false;

				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// about:blank replays lastUrl. If lastUrl was, say, a mailto link, routing
					// runs again and relaunches the mail intent; any other URL is loaded back into
					// the WebView.
					uri = Uri.parse(lastUrl);
					boolean intentScheme = false;

					if (uri != null)
					{
						scheme = uri.getScheme();

						intentScheme = "andromo".equals(scheme) ||
										"tel".equals(scheme) ||
										"mailto".equals(scheme) ||
										"geo".equals(scheme) ||
										"market".equals(scheme) ||
										"vnd.youtube".equals(scheme) ||
										"sms".equals(scheme) ||
										"smsto".equals(scheme);
					}

					if (intentScheme)
					{
						handleUrlLoading(view, uri);

					}
					else
					{
						view.loadUrl(lastUrl);
					}

					return true;

				}
				else
				{
					lastUrl = url;
					return false;// Let WebView load it
				}
			}
		}

		private boolean launchIntentFromUri(Uri uri, String scheme)
		{
			// Recorded before launching so an about:blank replay can repeat this launch.
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;

			} catch (Exception e)
			{
				// Any exception while creating or starting the intent ends in this toast and a
				// false result, which the callers ignore.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
																Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * A stringResId of 0 suppresses the failure toast.
		 */
		private boolean launchIntentWithAction(String action, Uri uri, int stringResId)
		{
			lastUrl = uri.toString();
			Context context = getApplicationContext();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;

			} catch (Exception e)
			{
				if (stringResId != 0)
				{
					Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	}

	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static AndromoActivity.NavigationHelper navigateHelper = new AndromoActivity.NavigationHelper();
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html151154_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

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

	protected boolean isParentReachable()
	{
		return navigateHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The -1 sentinel means the color is read once per instance.
		if (customWindowColor == -1)
		{
			customWindowColor = ColorHelper.getCustomWindowColor(this);
		}

		setToolbarTitle(R.string.Html151154_activity_title);
		// Must exist before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		// Setup WebView
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings only exist from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom keeps working while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDescription, String mimetype, long contentLength)
			{
				// Offers the download URL with its MIME type to any app that can view it, falling
				// back to the browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(i);

				} catch (ActivityNotFoundException e)
				{
					// No application can open the content, so open the URL in a browser
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		Intent intent = getIntent();
		String url = "";

		// Load web page from assets
		{
			// Priority is: page extra, then saved state, then the home page.
			if (intent != null)
			{
				url = intent.getStringExtra("com.galrenor.lawsofhumannature.NAVIGATION_PAGE");
			}

			if ((url != null) && !url.equals(""))
			{
				// Load archive page from assets
				url = "file:///android_asset/Html151154".concat(url);
				webView.loadUrl(url);

			}
			else if (savedInstanceState != null)
			{
				// Only reached when no page extra was given, so an explicit page wins over the
				// saved WebView state.
				webView.restoreState(savedInstanceState);

			}
			else
			{
				// Load home page
				url = getString(R.string.Html151154_webview_content);
				webView.loadUrl(url);
			}
		}

		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.Type.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu may be built after a page has already started, so the spinner is applied here
		// too.
		refreshItem = menu.findItem(R.id.refresh);

		if (isLoading)
		{
			showRefreshSpinner();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the banner request when ads load late.
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.Type.BANNER);
	}

	public void onDestroy() {
	    super.onDestroy();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through WebView history; only when it cannot go back does the activity
		// handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if ((webView != null) && webView.canGoBack())
			{
				webView.goBack();
				return true;

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Loading pageUrl rather than calling reload matters after an error, when the
				// current page is about:blank and reload would only reload the blank page.
				if (pageUrl != null)
				{
					webView.loadUrl(pageUrl);

				} else
				{
					webView.reload();
				}
			}

			return true;
		}

	    return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		super.onPause();

		// WebView.onPause is called by name via reflection; any lookup or invocation failure is
		// silently ignored.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Clearing this suppresses connection dialogs while the activity is in the background.
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Anything that is not the geolocation request with a parked callback goes to the
		// superclass.
		if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean permissionsGranted = false;

		// An empty result array counts as denied, and one denial denies all. For example [GRANTED,
		// DENIED] gives false.
		if (grantResults.length > 0)
		{
			permissionsGranted = true;

			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					permissionsGranted = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
		// Cleared so a later unrelated result falls through to the superclass.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (webView != null)
		{
			// Stores the WebView state that onCreate restores when no page extra is supplied.
			webView.saveState(bundle);
		}
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	private void invokeWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				// Lookup takes no parameter types, so only no-argument WebView methods can be
				// called this way.
				WebView.class.getMethod(method).invoke(webView);

			} catch (NoSuchMethodException e)
			{
			} catch (IllegalAccessException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
    }

	protected final void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			// Swaps the refresh icon for a progress layout; onPageFinished restores the icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
}
