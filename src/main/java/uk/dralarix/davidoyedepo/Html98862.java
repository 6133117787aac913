/*
 * Shows bundled HTML pages or a default page in one WebView and sends links with special schemes
 * to other apps. onCreate sets up the view and picks what to load: a page path from the launching
 * intent, appended to the asset folder, or else saved state, or else a default from resources.
 * CustomWebViewClient decides for each link whether the view loads it or an intent is fired. It
 * keeps lastUrl so that an about:blank navigation can be redirected, and currentUrl, which Refresh
 * and the retry dialog reload. CustomWebChromeClient grants geolocation only when enabled and both
 * runtime permissions are held, parking the callback in pendingGeoCallback/pendingGeoOrigin until
 * onRequestPermissionsResult answers it.
 */
package uk.dralarix.davidoyedepo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html98862 extends AndromoActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult counts the request as
	 * granted only if every entry in grantResults is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * -1 means not yet resolved; onCreate sets it to this class's position in the
	 * activity_000_classes array, or leaves -1 when no entry matches.
	 */
	int activityIndex = -1;

	WebView webView;

	/**
	 * Assigned only when the options menu is inflated, so it is null before that; both indicator
	 * methods check for null.
	 */
	MenuItem refreshMenuItem;
	
	// Track current page (for reload)
	private String currentUrl;

	private static ActivityHelper activityHelper = new ActivityHelper();

	private int savedIndex = -1;
	/**
	 * When true, links not matched by a scheme rule open in another app unless local. When false,
	 * sms/smsto links go to an external intent and other links load in the view.
	 */
	private boolean openLinksExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
	 * indicator for a load that began before the menu existed.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves page geolocation off and every page location prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failing call is swallowed, so the call becomes a no-op. A null view, as after
	 * onRenderProcessGone, is skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} 
			catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Do nothing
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
		return getString(R.string.Html98862_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Returns the helper's result for the "none" key unchanged.
		if (!activityHelper.isEnabled(this, "none")) {
			return false;
		}

		return true;
	};

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
	}

	/**
	 * The refresh item's expanded action view serves as the busy indicator; onPageFinished
	 * collapses it.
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Matching compares full names. For example, with package p and array entry "Html98862",
		// the name "p.Html98862" matches at that entry's index.
		if (activityIndex == -1) {
			int index = -1;
			String[] classnames = getResources().getStringArray(R.array.activity_000_classes);
			String classname = getClass().getName();
			String prefix = getPackageName() + ".";
			
			int count = classnames.length;
			for (int i=0; i < count; i++) {
				String checkClassName = prefix + classnames[i];
				if (classname.equals(checkClassName)) {
					index = i;
					break;
				}
			}
			
			activityIndex = index;
		}

		setActivityTitle(R.string.Html98862_activity_title);

		// Init cookies
		CookieSyncManager.createInstance(this);

		// Configure webview
		webView = (WebView)findViewById(R.id.webView1);

		// Geolocation prompts reach the chrome client, which applies geolocationEnabled and
		// runtime permissions.
		webView.setWebChromeClient(new CustomWebChromeClient());
		
		if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
		} 
		webView.setWebViewClient(new CustomWebViewClient());

		// Setup default webview configuration
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Hand downloads to another app, falling back to opening the URL
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// For example, a PDF link gets a VIEW intent carrying its MIME type. If no app
				// accepts it, openUrl is tried with the bare URL.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(intent);
				} 
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
		}

		// Saved state is restored only when the intent carries no page path; a path in the extra
		// always wins, even on recreation.
		if ((url == null) || (url.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Html98862_webview_content);
				webView.loadUrl(url);
			}
		} else {
			url = "file:///android_asset/Html98862" + url;
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Covers a page load that started before the menu was created.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The view is destroyed before the superclass teardown. It may already be null after the
		// render process died.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through web history. The default key handling runs only when there is
		// no history or no view.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Prefers currentUrl over reload(). After a load error the view shows about:blank, and
		// reload() would only reload that blank page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			// The event is consumed even when the view is null and nothing reloads.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the view and cookie syncing. Clearing resumed stops the retry dialog from showing
		// while the activity is not in the foreground.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	/**
	 * Holds a page's location request between the prompt and the permission result;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the requests made by the chrome client; other codes, or no pending
		// request, go to the superclass. Empty grantResults yields a denial. For example,
		// [GRANTED, DENIED] also yields false.
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The last argument false means the decision is not retained, so the page's next
			// location request prompts again.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * True between onResume and onPause; showRetryDialogOnError reads it.
	 */
	private boolean resumed;
	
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

	/**
	 * Handles storage quota and geolocation prompts for pages in this view.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
				long quota, long estimatedDatabaseSize, 
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

	        // Each time the quota is exceeded, grants twice the estimated size. For example, an
	        // estimate of 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, 
	            GeolocationPermissions.Callback callback) {
	    	
	    	if (geolocationEnabled) {
	    	    if ((ContextCompat.checkSelfPermission(Html98862.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
	    	        (ContextCompat.checkSelfPermission(Html98862.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
	    	            callback.invoke(origin, true, false);
	    	        } else {
	    	        	// Stored before any request is made, so the permission result or the
	    	        	// dialog buttons can answer the page later.
	    	        	pendingGeoCallback = callback;
	    	        	pendingGeoOrigin = origin;

	    	            // When the system advises a rationale, a dialog is shown first. OK
	    	            // requests the permissions, while Cancel or dismissing the dialog denies
	    	            // the page's request. Otherwise the permissions are requested directly.
	    	            if (ActivityCompat.shouldShowRequestPermissionRationale(Html98862.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	                        ActivityCompat.shouldShowRequestPermissionRationale(Html98862.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	    	            	String message = getString(R.string.location_permission_request);
	    	            	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					    		public void onClick(DialogInterface dialog, int which) {
					                switch (which) {
					                    case Dialog.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Html98862.this, locationPermissions, 1);
					                        break;

					                    case Dialog.BUTTON_NEGATIVE:
											pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					                        break;

										default:
					                        break;
					                }
					    		}
					    	};
					    	
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(Html98862.this);
							AlertDialog alert;
				    		
							alert = builder
						    		.setMessage(message)
						    		.setPositiveButton(android.R.string.ok, dialogListener)
						    		.setNegativeButton(android.R.string.cancel, dialogListener)
						    		.setOnCancelListener(cancelListener).create();
				    		
							alert.show();
	    	            } else {
	    	                ActivityCompat.requestPermissions(Html98862.this, locationPermissions, 1);
	    	            }
	    	        }
	    	} else {
	    		callback.invoke(origin, false, false);
	    	}
	    }
	}

	/**
	 * Routes each navigation either to the view or to another app, and handles load errors and a
	 * dead render process.
	 */
	final class CustomWebViewClient extends WebViewClient {
		/**
		 * The URL last handled or dispatched. When the view navigates to about:blank, it decides
		 * between re-dispatching through handleUrl and reloading.
		 */
		String lastUrl = "";

		/**
		 * Records the URI as lastUrl before trying, so a following about:blank can be traced back
		 * to it. Any exception leads to a toast and a false result.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
			}
			
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		/**
		 * Like startExternalIntent, but builds a plain Intent from action and uri. An
		 * errorMessageRes of 0 suppresses the toast. Callers ignore the result.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
			}
			
			if (errorMessageRes != 0) {
				Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		/**
		 * Returns true when the view must not load the URL itself, because it was sent elsewhere,
		 * reported or reloaded; false lets the view load it. The checks run in order: app links,
		 * tel, sms, mailto, geo, market, vnd.youtube, the external-link policy, the asset webkit
		 * URL, about:blank, and finally an in-place load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html98862.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
			
			// tel links always go to the dialer, whatever openLinksExternally says.
			if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// When openLinksExternally is true, sms links skip this rule and reach the external
			// branch below.
			if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Local URIs stay in the view; any other URI is converted and opened in another app,
			// with true returned so the view stays on its page.
			if (openLinksExternally) {
				Uri launchUri = null;
				try {
					if (UriUtils.isLocalUri(uri)) {
						// Special case to allow URL to be open in web view
						lastUrl = url;
						return false;
					} else {
						launchUri = IntentFactory.toExternalUri(uri);
						
						String launchUrl = launchUri.toString();

						try {
							IntentHelper.openUrl(view.getContext(), launchUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						lastUrl = launchUrl;
						return true;
					}
				} catch (Exception e) {
					// Any exception still returns true, so the view never loads the URL. The toast
					// names the local URI, else the converted launch URI if conversion succeeded,
					// else the original URI.
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						
						lastUrl = url;
						return true;
					} else if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
						
						lastUrl = launchUri.toString();
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						
						lastUrl = url;
						return true;
					}
				}
			}
			
			if ("file:///android_asset/webkit/".equals(url)) {
				// Don't change lastUrl, let webview handle
				return false;
			}

			// For example, after a mailto: link sets lastUrl, a move to about:blank finds the
			// scheme "mailto" and re-dispatches that link. After an ordinary page, lastUrl is
			// reloaded instead. Both paths return true.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlCausedPageBlank = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						lastUrlCausedPageBlank = true;
					}
				}
				
				if (lastUrlCausedPageBlank) {
					// The previous URL was handed to another application
					handleUrl(view, lastUri);
				} else {
					// Restore a user's URL
					view.loadUrl(lastUrl);
				}
					
				return true;
			}
			
			// Any other URL loads in the view and becomes lastUrl.
			lastUrl = url;
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the busy state, collapses the indicator and flushes cookies to storage.
			pageLoading = false;

			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			CookieSyncManager.getInstance().sync();
			
			// Once the blank error placeholder finishes loading, history is cleared. canGoBack is
			// then false and Back in onKeyDown falls to the default handling.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl never takes about:blank, so Refresh and Retry always target the last real
			// page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			// pageLoading lets a menu created later show the indicator for this load.
			pageLoading = true;
			startLoadingIndicator();
		}

		private void showRetryDialogOnError(final WebView view, String failingUrl) {
			// Only a failure of the page being loaded (equal to currentUrl) triggers this. Failures
			// of other resources are ignored. The page is replaced with about:blank before the
			// dialog is offered.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				
				// The dialog is skipped while paused or finishing, and the page stays blank until
				// Refresh. Retry reloads currentUrl, which about:blank never overwrites.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html98862.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog errorDialog = builder.create();

					errorDialog.show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Passes only the failing URL on; the comparison with currentUrl filters out failures
			// of other resources.
			showRetryDialogOnError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The request variant can report any resource, so the currentUrl comparison matters
			// here too.
			showRetryDialogOnError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the render process dies, the view is destroyed and nulled, and returning true
			// tells the system the app handled it. Later calls such as refresh, Back,
			// onSaveInstanceState and onDestroy check for null.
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
			// Both shouldOverrideUrlLoading variants funnel into handleUrl.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and nothing loads.
			if ((url == null) || url.equals("")) {
				// Let link do nothing
				lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}
	}
}
