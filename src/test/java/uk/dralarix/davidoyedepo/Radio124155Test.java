/*
 * Robolectric tests that drive the Radio124155 screen end to end against a real AudioService
 * instance, a playlist manager run through Robolectric's IntentService controller, and a local
 * HTTP server for track info. Each test starts screens through startScreen, which keeps their
 * controllers for teardown and then drains the started-service queue, so that commands reach the
 * player and load or expand requests reach the manager before anything is asserted. The tests then
 * read the player's state directly from the shared player field. The main looper is advanced in
 * 100 ms steps so that posted UI updates and broadcasts land.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.util.DataSource;

/** Radio124155 as the app starts it, with the player and its playlist manager run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Radio124155Test {
  /**
   * The tests expect these two addresses as the first and second items of the expanded list, in
   * that order.
   */
  static final String STATION = "http://127.0.0.1:8000/station";
  static final String STATIONS = "http://127.0.0.1:8000/stations.pls";
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService player;
  private HttpServer server;
  /**
   * Holds every controller a test creates, whether through startScreen or directly, so that
   * teardown can stop each of them.
   */
  private final List<ActivityController<Radio124155>> screens = new ArrayList<>();

  @Before
  public void bindPlayer() {
    // One service per test; its binder is registered for the AudioService component, so a bind
    // from any screen connects to this same instance that the assertions query.
    player = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    // The shadow player needs media info for each address before it can use it as a data source: a
    // duration of 3600000 ms and a preparation delay of 0 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS), new ShadowMediaPlayer.MediaInfo(3600000, 0));
  }

  @After
  public void stopServerAndScreens() {
    // Only the track-info tests set server.
    if (server != null) server.stop(0);
    // Stopped screens leave the process-wide LocalBroadcastManager.
    for (ActivityController<Radio124155> screen : screens) screen.pause().stop().destroy();
  }

  /**
   * Advances the main looper's clock by 100 ms and runs everything due in that window, including
   * delayed posts.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Hands each service the intents started for it: the player its commands, the manager its requests. */
  private void runServices() {
    // Each pass takes one started-service intent, dispatches it, then idles so that broadcasts and
    // follow-up starts can queue more; the loop ends only when the queue is empty, so a chain such
    // as screen to manager to player runs to completion. Intents for other components are dropped.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      String service = intent.getComponent().getClassName();
      if (service.equals(AudioService.class.getName())) player.onStartCommand(intent, 0, 1);
      else if (service.equals(Radio124155_PlaylistManager.class.getName()))
        Robolectric.buildIntentService(Radio124155_PlaylistManager.class, intent).create().handleIntent();
    }
    // Lets the results of the last intent be delivered.
    idle();
  }

  private Radio124155 startScreen() {
    return startScreen(new Intent(app, Radio124155.class));
  }

  private Radio124155 startScreen(Intent intent) {
    screens.add(Robolectric.buildActivity(Radio124155.class, intent).setup());
    Radio124155 screen = screens.get(screens.size() - 1).get();
    // The services the screen started while setting up are run here, so the list and the player
    // are ready when the test reads them.
    runServices();
    return screen;
  }

  private static RecyclerView list(Radio124155 screen) {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void isReachedFromTheLauncherAndItsManagerExpandsTheStationsOfItsArraysAndTheFirstPlays() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launch activity is resolved by class name, its drawer row is clicked at the position of
    // "Radio124155" in activity_000_classes, and the activity it starts is the screen under test.
    Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
        .asSubclass(Activity.class), launch).setup().get();
    int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio124155");
    ((ListView) launcher.findViewById(R.id.navigation_list)).performItemClick(null, index, index);
    Radio124155 screen = startScreen(shadowOf(launcher).getNextStartedActivity());
    String[] titles = app.getResources().getStringArray(R.array.Radio124155_track_titles);
    // Count and titles must match the resource array in order, one list item per title.
    assertEquals(titles.length, list(screen).getAdapter().getItemCount());
    for (int i = 0; i < titles.length; i++)
      assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(i)).title);
    assertEquals(titles[0], text(list(screen).getChildAt(0), R.id.title));
    // SAVED shows that the manager wrote the expanded list after expanding it.
    assertEquals(PlaylistStatus.SAVED, Radio124155_PlaylistManager.readStatus(app));
    assertTrue(player.isPlaying());
    assertEquals(STATION, player.getCurrentItem().uri);
    assertEquals(Radio124155.class.getName(), player.getPlaylist().ownerClass);
  }

  @Test
  public void aNewStartLoadsTheSavedListAndTappingARowPlaysIt() {
    startScreen();
    // The first screen has already expanded and saved the list, so this second start queues a LOAD
    // instead; peekNextStartedService reads it without removing it, and runServices still handles
    // it.
    ActivityController<Radio124155> second = Robolectric.buildActivity(Radio124155.class).setup();
    screens.add(second);
    Intent load = shadowOf(app).peekNextStartedService();
    assertEquals(Radio124155_PlaylistManager.ACTION_LOAD, load.getAction());
    runServices();
    assertEquals(PlaylistStatus.SAVED, Radio124155_PlaylistManager.readStatus(app));
    RecyclerView rows = list(second.get());
    assertEquals(2, rows.getAdapter().getItemCount());
    // Clicking row 1 makes the player move to index 1, whose address is STATIONS.
    rows.getChildAt(1).performClick();
    runServices();
    assertEquals(1, player.getPlaylist().getCurrentIndex());
    assertEquals(STATIONS, player.getCurrentItem().uri);
  }

  @Test
  public void playPauseAndStopReachThePlayerAndTheBarShowsTitleAndTime() {
    Radio124155 screen = startScreen();
    // Three seconds of looper time put the position at 3000 ms, shown as "0:03" in minutes and
    // seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    View bar = screen.findViewById(R.id.music_controls);
    assertEquals("Placeholder Station Four", text(bar, R.id.track_title));
    assertEquals("0:03", text(bar, R.id.time_current));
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
    // After stop, the bar shows an empty title and "0:00".
    assertEquals("", text(bar, R.id.track_title));
    assertEquals("0:00", text(bar, R.id.time_current));
  }

  /**
   * Opens track info for a row through a context item with group 6 and the row index as item id,
   * then polls up to 50 times, 100 ms apart (about 5 seconds), until trackInfoTitle is set. The
   * real sleep gives the HTTP request time to finish off the looper, and idle delivers what it
   * posts back.
   */
  private Dialog trackInfo(Radio124155 screen, int index) throws Exception {
    RoboMenuItem trackInfo = new RoboMenuItem(index);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    for (int i = 0; i < 50 && screen.trackInfoTitle == null; i++) {
      Thread.sleep(100);
      idle();
    }
    // An extra pass runs anything posted after the title was set, such as showing the dialog,
    // before the dialog is fetched.
    idle();
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void trackInfoShowsTheStationsShoutcastStatistics() throws Exception {
    // The screen fetches /7.html from the station's host and port. In this body, field 0 (12) and
    // field 4 (9) become "Listeners: 12 (9 unique)", field 5 becomes "Bitrate: 128 kbps", and the
    // last field is the song.
    server = Radio248784Test.serve("/7.html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
    Radio124155 screen = startScreen();
    ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(0)).uri =
        "http://127.0.0.1:" + server.getAddress().getPort() + "/station";
    View info = trackInfo(screen, 0).findViewById(R.id.scrollview);
    // The title line is the station title, a blank line, then the song from the statistics.
    assertEquals("Placeholder Station Four" + System.lineSeparator() + System.lineSeparator() + "Artist - Song", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online" + System.lineSeparator() + "Listeners: 12 (9 unique)"));
    assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    assertEquals("A live stream served on this machine", text(info, R.id.description_text));
  }

  @Test
  public void anUnreachableStationOrOneWithoutStatisticsShowsItsItemAlone() throws Exception {
    server = Radio248784Test.serve("/7.html", "not a statistics page");
    Radio124155 screen = startScreen();
    AudioItem station = (AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(0);
    // A server with no paths is started and stopped at once to free its port, so the first lookup
    // meets a closed port: the dialog still shows the station title, and lastErrorHtml stays null.
    HttpServer closed = Radio248784Test.serve();
    station.uri = "http://127.0.0.1:" + closed.getAddress().getPort() + "/station";
    closed.stop(0);
    Dialog dialog = trackInfo(screen, 0);
    assertTrue(dialog.isShowing());
    assertEquals("Placeholder Station Four", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
    assertEquals(null, screen.lastErrorHtml);

    station.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/station";
    // Clearing the title makes trackInfo wait for the new result instead of returning at once.
    screen.trackInfoTitle = null;
    dialog = trackInfo(screen, 0);
    assertEquals("Placeholder Station Four", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    // The station's address is remembered, so its track info is not looked up again.
    assertEquals(station.uri, screen.lastErrorHtml);
  }

  @Test
  public void shareSendsWhatIsPlayingAndARowsShareSendsThatStation() {
    Radio124155 screen = startScreen();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The text is "Listening to ", the title, a space, then the address.
    assertEquals("Listening to Placeholder Station Four " + STATION, share.getStringExtra(Intent.EXTRA_TEXT));

    RoboMenuItem rowShare = new RoboMenuItem(1);
    // Group 4 with item id 1 shares row 1, the second station, rather than what is playing.
    rowShare.setGroupId(4);
    screen.onContextItemSelected(rowShare);
    assertEquals("Listening to Placeholder Station Five " + STATIONS,
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsTheListAgain() {
    Radio124155 screen = startScreen();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    // Refresh queues an EXPAND; afterwards the list is saved again with the same two rows, and the
    // player keeps playing.
    Intent expand = shadowOf(app).peekNextStartedService();
    assertEquals(Radio124155_PlaylistManager.ACTION_EXPAND, expand.getAction());
    runServices();
    assertEquals(PlaylistStatus.SAVED, Radio124155_PlaylistManager.readStatus(app));
    assertEquals(2, list(screen).getAdapter().getItemCount());
    assertTrue(player.isPlaying());
  }

  @Test
  public void theRepeatIndicatorCyclesItsModesAndTheShuffleIndicatorToggles() {
    Radio124155 screen = startScreen();
    // A bare View with the indicator's id is enough because onClick dispatches on the id. Three
    // clicks walk ONE_TRACK, ALL_TRACKS, OFF, a cycle of three.
    View repeat = new View(screen);
    repeat.setId(R.id.indicator_repeat);
    for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
      screen.onClick(repeat);
      assertEquals(mode, player.getPlaylist().repeatMode);
    }
    View shuffle = new View(screen);
    shuffle.setId(R.id.indicator_shuffle);
    screen.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    screen.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
  }

  @Test
  public void aPlayerWaitingForTheListGetsTheExpandedStations() {
    // The manager's current playlist gets the id "Radio124155/list", and the play command names
    // the same id plus a pending load intent for the saved file. The command is handled before the
    // expand runs. After the expand and one idle, the player holds the two expanded stations with
    // STATION current.
    Radio124155_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Radio124155/list", null).build());
    Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
    play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio124155/list");
    play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
        Radio124155_PlaylistManager.createLoadIntent(app, "Radio124155_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    player.onStartCommand(play, 0, 1);
    Intent expand = new Intent(Radio124155_PlaylistManager.ACTION_EXPAND, null, app, Radio124155_PlaylistManager.class);
    expand.putExtra(Radio124155_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio124155_track_files);
    expand.putExtra(Radio124155_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio124155_track_titles);
    expand.putExtra(Radio124155_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio124155_track_descriptions);
    expand.putExtra(Radio124155_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio124155_track_types);
    Robolectric.buildIntentService(Radio124155_PlaylistManager.class, expand).create().handleIntent();
    idle();
    assertEquals(2, player.getPlaylist().size());
    assertEquals(STATION, player.getCurrentItem().uri);
  }
}
