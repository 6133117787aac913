/*
 * Hosts a WebView that shows bundled HTML pages or a configured start page, and sends link taps
 * either into that WebView or to other apps through intents. onCreate sets up the WebView and
 * picks the first page: the navigation extra first, then saved state, then the default page
 * string. PageClient passes link navigations through handleUrl, tracks currentUrl and lastUrl,
 * drives the refresh item's loading indicator, and replaces failed page loads with about:blank
 * plus a retry dialog. ChromeClient raises storage quota and handles geolocation prompts, holding
 * the callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers
 * request code 1. The pause and resume callbacks forward to the WebView by reflection and stop or
 * start cookie syncing.
 */
package uk.dralarix.davidoyedepo;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html158515 extends AndromoActivity {
	/**
	 * Requested together under request code 1, and the page gets location only if every entry
	 * comes back granted.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so all instances share it; the shown code uses it only to decide whether ads show.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshMenuItem;

	int activityIndex = -1;

	/**
	 * Last URL whose load started, other than about:blank. Refresh and Retry reload it, and the
	 * error handler compares failing URLs against it, so it must survive the switch to the blank
	 * placeholder.
	 */
	private String currentUrl;
	private int savedIndex = -1;
	/**
	 * When true, non-local links leave the app through handleUrl's external branch, and sms links
	 * also take that branch.
	 */
	private boolean openLinksExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu inflated mid-load can still
	 * show the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's prompt handling. When false,
	 * every site prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause. The retry dialog is shown only while this holds, so
	 * no dialog is opened on a paused activity.
	 */
	private boolean resumed;

	/**
	 * Non-null only while a permission request is outstanding. onRequestPermissionsResult answers
	 * it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
	 * invocation failures are swallowed, so a method the platform lacks makes this a no-op. It
	 * also does nothing once webView is null, for example after the render process is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignored
			} catch (IllegalAccessException e) {
				// ignored
			} catch (InvocationTargetException e) {
				// ignored
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html158515_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// After the base class loads its ads, this fills the content ad slot of the webview
		// layout, the same slot onCreate fills directly.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacement.Position.CONTENT);
	}

	/**
	 * Expanding the refresh item's action view acts as the loading spinner, and onPageFinished
	 * collapses it. Before the menu is inflated this does nothing, and onCreateOptionsMenu catches
	 * up through pageLoading.
	 */
	protected final void startLoadingIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html158515_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, since getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// Configure geolocation if enabled
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name: package uk.dralarix.davidoyedepo gives
		// /data/data/uk.dralarix.davidoyedepo/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Configure handling of mixed content from LOLLIPOP and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets some http content load inside https pages. Third-party
			// cookies are accepted so embedded content keeps its sessions.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// SDK_INT > 7 means API 8 and later.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands the download URL and its MIME type to any app that views that type. If no
				// app matches, the URL is opened as a plain link instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No activity found for the download - open the URL instead
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Page choice order is: a non-empty navigation extra, then the saved WebView state, then
		// the default page string.
		String navUrl = "";

		Intent intent = getIntent();
		if (intent != null) {
			navUrl = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
		}

		if (navUrl != null && !navUrl.equals("")) {
			String url = "file:///android_asset/Html158515".concat(String.valueOf(navUrl));
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// A recreated activity keeps its launch intent, so saved history is restored only for
			// activities launched without a navigation extra.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html158515_webview_content));
		}
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacement.Position.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Cached so the page callbacks and startLoadingIndicator can toggle the spinner later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			startLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The null check matters because onRenderProcessGone may already have destroyed and
		// cleared webView.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls through to normal back handling only when
		// there is no history left. Because onPageFinished clears history on about:blank, Back
		// after a load error leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loads currentUrl instead of calling reload, because after an error the WebView
				// shows about:blank and reload would only reload the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the code ChromeClient uses. Other codes, or results that arrive with no
		// pending prompt, go to the base class.
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			boolean allowed = true;

			// An empty result array, as from an interrupted request, counts as denial. For
			// example, [GRANTED, DENIED] stops at the second entry with allowed false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			// The last argument false means the WebView does not keep the decision, so the site is
			// asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check if we have location permissions
				if ((ContextCompat.checkSelfPermission(Html158515.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Html158515.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Location is enabled and we have correct permissions
					callback.invoke(origin, true, false);
				} else {
					// We will need to ask for permissions
					pendingGeoCallback = callback;
					// Stored before any dialog or request, because the dialog listeners and
					// onRequestPermissionsResult answer through these fields, not through the
					// local callback.
					pendingGeoOrigin = origin;

					// Check if we need to explain to the user why permissions are needed
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html158515.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html158515.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show dialog describing why we need location permissions
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html158515.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						String message = getString(R.string.location_permission_request);

						new AlertDialog.Builder(Html158515.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// No need to show description, just ask for permissions
						ActivityCompat.requestPermissions(Html158515.this, locationPermissions, 1);
					}
				}

				return;
			}

			// Geolocation is off, so the prompt is denied without asking the user.
			callback.invoke(origin, false, false);
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * The last URL handed to another app or allowed to load. When the WebView lands on
		 * about:blank, handleUrl uses it to choose between sending that link out again and
		 * reloading it.
		 */
		String lastUrl = "";

		private void showRetryDialogOnError(final WebView view, String failingUrl) {
			// Only a failure of the page in currentUrl counts. A failing subresource has a
			// different URL and is ignored. Loading about:blank hides the error page while
			// currentUrl keeps the failing URL, because onPageStarted skips about:blank, and that
			// lets Retry reload it.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html158515.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					};

					builder.setPositiveButton("Retry", retryListener);

					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};

					builder.setNegativeButton("Cancel", cancelListener);
					builder.create().show();
				}
			}
		}

		/**
		 * Records lastUrl before launching. Any launch failure shows a toast and returns false.
		 */
		private boolean startExternalIntent(Uri uri, final String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Failed to open link
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was handled or blocked outside the WebView, and false to let
		 * the WebView load it. Order matters: app links come first, then the scheme branches, then
		 * the openLinksExternally branch, then the special local URLs.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html158515.this, uri)) {
					// Failed to open link - show toast
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				// Launch in external browser
				Uri launchUri = null;
				String launchUrl = null;

				try {
					// URIs the helper reports as local stay inside the WebView even in external
					// mode.
					if (UriUtils.isLocalUri(uri)) {
						// Don't convert to an intent link - simply let the WebView process the URL locally
						lastUrl = url;
						return false;
					}

					launchUri = IntentFactory.toExternalUri(uri);
					launchUrl = launchUri.toString();

					try {
						// Try to launch converted URL
						IntentHelper.openUrl(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchUrl;
					return true;
				} catch (Exception e) {
					// Failed to convert or open the link
				}

				// Link is not supported
				if (UriUtils.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (launchUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
					lastUrl = launchUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the webview process the URL
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// We have detected a return to about:blank
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlCausedPageBlank = false;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();

					lastUrlCausedPageBlank = (("andromo".equals(lastScheme))
							|| ("tel".equals(lastScheme))
							|| ("mailto".equals(lastScheme))
							|| ("geo".equals(lastScheme))
							|| ("market".equals(lastScheme))
							|| ("vnd.youtube".equals(lastScheme))
							|| ("sms".equals(lastScheme))
							|| ("smsto".equals(lastScheme)));
				}

				if (lastUrlCausedPageBlank) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any other URL is recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * An errorMessageRes of 0 suppresses the toast. lastUrl is recorded even if the launch fails.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
			// Set before the launch, so lastUrl holds the URI even when no app handles it.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state, collapses the spinner and flushes cookies.
			pageLoading = false;

			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history here drops the blank placeholder and the pages before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is never recorded, so refresh and Retry keep pointing at the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialogOnError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Also called for subresource failures, and the currentUrl comparison in
			// showRetryDialogOnError keeps those from opening the dialog.
			showRetryDialogOnError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the WebView after its render process has gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both shouldOverrideUrlLoading overloads lead into handleUrl, so the routing rules
			// live in one place.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and swallowed. Returning true keeps the WebView from
			// loading anything.
			if ((url != null) && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
	}
}
