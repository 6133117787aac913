/*
 * Covers both outcomes of SetRingtoneService. setSound registers a local receiver for the
 * service's RINGTONE_SET and ERROR broadcasts and runs the service on one intent. It returns the
 * action suffixes received, in order. The test serves a small file over local HTTP and registers a
 * minimal media-store provider. It then expects success, followed by an error for an address where
 * nothing answers.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService sets an item's file as the chosen sound and answers with its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Shared prefix of the service's extras and broadcast actions; removing it leaves names like
   * "RINGTONE_SET".
   */
  private static final String PREFIX = "uk.dralarix.davidoyedepo.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();

  private List<String> setSound(String uri) {
    // Each call gets its own list. A receiver from an earlier call stays registered but adds only
    // to its own list.
    final List<String> answers = new ArrayList<>();
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
    // Sends a URL item, an empty folder and the notification type under the prefixed keys.
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.Source.URL))
        .putExtra(PREFIX + "AUDIO_FOLDER", "")
        .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    // handleIntent runs the service's work here, then the idle delivers its local broadcasts.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    return answers;
  }

  /** The device's media store, as far as the service uses it: it files what is inserted. */
  public static class MediaStoreProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every insert returns the given uri with id 1 appended, which gives the service a row uri to
     * use as the default sound.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
    /**
     * Returns null for every query, so the service can only rely on inserts.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  }

  @Test
  public void setsTheServedFileAsTheNotificationSoundOrAnswersWithAnError() throws Exception {
    // Registered under the media-store authority so the service's inserts reach this provider.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    HttpServer server = Radio248784Test.serve("/tone.mp3", "ID3 tone");
    try {
      // The string "[RINGTONE_SET]" means exactly one broadcast, and it was a success.
      assertEquals("[RINGTONE_SET]", setSound("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3").toString());
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
      // The download is written to the public notifications directory under the url's last path
      // segment, and it must not be empty.
      assertTrue(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
          android.os.Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3").length() > 0);
    } finally {
      server.stop(0);
    }
    // Port 1 on the loopback address is expected to refuse the connection, so the service answers
    // with a single ERROR.
    assertEquals("[ERROR]", setSound("http://127.0.0.1:1/missing.mp3").toString());
  }
}
