/*
 * Drives AudioCacheService and FileDownloader through Robolectric with the start intents the app
 * sends, against a local HTTP server that serves a small WAV. A local receiver collects the
 * broadcasts. runUntil loops the main looper and hands queued start intents to their services
 * until a condition holds or ten seconds pass. Each test starts from a bound service that has
 * selected the app cache. The tests check downloads, cancels, deletes, index saving and loading,
 * cache switches and error paths through broadcasts, cache state, files on disk and server request
 * counts.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache jobs, started with the intents the app sends, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Action, extra and broadcast names all start with this package prefix.
   */
  private static final String PREFIX = "uk.dralarix.davidoyedepo.";
  /**
   * The index name the radio screens select; other.dat serves as the second cache in the switch
   * test.
   */
  private static final String CACHE = "audio_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * 44 header bytes plus 200 samples, 244 bytes in all, which is also the Content-Length the
   * server sends.
   */
  private final byte[] audio = wav();
  /**
   * Holds /slow responses after their first 10 bytes until a test, or tearDown, counts it down.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Counts every request the server receives, so a test can prove a file was not fetched again.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * One controller per service class, so pump reuses the instance a test holds and tearDown
   * destroys them all.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;
  private String base;
  private AudioCacheService service;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  // a short mono 8 kHz WAV of a square wave
  private static byte[] wav() {
    // 44 is the RIFF/WAVE header size; the RIFF size field is 36 plus the data length, 236 here.
    ByteBuffer b = ByteBuffer.allocate(44 + 200).order(ByteOrder.LITTLE_ENDIAN);
    // The format chunk is PCM, one channel, 8000 samples per second, 8000 bytes per second, one
    // byte per frame and 8 bits per sample.
    b.put("RIFF".getBytes()).putInt(36 + 200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(200);
    // Each 20-sample period is 10 samples at 0x40 followed by 10 at 0xc0, so the 200 samples hold
    // ten periods.
    for (int i = 0; i < 200; i++) b.put((byte) (i % 20 < 10 ? 0x40 : 0xc0));
    return b.array();
  }

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      // Paths starting with /missing get a 404 with no body; every other path gets a 200 with the
      // full WAV length.
      if (path.startsWith("/missing")) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        // A /page path is labelled text/html, and the error test expects that download to fail.
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
        exchange.sendResponseHeaders(200, audio.length);
        OutputStream out = exchange.getResponseBody();
        // The first 10 bytes are flushed at once; the cancel test sees them as a notification
        // progress of 10.
        out.write(audio, 0, 10);
        out.flush();
        // A /slow path stalls here until release is counted down, which keeps the download in
        // DOWNLOADING long enough to cancel it or switch caches.
        if (path.startsWith("/slow")) {
          try {
            release.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
        out.write(audio, 10, audio.length - 10);
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Both index names are registered before any service uses them, so selectCache can switch
    // between them.
    AudioCacheService.registerCacheMap(CACHE, null);
    AudioCacheService.registerCacheMap("other.dat", null);
    IntentFilter filter = new IntentFilter();
    // One filter catches every AudioCache broadcast the tests look for, plus the loader's LOADED
    // broadcast.
    for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR", "ALREADY_IN_CACHE",
        "LOADED", "SAVED", "STATUS_CHANGE"})
      filter.addAction(PREFIX + "AudioCache.broadcast." + action);
    filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    service = bind();
  }

  @After
  public void tearDown() {
    // Frees any /slow handler still waiting, so no server thread stays blocked once the test ends.
    release.countDown();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Destroys every service the test created, including those that pump started.
    for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    server.stop(0);
  }

  // creates AudioCacheService, binds it and selects the app's cache as the radio screens do
  private AudioCacheService bind() {
    // The service is reached through its binder's serviceReference, the same object a bound client
    // receives.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class, controller);
    AudioCacheService bound = (AudioCacheService) ((AudioBinder<?>) controller.get().onBind(new Intent()))
        .serviceReference.get();
    bound.selectCache(CACHE);
    // selectCache starts a load of the stored index. A fresh app has none, so the load ends in an
    // ERROR broadcast, and clearing the list keeps that ERROR out of the test's checks.
    runUntil(() -> broadcast("ERROR", null) != null); // the loader finds no stored cache yet
    broadcasts.clear();
    return bound;
  }

  private void send(String action, String extra, String value) {
    // Every extra is named PREFIX + "extra." + name, for example
    // uk.dralarix.davidoyedepo.extra.FROM_URI.
    app.startService(new Intent(PREFIX + action).setClass(app, AudioCacheService.class)
        .putExtra(PREFIX + "extra." + extra, value));
  }

  // hands each started service its intent, as the system would
  @SuppressWarnings("unchecked")
  private void pump() {
    // Robolectric only records startService calls; this loop delivers each recorded intent to
    // onStartCommand and creates the target service on first use.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      try {
        // The target class comes from the intent's component, so any started service class,
        // FileDownloader included, gets created and served.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (!services.containsKey(type)) services.put(type, Robolectric.buildService(type).create());
        // Each delivery uses no flags and start id 1.
        services.get(type).get().onStartCommand(intent, 0, 1);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Polls instead of blocking because downloads run on other threads. Each pass runs main-looper
   * tasks, delivers pending start intents and sleeps 5 ms, and the test fails with the broadcasts
   * seen so far after 10 seconds.
   */
  private void runUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out; broadcasts: " + broadcasts);
      shadowOf(Looper.getMainLooper()).idle();
      pump();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // One last idle runs any main-thread work posted by the step that met the condition.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the first AudioCache.broadcast.<action> intent, or null when none matches. A non-null
   * status must also equal the intent's STATUS extra.
   */
  private Intent broadcast(String action, String status) {
    for (Intent intent : broadcasts)
      if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
          && (status == null || status.equals(intent.getStringExtra(PREFIX + "extra.STATUS"))))
        return intent;
    return null;
  }

  /**
   * Unlike broadcast, this requires a status; a null status would throw.
   */
  private int count(String action, String status) {
    int n = 0;
    for (Intent intent : broadcasts)
      if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
          && status.equals(intent.getStringExtra(PREFIX + "extra.STATUS"))) n++;
    return n;
  }

  private Notification progress() {
    // Looks up the foreground download notification by its fixed id; the result is null until one
    // is posted.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
  }

  private String download(String uri) {
    send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
    // Waits for both DOWNLOADED and SAVED, so the index is on disk before a test reads it.
    runUntil(() -> broadcast("DOWNLOADED", null) != null && broadcast("SAVED", null) != null);
    // The TO_PATH extra is the local file the download was written to.
    return broadcast("DOWNLOADED", null).getStringExtra(PREFIX + "extra.TO_PATH");
  }

  @Test
  public void downloadFetchesTheFileMarksItAndSavesTheIndex() throws Exception {
    String uri = base + "sermon.wav";
    String path = download(uri);

    // The file on disk must equal all 244 served bytes.
    assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    assertEquals(uri, broadcast("DOWNLOADED", null).getStringExtra(PREFIX + "extra.FROM_URI"));
    assertTrue(service.isDownloaded(uri));
    assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
    assertEquals(path, service.getFilePath(uri));
    assertTrue(broadcast("STATUS_CHANGE", "DOWNLOADING") != null);
    // Reading the index file on its own, with capacity 8, proves it was saved and not only held in
    // memory.
    AudioCacheMap stored = AudioCacheMap.load(app.getFileStreamPath(CACHE), 8);
    assertTrue(stored.isDownloaded(uri));
    assertEquals(path, stored.getFilePath(uri));
  }

  @Test
  public void cancelStopsTheDownloadLeavesNoFileAndTheQueueGoesOn() {
    String uri = base + "slow.wav";
    send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
    // Waiting for DOWNLOADING makes sure the request is live, with the server holding after 10
    // bytes, before the cancel goes in.
    runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheItemState.DOWNLOADING);
    // the first bytes show as progress in the foreground notification
    runUntil(() -> progress() != null && shadowOf(progress()).getProgress() == 10);
    // The progress maximum equals the Content-Length, 244.
    assertEquals(audio.length, shadowOf(progress()).getMax());
    // Queued behind the stalled download; it must still finish after the cancel.
    send("AudioCache.action.DOWNLOAD", "FROM_URI", base + "next.wav");

    // The cancel is issued while the response is stalled, and only afterwards does release let the
    // remaining bytes flow.
    service.cancelDownload(uri);
    pump();
    release.countDown();
    // CANCELLED comes once when the cancel arrives and once when the download stops
    runUntil(() -> count("STATUS_CHANGE", "CANCELLED") == 2 && broadcast("DOWNLOADED", null) != null);

    assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
    assertFalse(service.isDownloaded(uri));
    // The partial file is gone, though getFilePath still names the path it had.
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertEquals(base + "next.wav", broadcast("DOWNLOADED", null).getStringExtra(PREFIX + "extra.FROM_URI"));
    // A cancel produces no ERROR broadcast.
    assertEquals(null, broadcast("ERROR", null));
  }

  @Test
  public void aCancelWithNoExtrasStopsWhateverRuns() {
    String uri = base + "slow.wav";
    send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
    runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheItemState.DOWNLOADING);

    // A CANCEL with no FROM_URI stops the running download, as the two CANCELLED changes below
    // show.
    app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL").setClass(app, FileDownloader.class));
    pump();
    release.countDown();
    runUntil(() -> count("STATUS_CHANGE", "CANCELLED") == 2);

    assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() {
    String uri = base + "sermon.wav";
    String path = download(uri);

    // deleting needs no network
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    send("AudioCache.action.DELETE", "FROM_URI", uri);
    runUntil(() -> broadcast("DELETED", null) != null);

    assertEquals(path, broadcast("DELETED", null).getStringExtra(PREFIX + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(uri));
    assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(uri).state);
  }

  @Test
  public void aDownloadFinishingAfterACacheSwitchIsMarkedInItsOwnCache() throws Exception {
    String uri = base + "slow.wav";
    send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
    runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheItemState.DOWNLOADING);
    // Switching to other.dat mid-download; the finished download must be recorded in the index it
    // started in.
    service.selectCache("other.dat");
    release.countDown();
    runUntil(() -> broadcast("DOWNLOADED", null) != null);

    // The newly selected cache doesn't hold the item, while the stored app index does, together
    // with the full file.
    assertFalse(service.isInCache(uri));
    AudioCacheMap stored = AudioCacheMap.load(app.getFileStreamPath(CACHE), 8);
    assertTrue(stored.isDownloaded(uri));
    assertArrayEquals(audio, Files.readAllBytes(new File(stored.getFilePath(uri)).toPath()));
  }

  @Test
  public void saveAndLoadCacheWriteAndReadTheIndex() {
    String uri = base + "sermon.wav";
    // Pinned flag, size 1234 and PAUSED state are set in memory, then written out through a
    // SAVE_CACHE intent.
    service.setItemPinned(uri, true);
    service.updateItem(uri, 1234, CacheItem.CacheItemState.PAUSED);
    send("AudioCache.action.SAVE_CACHE", "FILENAME", CACHE);
    runUntil(() -> broadcast("SAVED", null) != null);
    assertEquals(CACHE, broadcast("SAVED", null).getStringExtra(PREFIX + "extra.FILENAME"));

    // a new service with nothing in memory reads the stored index back
    services.remove(AudioCacheService.class).destroy();
    AudioCacheService.registerCacheMap(CACHE, null);
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class, controller);
    broadcasts.clear();
    // Any broadcast counts as the load's answer; selectCache then picks the loaded map.
    send("AudioCache.action.LOAD_CACHE", "FILENAME", CACHE);
    runUntil(() -> !broadcasts.isEmpty());
    controller.get().selectCache(CACHE);

    CacheItem item = controller.get().getCacheItem(uri);
    assertTrue(item.pinned);
    assertEquals(1234, item.size);
    assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
  }

  @Test
  public void itemsSetBeforeTheFirstSelectCacheGoIntoTheSelectedCache() {
    // A fresh service on which selectCache has not yet been called.
    services.remove(AudioCacheService.class).destroy();
    AudioCacheService.registerCacheMap(CACHE, null);
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class, controller);
    String uri = base + "sermon.wav";
    // Set before any selectCache; the item must still be in CACHE once it is selected and the load
    // finds nothing stored.
    controller.get().updateItem(uri, 1234, CacheItem.CacheItemState.PAUSED);

    controller.get().selectCache(CACHE);
    runUntil(() -> broadcast("ERROR", null) != null); // the loader finds no stored cache

    assertEquals(1234, controller.get().getCacheItem(uri).size);
    assertEquals(CacheItem.CacheItemState.PAUSED, controller.get().getCacheItem(uri).state);
  }

  @Test
  public void anItemAlreadyInTheCacheIsNotFetchedAgain() {
    String uri = base + "sermon.wav";
    String path = download(uri);
    broadcasts.clear();

    send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
    runUntil(() -> broadcast("ALREADY_IN_CACHE", null) != null);

    assertEquals(path, broadcast("ALREADY_IN_CACHE", null).getStringExtra(PREFIX + "extra.TO_PATH"));
    // The server saw only the first request, and no service was started for the second DOWNLOAD.
    assertEquals(1, requests.get());
    assertEquals(null, shadowOf(app).getNextStartedService());
    // The service leaves the foreground when it has nothing to fetch.
    assertTrue(shadowOf(service).isForegroundStopped());

    // with overwrite it is fetched again
    broadcasts.clear();
    // A second request reaching the server, a count of 2, shows the file was fetched again.
    service.enqueueDownload(uri, true, false, null);
    runUntil(() -> broadcast("DOWNLOADED", null) != null);
    assertEquals(2, requests.get());
  }

  @Test
  public void errorsAreBroadcastAndLeaveTheCacheAsItWas() {
    // Three kinds of failure: an HTML answer, a 404, and a string that isn't a URL.
    for (String uri : new String[] {base + "page.wav", base + "missing.wav", "no uri"}) {
      broadcasts.clear();
      send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
      runUntil(() -> broadcast("ERROR", null) != null);

      // The uri is used as the assertion message, naming the case that failed.
      assertFalse(uri, service.isDownloaded(uri));
      assertEquals(uri, CacheItem.CacheItemState.ERROR, service.getCacheItem(uri).state);
      assertFalse(uri, new File(service.getFilePath(uri)).exists());
    }
    // Only the two HTTP cases reach the server; "no uri" fails before any request is made.
    assertEquals(2, requests.get());
  }
}
