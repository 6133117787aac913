/*
 * Checks the five web-page screens in SCREENS under Robolectric. Each is reached from the
 * launcher's navigation drawer and must load the page and title named by its string resources. It
 * must also take a page-path extra inside its own asset folder and hand special link schemes and
 * downloads to outside activities. Load errors must offer a retry dialog, and the refresh item and
 * back key must work. Screens are started through start, which idles the main looper so posted
 * loads finish before the WebView shadow is inspected.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookScreensTest {
  private static final String PAGE = "uk.dralarix.davidoyedepo.NAVIGATION_PAGE";
  private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
      Facebook45140.class, Facebook45689.class, Facebook45690.class, Facebook53472.class, Facebook70048.class);
  private final Application app = RuntimeEnvironment.getApplication();

  private static <T extends Activity> T start(Class<T> screen, Intent intent) {
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity;
  }

  private String string(String name) {
    // Looks strings up by name, since the keys are built from a screen's simple name; an unknown
    // name gives id 0, and getString then throws.
    return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
  }

  private static WebView webView(Activity activity) {
    return (WebView) activity.findViewById(R.id.webView1);
  }

  /** Starts the launcher screen, taps the screen's entry in the navigation drawer and starts what that asks for. */
  private void assertShowsItsPage(Class<? extends Activity> screen) throws Exception {
    // The launcher is whichever activity the package manager reports for launching, not a fixed
    // class.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launcher = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    ListView list = (ListView) launcher.findViewById(R.id.navigation_list);
    // A screen's drawer position is its index in the activity_000_classes array.
    int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
    String name = screen.getSimpleName();
    assertEquals(string(name + "_activity_title"), list.getAdapter().getItem(index));
    // The click must start the screen as a new activity, so the intent is read from the launcher's
    // shadow and then started by hand.
    list.performItemClick(null, index, index);
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    Activity activity = start(screen, next);
    assertEquals(string(name + "_activity_title"), activity.getTitle().toString());
    // With no page extra, the screen loads the URL held in its webview_content string.
    assertEquals(string(name + "_webview_content"), shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void facebook45140ShowsItsPage() throws Exception {
    assertShowsItsPage(Facebook45140.class);
  }

  @Test
  public void facebook45689ShowsItsPage() throws Exception {
    assertShowsItsPage(Facebook45689.class);
  }

  @Test
  public void facebook45690ShowsItsPage() throws Exception {
    assertShowsItsPage(Facebook45690.class);
  }

  @Test
  public void facebook53472ShowsItsPage() throws Exception {
    assertShowsItsPage(Facebook53472.class);
  }

  @Test
  public void facebook70048ShowsItsPage() throws Exception {
    assertShowsItsPage(Facebook70048.class);
  }

  @Test
  public void everyScreenTakesTheNavigationPageExtra() {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity activity = start(screen, new Intent(app, screen).putExtra(PAGE, "/two.html"));
      assertEquals("file:///android_asset/" + screen.getSimpleName() + "/two.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }
  }

  @Test
  public void facebook53472RefusesAPageOutsideItsFolder() {
    // Paths that climb out of the folder, with plain, percent-encoded or backslash dots, fall back
    // to the default content; the assert message names the failing path.
    for (String page : new String[] {"/../Html100245/index.html", "/%2E%2E/Html100245/index.html", "\\..\\x"}) {
      Activity activity = start(Facebook53472.class, new Intent(app, Facebook53472.class).putExtra(PAGE, page));
      assertEquals(page, string("Facebook53472_webview_content"), shadowOf(webView(activity)).getLastLoadedUrl());
    }
    // A segment that only begins with two dots is not a parent reference, so it is kept.
    Activity activity = start(Facebook53472.class, new Intent(app, Facebook53472.class).putExtra(PAGE, "/..a/b.html"));
    assertEquals("file:///android_asset/Facebook53472/..a/b.html", shadowOf(webView(activity)).getLastLoadedUrl());
  }

  private Intent route(Activity activity, String url) {
    WebView view = webView(activity);
    // The client must report the link as handled before the started activity is read; a null
    // result would mean nothing was started.
    assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void everyScreenRoutesItsLinksAndDownloads() {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity activity = start(screen, new Intent(app, screen));
      // Spaces, parentheses and dashes are removed from the dialed number.
      assertEquals("+442079460018", route(activity, "tel:+44 (20) 7946-0018").getData().getSchemeSpecificPart());
      Intent sms = route(activity, "sms:07946001?body=Hi");
      assertEquals(Intent.ACTION_SENDTO, sms.getAction());
      assertEquals("Hi", sms.getStringExtra("sms_body"));
      assertEquals("mailto:a@example.org", route(activity, "mailto:a@example.org").getDataString());
      // The host names the target screen by simple name, and the path is passed on as the page
      // extra.
      Intent open = route(activity, "andromo://Html98862/two.html");
      assertEquals(Html98862.class.getName(), open.getComponent().getClassName());
      assertEquals("/two.html", open.getStringExtra(PAGE));
      WebView view = webView(activity);
      // Ordinary web links stay in the WebView on these screens, so nothing is started.
      assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
      // A download goes to an outside viewer by URL and MIME type.
      shadowOf(view).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 10);
      Intent viewer = shadowOf(activity).getNextStartedActivity();
      assertEquals("https://example.org/a.pdf", viewer.getDataString());
      assertEquals("application/pdf", viewer.getType());
    }
  }

  @Test
  @SuppressWarnings("deprecation")
  public void everyScreenOffersRetryOnAPageErrorAndHasRefreshAndBack() {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity activity = start(screen, new Intent(app, screen));
      WebView view = webView(activity);
      WebViewClient client = shadowOf(view).getWebViewClient();
      client.onPageStarted(view, "https://example.org/", null);
      // The deprecated error callback is used here; the screen blanks the view and shows a dialog.
      client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.org/");
      assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
      assertEquals("Cancel", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
      ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
      // Blanking the view first makes the refresh item's reload of the remembered URL visible.
      view.loadUrl("about:blank");
      assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
      assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
      // With history available, back goes back inside the WebView and the key is consumed.
      shadowOf(view).setCanGoBack(true);
      assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertEquals(1, shadowOf(view).getGoBackInvocations());
      // Back is pressed again after the render process is reported gone; only that this does not
      // throw is checked.
      client.onRenderProcessGone(view, null);
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
  }
}
