/*
 * Displays HTML pages in a WebView and decides, link by link, whether each navigation loads in
 * place or is handed to another app. onCreate configures the WebView, attaches ChromeClient for
 * storage quota and location prompts and PageClient for navigation, page and error events, then
 * loads a page chosen from the launching intent, saved state or a string resource. PageClient and
 * the activity share currentUrl, pageLoading and refreshMenuItem: page start and finish events
 * expand and collapse the refresh item, and both the refresh action and the retry dialog reload
 * currentUrl. A location request keeps its callback and origin in two fields until
 * onRequestPermissionsResult answers it for request code 1. The lifecycle methods pause and resume
 * the WebView and cookie syncing and track whether the activity is in the foreground.
 */
package uk.dralarix.davidoyedepo;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html27380 extends AndromoActivity {
    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so later methods check it
     * before use.
     */
    WebView webView;
    int activityIndex = -1;
    private int savedIndex = -1;
    /**
     * Requested together under request code 1; the page is allowed only when every requested
     * permission comes back granted.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * When true, ordinary links and also sms/smsto links take the external-app branch of
     * handleUrl. It is not changed in this class, so links load in this WebView.
     */
    private boolean openLinksExternally = false;
    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * indicator for a load already running.
     */
    private boolean pageLoading = false;
    /**
     * False here, so onCreate leaves WebView geolocation off and ChromeClient refuses every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Address of the last page that started loading, other than about:blank; it is the target of
     * refresh and retry and the filter for error dialogs.
     */
    private String currentUrl;
    MenuItem refreshMenuItem;
    /**
     * Stored while a system permission request or rationale dialog is pending; only
     * onRequestPermissionsResult clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long quota, long estimatedDatabaseSize,
                                                  long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota; the
            // quota and totalQuota arguments are not consulted.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html27380.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat
                        .checkSelfPermission(Html27380.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the decision is not retained, so the page's
                    // next location request raises this prompt again.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept because the permission result arrives asynchronously in
                    // onRequestPermissionsResult, which must answer this page's request.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // With no rationale to show, the system request is made directly; otherwise
                    // the rationale dialog comes first and its OK button makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html27380.this, "android.permission.ACCESS_FINE_LOCATION")
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html27380.this, "android.permission.ACCESS_COARSE_LOCATION")) {

                        ActivityCompat.requestPermissions(Html27380.this, Html27380.locationPermissions, 1);

                    } else {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Both buttons share this listener.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Only starts the request; the page is answered later in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html27380.this, locationPermissions, 1);
                                        break;
                                }


                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, such as with Back, is
                                // treated as a refusal.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);

                            }
                        };

                        new AlertDialog.Builder(Html27380.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }

                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last address this client handled, including links sent to other apps; starts as "" and
         * is consulted when about:blank is reached.
         */
        String lastUrl = "";

        private void showRetryDialogOnError(final WebView view, final String failingUrl) {
            // Only a failure of the page being shown raises the dialog. For example, if currentUrl
            // is a page and one of its images fails, the differing URL returns here and nothing
            // changes.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // The blank page replaces the browser's error page. Because onPageStarted skips
            // about:blank, currentUrl keeps the failed address for Retry, and onPageFinished
            // clears history on blank.
            view.loadUrl("about:blank");
            // A dialog needs a foreground activity that is not finishing; otherwise the page is
            // simply left blank.
            if (resumed && !isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Html27380.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }
        }

        /**
         * Records the address before launching so a later about:blank can re-handle it. Returns
         * true when an activity started and false when launching threw; an errorMessageRes of 0
         * suppresses the toast. handleUrl ignores the result and consumes the event either way.
         */
        private boolean startIntentWithFallback(final String action, final Uri uri, final int errorMessageRes) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                // Consume the event
                return true;
            } catch (final Exception e) {
                // Display an error toast
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same pattern as startIntentWithFallback, but the intent comes from
         * IntentHelper.createIntent for the given scheme and the failure toast is fixed.
         */
        private boolean startExternalIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();

            // Open the URI in the appropriate app
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                // Consume the event
                return true;
            } catch (final Exception e) {
                // Display an error toast
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the address itself, because it went
         * elsewhere or was reissued, and false to let the WebView load it. Schemes are tested in a
         * fixed order with case-sensitive literal comparisons, which also cope with a null scheme;
         * the first match wins.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Handle internal (andromo:) links

            if (UriUtils.isAppLink(uri)) {
                // Open the screen it names and suppress this event
                if (!IntentHelper.openAppLink(Html27380.this, uri)) {
                    // Warn the user that we cannot open it for him
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded whether or not the screen opened.
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Open in Phone Dialer and exit event
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                // Consumed even when no dialer exists; the fallback toast has already reported it.
                return true;

            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open in SMS client and exit event
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                // With openLinksExternally true, sms and smsto links skip this case and reach the
                // external branch instead.
                return true;

            } else if ("mailto".equals(scheme)) {
                // Open in email client and exit event
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                // Open in maps app and exit event
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                // Open in market app and exit event
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                // Open in YouTube app and exit event
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (openLinksExternally) {
                // Load URL directly in an external app
                String launchUrl = null;
                Uri launchUri = null;
                // launchUri is assigned before the browser launch. A non-null value in the catch
                // block means the failure happened after resolving, so the resolved address is
                // what gets reported and remembered.
                try {

                    // Ignore file system links
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        // Local addresses stay in this WebView even when links open externally.
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);
                    launchUrl = launchUri.toString();
                    try {
                        // A missing handler is reported here and still consumed below, so the
                        // WebView never loads an address meant for another app.
                        IntentHelper.openUrl(view.getContext(), launchUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = launchUrl;
                    return true;
                } catch (Exception e) {
                    // Any other failure is reported with the best address available: the formatted
                    // local address, the resolved address, or the original one; every case returns
                    // true.
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = launchUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    // Resolving failed, so the original address is the one remembered.
                    lastUrl = url;
                    return true;
                }

            } else {
                // Try to load it directly in this WebView

                // Ignore special file system link
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Passed through without updating lastUrl.
                    return false;
                }

                // Check special "no URL" pages
                if ("about:blank".equalsIgnoreCase(url)) {

                    // Get last URI
                    Uri lastUri = Uri.parse(lastUrl);
                    // When about:blank follows a link of a scheme handled above, that link is
                    // re-handled; otherwise lastUrl is reloaded. For example, lastUrl "mailto:..."
                    // starts the email intent again, while lastUrl of an asset page reloads that
                    // page.
                    boolean lastUrlCausedPageBlank = false;
                    if (lastUri != null) {
                        // Get last scheme
                        final String lastScheme = lastUri.getScheme();

                        // Handle only Android schemes
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            // These schemes are the ones the branches above send to other apps,
                            // whose hand-off can leave a blank page behind.
                            lastUrlCausedPageBlank = true;
                        }
                    }
                    if (lastUrlCausedPageBlank) {
                        // Try to handle last link internally
                        handleUrl(view, lastUri);
                    } else {
                        // Reload the last URL
                        view.loadUrl(lastUrl);
                    }
                    // The blank page itself is never loaded through this path.
                    return true;
                }

                // Continue as normal
                lastUrl = url;
                // Remembered so a later about:blank can reload this page.
                return false;
            }
        }
        // End of method handleUrl

        public final WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            // Pass-through
            return super.shouldInterceptRequest(view, url);
        }


        public final void onLoadResource(WebView view, String url) {
        }
        // End of method onLoadResource

        public final void onPageFinished(final WebView view, String url) {
            // Cleared first so a menu created after the load ends does not show the indicator.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes this page's cookies to persistent storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the whole back history, so after an error page Back no longer steps onto
                // the placeholder; onKeyDown then finds nothing to go back to and leaves it to the
                // base activity.
                view.clearHistory();
            }
        }
        // End of method onPageFinished

        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry keep targeting the last real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // The refresh item shows its loading indicator for the whole load. onCreateOptionsMenu
            // repeats this when the menu is built after a load has begun.
            startLoadingIndicator();
        }
        // End of method onPageStarted

        public final void onReceivedError(final WebView view, final int errorCode, final String description,
                                          final String failingUrl) {
            // Older callback, given only the failing address; handled the same way as the
            // request-based overload.
            showRetryDialogOnError(view, failingUrl);
        }
        // End of method onReceivedError

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback can also report subresource failures; the currentUrl check in
            // showRetryDialogOnError limits the dialog to the page itself.
            showRetryDialogOnError(view, request.getUrl().toString());
        }

        /**
         * After its render process is gone the WebView cannot be used again; nulling the field
         * makes the null checks elsewhere skip it, and returning true keeps the app process
         * running.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy this WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Report the crash as handled
            return true;
        }
        // End of method onRenderProcessGone

        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty addresses are swallowed, and lastUrl takes that null or empty value.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                // Parsed once so both overloads share the logic in handleUrl.
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; the request already carries a parsed Uri.
            return handleUrl(view, request.getUrl());
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; nothing happens when
     * webView is null, and a missing method or a failing call is ignored. onPause and onResume use
     * it for the WebView's own pause and resume.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (final NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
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
        return getString(R.string.Html27380_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this,
                "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    public final void loadAds() {
        super.loadAds();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item; onPageFinished collapses
     * it again.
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

    /**
     * Called when the activity is first created.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        setActivityTitle(R.string.Html27380_activity_title);

        // Prepare for sync
        CookieSyncManager.createInstance(this);

        // Find web view
        webView = (WebView) findViewById(R.id.webView1);

        // Set custom chrome client
        webView.setWebChromeClient(new ChromeClient());

        // Only when enabled does the WebView expose location to pages; ChromeClient still checks
        // the flag and the runtime permissions.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Adjust settings
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage path inside the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies on Lollipop and later
        final int SDK_VERSION = Build.VERSION.SDK_INT;
        // Mixed content and third-party cookies are configured only on API 21 and later, and the
        // cookie setting applies to this WebView only.
        if (SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (SDK_VERSION > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true the page can be pinch-zoomed with no on-screen zoom buttons, is
        // laid out on a wide viewport and starts zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads
        webView.setDownloadListener(new DownloadListener() {

            // Downloads are offered to an app that views the given MIME type; without one, the
            // address is opened with IntentHelper.openUrl.
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // Try to open it in the browser instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        final Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // like an empty string.
            url = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
        }
        if ((url != null) && !url.equals("")) {
            url = "file:///android_asset/Html27380" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore state
            webView.restoreState(savedInstanceState);
        } else {
            // Load content
            webView.loadUrl(getString(R.string.Html27380_webview_content));
        }
    }
    // End of onCreate method

    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored for the loading indicator; it stays null until the menu is created.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }
    // End of method onCreateOptionsMenu

    public void onDestroy() {
        // The WebView may already have been destroyed and nulled by onRenderProcessGone.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    // End of method onDestroy

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Handle the Back event
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Go back in view history
            webView.goBack();
            // Back is consumed while the WebView has history; otherwise the base activity handles
            // it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    // End of method onKeyDown

    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Reloading currentUrl instead of calling reload() refetches the failed page after an
        // error left about:blank loaded; reload() is used only before any page has started.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    // End of method onOptionsItemSelected

    public void onPause() {
        super.onPause();

        // Pause the WebView
        invokeWebViewMethod("onPause");

        // Stop auto-sync while process dormant
        CookieSyncManager.getInstance().stopSync();

        // Mark state
        resumed = false;
    }
    // End of method onPause

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Results for other request codes, or with no location prompt waiting, go to the base
        // activity.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Allowed only if every requested permission was granted
            boolean allowed = false;
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The page is answered once and the pending pair cleared, so a repeated result for
            // code 1 falls through to the base activity.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    public void onResume() {
        super.onResume();

        // Resume the WebView
        invokeWebViewMethod("onResume");

        // Ensure auto-sync
        CookieSyncManager.getInstance().startSync();

        // Mark state
        resumed = true;
    }
    // End of method onResume

    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state in WebView
        if (webView != null) {
            // Saves the WebView's history into the bundle; onCreate restores it only when no page
            // extra is present in the intent.
            webView.saveState(outState);
        }
    }
    // End of method onSaveInstanceState

    public void onStart() {
        super.onStart();
    }
    // End of method onStart

    public void onStop() {
        super.onStop();
    }
}
