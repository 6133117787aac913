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

public class Html100245
  extends AndromoActivity
{
  private static String[] locationPermissions = {
          "android.permission.ACCESS_FINE_LOCATION",
          "android.permission.ACCESS_COARSE_LOCATION"
  };
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  WebView webView;
  private String pageUrl;
  private boolean resumed;
  MenuItem refreshMenuItem;
  int activityIndex = -1;
  private int savedIndex = -1;
  private boolean openLinksExternally = false;
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;

  // Calls a WebView lifecycle method by name through reflection, ignoring failures.
  private void invokeWebViewMethod(String paramString) {
    if (webView != null) {
      try {
        WebView.class.getMethod(paramString).invoke(webView);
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
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(uk.dralarix.davidoyedepo.R.layout.webview_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdLoader.loadAd(this, (LinearLayout)findViewById(uk.dralarix.davidoyedepo.R.id.contentAdLayout), AdPlacement.Position.CONTENT);
  }

  protected final void startLoadingIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setActivityTitle(uk.dralarix.davidoyedepo.R.string.Html100245_activity_title);
    CookieSyncManager.createInstance(this);
    webView = ((WebView)findViewById(uk.dralarix.davidoyedepo.R.id.webView1));
    webView.setWebChromeClient(new CustomWebChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new CustomWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookie settings exist only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // One flag drives zoom, overview mode and wide viewport. The on-screen zoom buttons stay
    // hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener()
    {
      // The download URL and MIME type are offered to any app that views them. If none exists, the
      // URL itself is opened instead.
      public final void onDownloadStart(String paramString1, String paramString2, String paramString3, String paramString4, final long paramLong)
      {
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setDataAndType(Uri.parse(paramString1), paramString4);
        try {
          startActivity(localIntent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
          IntentHelper.openUrl(webView.getContext(), paramString1);
        }
      }
    });
    String str = "";
    Intent localIntent = getIntent();
    if (localIntent != null) {
      str = localIntent.getStringExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE");
    }
    if ((str != null) && (!str.equals(""))) {
      str = "file:///android_asset/Html100245".concat(String.valueOf(str));
      webView.loadUrl(str);
    } else if (paramBundle != null) {
      webView.restoreState(paramBundle);
    } else {
      webView.loadUrl(getString(uk.dralarix.davidoyedepo.R.string.Html100245_webview_content));
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(uk.dralarix.davidoyedepo.R.id.contentAdLayout), AdPlacement.Position.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu paramMenu) {
    getMenuInflater().inflate(uk.dralarix.davidoyedepo.R.menu.webview_options_menu, paramMenu);
    refreshMenuItem = paramMenu.findItem(uk.dralarix.davidoyedepo.R.id.refresh);
    // The menu can be built after a page has started loading, so the refreshing state is applied
    // again here.
    if (pageLoading) {
      startLoadingIndicator();
    }
    return super.onCreateOptionsMenu(paramMenu);
  }

  public void onDestroy() {
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }

  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
    // Key code 4 is Back. It steps back through WebView history before leaving the activity.
    if ((paramInt == 4) && (webView != null) && (webView.canGoBack())) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    if (paramMenuItem.getItemId() == uk.dralarix.davidoyedepo.R.id.refresh) {
      if (webView != null) {
        // Loading pageUrl, not reload(), matters after an error, because then the WebView holds
        // about:blank and reload would only reload the blank page.
        if (pageUrl != null) {
          webView.loadUrl(pageUrl);
        } else {
          webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }

  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permission, int[] result) {
    // Request code 1 is the one passed to requestPermissions for location. Any other result, or
    // one with no pending origin, goes to the superclass.
    if ((requestCode != 1) || (pendingLocationCallback == null) || (pendingLocationOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permission, result);
      return;
    }
    boolean allow = false;
    // An empty result means the request was interrupted, so it counts as a denial. Otherwise every
    // permission must be granted.
    if (result.length > 0) {
      allow = true;
      for (int i : result) {
        if (i != PackageManager.PERMISSION_GRANTED){
          allow = false;
          break;
        }
      }
    }

    pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
    // Clearing the pending prompt means a later result cannot answer the same callback twice.
    pendingLocationCallback = null;
    pendingLocationOrigin = null;
  }

  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    if (webView != null) {
      webView.saveState(paramBundle);
    }
  }

  public void onStart() {
    super.onStart();
  }

  public void onStop() {
    super.onStop();
  }

  final class CustomWebViewClient
    extends WebViewClient
  {
    String lastUrl = "";

    private CustomWebViewClient() {}

    private void handleLoadError(final WebView paramWebView, String paramString) {
      // Only failures of the current page count. Errors for other URLs, such as subresources, are
      // ignored. The error page is replaced with about:blank, which onPageStarted never stores as
      // pageUrl.
      if ((pageUrl != null) && (pageUrl.equals(paramString))) {
        paramWebView.loadUrl("about:blank");
        // The dialog is shown only while the activity is resumed and not finishing, so an error
        // arriving in the background never opens a window on a hidden activity.
        if ((resumed) && (!isFinishing())) {
          AlertDialog.Builder local1 = new AlertDialog.Builder(Html100245.this);
          local1.setTitle("No Internet connection");
          local1.setMessage("Please check your connection and try again.");

          local1.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              if (pageUrl != null) {
                paramWebView.loadUrl(pageUrl);
              }
            }
          });
          local1.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              paramAnonymousDialogInterface.dismiss();
            }
          });
          local1.create().show();
        }
      }
    }

    private boolean startExternalIntent(Uri paramUri, String paramString) {
      // lastUrl is set before launching, so a failed launch can still be replayed after
      // about:blank.
      lastUrl = paramUri.toString();
      try {
        Intent intent = IntentHelper.createIntent(paramUri, paramString);
        startActivity(intent);
        return true;
      } catch (Exception localException) {
        Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, 0).show();
      }
      return false;
    }

    /**
     * Returning true keeps the WebView from loading the link, and returning false lets it load.
     * Every branch records lastUrl so the about:blank branch can replay it.
     */
    private boolean handleUrlOverride(WebView paramWebView, Uri paramUri) {
      String str = paramUri.getScheme();
      String url = paramUri.toString();
      // Internal links are checked before any scheme test and never reach the WebView, even when
      // no handler takes them.
      if (UriUtils.isAppLink(paramUri))
      {
        if (!IntentHelper.openAppLink(Html100245.this, paramUri))
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(paramUri)
          }), 0).show();

        lastUrl = paramUri.toString();
        return true;
      }
      if ("tel".equals(str)) {
        startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(paramUri), 5432), uk.dralarix.davidoyedepo.R.string.dialer_not_available);
        return true;
      }
      // sms and smsto open here only when openLinksExternally is off. With it on they fall through
      // to the external-handler path.
      if ((!openLinksExternally) && (("sms".equals(str)) || ("smsto".equals(str)))) {
        startExternalIntent(IntentFactory.prepareUri(paramUri, 5432), str);
        return true;
      }
      if ("mailto".equals(str)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5418), uk.dralarix.davidoyedepo.R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(str)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5418), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(str)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5432), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(str)) {
        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(paramUri, 5383), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url);
        return true;
      }
      if (openLinksExternally) {
        String launchUrl = null;
        Uri launchUri = null;
        boolean prepared = false;
        try {
          // In external-handler mode, local pages still load in the WebView. Any other link is
          // converted and handed to an app.
          if (UriUtils.isLocalUri(paramUri)) {
            lastUrl = url;
            return false;
          }
          launchUri = IntentFactory.toExternalUri(paramUri);
          launchUrl = launchUri.toString();
          prepared = true;
        } catch (Exception localException) {
        }
        // prepared is false when conversion threw. The code then skips opening and reports the
        // failure below.
        if (prepared) {
          try {
            try {
              IntentHelper.openUrl(paramWebView.getContext(), launchUrl);
            } catch (ActivityNotFoundException localActivityNotFoundException) {
              Toast.makeText(getApplicationContext(), uk.dralarix.davidoyedepo.R.string.no_app_found_to_open_url, 0).show();
            }
            lastUrl = launchUrl;
            return true;
          } catch (Exception localException) {
          }
        }
        // Opening the link externally failed: report it and stay on the page.
        if (UriUtils.isLocalUri(paramUri)) {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.formatDisplayString(UriUtils.toDisplayString(paramUri))
          }), 0).show();
        } else if (launchUri != null) {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(launchUri)
          }), 0).show();
          lastUrl = launchUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(uk.dralarix.davidoyedepo.R.string.failed_to_open_url, new Object[] {
                  UriUtils.toDisplayString(paramUri)
          }), 0).show();
        }
        lastUrl = url;
        return true;
      }
      // This asset directory URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // After an error page, either hand the last link to an app again or reload it.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean reroute = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          if ((("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))) || (("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))) {
            reroute = true;
          }
        }
        if (reroute) {
          handleUrlOverride(paramWebView, lastUri);
        } else {
          paramWebView.loadUrl(lastUrl);
        }
        return true;
      }
      lastUrl = url;
      return false;
    }

    /**
     * A message id of 0 means a failure shows no toast. lastUrl is recorded before the attempt, so
     * it is set even if the launch fails.
     */
    private boolean startIntentWithFallback(String paramString, Uri paramUri, int paramInt)
    {
      lastUrl = paramUri.toString();
      try {
        Intent intent = new Intent(paramString, paramUri);
        startActivity(intent);
        return true;
      } catch (Exception localException) {
        if (paramInt != 0)
          Toast.makeText(getApplicationContext(), paramInt, 0).show();
      }
      return false;
    }

    public final void onLoadResource(WebView paramWebView, String paramString)
    {
    }

    public final void onPageFinished(WebView paramWebView, String paramString) {
      pageLoading = false;
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
      // Dropping the history here keeps Back from stepping onto the blank page that replaced a
      // failed load.
      if (paramString.equals("about:blank"))
        paramWebView.clearHistory();
    }

    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      // pageUrl skips about:blank so Refresh and Retry target the real page rather than the
      // placeholder.
      if (!paramString.equals("about:blank")) {
        pageUrl = paramString;
      }
      pageLoading = true;
      startLoadingIndicator();
    }

    /**
     * Both error callbacks route only the failing URL to handleLoadError, so they share one rule.
     */
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
    {
      handleLoadError(paramWebView, paramString2);
    }

    @TargetApi(24)
    public final void onReceivedError(WebView paramWebView, WebResourceRequest paramWebResourceRequest, WebResourceError paramWebResourceError) {
      paramWebResourceError.getErrorCode();
      handleLoadError(paramWebView, paramWebResourceRequest.getUrl().toString());
    }

    public final boolean onRenderProcessGone(WebView paramWebView, RenderProcessGoneDetail paramRenderProcessGoneDetail) {
      // Returning true tells the system the crash was handled, so the app is not killed. The field
      // is nulled, and the refresh, save-state and lifecycle paths check it for null.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }


    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString) {
      return super.shouldInterceptRequest(paramWebView, paramString);
    }

    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest) {
      return handleUrlOverride(paramWebView, paramWebResourceRequest.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString) {
      // A null or empty URL is swallowed so the WebView never tries to load it.
      if ((paramString != null) && (!paramString.equals("")))
        return handleUrlOverride(paramWebView, Uri.parse(paramString));
      lastUrl = paramString;
      return true;
    }
  }

  final class CustomWebChromeClient extends WebChromeClient
  {
    private CustomWebChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String paramString1, String paramString2, long paramLong1, long paramLong2, long paramLong3, WebStorage.QuotaUpdater paramQuotaUpdater)
    {
      // The new quota is twice the estimated database size. For example, an estimate of 5 MB is
      // granted 10 MB.
      paramQuotaUpdater.updateQuota(2L * paramLong2);
    }

    public final void onGeolocationPermissionsShowPrompt(final String paramString, final GeolocationPermissions.Callback paramCallback) {
      if (geolocationEnabled) {
        // Both fine and coarse location must already be granted to answer at once. Otherwise the
        // callback and origin are kept for onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(Html100245.this, "android.permission.ACCESS_FINE_LOCATION") == 0) && (ContextCompat.checkSelfPermission(Html100245.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
          paramCallback.invoke(paramString, true, false);
        else {
          pendingLocationCallback = paramCallback;
          pendingLocationOrigin = paramString;
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html100245.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html100245.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String str = getString(uk.dralarix.davidoyedepo.R.string.location_permission_request);

            DialogInterface.OnClickListener local2 = new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                switch (paramAnonymousInt) {
                  default:
                    return;
                  // -1 is the positive button and -2 the negative one. Cancel and dismissal both
                  // deny the origin without retaining the decision.
                  case -1:
                    ActivityCompat.requestPermissions(Html100245.this, Html100245.locationPermissions, 1);
                    break;
                  case -2:
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                  }
              }
            };

            new AlertDialog.Builder(Html100245.this).setMessage(str).setPositiveButton(android.R.string.ok, local2).setNegativeButton(android.R.string.cancel, local2).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
              }
            })
            .create().show();
          }
          else {
            ActivityCompat.requestPermissions(Html100245.this, locationPermissions, 1);
          }
        }
      }
      else paramCallback.invoke(paramString, false, false); 
    }
  }
}
