/*
 * Tests the Radio73959 station screen end to end in Robolectric, with the test standing in for the
 * host system. Each test opens the launcher, taps the screen's drawer entry and then calls
 * runServices. runServices hands each started intent either to the AudioService built in setUp or
 * to a new Radio73959_PlaylistManager, and records the manager's action names. setUp must run
 * before start(), and runServices must follow any click that starts a service. Tests share the
 * player, the recorded actions, the saved list file and the static broadcast manager, which is
 * reset around every test.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio73959Test {
  /**
   * The assertions show this is the uri of the first expanded station; setUp registers media for
   * it so ShadowMediaPlayer can prepare it.
   */
  private static final String STREAM = "http://127.0.0.1:8000/stream";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds the last dot-separated part of each action handed to the playlist manager, in order, so
   * "....action.LOAD" is kept as "LOAD"; tests clear it to watch only a later start.
   */
  private final List<String> managerActions = new ArrayList<>();
  /**
   * One instance per test, reached both by the screen's binding and by the intents runServices
   * delivers.
   */
  private AudioService player;

  /** Each test has a new app: the support library's broadcast manager, a static one, starts and ends with it. */
  @Before
  @After
  public void forgetTheBroadcastManager() throws Exception {
    // Setting the static field to null lets the next getInstance build a manager for this test's
    // application, so receivers from an earlier test are not kept.
    java.lang.reflect.Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcastManager.setAccessible(true);
    broadcastManager.set(null, null);
  }

  /** The host's part: binding reaches the app's player, and the player knows the placeholder stream's media. */
  @Before
  public void setUp() {
    // The binder from onBind is what the shadow hands to any bindService for AudioService, so the
    // screen controls this same instance.
    player = Robolectric.setupService(AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    // MediaInfo gives a duration of 60000 ms and a preparation delay of 10 ms for this data
    // source.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 10));
  }

  private static void idle() {
    // Advances the paused main looper by 100 ms and runs every task that falls due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Hands each service intent the screen started to its service, as the system would, until none is left. */
  private void runServices() {
    // Takes one started intent at a time and idles after each, because handling one can start
    // others; for example, a first start's LOAD is followed by an EXPAND.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      // Any intent not addressed to AudioService is taken to be for the playlist manager.
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        player.onStartCommand(intent, 0, 1);
      } else {
        managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        // Uses a new intent service for each intent; handleIntent runs its work on this thread
        // before returning.
        Robolectric.buildIntentService(Radio73959_PlaylistManager.class, intent).create().handleIntent();
      }
    }
  }

  /** Starts the launcher screen, taps Radio73959 in its navigation drawer and starts what that asks for. */
  private Radio73959 start() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launcher = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    ListView list = (ListView) launcher.findViewById(R.id.navigation_list);
    // The drawer row's position is the index of "Radio73959" in the activity_000_classes array, so
    // the click below passes that index as both position and id.
    int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio73959");
    list.performItemClick(null, index, index);
    // The drawer tap only records an activity start; building an activity from that intent is what
    // creates the screen.
    Radio73959 radio = Robolectric.buildActivity(Radio73959.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    // Idling first lets the new screen post its service starts, so runServices finds them queued.
    idle();
    runServices();
    return radio;
  }

  private static RecyclerView list(Activity radio) {
    return (RecyclerView) radio.findViewById(R.id.recycler);
  }

  private static String text(Activity radio, int id) {
    return ((TextView) radio.findViewById(id)).getText().toString();
  }

  private static View row(Activity radio, int position) {
    return list(radio).findViewHolderForAdapterPosition(position).itemView;
  }

  /** Long-presses the row and picks the entry of its context menu. */
  private void pick(Activity radio, int position, int entry) {
    // The long press opens a platform AlertDialog whose list entries are compared with the string
    // resource's text.
    row(radio, position).performLongClick();
    idle();
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getCount(); i++)
      if (items.getItemAtPosition(i).toString().equals(app.getString(entry))) items.performItemClick(null, i, i);
    idle();
  }

  private static MenuItem menuItem(Activity radio, int id) {
    // The support action bar's Toolbar holds the screen's options items in its menu.
    Toolbar bar = (Toolbar) radio.findViewById(android.support.v7.appcompat.R.id.action_bar);
    return bar.getMenu().findItem(id);
  }

  /** Waits for the track-info dialog that a fetch on another thread leads to. */
  private static AlertDialog trackInfo() throws InterruptedException {
    // Polls up to 250 times with 20 ms sleeps, which is about five seconds plus idling. The
    // platform context-menu dialog is a different class, so it never ends the wait.
    for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
      Thread.sleep(20);
      idle();
    }
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    // A hidden view yields null, so an assertion can check that a field is left out.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  /** Saves the list the screen loads at its next start, as the screen itself saves it, with one station. */
  private void saveStation(String file) throws Exception {
    // Builds the list with the same Expander and Loader classes the screen uses; the four arrays
    // run in parallel, each holding one file, title, description and type.
    Playlist playlist = new Playlist.Expander("Radio73959/radio_playlist_398578_214224_73959", null)
        .addTracks(new String[] {file}, new String[] {"Station"}, new String[] {"On this machine"}, new String[] {"live"}).build();
    // The file name is the one start() loads. A save younger than a day is loaded without an
    // EXPAND.
    new Playlist.Loader(playlist).save(app, "Radio73959_playlist.json");
  }

  /** Serves a SHOUTcast statistics page (/7.html) with the status and body given; counts the requests. */
  private HttpServer statsServer(final int status, final String body, final int[] requests) throws Exception {
    // Port 0 takes any free port; tests read it back with getAddress().getPort().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      // A one-element array lets the handler lambda change the count the test reads.
      requests[0]++;
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // For an empty body the length is 0, which HttpServer sends as a chunked response that ends
      // when the exchange closes.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  @Test
  public void theStationsListIsExpandedThroughTheManagerSavedAndLoadedAtTheNextStart() throws Exception {
    // No list is saved yet, so the manager loads, falls back to expanding from resources, and
    // saves the result.
    Radio73959 radio = start();
    assertEquals("Radio73959", radio.getTitle().toString());
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    assertEquals("Placeholder Station A", ((TextView) row(radio, 0).findViewById(R.id.title)).getText().toString());
    assertEquals("A live stream served on this machine", ((TextView) row(radio, 0).findViewById(R.id.description)).getText().toString());
    assertEquals(PlaylistStatus.SAVED, Radio73959_PlaylistManager.readStatus(radio));
    managerActions.clear();
    // The second start creates a new launcher and screen in the same app. It finds the file the
    // first start saved, so it loads without expanding.
    Radio73959 again = start();
    assertEquals("LOAD", managerActions.get(0));
    assertFalse(managerActions.contains("EXPAND"));
    assertEquals(list(radio).getAdapter().getItemCount(), list(again).getAdapter().getItemCount());
    assertEquals("Placeholder Station A", ((TextView) row(again, 0).findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void aSavedListOlderThanADayIsExpandedAfresh() throws Exception {
    saveStation("http://127.0.0.1:8000/old");
    java.io.File file = app.getFileStreamPath("Radio73959_playlist.json");
    org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Moves the save time back two days (2 × 86400000 ms), past the one-day limit, so the first
    // row comes from resources and not from the saved "Station".
    json.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
    java.nio.file.Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    Radio73959 radio = start();
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    assertEquals("Placeholder Station A", ((TextView) row(radio, 0).findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void theFirstStationPlaysAtStartAndPlayPauseStopDriveThePlayerAndTheBar() throws Exception {
    Radio73959 radio = start();
    // The first station starts playing on launch without any tap.
    assertTrue(player.isPlaying());
    assertEquals(STREAM, player.getCurrentItem().uri);
    assertEquals("Placeholder Station A", text(radio, R.id.track_title));
    // While a station plays, play is hidden; the buttons swap as the state changes.
    assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
    radio.findViewById(R.id.pause).performClick();
    // The click only queues a service intent; the player changes state once runServices delivers
    // it.
    runServices();
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
    radio.findViewById(R.id.play).performClick();
    runServices();
    assertTrue(player.isPlaying());
    assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
    radio.findViewById(R.id.stop).performClick();
    runServices();
    assertTrue(player.isStopped());
    // Stopping resets the elapsed-time label to "0:00".
    assertEquals("0:00", text(radio, R.id.time_current));
    assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void aTappedStationPlays() throws Exception {
    // Registers media for a second uri so that a station at it can be prepared too.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/listen.pls"), new ShadowMediaPlayer.MediaInfo(60000, 10));
    Radio73959 radio = start();
    Playlist playlist = player.getPlaylist();
    row(radio, playlist.size() - 1).performClick();
    runServices();
    // The null check turns a player with no current item into a failed comparison instead of an
    // exception.
    assertEquals(playlist.getItem(playlist.size() - 1).uri, player.getCurrentItem() == null ? null : player.getCurrentItem().uri);
  }

  @Test
  public void trackInfoShowsTheStationsServerStatistics() throws Exception {
    int[] requests = {0};
    // Matching the body to the assertions: field one is the current listeners, three the peak,
    // four the maximum, five the second current-listeners value, six the bitrate and seven the
    // song title.
    HttpServer server = statsServer(200, "<html><body>12,1,30,100,20,128,Song Title</body></html>", requests);
    try {
      // The station points at this server's port, and the only page served is /7.html, so the
      // statistics request is sent to the stream's host and port.
      saveStation("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
      Radio73959 radio = start();
      pick(radio, 0, R.string.audio_context_menu_track_info);
      AlertDialog dialog = trackInfo();
      // The dialog joins its lines with the platform line separator.
      String newLine = System.getProperty("line.separator");
      assertEquals("Station" + newLine + newLine + "Song Title", text(dialog, R.id.title_text));
      assertEquals(app.getString(R.string.metadata_status_online) + newLine + app.getString(R.string.metadata_current_listeners, 12, 20)
          + newLine + app.getString(R.string.metadata_peak_listeners, 30) + newLine + app.getString(R.string.metadata_max_listeners, 100)
          + newLine + app.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
      assertEquals("On this machine", text(dialog, R.id.description_text));
      assertEquals(null, text(dialog, R.id.artist_text));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aStationWithoutStatisticsShowsItselfAndIsNotAskedAgainAndAnUnreachableOneToasts() throws Exception {
    int[] requests = {0};
    // A 404 with an empty body means the station has no statistics page.
    HttpServer server = statsServer(404, "", requests);
    try {
      saveStation("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
      Radio73959 radio = start();
      for (int ask = 1; ask <= 2; ask++) {
        pick(radio, 0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = trackInfo();
        assertEquals("Station", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        // Still exactly one request after the second ask, so the missing statistics are remembered
        // and the dialog is shown again without a new request.
        assertEquals(1, requests[0]);
        dialog.dismiss();
      }
    } finally {
      server.stop(0);
    }
    // With the server stopped nothing answers on that port, and a fresh start with the saved
    // station ends in a toast instead of a dialog.
    saveStation("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
    Radio73959 radio = start();
    pick(radio, 0, R.string.audio_context_menu_track_info);
    // Waits the same way trackInfo does, up to about five seconds, for the toast from the
    // background fetch.
    for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
  }

  @Test
  public void shareSendsWhatPlaysAndTheRowsStation() throws Exception {
    Radio73959 radio = start();
    radio.onOptionsItemSelected(menuItem(radio, R.id.share));
    Intent share = shadowOf(radio).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The toolbar share formats the title alone and then appends a space and the uri.
    assertEquals(app.getString(R.string.listening_to, "Placeholder Station A") + " " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    pick(radio, 0, R.string.audio_context_menu_share);
    share = shadowOf(radio).getNextStartedActivity();
    // The row's share puts both title and uri inside the format argument, so the text differs from
    // the toolbar share.
    assertEquals(app.getString(R.string.listening_to, "Placeholder Station A " + STREAM), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsTheStationsAgainWithTheSpinnerUntilTheManagerIsDone() throws Exception {
    Radio73959 radio = start();
    MenuItem refresh = menuItem(radio, R.id.refresh);
    assertTrue(refresh.isVisible());
    managerActions.clear();
    radio.onOptionsItemSelected(refresh);
    // An expanded action view shows the spinner; it collapses only after runServices has delivered
    // the EXPAND and the manager has finished.
    assertTrue(refresh.isActionViewExpanded());
    runServices();
    assertEquals(Arrays.asList("EXPAND"), managerActions);
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("Placeholder Station A", ((TextView) row(radio, 0).findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void theRepeatIndicatorCyclesItsModesAndTheShuffleIndicatorToggles() throws Exception {
    Radio73959 radio = start();
    // onClick goes by the view id, so a bare View carrying the indicator's id triggers the same
    // handling.
    View repeat = new View(radio);
    repeat.setId(R.id.indicator_repeat);
    // Starting from OFF, each click moves to the next mode: ONE_TRACK, then ALL_TRACKS, then back
    // to OFF.
    for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
      radio.onClick(repeat);
      assertEquals(mode, player.getPlaylist().repeatMode);
    }
    View shuffle = new View(radio);
    shuffle.setId(R.id.indicator_shuffle);
    radio.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    radio.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
  }

  @Test
  public void aPlayerWaitingForTheListGetsTheExpandedStations() {
    String prefix = Radio73959_PlaylistManager.getActionPrefix();
    // Sets the manager's current list, then asks the player to play an id it does not yet hold and
    // gives it a pending load intent for that list.
    Radio73959_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("Radio73959/list", null).build());
    Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
    play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio73959/list");
    play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app, 0,
        Radio73959_PlaylistManager.createLoadIntent(app, "Radio73959_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
    player.onStartCommand(play, 0, 1);
    // The expand reads its stations from the four resource arrays; the extras use the manager's
    // full key names.
    Intent expand = new Intent(prefix + "action.EXPAND", null, app, Radio73959_PlaylistManager.class);
    expand.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73959_track_files);
    expand.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73959_track_titles);
    expand.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73959_track_descriptions);
    expand.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73959_track_types);
    Robolectric.buildIntentService(Radio73959_PlaylistManager.class, expand).create().handleIntent();
    // Idling lets the expanded list reach the waiting player, which now holds the two resource
    // stations and plays the first.
    idle();
    assertEquals(2, player.getPlaylist().size());
    assertEquals(STREAM, player.getCurrentItem().uri);
  }

  @Test
  public void aCancelledExpansionEndsCancelledWithOneError() {
    final List<String> errors = new ArrayList<>();
    String prefix = Radio73959_PlaylistManager.getActionPrefix();
    // Only the manager's ERROR broadcast in the default category is caught, and its status extra
    // is recorded.
    IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent.getStringExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.STATUS"));
      }
    }, filter);
    Radio73959_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("list", null).build());
    IntentServiceController<Radio73959_PlaylistManager> manager = Robolectric.buildIntentService(Radio73959_PlaylistManager.class,
        new Intent(prefix + "action.EXPAND", null, app, Radio73959_PlaylistManager.class)).create();
    // The CANCEL goes in through onStartCommand before handleIntent runs the queued EXPAND, so the
    // expansion is cancelled as it starts.
    manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
    manager.handleIntent();
    // Local broadcasts are delivered on the main looper, so it must be idled before the list is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one error is expected, and the stored status is the same one.
    assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio73959_PlaylistManager.readStatus(app));
  }
}
