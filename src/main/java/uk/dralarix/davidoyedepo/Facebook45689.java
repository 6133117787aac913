/*
 * Hosts a single WebView screen and keeps it in step with the activity lifecycle. On creation it
 * loads one of three things: a bundled asset page named by an intent extra, a saved WebView state,
 * or a URL from a string resource. WebClient decides for each navigation whether a URI stays in
 * the WebView or goes to another app, recording the last handled address in lastUrl and the last
 * real page in currentUrl. A load error on the current page blanks the view and offers a retry
 * dialog. ChromeClient answers geolocation prompts, parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult completes it. The
 * refresh menu item doubles as a loading indicator, expanded while pageLoading is set and
 * collapsed when a page finishes.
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

public class Facebook45689 extends AndromoActivity
{
    WebView webView;
    int activityIndex = -1;
    private int savedIndex = -1;
    MenuItem refreshMenuItem;
    /**
     * Address of the last page started in the WebView, excluding about:blank. Refresh and the
     * retry dialog read it, so it still holds a failed page after the view has been blanked.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only built while it is set.
     */
    private boolean resumed;
    /**
     * When true, handleUrl hands non-local URIs to another app instead of loading them here. It is
     * initialised false and not assigned anywhere in this class.
     */
    private boolean openLinksExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. It lets onCreateOptionsMenu show the
     * indicator when the menu is built while a load is already running.
     */
    private boolean pageLoading = false;
    /**
     * Initialised false and not assigned in this class. While it is false, onCreate leaves WebView
     * geolocation off and ChromeClient denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * WebView callback waiting for a runtime-permission answer. It is set together with
     * pendingGeoOrigin and cleared together with it once onRequestPermissionsResult has answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Matched in onRequestPermissionsResult; results for any other code go to the superclass.
     */
    final private static int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Fine and coarse location are requested together, and a prompt is allowed only when every
     * returned result is granted.
     */
    private static String locationPermissions[] = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * webView is null, for example after onRenderProcessGone. If the method is not found, cannot
     * be accessed or throws, the call is skipped without error.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {}
            catch (IllegalAccessException ignored) {}
            catch (InvocationTargetException ignored) {}
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Website";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Facebook45689_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Adds the content-position ad to contentAdLayout after the superclass ads; onCreate also
     * requests the same placement directly.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
    }

    /**
     * Expanding the refresh item's action view shows it as the loading indicator. Before the menu
     * exists this does nothing, and onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void startLoadingIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook45689_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Only turns the WebView setting on; ChromeClient checks the same flag again before
        // answering any prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path inside the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are only called on Lollipop (API
        // 21) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        // Overview mode and wide viewport follow the same flag, so pages are laid out wide and
        // scaled to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not fetched by the WebView. The URL and its reported MIME type go to a
        // viewing app, and if no app matches, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(
                    final String url,
                    final String userAgent,
                    final String contentDisposition,
                    final String mimeType,
                    final long contentLength)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        } );

        // Start page priority: a non-empty NAVIGATION_PAGE extra, then saved state, then the
        // default URL resource. getStringExtra may return null, which is why the null check comes
        // before equals.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            startPage = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals(""))
        {
            String urlPath = "file:///android_asset/Facebook45689" + startPage;
            webView.loadUrl(urlPath);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Facebook45689_webview_content));

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept in a field so the WebClient callbacks can expand and collapse it as pages load.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before the superclass runs. The null check covers the case
        // where onRenderProcessGone has already destroyed it.
        if (webView != null)
        {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first, and falls through to the activity's default
        // only when there is nothing to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            if (webView != null)
            {
                // Loads currentUrl rather than calling reload. After an error the view shows
                // about:blank, and reload would only reload that blank page.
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
    public void onPause()
    {
        super.onPause();
        // Forwards the lifecycle event to the WebView and stops cookie syncing. Clearing resumed
        // stops a retry dialog from being built while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_CODE:
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    boolean haveAllPermissions = true;
                    // An empty result array counts as denied, and a single denial denies the whole
                    // request. For example, [GRANTED, DENIED] gives false.
                    if (grantResults.length > 0)
                    {
                        for (int grantResult : grantResults)
                        {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                            {
                                haveAllPermissions = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        haveAllPermissions = false;
                    }

                    // The last argument is false, so the WebView does not keep the decision and
                    // asks again on a later prompt. Clearing both fields afterwards keeps a later
                    // result from reusing this callback.
                    pendingGeoCallback.invoke(pendingGeoOrigin, haveAllPermissions, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;

                    return;
                }
                // no pending location request: handled like any other request code

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and allows retry dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Saved state is what onCreate restores when it gets no start-page extra.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedDatabaseSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the page's estimated size; an estimate of 5 MB gives a 10 MB
            // quota.
            final long newQuota = 2 * estimatedDatabaseSize;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
        {
            // Geolocation is off for this screen, so the prompt is denied without storing
            // anything.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
            }
            else
            {
                boolean hasLocationPermissions = false;

                int fineLocationPermission = ContextCompat.checkSelfPermission(Facebook45689.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ContextCompat.checkSelfPermission(Facebook45689.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both permissions must already be granted; one alone counts as not having
                // permission.
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
                {
                    hasLocationPermissions = true;
                }

                if (!hasLocationPermissions)
                {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says an explanation should be shown for either permission, a
                    // dialog comes first. OK requests the permissions, while Cancel or dismissing
                    // the dialog denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook45689.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook45689.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Returning here leaves the pending callback in place for
                                        // onRequestPermissionsResult to complete.
                                        ActivityCompat.requestPermissions(Facebook45689.this, locationPermissions, PERMISSIONS_REQUEST_CODE);

                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        String message = getString(R.string.location_permission_request);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook45689.this);
                        dialogBuilder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // No explanation is needed, so the permissions are requested straight
                        // away.
                        ActivityCompat.requestPermissions(Facebook45689.this, locationPermissions, PERMISSIONS_REQUEST_CODE);
                    }
                }
                else
                {
                    // Both permissions are already held, so the prompt is allowed without being
                    // retained.
                    callback.invoke(origin, true, false);
                }
            }
        }
    }

    final class WebClient extends WebViewClient
    {
        /**
         * Last address handled by handleUrl or by the intent helpers. It is read when about:blank
         * is requested, to decide what to go back to.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so failed subresources are ignored.
         * It replaces the error page with about:blank, and shows the dialog only if the activity
         * is resumed and not finishing. Retry reloads currentUrl, which still holds the failed
         * address because onPageStarted skips about:blank.
         */
        private void showRetryDialogOnError(final WebView view, String failingUrl)
        {
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook45689.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialogBuilder.create().show();
                }
            }
        }

        /**
         * Starts an intent with the given action and URI and reports whether it started. Any
         * exception, including no matching activity, shows the given message, and an
         * errorMessageRes of 0 shows nothing. handleUrl ignores the result and returns true either
         * way.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes)
        {
            lastUrl = uri.toString();

            Intent intent;
            try
            {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageRes != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper from the URI and its scheme. Any failure shows
         * the fixed "no app found" message and returns false.
         */
        private boolean startExternalIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrl(final WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();
            // The order of checks matters. App links and tel, mailto, geo, market and vnd.youtube
            // links leave the app even when openLinksExternally is set, while sms and smsto only do so
            // when it is unset. Returning true stops the WebView from loading the URI, and false
            // lets it load in place.
            if (UriUtils.isAppLink(uri))
            {
                // The URI counts as handled even when opening fails: the user gets a message and
                // the WebView still does not load it.
                if (!IntentHelper.openAppLink(Facebook45689.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The tel URI is turned into a dial URI. ACTION_DIAL opens the dialer with the
                // number filled in rather than placing a call.
                final Uri callUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Both sms and smsto go through startExternalIntent, which builds the intent from
                // the scheme rather than from a fixed action.
                final Uri textUri = IntentFactory.prepareUri(uri, 5432);
                startExternalIntent(textUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                final Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                final Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                final Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                final Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openLinksExternally)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    // Local URIs still load in the WebView even when links open externally.
                    if (UriUtils.isLocalUri(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }

                    // Once externalUri is set, a later failure reports the external address. If
                    // the conversion itself throws, externalUri stays null and the original URI is
                    // reported.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // opening outside the app failed: report the address that could not be opened
                    if (UriUtils.isLocalUri(uri))
                    {
                        // Local URIs get the extra formatDisplayString step, and only the
                        // external-address case records externalUrl in lastUrl.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriString))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                // a blank page replaced the last address: hand an intent link back to handleUrl, reload anything else
                Uri lastUri = Uri.parse(lastUrl);
                // Decides whether the previous address is an intent link to re-handle or a page to
                // reload. A web address in lastUrl is simply reloaded with loadUrl.
                boolean lastUrlCausedPageBlank = false;
                // lastUrl holds the last address handled here. When it uses one of the intent
                // schemes, it is routed back through handleUrl instead of being loaded into the
                // WebView.
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                    {
                        lastUrlCausedPageBlank = true;
                    }
                }

                if (lastUrlCausedPageBlank)
                {
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                // Returns true on both paths, so about:blank itself is never loaded through this
                // branch.
                return true;
            }

            // Ordinary addresses are recorded and then loaded in place by the WebView.
            lastUrl = uriString;
            return false;
        }

        @Override
        public final void onLoadResource(final WebView view, final String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Stops the indicator and flushes cookies to storage once the page is done.
            pageLoading = false;
            if (refreshMenuItem != null)
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // History is cleared once the blank page finishes, so the back key cannot step onto
            // the blank page or the failed page before it.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that currentUrl keeps the failed page for refresh and
            // retry.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            pageLoading = true;
            startLoadingIndicator();
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older error callback; it gets the failing URL directly.
            showRetryDialogOnError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            // Newer error callback; the failing URL comes from the request.
            showRetryDialogOnError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The WebView is destroyed and the field cleared, so the null checks elsewhere in this
            // class skip it from then on. Returning true tells the system the app has handled the
            // lost renderer.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // No requests are intercepted; the default response is passed through.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer callback; the request URI goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A non-empty address goes through the same rules as the newer callback. A null or
            // empty one is blocked and recorded as lastUrl.
            if (url != null && !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }
    }
}
