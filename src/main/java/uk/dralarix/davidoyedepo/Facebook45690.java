/*
 * Hosts a full-screen WebView that shows either an asset page named by an intent extra, restored
 * state, or a configured start URL. Link taps pass through PageWebViewClient.handleUrl, which
 * hands phone, SMS, mail, map, store, video and app-link URLs to other apps as intents and lets
 * ordinary URLs load in place. currentUrl (the latest real page) is shared by the retry dialog and
 * the refresh menu item, while pageLoading and refreshMenuItem together drive the loading
 * indicator. Geolocation prompts park their callback in pendingGeoCallback and pendingGeoOrigin
 * until a permission request with code 1 is answered in onRequestPermissionsResult.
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

public class Facebook45690 extends AndromoActivity {
    /**
     * Both location permissions are always requested together, and the prompt is granted only when
     * every returned result is granted.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null; page callbacks can
     * arrive before the menu exists.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    int activityIndex = -1;
    /**
     * URL of the most recent page start other than about:blank; stays null until the first page
     * starts.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;
    private int savedIndex = -1;
    /**
     * The external branch of handleUrl runs only while this is true.
     */
    private boolean openLinksExternally = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set when the user must be asked for permission, and cleared by onRequestPermissionsResult
     * after the callback is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Tracks page loading for the indicator and the retry dialog, and decides which URLs the
     * WebView may load itself.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL passed on by handleUrl or an intent helper; a later about:blank navigation
         * replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the indicator started in onPageStarted and syncs cookies so the session
            // survives restarts.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // showRetryDialogOnError loads about:blank over a failed page; clearing history here
            // leaves onKeyDown nothing to go back to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page that retry and refresh
            // reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startLoadingIndicator();
        }

        /**
         * Reacts only when the failing URL is the current page, so an image that fails at another
         * URL while currentUrl is the page itself returns here untouched.
         */
        private void showRetryDialogOnError(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl))
                return;

            // Replaces the WebView's own error page before any dialog; the page stays blank even
            // when the dialog is skipped, and refresh can still reload currentUrl.
            view.loadUrl("about:blank");

            if (!resumed || isFinishing())
                return;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook45690.this);
            dialogBuilder.setTitle("No Internet connection");
            dialogBuilder.setMessage("Please check your connection and try again.");
            dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // currentUrl still names the failed page, because onPageStarted did not
                    // overwrite it with about:blank.
                    if (currentUrl != null)
                        view.loadUrl(currentUrl);
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.create().show();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into the same check; the newer one passes the request
            // URL as a string so the comparison with currentUrl works alike.
            showRetryDialogOnError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showRetryDialogOnError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer crash as handled; nulling webView makes
            // onDestroy, onKeyDown, refresh and invokeWebViewMethod skip it.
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
            // A null or empty URL is consumed so the WebView loads nothing.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the URL was consumed by the app and false to let the WebView load it;
         * checks run in order: app links, scheme intents, external mode, then special pages.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            String externalUrl = null;

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Facebook45690.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            if ("tel".equals(scheme)) {
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When openLinksExternally is set, sms links skip this and go to the generic external
            // block below.
            if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode only local URIs stay in the WebView; everything else is converted
            // and opened by another app.
            if (openLinksExternally) {
                // Try and process the URI as an intent and open it
                Uri externalUri = null;
                try {
                    // Let the WebView load it
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e) {
                    if (UriUtils.isLocalUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                }
            }

            // This asset URL loads in place and, unlike other loads, does not update lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString))
                return false;

            // If lastUrl has one of the intent-handled schemes below, it is passed back through
            // handleUrl, which can start its intent again; an https lastUrl is simply loaded into
            // the WebView instead.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // Check whether the previous URL was one handed off to another app
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = lastUri != null ? lastUri.getScheme() : null;
                boolean lastUrlCausedPageBlank = 
                        "andromo".equals(lastScheme) || 
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme);

                if (lastUrlCausedPageBlank)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }

            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = uriString;
            return false;
        }

        private boolean startExternalIntent(Uri uri, String scheme) {
            // lastUrl is set before the launch attempt, so about:blank recovery sees it even when
            // no app handles it; handleUrl ignores the false result.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * handleUrl ignores the result and consumes the URL either way. An errorMessageRes of 0
         * suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
            // Recorded before the attempt for the same about:blank recovery.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0)
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If we have disabled geolocation then report "not allowed"
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If the permission is already granted then allow it
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook45690.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Facebook45690.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Request the permissions directly unless a rationale should be shown first
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook45690.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(Facebook45690.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                // Request code 1 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Facebook45690.this, locationPermissions, 1);
                return;
            }

            // Show a prompt to explain the situation
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK goes on to the system request, whose answer arrives in
                    // onRequestPermissionsResult; Cancel and dismissing the dialog deny straight
                    // away.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Facebook45690.this, locationPermissions, 1);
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

            new AlertDialog.Builder(Facebook45690.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create().show();
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup or call failures
     * are swallowed, so the lifecycle calls do nothing where the method is unavailable.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null)
            return;

        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException e) {
            // Just eat it
        }
        catch (IllegalAccessException e) {
            // Just eat it
        }
        catch (InvocationTargetException e) {
            // Just eat it
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook45690_activity_title);
    }

    // should the ads be shown?
    @Override
    protected final boolean shouldShowAds() {
        // The decision rests entirely on the shared activityHelper.
        return activityHelper.isEnabled(this, "none");
    }

    // layout contents
    @Override
    protected final void setContentLayout() {
        // This layout must provide webView1 and contentAdLayout, which onCreate and loadAds look
        // up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The content ad is loaded after the base class has loaded its own ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
    }

    /**
     * Expands the refresh action view; onPageFinished collapses it again.
     */
    protected final void startLoadingIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public void onBackPressed() {
        // The web history back step is handled in onKeyDown, so this only runs when the WebView
        // cannot go back.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity title
        setActivityTitle(R.string.Facebook45690_activity_title);

        // The instance must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        // Setup WebView
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());

        // Allow geolocation
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // 8+
        if (Build.VERSION.SDK_INT > 7) {
            // Applies on API 8 and up.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom works by pinch only, since the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // attach the download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page priority: intent extra, then saved state, then the string resource. An extra
        // of /page.html is appended to the asset prefix below.
        String startPage = "";

        // if there is a custom location coming from an intent then use it to override other URLs
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the next check treats like
            // empty.
            startPage = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
        }

        // Load content
        if (startPage != null && !startPage.equals("")) {
            startPage = "file:///android_asset/Facebook45690" + startPage;
            webView.loadUrl(startPage);
        } else {
            // Restored state is used only when no extra overrides it.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook45690_webview_content));
            }
        }

        // load the ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse it.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has started loading, so the refresh item is hidden to
        // match pageLoading.
        if (pageLoading)
            startLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed before super so the view is released while the activity still exists.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl rather than reloading replaces the blank page left by an
                // error with the failed page; reload is used only before any page has started.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, which onResume starts again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With this false, showRetryDialogOnError shows no dialog until onResume.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results arriving with no pending prompt, go to the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If all permissions were granted use the callback with "true"
        if (grantResults.length > 0) {
            boolean haveAllPermissions = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    haveAllPermissions = false;
                    break;
                }
            }

            if (haveAllPermissions) {
                pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                return;
            }
        }

        // Otherwise, always report back "not allowed"
        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse: WebView, cookie sync, then the flag that allows dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is what onCreate restores when no start page extra is given.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
