/*
 * Hosts a website screen inside a WebView. onCreate sets up a chrome client, a navigation client
 * and a download listener, then loads one of three things: an asset page named by the launching
 * intent, the saved WebView state, or a URL from string resources. Every navigation passes through
 * handleUrl, which sends tel, sms, mailto, geo, market, vnd.youtube and app-link URIs to other
 * apps through intents. When openLinksExternally is set, it also sends out every non-local URL.
 * onPageStarted and onPageFinished keep currentUrl and pageLoading in step with the refresh menu
 * item, which doubles as the loading indicator.
 */
package uk.dralarix.davidoyedepo;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

import java.lang.reflect.InvocationTargetException;

public class Facebook45140 extends AndromoActivity {
    /**
     * Static, so all instances share it; here it only decides whether ads are shown.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    /**
     * Holds the last non-blank URL whose load started; refresh and the retry dialog reload it, and
     * showRetryDialogOnError ignores errors for any other URL.
     */
    private String currentUrl;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private int savedIndex = -1;
    int activityIndex = -1;
    /**
     * When true, handleUrl skips its sms branch and sends every non-local URI to an external app
     * instead of loading it.
     */
    private boolean openLinksExternally = false;
    private boolean pageLoading = false;
    /**
     * Nothing shown sets this to true, so geolocation prompts are declined and the WebView setting
     * in onCreate is skipped.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the prompt's callback and origin between onGeolocationPermissionsShowPrompt and the
     * permission result or dialog answer.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True only between onResume and onPause; the retry dialog is shown only while it is set.
     */
    private boolean resumed;

    // Calls a no-argument WebView method by reflection, ignoring it where unavailable
    private void invokeWebViewMethod(String methodName) {
        // webView can be null after onRenderProcessGone has destroyed it.
        if ( webView != null ) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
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
        return getString(R.string.Facebook45140_activity_title);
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
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
    }
    
    /**
     * Expanding the refresh item's action view is what shows loading. Before the menu exists this
     * does nothing, so onCreateOptionsMenu calls it again if a load is already running.
     */
    protected final void startLoadingIndicator() {
        if ( this.refreshMenuItem!= null ) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    final class CustomWebChromeClient extends WebChromeClient {
        private CustomWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time a database outgrows its quota, e.g. an
            // estimate of 1,048,576 bytes yields a quota of 2,097,152.
            quotaUpdater.updateQuota(estimatedDatabaseSize*2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // invoke(origin, allow, retain) with retain false, so the answer is not remembered and
            // the next request prompts again.
            if ( !geolocationEnabled ) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions are needed; if either is missing the code falls through to a
            // request.
            if ( android.support.v4.content.ContextCompat.checkSelfPermission(Facebook45140.this, "android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook45140.this, "android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED ) {
                callback.invoke(origin, true, false);
                return;
            }

            // Parked so the permission result or the dialog buttons can answer the WebView later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // If the system says a rationale is due, a dialog explains it first. OK requests the
            // permissions, while Cancel or dismissing denies the origin at once.
            if (
                    ActivityCompat.shouldShowRequestPermissionRationale(Facebook45140.this, "android.permission.ACCESS_FINE_LOCATION") ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Facebook45140.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                String message = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook45140.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Facebook45140.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(dialogCancelListener)
                        .create().show();
            } else {
                // The answer arrives in onRequestPermissionsResult under request code 1.
                ActivityCompat.requestPermissions(Facebook45140.this, locationPermissions, 1);
            }
        }
    }
    
    final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL handed off or loaded; the about:blank branch of handleUrl uses it to replay an
         * external link or reload the page.
         */
        String lastUrl = "";

        private CustomWebViewClient() {
        }

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so a failed image or
         * script does not blank the page.
         */
        private void showRetryDialogOnError(final WebView view, final String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }
            // Blanking the page hides the WebView's own error page. onPageStarted does not copy
            // about:blank into currentUrl, so Retry still targets the failed page.
            view.loadUrl("about:blank");
            // A dialog cannot be shown on a paused or finishing activity, so in that case the page
            // is only blanked.
            if (resumed && !Facebook45140.this.isFinishing()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook45140.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // currentUrl is read when the button is pressed, not when the dialog was
                        // built.
                        if ( currentUrl == null ) {
                            return;
                        }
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
        }
        
        /**
         * lastUrl is recorded before the attempt, so it is set even when no app can take the
         * intent. Any exception becomes a toast and a false result.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                android.widget.Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself because it was handed off or
         * replaced, and false to let it load. The checks run in order, so an app link wins over
         * every scheme test.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            Uri externalUri = null;

            // App links count as handled whether or not they opened; a failure only adds a toast.
            if ( UriUtils.isAppLink(uri) ) {
                if (!IntentHelper.openAppLink(Facebook45140.this, uri)) {
                    android.widget.Toast.makeText(getApplicationContext(), Facebook45140.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), android.widget.Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ( "tel".equals(scheme) ) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            
            // With external links on, sms and smsto skip this branch and reach the
            // openLinksExternally block instead.
            if ( !openLinksExternally && (
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) ) {
                // The result is ignored; a failure has already shown its toast, and the link
                // counts as handled either way.
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
                    
            if ( "mailto".equals(scheme) ) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            
            if ( "geo".equals(scheme) ) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            
            if ( "market".equals(scheme) ) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ( "vnd.youtube".equals(scheme) ) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
                    
            if ( openLinksExternally ) {
                try {
                    // With external schemes on, local (file:) URIs still load in the WebView, and every
                    // other URI is sent to an external app.
                    if ( UriUtils.isLocalUri(uri) ) {
                        lastUrl = uriString;
                        return false;
                    }
                    
                    // externalUri is assigned before openUrl, so in the catch a null externalUri
                    // means toExternalUri itself threw.
                    externalUri = IntentFactory.toExternalUri(uri);
                    uriString = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException e) {
                        android.widget.Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;
                    return true;
                } catch (Exception e) {
                    // Every failure path except one local URI returns true, so the WebView never
                    // tries to load a URI it cannot handle.
                    if ( UriUtils.isLocalUri(uri) ) {
                        android.widget.Toast.makeText(getApplicationContext(), Facebook45140.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), android.widget.Toast.LENGTH_SHORT).show();
                    } else if ( externalUri!=null ) {
                        android.widget.Toast.makeText(getApplicationContext(), Facebook45140.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), android.widget.Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    } else {
                        android.widget.Toast.makeText(getApplicationContext(), Facebook45140.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), android.widget.Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uri.toString();
                    return true;
                }
            }
            
            // This exact asset URL is always left to the WebView.
            if ( "file:///android_asset/webkit/".equals(uriString) ) {
                return false;
            }
            
            if ( "about:blank".equalsIgnoreCase(uriString) ) {
                // Hand a previous external link back to the handler, otherwise reload the last page
                Uri lastUri = Uri.parse(lastUrl);
                // Example: after a tel link, lastUrl holds a tel URI. If the page then goes blank,
                // that URI is handed back to handleUrl and re-dispatched to the dialer.
                boolean lastUrlCausedPageBlank = false;
                if ( lastUri!=null ) {
                    String lastScheme = lastUri.getScheme();
                    lastUrlCausedPageBlank = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if ( lastUrlCausedPageBlank ) { 
                    // lastUri's scheme is one of those listed and never about:blank, so this
                    // recursion stops after one level.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // An ordinary page: record it and let the WebView load it.
            lastUrl = uri.toString();
            return false;
        }
        
        /**
         * Records lastUrl before trying, like startExternalIntent. An errorMessageRes of 0
         * suppresses the toast, though every caller here passes a real message.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if ( errorMessageRes!=0 ) {
                    android.widget.Toast.makeText(getApplicationContext(), errorMessageRes, android.widget.Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, so a menu created later does not restart the indicator.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes the WebView's cookies to storage after each page.
            CookieSyncManager.getInstance().sync();
            
            if ( url.equals("about:blank") ) {
                // Clearing history on the blank error page leaves no entry for onKeyDown's goBack,
                // so the back key leaves the activity instead of returning to the failed load.
                view.clearHistory();
            }
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the retry dialog and refresh still target the real page.
            if ( !url.equals("about:blank") ) {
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
        @android.annotation.TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            String failingUrl = request.getUrl().toString();
            showRetryDialogOnError(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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
        @android.annotation.TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;
            
            // A null or empty URL is swallowed as handled and stored as lastUrl without being
            // loaded.
            if ( url == null || url.equals("") ) {
                lastUrl = url;
                return true;
            }
            
            uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }

    /**
     * Downloads try a VIEW intent carrying the server's MIME type first. If no app claims that
     * type, the plain URL is opened instead.
     */
    class CustomClient implements DownloadListener {
        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                IntentHelper.openUrl(webView.getContext(), url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook45140_activity_title);

        Intent intent = getIntent();
        String startPage;

        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance(), which needs an existing instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(uk.dralarix.davidoyedepo.R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());

        if ( geolocationEnabled ) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());
        // Pages run JavaScript and may open windows without a user gesture; database and DOM
        // storage stay on so site data persists.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookie settings exist only from Lollipop on.
        if ( android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT>7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom enables pinch zoom, while hiding the display controls keeps the on-screen
        // buttons away.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new CustomClient());

        startPage = "";
        // An extra naming a page inside the bundled assets overrides both the saved state and the
        // default URL.
        if ( intent != null ) {
            startPage = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
        }
        if ( startPage != null && !startPage.equals("")) {
            // The extra is appended straight after the asset folder name, so for example
            // "/page.html" must carry its own leading slash.
            startPage = "file:///android_asset/Facebook45140"+startPage;
            webView.loadUrl(startPage);
        } else {
            // Saved WebView history is restored only on recreation without an extra; a fresh start
            // loads the URL from string resources.
            if ( savedInstanceState!=null ) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook45140_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        
        // Captured here because the page-load callbacks drive the loading indicator through this
        // item.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // A page may have started loading before the menu existed, so the indicator is started
        // late.
        if ( pageLoading ) {
            startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // webView is already null if the render process died and it was destroyed there.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when nothing is left.
        if ( keyCode==KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack() ) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId()!=R.id.refresh ) {
            return super.onOptionsItemSelected(item);
        }

        if ( webView != null ) {
            // Loading currentUrl rather than reloading means that after an error, when the WebView
            // shows about:blank, refresh returns to the failed page.
            if ( currentUrl!=null ) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed stops showRetryDialogOnError from opening a dialog while the activity
        // is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a prompt that is still pending; other request codes go to the superclass.
        if ( requestCode==1 && pendingGeoCallback!=null && pendingGeoOrigin!=null ) {
            boolean haveAllPermissions = false;
            // An empty result, as from a cancelled request, counts as denied; otherwise every
            // permission must be granted.
            if ( grantResults.length>0 ) {
                haveAllPermissions = true;
                for ( int grantResult : grantResults ) {
                    if ( grantResult!=PackageManager.PERMISSION_GRANTED ) {
                        haveAllPermissions = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, haveAllPermissions, false);
            // Cleared so a later result cannot answer the same prompt twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Restarts cookie syncing stopped in onPause and re-enables the retry dialog.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( webView!=null ) {
            // The saved history is what onCreate passes to restoreState when the activity is
            // recreated without a page extra.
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
