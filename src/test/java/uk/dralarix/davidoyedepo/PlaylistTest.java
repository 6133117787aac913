/*
 * Tests the playlist model and its background manager. The model tests cover advancing, repeat and
 * shuffle on small in-memory lists, plus parsing of .pls, .m3u and listener-statistics text. The
 * manager tests run ServedManager, whose string arrays point at a local HTTP server, and hand it
 * one intent at a time. They then read its local broadcasts in order, along with the static
 * current playlist and the saved status. Saved state lives in the JSON file named in the intents,
 * so the load tests both write and read it.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: advance, repeat and shuffle, the .pls/.m3u and statistics parsing, expansion by the manager, the JSON round trip and its age limit. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Action and broadcast names are this prefix plus action.X or broadcast.X; extras are EXTRA plus
   * their key.
   */
  private static final String PREFIX = "uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.";
  private static final String EXTRA = "uk.dralarix.davidoyedepo.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  private static Playlist playlist(int size) {
    String[] files = new String[size], titles = new String[size], types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "http://127.0.0.1/" + i;
      titles[i] = "T" + i;
      types[i] = "live";
    }
    Playlist.Expander expander = new Playlist.Expander("id", "name");
    return expander.addTracks(files, titles, new String[0], types).build();
  }

  @Test
  public void advanceStopsAtTheEndUnlessRepeatAndRepeatsOneTrackWhenItCompletes() {
    Playlist list = playlist(3);
    // From the last of three tracks with repeat off, a manual advance fails and the index stays at
    // 2.
    list.setCurrentIndex(2);
    assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With repeat all, completion wraps 2 to 0, and movePrevious then wraps 0 back to 2.
    assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, list.getCurrentIndex());
    assertTrue(list.movePrevious());
    assertEquals(2, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Repeat one keeps the index only when the track completed; a manual advance still moves,
    // wrapping 2 to 0.
    assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, list.getCurrentIndex());
    assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.OFF;
    // With repeat off, moving back from index 0 fails.
    assertFalse(list.movePrevious());
  }

  @Test
  public void shuffleMovesToAnotherTrackEachTime() {
    Playlist list = playlist(4);
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.setCurrentIndex(0);
    Set<Integer> seen = new HashSet<>();
    // Over 200 completions on four tracks, shuffle must never stay on the current index, and
    // across the run it must reach all four.
    for (int i = 0; i < 200; i++) {
      int before = list.getCurrentIndex();
      assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
      assertTrue(list.getCurrentIndex() != before);
      seen.add(list.getCurrentIndex());
    }
    assertEquals(4, seen.size());
  }

  @Test
  public void parsesPlsAndM3uFiles() {
    // Entries are paired by their number; entry 2 has no Title line, so its title element is null.
    List<String[]> pls = Playlist.Expander.parseStreams("[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nFile2=http://a/2\nLength2=-1\n");
    assertEquals(2, pls.size());
    assertArrayEquals(new String[] { "http://a/1", "One" }, new String[] { pls.get(0)[0], pls.get(0)[1] });
    assertNull(pls.get(1)[1]);
    // #EXTINF gives the text after its comma as the title of the next URL line; CRLF endings and
    // blank lines are accepted, and a URL with no #EXTINF before it gets a null title.
    List<String[]> m3u = Playlist.Expander.parseStreams("#EXTM3U\r\n#EXTINF:-1,Morning\r\nhttp://a/m\r\n\r\nhttp://a/n\r\n");
    assertEquals(2, m3u.size());
    assertArrayEquals(new String[] { "http://a/m", "Morning" }, m3u.get(0));
    assertArrayEquals(new String[] { "http://a/n", null }, m3u.get(1));
  }

  @Test
  public void parsesTheStatisticsPageAndRefusesOthers() {
    // The body is comma-separated: current, status, peak, max, unique, bitrate, then the song
    // title, which keeps its own commas because it is the remainder ("A, B - C").
    ExpandedResult result = ExpandedResult.fromStatsPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,7,50,2,64,A, B - C</body></html>");
    assertEquals(3, result.currentListeners);
    assertEquals(0, result.streamStatus);
    assertEquals(7, result.peakListeners);
    assertEquals(50, result.maxListeners);
    assertEquals(2, result.uniqueListeners);
    assertEquals(64, result.bitrate);
    assertEquals("A, B - C", result.getSongTitle());
    // Text that is not such a page, whether HTML without the numbers or bare non-numeric fields,
    // yields null.
    assertNull(ExpandedResult.fromStatsPage("<html><body>Not found</body></html>"));
    assertNull(ExpandedResult.fromStatsPage("a,b,c,d,e,f,g"));
  }

  /** The manager, its arrays pointed at the test's server in place of the placeholder address. */
  public static class ServedManager extends Radio248784_PlaylistManager {
    /**
     * Static because Robolectric creates the service instance; it must be set before handle runs.
     */
    static int port;

    @Override
    public Resources getResources() {
      Resources base = super.getResources();
      return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          String[] values = super.getStringArray(id);
          // Every value of every array read through these resources has the fixed host and port
          // replaced with the test server's port.
          for (int i = 0; i < values.length; i++) values[i] = values[i].replace("127.0.0.1:8000", "127.0.0.1:" + port);
          return values;
        }
      };
    }
  }

  private List<Intent> broadcasts() {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
      filter.addAction(PREFIX + "broadcast." + name);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  private void handle(Intent intent) {
    // Each call builds a fresh service that handles one intent synchronously; idling the main
    // looper delivers its local broadcasts before the caller asserts.
    Robolectric.buildIntentService(ServedManager.class, intent).create().handleIntent();
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * Builds a LOAD intent for the shared file name; the file is refused if it is older than
   * maxAgeMillis.
   */
  private static Intent load(long maxAgeMillis) {
    return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Radio248784_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
  }

  @Test
  public void managerExpandsServedPlaylistFilesSavesTheListAndLoadsItWhileFresh() throws Exception {
    server = Radio248784Test.serve("/listen.pls", "[playlist]\nFile1=http://127.0.0.1:9/a\nTitle1=A\nFile2=http://127.0.0.1:9/b\nTitle2=B\n",
        "/listen.m3u", "#EXTM3U\n#EXTINF:-1,M\nhttp://127.0.0.1:9/m\n");
    ServedManager.port = server.getAddress().getPort();
    List<Intent> received = broadcasts();
    Playlist.Expander source = new Playlist.Expander("Radio248784/list", "Radio");
    source.ownerClass = Radio248784.class.getName();
    // Expansion works on the current playlist, so its id, name and owner class are set first; the
    // owner class must survive both expansion and the saved file.
    Radio248784_PlaylistManager.setCurrentPlaylist(source.build());
    handle(new Intent(PREFIX + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio248784_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio248784_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio248784_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio248784_track_types)
        .putExtra(EXTRA + "FILENAME", "Radio248784_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
    Playlist expanded = Radio248784_PlaylistManager.getCurrentPlaylist();
    // The resource arrays yield a direct stream URL and the two served playlist files, which
    // expand in place to two and one entries, giving four live tracks.
    String[] uris = { "http://127.0.0.1:" + ServedManager.port + "/stream", "http://127.0.0.1:9/a", "http://127.0.0.1:9/b", "http://127.0.0.1:9/m" };
    String[] titles = { "Placeholder Station One", "A", "B", "M" };
    assertEquals(uris.length, expanded.size());
    for (int i = 0; i < uris.length; i++) {
      assertEquals(uris[i], expanded.getItemUri(i));
      assertEquals(titles[i], expanded.getItem(i).title);
      assertTrue(expanded.getItem(i).source.isLive());
    }
    assertEquals(Radio248784.class.getName(), expanded.ownerClass);

    // Clearing the static shows that the list checked next really comes from the saved file.
    Radio248784_PlaylistManager.setCurrentPlaylist(null);
    // A one-day limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, makes the file just saved FRESH.
    handle(load(24 * 60 * 60 * 1000L));
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
    assertEquals(PlaylistStatus.FRESH, Radio248784_PlaylistManager.readStatus(app));
    Playlist loaded = Radio248784_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.contentEquals(expanded));
    assertEquals(Radio248784.class.getName(), loaded.ownerClass);
  }

  @Test
  public void loadingRefusesAStaleOrMissingFileAndKeepsTheListsModesAndIndex() throws Exception {
    List<Intent> received = broadcasts();
    // No file has been saved in this test yet, so the status is NOT_FOUND.
    handle(load(60000L));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
    assertEquals(PlaylistStatus.NOT_FOUND, Radio248784_PlaylistManager.readStatus(app));

    Playlist list = playlist(3);
    list.setCurrentIndex(1);
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    list.getItem(2).artist = "Artist";
    new Playlist.Loader(list).save(app, "Radio248784_playlist.json");
    // The 20 ms sleep makes the file older than the 10 ms limit below, so it is STALE and not
    // loaded.
    Thread.sleep(20);
    handle(load(10L));
    assertEquals(PlaylistStatus.STALE, Radio248784_PlaylistManager.readStatus(app));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", received.get(1).getAction());

    // With a max age of 0 the same file loads, so 0 acts as no age limit here.
    handle(load(0L));
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
    Playlist loaded = Radio248784_PlaylistManager.getCurrentPlaylist();
    // The JSON round trip keeps the tracks, the index, both modes and the artist field.
    assertTrue(loaded.contentEquals(list));
    assertEquals(1, loaded.getCurrentIndex());
    assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertSame(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    assertEquals("Artist", loaded.getItem(2).artist);
  }
}
