/*
 * Hosts one web page inside a WebView activity: onCreate configures the view, attaches a
 * NavigationClient and a ChromeClient, and loads a bundled asset page named by the launching
 * intent, saved WebView state, or a URL from string resources. NavigationClient decides for each
 * link whether the WebView loads it or another app handles it, recording the last attempted link
 * in lastUrl and the last started page in currentUrl, which the refresh item and the retry dialog
 * reuse. ChromeClient and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin
 * to carry a page's location prompt across a runtime permission request. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing, and the resumed flag keeps error dialogs from
 * appearing while the activity is paused.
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

public class Facebook53472 extends AndromoActivity {

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshMenuItem;
    int activityIndex = -1;
    /**
     * Last non-blank URL whose load started; refresh and Retry reload it, and
     * showRetryDialogOnError reacts only to errors for this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; checked before the retry dialog is built.
     */
    private boolean resumed;
    private int savedIndex = -1;
    /**
     * When true, handleUrl passes non-local links to another app instead of the WebView, and sms
     * links skip startExternalIntent and take that external path.
     */
    private boolean openLinksExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and in ChromeClient to grant or deny page
     * location prompts.
     */
    private boolean geolocationEnabled=false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled=true;
    /**
     * Set while a permission request or rationale dialog is pending; answered and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback =null;
    private String pendingGeoOrigin=null;

    // Calls a no-argument WebView method by reflection, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        // Lifecycle calls can arrive after onRenderProcessGone has destroyed the view and set it
        // to null.
        if(webView==null) {
            return;
        }

        try {
            // A missing method, or an exception thrown inside it, is swallowed so the lifecycle
            // callback carries on.
            WebView.class.getMethod(methodName).invoke(webView);
        }
        catch (NoSuchMethodException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }
    }

    // Returns false if the page path would step out of the activity's asset folder
    private static boolean isWithinAssetFolder(String pagePath) {
        // Decoding first means an encoded parent step such as %2E%2E becomes .. and is rejected.
        String decoded = Uri.decode(pagePath);

        // Splits on forward and back slashes; "/sub/../x.html" yields "", "sub", "..", "x.html"
        // and fails at the third segment, while a segment like "..." passes.
        for (String segment : decoded.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }

        return true;
    }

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
        return getString(R.string.Facebook53472_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates the decision to the shared helper, passing the fixed key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Looks up the content ad container in the webview_main layout, so setContentLayout must
        // have run first.
        AdLoader.loadAd(Facebook53472.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
    }

    /**
     * Routes WebView navigation: fixed schemes go to other apps, ordinary links load in place or
     * open externally depending on openLinksExternally, and load errors for the current page
     * become a retry prompt.
     */
    final class NavigationClient extends WebViewClient {

        /**
         * Most recent link handled, including links passed to other apps; an about:blank
         * navigation uses it to re-dispatch or reload the link that blanked the page.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading=false;

            if (refreshMenuItem != null) {
                // Collapsing the action view ends the loading indicator that startLoadingIndicator
                // expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Persists cookies after each page load through the sync manager created in onCreate.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Set before the indicator starts, so a menu created later in this load also shows it.
            pageLoading=true;
            startLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; the URL check in showRetryDialogOnError ignores failures of
            // resources other than the current page.
            showRetryDialogOnError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // Newer overload; the request URL is compared with currentUrl the same way as
            // failingUrl.
            showRetryDialogOnError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer crash as handled; the dead view is destroyed and
            // nulled, and later menu, key, save and destroy code checks webView for null before
            // using it.
            if(webView!=null) {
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

            // Passes the parsed request URI straight to handleUrl, same as the older overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are reported as handled, so the WebView does not try to load
            // them.
            if (url == null || url.equals("")) {
                lastUrl = url;

                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        private void showRetryDialogOnError(WebView view, String failingUrl) {
            // Errors for any URL other than the page last started are ignored, so a failing image
            // or script does not blank the page.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // Replaces the error page. onPageStarted does not record about:blank, so currentUrl
            // still holds the failed URL for Retry, and onPageFinished clears history so Back
            // skips the blank page.
            view.loadUrl("about:blank");

            // prompt user to retry
            if (!resumed || isFinishing()) {
                return;
            }

            // Built only when resumed is true and the activity is not finishing; the blank page
            // has already replaced the error either way.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook53472.this);
            dialogBuilder.setTitle("No Internet connection");
            dialogBuilder.setMessage("Please check your connection and try again.");
            dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Reads currentUrl at click time, so it retries the page last started, which
                    // is the failed one unless another load began meanwhile.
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

            dialogBuilder.create().show();
        }

        /**
         * Returns true when this code has dealt with the link and the WebView must not load it,
         * false to let the WebView load it. Checks run in order: app links, then fixed schemes,
         * then either the external path or the in-place path.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                boolean handled = IntentHelper.openAppLink(Facebook53472.this, uri);

                if (!handled) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, so lastUrl always reflects this link
                // afterwards.
                lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // Uses the dial action, which opens the dialer rather than placing a call; the URI
                // first passes through UriUtils.toDialUri and IntentFactory.prepareUri.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The intent is built from the scheme by IntentHelper; the result of
                // startExternalIntent is not used, and the link counts as handled either way.
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Each fixed scheme returns true even when no app accepts the intent, so the
                // WebView never loads it; the failure shows a scheme-specific toast instead.
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With external opening on, local URIs stay in the WebView; everything else is
            // converted by IntentFactory.toExternalUri and given to another app.
            if (Facebook53472.this.openLinksExternally) {
                Uri externalUri = null;

                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = uriString;

                        // Returning false lets the WebView load local content itself.
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    uriString = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    }
                    catch (ActivityNotFoundException e) {
                        // A missing handler shows a toast, but the link still counts as handled.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;

                    return true;
                }
                catch (Exception e) {
                    // Any other failure, including one from the conversion, shows a toast naming
                    // the local form, the converted URI if conversion finished, or the original
                    // URI.
                    String message;

                    if (UriUtils.isLocalUri(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri)));
                    }
                    else if (externalUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri));
                    }
                    else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                // Reached only after the catch, so lastUrl holds the converted string if
                // conversion succeeded and the original otherwise.
                lastUrl = uriString;

                return true;
            }
            else {
                // This exact asset URL loads in place without being recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }

                // A navigation to about:blank is cancelled: if lastUrl has one of the schemes sent
                // to other apps it is dispatched again, otherwise it is reloaded in the WebView.
                // For example a lastUrl of "tel:123" reopens the dialer, while an https lastUrl is
                // reloaded.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = lastUri != null ? lastUri.getScheme() : null;

                    boolean lastUrlCausedPageBlank = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);

                    if (lastUrlCausedPageBlank) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Ordinary links are recorded and left to the WebView.
                lastUrl = uriString;

                return false;
            }
        }

        /**
         * Records the link before trying, so it is kept even when no app can handle it; returns
         * false after showing the toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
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
         * Catches any exception from startActivity, not only a missing handler; a message resource
         * of zero suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }
    }

    /**
     * Answers storage quota requests and location prompts raised by pages.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota; the
            // current and total figures are not used.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once. When on, the prompt is granted
            // at once only if both fine and coarse permissions are held; otherwise the system
            // request, possibly after a rationale dialog, completes it in
            // onRequestPermissionsResult. The final false means the WebView does not remember the
            // answer.
            if(geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(Facebook53472.this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Facebook53472.this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
                    // Stored before any dialog, so the listeners and onRequestPermissionsResult
                    // answer the same prompt.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook53472.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook53472.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Returns without denying; the stored callback is answered
                                        // when the permission result arrives.
                                        ActivityCompat.requestPermissions(Facebook53472.this,locationPermissions,1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page without a system
                                        // request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin,false,false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false,false);
                            }
                        };
                        new AlertDialog.Builder(Facebook53472.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Facebook53472.this,locationPermissions,1);
                }
                else {
                    // Permissions already held: allow, without the WebView retaining the decision.
                    callback.invoke(origin,true,false);
                }
            }
            else {
                callback.invoke(origin,false,false);
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu sets refreshMenuItem; that method calls this itself
     * if a load is already running.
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

        setActivityTitle(R.string.Facebook53472_activity_title);

        // Must precede onPageFinished, onPause and onResume, which all call getInstance on the
        // sync manager.
        CookieSyncManager.createInstance(this);

        // Clients are attached before any load below, so the first page's callbacks reach them.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go in the app's private databases folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure content load inside secure pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            // setPluginState is available SDK 8+
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with the reported MIME type,
        // falling back to opening the URL through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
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

        // Start page precedence: an asset path from the launching intent that passes
        // isWithinAssetFolder, then saved WebView state, then the URL resource.
        String startPage = null;
        Intent intent = getIntent();

        if (intent != null) {
            startPage = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
        }

        if (startPage == null || startPage.equals("") || !isWithinAssetFolder(startPage)) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Facebook53472_webview_content));
            }
        }
        else {
            // The path is appended directly after the folder name, so a start page must carry its
            // own leading slash, as in "/index.html".
            startPage = "file:///android_asset/" + "Facebook53472" + startPage;
            webView.loadUrl(startPage);
        }

        AdLoader.loadAd(Facebook53472.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse its action view as the loading
        // indicator.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Skipped when the renderer crash handler has already destroyed the view.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles it only when there is none or
        // the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                if (webView != null) {
                    // Reloading by URL also leaves the about:blank error page; reload is used only
                    // before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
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

        // resumed false stops retry dialogs while paused.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a location prompt is pending; other results go to the
        // superclass.
        if(requestCode==1 && pendingGeoCallback !=null && pendingGeoOrigin!=null) {
            boolean haveAllPermissions = false;

            // Grants only if every result is granted, so GRANTED then DENIED ends false, and an
            // empty result array also counts as denied.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        haveAllPermissions = true;
                    }
                    else {
                        haveAllPermissions = false;

                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin,haveAllPermissions,false);
            // Cleared so a later result cannot answer the same prompt twice.
            pendingGeoCallback =null;
            pendingGeoOrigin=null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This saved state is what onCreate restores when no start page is passed in.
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

}
