/*
 * Robolectric tests of the Radio248784 screen that use the same wiring as Radio124155Test: a real
 * AudioService bound in place of the system one, the playlist manager run through Robolectric's
 * IntentService controller, and a started-service queue drained by runServices after each action.
 * serve is the shared helper that both test classes use for local HTTP servers. Beyond play,
 * pause, stop, share and refresh, the tests cover the shuffle and repeat menu items, track info
 * that falls back to the station alone when a statistics page has none and is not fetched again, a
 * toast when the station cannot be reached, and a saved file that cannot be read.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio248784 as the app starts it, with the player and the playlist manager run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Radio248784Test {
  /**
   * The tests expect this address as the first item after expansion; bindPlayer gives it one hour
   * of media info so the shadow player accepts it.
   */
  static final String STATION_ONE = "http://127.0.0.1:8000/stream";
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService player;
  private HttpServer server;
  /**
   * Holds only the latest screen: each startScreen call replaces it, and teardown stops only that
   * one.
   */
  private ActivityController<Radio248784> controller;

  @Before
  public void bindPlayer() {
    player = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_ONE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
  }

  @After
  public void stopServerAndScreen() {
    if (server != null) server.stop(0);
    // Stopping the screen drops its receivers from the process-wide LocalBroadcastManager.
    if (controller != null) controller.pause().stop().destroy();
  }

  /** Serves the given paths on 127.0.0.1 and returns the port. */
  static HttpServer serve(final String... pathsAndBodies) throws Exception {
    // Port 0 lets the system pick a free port, which callers read back through
    // getAddress().getPort(); a backlog of 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (int i = 0; i < pathsAndBodies.length; i += 2) {
      // Bodies are encoded once, so the length sent as Content-Length is the UTF-8 byte count, not
      // the character count.
      final byte[] body = pathsAndBodies[i + 1].getBytes("UTF-8");
      server.createContext(pathsAndBodies[i], exchange -> {
        // Headers must go out before the body, and the fixed length tells the client where the
        // response ends.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    }
    server.start();
    return server;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Hands each service the intents started for it: the player its commands, the manager its requests. */
  private void runServices() {
    // Each started intent is dispatched by its target class, followed by an idle so that follow-up
    // starts queue before the next pass; the loop ends when none remain.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      String service = intent.getComponent().getClassName();
      if (service.equals(AudioService.class.getName())) player.onStartCommand(intent, 0, 1);
      else if (service.equals(Radio248784_PlaylistManager.class.getName()))
        Robolectric.buildIntentService(Radio248784_PlaylistManager.class, intent).create().handleIntent();
    }
    // Delivers the results of the last intent.
    idle();
  }

  private Radio248784 startScreen() {
    return startScreen(null);
  }

  private Radio248784 startScreen(Intent intent) {
    // Setup runs the screen through create, start and resume, which queues its service starts;
    // runServices then executes them.
    controller = Robolectric.buildActivity(Radio248784.class, intent).setup();
    Radio248784 screen = controller.get();
    runServices();
    return screen;
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void aPlayerWaitingForTheListGetsTheExpandedStations() {
    // The manager's current playlist gets the id "Radio248784/list", and the play command carries
    // that id with a pending load intent for the saved file. It is handled before the expand runs
    // directly with the four resource arrays.
    Radio248784_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Radio248784/list", null).build());
    Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
    play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio248784/list");
    play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app, 0,
        Radio248784_PlaylistManager.createLoadIntent(app, "Radio248784_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
    player.onStartCommand(play, 0, 1);
    Intent expand = new Intent(Radio248784_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Radio248784_PlaylistManager.class);
    expand.putExtra(Radio248784_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio248784_track_files);
    expand.putExtra(Radio248784_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio248784_track_titles);
    expand.putExtra(Radio248784_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio248784_track_descriptions);
    expand.putExtra(Radio248784_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio248784_track_types);
    Robolectric.buildIntentService(Radio248784_PlaylistManager.class, expand).create().handleIntent();
    idle();
    // One player item per entry in the files array.
    assertEquals(app.getResources().getStringArray(R.array.Radio248784_track_files).length, player.getPlaylist().size());
    assertEquals(STATION_ONE, player.getCurrentItem().uri);
  }

  @Test
  public void isReachedFromTheLauncherShowsTheStationsOfItsArraysAndPlaysTheFirst() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    android.app.Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
        .asSubclass(android.app.Activity.class), launch).setup().get();
    // The drawer row is found by the position of "Radio248784" in activity_000_classes, and the
    // test checks that clicking it starts this screen before starting it.
    int index = java.util.Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio248784");
    android.widget.ListView drawer = (android.widget.ListView) launcher.findViewById(R.id.navigation_list);
    drawer.performItemClick(null, index, index);
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Radio248784.class.getName(), next.getComponent().getClassName());
    Radio248784 screen = startScreen(next);
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    String[] titles = app.getResources().getStringArray(R.array.Radio248784_track_titles);
    assertEquals(titles.length, list.getAdapter().getItemCount());
    for (int i = 0; i < titles.length; i++)
      assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
    assertEquals(titles[0], text(list.getChildAt(0), R.id.title));
    assertTrue(player.isPlaying());
    assertEquals(STATION_ONE, player.getCurrentItem().uri);
  }

  @Test
  public void playPauseAndStopReachThePlayerAndTheBarShowsTitleAndTime() {
    Radio248784 screen = startScreen();
    // Three seconds of looper time give a position of 3000 ms, shown as "0:03"; the title comes
    // from the first item.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("Placeholder Station One", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    screen.findViewById(R.id.pause).performClick();
    runServices();
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

    screen.findViewById(R.id.play).performClick();
    runServices();
    assertTrue(player.isPlaying());

    screen.findViewById(R.id.stop).performClick();
    runServices();
    assertTrue(player.isStopped());
    assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
  }

  @Test
  public void trackInfoShowsTheStationsShoutcastStatistics() throws Exception {
    // The screen fetches /7.html from the station's host: fields 0 and 4 give "Listeners: 12 (9
    // unique)", field 5 gives the bitrate of 128, and the last field gives the song.
    server = serve("/7.html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
    Radio248784 screen = startScreen();
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    // Polls up to 50 times, 100 ms apart, sleeping for real so the request can finish and idling
    // so its result reaches the screen.
    for (int i = 0; i < 50 && screen.trackInfoTitle == null; i++) {
      Thread.sleep(100);
      idle();
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View info = dialog.findViewById(R.id.scrollview);
    assertEquals("Placeholder Station One" + System.lineSeparator() + System.lineSeparator() + "Artist - Song", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online" + System.lineSeparator() + "Listeners: 12 (9 unique)"));
    assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
  }

  @Test
  public void trackInfoFallsBackToTheStationAloneOrToastsWhenNoInfoComes() throws Exception {
    // A one-element array lets the handler lambda count requests, because a captured local must be
    // effectively final.
    final int[] requests = { 0 };
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      requests[0]++;
      // The body holds no comma-separated fields, so it gives no statistics.
      byte[] body = "<html><body>Icecast</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    Radio248784 screen = startScreen();
    AudioItem station = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    station.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    // Both attempts clear trackInfoTitle so the wait is for a fresh result. After the second
    // attempt the request count is still 1 and lastBadHtml holds the station's address, so the
    // remembered address makes the second lookup skip the server.
    for (int attempt = 1; attempt <= 2; attempt++) {
      screen.trackInfoTitle = null;
      RoboMenuItem trackInfo = new RoboMenuItem(0);
      trackInfo.setGroupId(6);
      screen.onContextItemSelected(trackInfo);
      for (int i = 0; i < 50 && screen.trackInfoTitle == null; i++) {
        Thread.sleep(100);
        idle();
      }
      View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
      assertEquals("Placeholder Station One", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(station.uri, screen.lastBadHtml);
      assertEquals(1, requests[0]);
      // Each dialog is closed before the next is opened.
      ShadowDialog.getLatestDialog().dismiss();
    }

    // Port 1 on loopback, where a connection is expected to fail; here the wait is for a toast
    // rather than a title.
    station.uri = "http://127.0.0.1:1/stream";
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(100);
      idle();
    }
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    Radio248784 screen = startScreen();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Placeholder Station One " + STATION_ONE, share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsTheListAgain() {
    Radio248784 screen = startScreen();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    Intent expand = shadowOf(app).peekNextStartedService();
    // The refresh action's full name, as the manager receives it.
    assertEquals("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.action.EXPAND", expand.getAction());
    runServices();
    assertEquals(PlaylistStatus.SAVED, Radio248784_PlaylistManager.readStatus(app));
    // After the refresh, the list holds three stations again, and SAVED shows it was written.
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void shuffleAndRepeatItemsSetThePlayersList() {
    Radio248784 screen = startScreen();
    // Shuffle is read through the player, while repeat is read from its playlist; each pair of
    // items sets both, then the next pair switches them back.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
  }

  @Test
  public void theRepeatIndicatorCyclesAndTheShuffleIndicatorToggles() {
    Radio248784 screen = startScreen();
    // onClick dispatches on the view's id, so a bare View with that id stands in for the
    // indicator; three clicks cycle ONE_TRACK, ALL_TRACKS, OFF.
    View repeat = new View(screen);
    repeat.setId(R.id.indicator_repeat);
    for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
        Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
      screen.onClick(repeat);
      assertEquals(mode, player.getPlaylist().repeatMode);
    }
    View shuffle = new View(screen);
    shuffle.setId(R.id.indicator_shuffle);
    screen.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    screen.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
  }

  @Test
  public void aSavedListThatCannotBeReadLeavesLoadingForAnError() throws Exception {
    // Mode 0 is MODE_PRIVATE, and the file name is the one the load intent names, so the load
    // reads text that is not a playlist and leaves the status at ERROR_LOADING.
    java.io.OutputStream saved = app.openFileOutput("Radio248784_playlist.json", 0);
    saved.write("not a list".getBytes("UTF-8"));
    saved.close();
    Robolectric.buildIntentService(Radio248784_PlaylistManager.class,
        Radio248784_PlaylistManager.createLoadIntent(app, "Radio248784_playlist.json")).create().handleIntent();
    assertEquals(PlaylistStatus.ERROR_LOADING, Radio248784_PlaylistManager.readStatus(app));
  }
}
