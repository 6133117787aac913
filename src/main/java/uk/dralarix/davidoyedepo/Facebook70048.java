/*
 * Shows one WebView screen and decides, for each link it opens, whether the WebView loads it or
 * another app handles it. The inner WebClient routes each URL and records the last one it handled
 * in lastUrl, so an about:blank navigation can repeat that step. When the shown page fails, it
 * swaps in about:blank and offers a retry dialog. ChromeClient answers geolocation prompts,
 * parking the callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * or a dialog button completes it. The lifecycle methods pause and resume the WebView, start and
 * stop cookie syncing, and keep resumed and pageLoading current; WebClient and the menu code read
 * these along with currentUrl.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Facebook70048 extends AndromoActivity {

	/**
	 * Routes navigation, tracks loading state and handles load errors. lastUrl holds the URL most
	 * recently handled or handed off, and handleUrl reads it back when about:blank is requested.
	 */
	final class WebClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and collapses the refresh action view so the progress
			// indicator stops. pageLoading is read again if the options menu is built after this
			// point.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page keeps Back from stepping onto the empty page that
			// showRetryDialogOnError left behind.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page address after
			// showRetryDialogOnError swaps in the blank page; Retry and the refresh menu item
			// depend on that.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; both overloads go through the same main-page check in
			// showRetryDialogOnError.
			showRetryDialogOnError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showRetryDialogOnError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// A WebView whose renderer is gone can't be reused, so it is destroyed and the field
			// nulled. The null checks in onKeyDown, onOptionsItemSelected, onSaveInstanceState and
			// the lifecycle methods then skip it. Returning true reports the crash as handled so
			// the app process keeps running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed (true), so the WebView loads nothing for it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		private void showRetryDialogOnError(final WebView view, String failingUrl) {
			// Only a failure of the page being shown opens the dialog. For example, a missing
			// image whose URL differs from currentUrl is ignored, and the page stays as it is.
			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;

			// The blank page replaces the browser's error page. Because onPageStarted ignores
			// about:blank, currentUrl still holds the failing address for Retry.
			view.loadUrl("about:blank");
			// The dialog is shown only while the activity is in the foreground, so no window is
			// attached to a paused or finishing activity.
			if (resumed && !isFinishing()) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook70048.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}

		/**
		 * Returns true when the app has dealt with the URL and the WebView must not load it, and
		 * false to let the WebView load it. The branch order matters. App links come first. tel is
		 * always dialled. sms and smsto are sent out only in in-app mode; in external mode they
		 * fall to the external branch. Then come the mailto, geo, market and vnd.youtube intents,
		 * then the external-links mode, and finally the asset, about:blank and ordinary-URL cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Facebook70048.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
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
				Uri externalUri = null;
				// Any exception from conversion or hand-off lands below. The toast there depends
				// on how far the work got: externalUri is non-null only if conversion succeeded.
				try {
					if (UriUtils.isLocalUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					final String externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
				}
				if (UriUtils.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUri.toString();
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlCausedPageBlank = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// These are the schemes that handleUrl sends to other apps, plus andromo. A
					// blank page that follows one of them is treated as a side effect of that
					// hand-off.
					lastUrlCausedPageBlank = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (lastUrlCausedPageBlank) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary URLs are recorded and left to the WebView to load.
				lastUrl = uriString;
				return false;
			}
		}

		/**
		 * Records lastUrl before the attempt. Any failure to build or start the intent ends in a
		 * toast and false.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * lastUrl is set before the attempt so a later about:blank request can replay this intent;
		 * an errorMessageRes of 0 suppresses the toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

	/**
	 * Supplies storage quota and location permission handling for pages.
	 */
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimate whenever it runs out; for example, a 5 MB estimate
			// gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Facebook70048.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Facebook70048.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so the origin is allowed. retain=false
					// means the choice isn't remembered, so the page asks again next time.
					callback.invoke(origin, true, false);
				} else {
					// Only one prompt can be pending; a new prompt replaces any earlier stored
					// callback and origin.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The system asks for a rationale after an earlier denial, so the user sees an
					// explanation before the permission request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70048.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook70048.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the one onRequestPermissionsResult
										// looks for.
										ActivityCompat.requestPermissions(Facebook70048.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Facebook70048.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogClickListener)
							.setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(dialogCancelListener)
							.create()
							.show();
					} else {
						// No rationale is needed, so the permissions are requested at once; the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Facebook70048.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult allows the
	 * origin only if every result is granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	int activityIndex = -1;
	private int savedIndex = -1;
	/**
	 * Set by WebClient and read by onCreateOptionsMenu, so the indicator resumes if the menu is
	 * built while a page loads.
	 */
	private boolean pageLoading;
	/**
	 * When true, handleUrl sends non-local links to other apps instead of loading them in place.
	 */
	private boolean openLinksExternally = false;
	private boolean geolocationEnabled = false; // uses ACCESS_*_LOCATION permissions
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Address of the last non-blank page started. Error filtering, Retry and the refresh menu item
	 * all use it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; it gates the retry dialog.
	 */
	private boolean resumed;
	MenuItem refreshMenuItem;
	WebView webView;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Website";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Facebook70048_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The shared static helper decides ad display with the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
	}

	/**
	 * Expands the refresh action view as a progress indicator. It does nothing until
	 * onCreateOptionsMenu has stored the menu item.
	 */
	protected final void startLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Facebook70048_activity_title);
		// The cookie sync singleton must exist before getInstance is called in onPageFinished,
		// onResume and onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// These settings need Lollipop or later: mixed HTTP content is loaded in compatibility
			// mode, and third-party cookies are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app registered for the URL and MIME type. If none exists, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
		}
		// Start page order: the navigation extra first, then restored WebView state, then the
		// configured default content.
		if (startPage != null && !startPage.equals("")) {
			startPage = "file:///android_asset/" + "Facebook70048" + startPage;
			webView.loadUrl(startPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook70048_webview_content));
		}
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so WebClient and startLoadingIndicator can expand and collapse it; the check below
		// catches a load that began before the menu existed.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			// Go back in the webview
			webView.goBack();
			// Back moves through the WebView history first. Only with no history left does the
			// default key handling run.
			return true;
		}
		return(super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl rather than calling reload, so after an error the real page is
				// fetched instead of the blank placeholder.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection; it is skipped silently where the method is
		// unavailable.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// resumed gates the error dialog in showRetryDialogOnError.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored prompt is handled here; everything else goes to the
		// base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean haveAllPermissions = true;
		if (grantResults.length > 0) {
			for (int grantResult: grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					haveAllPermissions = false;
					break;
				}
			}
		} else {
			// An empty result array, as from an interrupted request, counts as denied.
			haveAllPermissions = false;
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, haveAllPermissions, false);
		// Clearing the pending prompt sends any later result with code 1 to the base class.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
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
			// Stores the WebView's back/forward list, which onCreate restores only when no
			// navigation extra is given.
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

	// Calls a no-argument WebView method by name, ignoring it where unavailable
	private void invokeWebViewMethod(String methodName) {
		try {
			if (webView != null) {
				// getMethod finds only public methods; failures to look up or invoke are ignored,
				// so the lifecycle continues either way.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
}
