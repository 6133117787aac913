/*
 * Covers four web-page screens, one of them the launcher. Screens are started through start or
 * reached by tapping their drawer entry, and then the WebView shadow, the next started activity
 * and the latest toast or dialog are inspected. Beyond loading their pages and taking the page
 * extra, the tests pin down several rules. Links are routed by scheme, and web links stay in or
 * leave the app depending on the screen. A link no app handles, or one naming an unknown screen,
 * is reported to the user. Errors, refresh and back are checked too.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
  private static final String PAGE = "uk.dralarix.davidoyedepo.NAVIGATION_PAGE";
  private final Application app = RuntimeEnvironment.getApplication();

  private static <T extends Activity> T start(Class<T> screen, Intent intent) {
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity;
  }

  /** Starts the launcher screen, taps the screen's entry in the navigation drawer and starts what that asks for. */
  private Activity navigateTo(Class<? extends Activity> screen) throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launcher = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    ListView list = (ListView) launcher.findViewById(R.id.navigation_list);
    String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
    int index = java.util.Arrays.asList(classes).indexOf(screen.getSimpleName());
    // The drawer label must equal ActivityTitles for the same index, tying the classes array's
    // order to the titles.
    assertEquals(ActivityTitles.getTitle(app, index), list.getAdapter().getItem(index));
    list.performItemClick(null, index, index);
    Intent next = shadowOf(launcher).getNextStartedActivity();
    // When the launcher is itself the requested screen, it is returned as is and the started
    // intent is not checked.
    if (launcher.getClass() == screen) return launcher;
    assertEquals(screen.getName(), next.getComponent().getClassName());
    return start(screen, next);
  }

  private static WebView webView(Activity activity) {
    return (WebView) activity.findViewById(R.id.webView1);
  }

  private void assertShowsItsPage(Class<? extends Activity> screen) throws Exception {
    Activity activity = navigateTo(screen);
    String name = screen.getSimpleName();
    assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
        activity.getTitle().toString());
    // Without the page extra, each screen loads index.html from its own asset folder.
    assertEquals("file:///android_asset/" + name + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void html100245IsTheLauncherAndShowsItsPage() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher's short class name starts with a dot, dropped by substring(1), and must be the
    // first entry of the classes array.
    assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0],
        launch.getComponent().getShortClassName().substring(1));
    assertShowsItsPage(Html100245.class);
  }

  @Test
  public void html158515ShowsItsPage() throws Exception {
    assertShowsItsPage(Html158515.class);
  }

  @Test
  public void html27380ShowsItsPage() throws Exception {
    assertShowsItsPage(Html27380.class);
  }

  @Test
  public void html98862ShowsItsPage() throws Exception {
    assertShowsItsPage(Html98862.class);
  }

  @Test
  public void everyScreenTakesTheNavigationPageExtraAndShowsNoAd() {
    for (Class<? extends AndromoActivity> screen : java.util.Arrays.asList(
        Html100245.class, Html158515.class, Html27380.class, Html98862.class)) {
      AndromoActivity activity = start(screen, new Intent(app, screen).putExtra(PAGE, "/two.html"));
      assertEquals("file:///android_asset/" + screen.getSimpleName() + "/two.html", shadowOf(webView(activity)).getLastLoadedUrl());
      assertFalse(activity.shouldShowAds());
    }
  }

  private Intent route(Activity activity, String url) {
    WebView view = webView(activity);
    // The client must report the link as handled; the intent it started, or null if none, is
    // returned.
    assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void linksGoToTheAppsForTheirSchemes() {
    Html100245 activity = start(Html100245.class, new Intent(app, Html100245.class));
    Intent dial = route(activity, "tel:+44 (20) 7946-0018");
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The dial intent carries the number with spaces, parentheses and dashes removed:
    // "+442079460018".
    assertEquals("+442079460018", dial.getData().getSchemeSpecificPart());
    Intent sms = route(activity, "sms:07946001?body=Hello%20there");
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    // The query is cut from the sms URI, and its percent-decoded body moves to the sms_body extra.
    assertEquals("sms:07946001", sms.getDataString());
    assertEquals("Hello there", sms.getStringExtra("sms_body"));
    // An smsto link goes out unchanged.
    assertEquals("smsto:07946001", route(activity, "smsto:07946001").getDataString());
    // Each of these schemes goes out as a VIEW intent with the link itself as its data.
    for (String url : new String[] {"mailto:a@example.org", "geo:51.5,-0.1", "market://details?id=x", "vnd.youtube:abc"}) {
      Intent view = route(activity, url);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
  }

  @Test
  public void andromoLinksOpenTheScreenTheyName() {
    Html27380 activity = start(Html27380.class, new Intent(app, Html27380.class));
    Intent open = route(activity, "andromo://Html98862/two.html");
    assertEquals(Html98862.class.getName(), open.getComponent().getClassName());
    assertEquals("/two.html", open.getStringExtra(PAGE));
    // An unknown screen name starts nothing and shows failed_to_open_url filled with the link.
    assertNull(route(activity, "andromo://NoSuchScreen"));
    assertEquals(app.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void webLinksStayInOrGoOutByTheScreensSetting() {
    Html100245 keeps = start(Html100245.class, new Intent(app, Html100245.class));
    WebView view = webView(keeps);
    // The launcher keeps web links in its WebView, while Html158515 sends them out.
    assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
    Html158515 sends = start(Html158515.class, new Intent(app, Html158515.class));
    assertEquals("https://example.org/", route(sends, "https://example.org/").getDataString());
    // An intent: URI is parsed, and the URL it describes, rebuilt with its scheme, is the data
    // that starts.
    assertEquals("https://example.org/a", route(sends, "intent://example.org/a#Intent;scheme=https;end").getDataString());
    view = webView(sends);
    // Asset file links stay in the WebView even on the screen that sends web links out.
    assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/Html158515/two.html"));
  }

  @Test
  public void aLinkNoAppOpensShowsItsToast() {
    // With activity checking on, startActivity fails when no activity resolves the intent, so the
    // screen falls back to its dialer_not_available toast.
    shadowOf(app).checkActivities(true);
    Html98862 activity = start(Html98862.class, new Intent(app, Html98862.class));
    route(activity, "tel:123");
    assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aDownloadIsHandedToAViewerOfItsType() {
    Html158515 activity = start(Html158515.class, new Intent(app, Html158515.class));
    shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 10);
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("https://example.org/a.pdf", viewer.getDataString());
    assertEquals("application/pdf", viewer.getType());
  }

  @Test
  @SuppressWarnings("deprecation")
  public void aPageErrorOffersRetryAndCancel() {
    Html27380 activity = start(Html27380.class, new Intent(app, Html27380.class));
    WebView view = webView(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, "https://example.org/", null);
    client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.org/");
    // The failed page is replaced with about:blank while the dialog is up.
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    assertEquals("Cancel", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Retry's reload runs from the looper, so the looper is idled before the URL is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void backWalksThePageHistoryAndRefreshReloadsThePage() {
    Html98862 activity = start(Html98862.class, new Intent(app, Html98862.class));
    WebView view = webView(activity);
    // Only onPageStarted is called, so the URL that refresh reloads comes from it, not from a
    // finished load.
    shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.org/", null);
    view.loadUrl("about:blank");
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
    assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
    shadowOf(view).setCanGoBack(true);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    // Each screen also gets a render-process-gone callback followed by back; the only check is
    // that neither throws.
    for (Class<? extends Activity> screen : java.util.Arrays.asList(
        Html100245.class, Html158515.class, Html27380.class, Html98862.class)) {
      Activity gone = start(screen, new Intent(app, screen));
      WebView dead = webView(gone);
      shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
      gone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
  }
}
