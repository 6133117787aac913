/*
 * Hosts a WebView screen that shows a bundled asset page or a configured start URL, and routes
 * each link by scheme either into the page or out to another app. onCreate configures the WebView
 * and attaches PageClient and ChromeClient. PageClient decides every navigation in handleUrl and
 * tracks currentUrl and lastUrl, which the refresh menu, the retry dialog and the about:blank
 * recovery path all read. ChromeClient answers location prompts and, when a runtime permission is
 * missing, parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it for request code 1. The resumed flag, set in onResume and
 * cleared in onPause, decides whether an error dialog may be shown.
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

/**
 * The final overrides give the base activity its class list, type label, title, layout and ad
 * flag. The lifecycle overrides keep the WebView and cookie sync in step with the activity.
 */
public class Html100245
  extends AndromoActivity
{
  /**
   * Both location permissions are requested together under request code 1.
   * onRequestPermissionsResult allows the origin only if every returned result is granted.
   */
  private static String[] locationPermissions = {
          "android.permission.ACCESS_FINE_LOCATION",
          "android.permission.ACCESS_COARSE_LOCATION"
  };
  /**
   * Static, so all instances share it. Here it is used only for the ad check in shouldShowAds.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Assigned in onCreate and set to null by onRenderProcessGone, which is why the lifecycle, key
   * and menu handlers check it for null.
   */
  WebView webView;
  /**
   * The last URL whose load started, excluding about:blank; null until the first page starts.
   * Refresh and Retry load it, and showRetryDialogOnError compares failing URLs against it.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause. The retry dialog is built only while this is true.
   */
  private boolean resumed;
  /**
   * Null until onCreateOptionsMenu runs, so page callbacks that fire earlier skip the indicator;
   * pageLoading lets the menu catch up.
   */
  MenuItem refreshMenuItem;
  int activityIndex = -1;
  private int savedIndex = -1;
  /**
   * Initialized false and never reassigned in this class. When true, handleUrl hands every
   * non-local link to another app.
   */
  private boolean openLinksExternally = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished. It is read when the menu is created after
   * a load has already begun.
   */
  private boolean pageLoading = false;
  /**
   * Initialized false and never reassigned in this class, so onCreate leaves geolocation off and
   * ChromeClient denies every prompt.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the four zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;
  /**
   * The callback and origin from the last location prompt that needed a runtime permission. Both
   * must be non-null for onRequestPermissionsResult to consume a code-1 result, and it clears them
   * afterward.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  // Calls a WebView lifecycle method by name through reflection, ignoring failures.
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod with no parameter types finds a public no-argument method. A missing method,
        // or one that throws, is swallowed so the activity lifecycle call still completes.
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      }
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(uk.dralarix.davidoyedepo.R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "HTML Archive";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(uk.dralarix.davidoyedepo.R.string.Html100245_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Passes the literal key none to the shared helper, and the returned flag decides whether ads
    // show.
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(uk.dralarix.davidoyedepo.R.layout.webview_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    // Runs the base ad loading first, then places a content ad into contentAdLayout. onCreate also
    // loads this same placement directly.
    AdLoader.loadAd(this, (LinearLayout)findViewById(uk.dralarix.davidoyedepo.R.id.contentAdLayout), AdPlacement.Position.CONTENT);
  }

  protected final void startLoadingIndicator() {
    // Loading is shown by expanding the refresh item's action view, and onPageFinished collapses
    // it again. The call is a no-op until the menu exists.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(uk.dralarix.davidoyedepo.R.string.Html100245_activity_title);
    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance.
    CookieSyncManager.createInstance(this);
    webView = ((WebView)findViewById(uk.dralarix.davidoyedepo.R.id.webView1));
    webView.setWebChromeClient(new ChromeClient());
    // Skipped while geolocationEnabled is false, so the WebView never asks ChromeClient about
    // location in that state.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name under the app's private data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // The mixed-content and third-party cookie settings are applied only on API 21 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // With zoomEnabled true, pinch zoom is on and the on-screen zoom buttons stay hidden. Pages
    // also open zoomed out to fit a wide viewport.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener()
    {
      // Hands the file to an app that can view the URL with its MIME type. If no activity
      // resolves, IntentHelper.openUrl is tried with the bare URL instead.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, final long contentLength)
      {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });
    // getStringExtra returns null when the extra is absent, and the check below treats null like
    // an empty string.
    String url = "";
    Intent intent = getIntent();
    if (intent != null) {
      url = intent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
    }
    if ((url != null) && (!url.equals(""))) {
      url = "file:///android_asset/Html100245".concat(String.valueOf(url));
      webView.loadUrl(url);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(uk.dralarix.davidoyedepo.R.string.Html100245_webview_content));
    }
    // Loads a content ad into contentAdLayout, the same placement that loadAds fills.
    AdLoader.loadAd(this, (LinearLayout)findViewById(uk.dralarix.davidoyedepo.R.id.contentAdLayout), AdPlacement.Position.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(uk.dralarix.davidoyedepo.R.menu.webview_options_menu, menu);
    // If a page began loading before the menu existed, pageLoading starts the indicator here.
    refreshMenuItem = menu.findItem(uk.dralarix.davidoyedepo.R.id.refresh);
    if (pageLoading) {
      startLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  public void onDestroy() {
    // Destroys the WebView before base teardown. The step is skipped when onRenderProcessGone has
    // already destroyed it and cleared the field.
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps back through WebView history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // The refresh item is reported as handled even when no WebView exists.
    if (item.getItemId() == uk.dralarix.davidoyedepo.R.id.refresh) {
      if (webView != null) {
        // Loading currentUrl, not reload(), matters after an error, because then the WebView holds
        // about:blank and reload would only reload the blank page.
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

  public void onPause() {
    // Pauses the WebView and stops cookie sync. Clearing resumed blocks retry dialogs while the
    // activity is not in front.
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 1, the code used by both permission requests in ChromeClient, is handled here, and
    // only while a prompt is pending. Anything else goes to the base class.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // An empty grantResults array counts as denied; otherwise a single denial is enough. For
    // example, GRANTED then DENIED gives false.
    boolean allowed = false;
    if (grantResults.length > 0) {
      allowed = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED){
          allowed = false;
          break;
        }
      }
    }

    // The third argument, false, means the WebView does not keep the decision, so the next prompt
    // from that origin asks again.
    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  public void onResume() {
    super.onResume();
    // Mirrors onPause: resumes the WebView, restarts cookie sync and allows retry dialogs again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Writes the WebView history into the bundle that onCreate passes to restoreState when no
      // navigation extra is present.
      webView.saveState(outState);
    }
  }

  public void onStart() {
    super.onStart();
  }

  public void onStop() {
    super.onStop();
  }

  /**
   * Decides navigations and tracks page state. lastUrl holds the last URL that was handled or
   * launched, and it is the target when a navigation to about:blank arrives.
   */
  final class PageClient
    extends WebViewClient
  {
    String lastUrl = "";

    private PageClient() {}

    private void showRetryDialogOnError(final WebView view, String failingUrl) {
      // Only failures of the current page count. Errors for other URLs, such as subresources, are
      // ignored. The error page is replaced with about:blank, which onPageStarted never stores as
      // currentUrl.
      if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
        // Replacing the failed page with about:blank hides the WebView error page. When that blank
        // page finishes, onPageFinished clears the history, so Back does not return to it.
        view.loadUrl("about:blank");
        // If the activity is paused or finishing, no dialog is built and the page stays blank
        // until the user refreshes.
        if ((resumed) && (!isFinishing())) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html100245.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");

          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              // Retry reads currentUrl at click time. It still holds the failed URL, because
              // loading about:blank never replaces it.
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * Records the URI in lastUrl before launching, so the about:blank path can dispatch it again.
     * Any exception from building or starting the intent shows a toast and returns false.
     */
    private boolean startExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true to stop the WebView from loading the URL and false to let it load. Checks run
     * in order: app links, fixed schemes, external mode, the asset webkit URL, then about:blank,
     * and the first match returns.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriUtils.isAppLink(uri))
      {
        // A failed app link only shows a toast. lastUrl still records it, and the WebView stays on
        // its page.
        if (!IntentHelper.openAppLink(Html100245.this, uri))
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(uri)
          }), Toast.LENGTH_SHORT).show();

        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // tel links become a dial URI opened with the DIAL action, which shows the number without
        // placing the call.
        startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), uk.dralarix.davidoyedepo.R.string.dialer_not_available);
        return true;
      }
      // sms and smsto open here only when openLinksExternally is off. With it on they fall through
      // to the external-handler path.
      if ((!openLinksExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      // mailto, geo, market and vnd.youtube are always consumed, even when no app handles them.
      // startIntentWithFallback then shows the matching toast.
      if ("mailto".equals(scheme)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), uk.dralarix.davidoyedepo.R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url);
        return true;
      }
      // In this branch the local-URI case is the only one that returns false, so non-local links
      // are not loaded in the WebView.
      if (openLinksExternally) {
        String launchUrl = null;
        Uri launchUri = null;
        boolean prepared = false;
        try {
          // In external-handler mode, local pages still load in the WebView. Any other link is
          // converted and handed to an app.
          if (UriUtils.isLocalUri(uri)) {
            lastUrl = url;
            return false;
          }
          launchUri = IntentFactory.toExternalUri(uri);
          launchUrl = launchUri.toString();
          prepared = true;
        } catch (Exception e) {
        }
        if (prepared) {
          // The inner catch lets a missing handler show its own toast and still count as handled.
          // Any other exception falls through to the failure toasts below.
          try {
            try {
              IntentHelper.openUrl(view.getContext(), launchUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = launchUrl;
            return true;
          } catch (Exception e) {
          }
        }
        // Opening the link externally failed: report it and stay on the page.
        if (UriUtils.isLocalUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))
          }), Toast.LENGTH_SHORT).show();
        } else if (launchUri != null) {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(launchUri)
          }), Toast.LENGTH_SHORT).show();
          lastUrl = launchUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(uri)
          }), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      }
      // The asset webkit folder URL loads in the WebView without being stored in lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // After an error page, either hand the last link to an app again or reload it.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean lastUrlCausedPageBlank = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          // Apart from andromo, these are the schemes sent to intents above. A blank page after
          // one of them means the link left the WebView, so the link is dispatched again through
          // handleUrl.
          if ((("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))) || (("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))) {
            lastUrlCausedPageBlank = true;
          }
        }
        if (lastUrlCausedPageBlank) {
          handleUrl(view, lastUri);
        } else {
          // Otherwise lastUrl is loaded in the WebView, which moves it off the blank page.
          view.loadUrl(lastUrl);
        }
        return true;
      }
      lastUrl = url;
      return false;
    }

    /**
     * Like startExternalIntent, but with an explicit action. A zero errorMessageRes suppresses the
     * toast, and callers here ignore the boolean result.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes)
    {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessageRes != 0)
          Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final void onPageFinished(WebView view, String url) {
      // Runs cookie sync after every finished page. When about:blank finishes, the whole history
      // is cleared, so Back leaves the activity instead of reaching the failed page.
      pageLoading = false;
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // currentUrl skips about:blank so Refresh and Retry target the real page rather than the
      // placeholder.
      if (!url.equals("about:blank")) {
        // Only real pages are stored, so currentUrl stays pointed at the page that failed.
        currentUrl = url;
      }
      pageLoading = true;
      startLoadingIndicator();
    }

    /**
     * Both error callbacks route only the failing URL to showRetryDialogOnError, so they share one rule.
     */
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Used on API levels below 23, where the WebView reports page errors through this
      // string-based callback.
      showRetryDialogOnError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      showRetryDialogOnError(view, request.getUrl().toString());
    }

    /**
     * Returning true tells the system the app handled the renderer crash, so the app process keeps
     * running. The dead WebView is destroyed and the field set to null, which the null checks
     * elsewhere rely on.
     */
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }


    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Used on API 24 and later. The string overload below serves older versions.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading and is stored in lastUrl as it is.
      if ((url != null) && (!url.equals("")))
        return handleUrl(view, Uri.parse(url));
      lastUrl = url;
      return true;
    }
  }

  final class ChromeClient extends WebChromeClient
  {
    private ChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Each over-quota request grants twice the estimated size; for example, an estimate of 5 MB
      // yields a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // The origin is allowed at once only when both permissions are already granted. Otherwise
        // the callback is parked and a code-1 request follows, either directly or after a
        // rationale dialog.
        if ((ContextCompat.checkSelfPermission(Html100245.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html100245.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
          callback.invoke(origin, true, false);
        else {
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // The rationale dialog appears when the system says a rationale should be shown for
          // either permission.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html100245.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html100245.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String message = getString(uk.dralarix.davidoyedepo.R.string.location_permission_request);

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  default:
                    return;
                  // Cancel and dismissal both deny the origin without retaining the decision.
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK asks the system; its answer reaches onRequestPermissionsResult, which
                    // still finds the parked callback.
                    ActivityCompat.requestPermissions(Html100245.this, Html100245.locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
              }
            };

            // The OK and Cancel buttons share one listener and are told apart by the value of
            // which.
            new AlertDialog.Builder(Html100245.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            })
            .create().show();
          }
          else {
            // Without a rationale, the request goes out at once. The pending fields hold the
            // callback until the result arrives.
            ActivityCompat.requestPermissions(Html100245.this, locationPermissions, 1);
          }
        }
      }
      else callback.invoke(origin, false, false); 
    }
  }
}
