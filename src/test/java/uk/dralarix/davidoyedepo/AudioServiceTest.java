/*
 * Drives the audio service straight through onStartCommand under Robolectric and watches what it
 * announces. Before each test, a local broadcast receiver collects state names and error messages
 * into two lists, which the tests compare as whole strings. Each URI gets a fake duration or
 * failure through ShadowMediaPlayer before a playlist naming it is handed to the service. The main
 * looper is then advanced by fixed amounts so the fake playback clock moves.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's state changes, its advance through the list and its error path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in arrival order; tests assert on the whole list's toString, so an extra or missing
   * broadcast fails them.
   */
  private final List<String> states = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private AudioService player;

  @Before
  public void createPlayer() {
    player = Robolectric.buildService(AudioService.class).create().get();
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Error broadcasts carry only a message; any other action the filter lets through is read
        // as a state change.
        if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        else states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
      }
    }, filter);
  }

  private Playlist playlist(int durationMillis, String... uris) {
    // Registers each URI with the fake media player so preparing it succeeds and playback
    // completes after durationMillis of looper time.
    for (String uri : uris) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    Playlist.Expander expander = new Playlist.Expander("list", "List");
    // The owner class is the activity the notification's content intent opens, as the first test
    // checks.
    expander.ownerClass = Radio248784.class.getName();
    // Titles are given as the URIs themselves, which is why the now-playing title asserted later
    // equals a URI.
    Playlist list = expander.addTracks(uris, uris, new String[0], new String[] { "url", "url" }).build();
    player.setPlaylist(list);
    return list;
  }

  private void send(String action, int index) {
    // Only the action and track index matter; -1 is passed where the action takes no track. Idling
    // 100 ms lets posted prepare and broadcast work run before the caller asserts.
    player.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void playPauseResumeAndStopChangeTheStateAndTheNotificationLeadsBackToTheScreen() {
    playlist(60000, "http://127.0.0.1/a", "http://127.0.0.1/b");
    send(AudioService.ACTION_PLAY, 1);
    assertEquals("[Preparing, Playing]", states.toString());
    assertEquals("http://127.0.0.1/b", player.getNowPlayingTitle());
    Intent open = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().get(0).contentIntent).getSavedIntent();
    assertEquals(Radio248784.class.getName(), open.getComponent().getClassName());
    assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
    assertTrue(open.getBooleanExtra("fromNotification", false));

    // Two seconds of looper time move the fake playback position, so the position read after
    // pausing is at least 2000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    send(AudioService.ACTION_PAUSE, -1);
    assertTrue(player.isPaused());
    int position = player.getCurrentPosition();
    assertTrue(position >= 2000);
    // Playing the same index while paused resumes rather than restarts, so the position does not
    // fall back.
    send(AudioService.ACTION_PLAY, 1);
    assertTrue(player.isPlaying());
    assertTrue(player.getCurrentPosition() >= position);
    send(AudioService.ACTION_STOP, -1);
    assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    assertFalse(player.hasCurrentTrack());
    // -1 is the position reported once there is no current track.
    assertEquals(-1, player.getCurrentPosition());
  }

  @Test
  public void aCompletedTrackAdvancesAndTheLastStopsWithRepeatOff() {
    Playlist list = playlist(1000, "http://127.0.0.1/c", "http://127.0.0.1/d");
    send(AudioService.ACTION_PLAY, 0);
    // A 1000 ms track completes within 1100 ms and the list moves to index 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(1, list.getCurrentIndex());
    assertEquals("http://127.0.0.1/d", player.getCurrentItem().uri);
    // The second wait completes the last track; with repeat off the player stops and the index
    // stays at 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertTrue(player.isStopped());
    assertEquals(1, list.getCurrentIndex());
  }

  @Test
  public void aTrackThatCannotBePlayedOrNoListReportsAnError() {
    // No playlist has been set in this test, so play reports an error instead of preparing.
    send(AudioService.ACTION_PLAY, 0);
    assertEquals("[There is no playlist]", errors.toString());
    playlist(60000, "http://127.0.0.1/e");
    // The fake player throws on this URI's data source; the service reports an error naming the
    // URI and ends up stopped.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/e"), new IOException("unreachable"));
    send(AudioService.ACTION_PLAY, 0);
    assertEquals("[There is no playlist, Unable to play http://127.0.0.1/e]", errors.toString());
    assertTrue(player.isStopped());
  }
}
