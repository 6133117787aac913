/*
 * Unit tests for AudioCacheMap, run against its static cacheDirectory. One test fills a two-entry
 * map past its capacity and checks that the least recently used entry's file is deleted, reported
 * to the eviction callback and dropped. The other walks one key through its states and checks the
 * status listener and the file-name and path lookups.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AudioCacheMapTest {

  @Test
  public void pastItsCapacityTheMapDeletesTheLeastRecentlyUsedFile() throws Exception {
    // cacheDirectory is static, so each test sets it before building a map.
    AudioCacheMap.cacheDirectory = Files.createTempDirectory("cache").toString();
    List<String> deleted = new ArrayList<>();
    AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
    for (String key : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
      map.setFilePath(key, AudioCacheMap.cacheDirectory + "/" + key.substring(9));
      new File(map.getFilePath(key)).createNewFile();
    }
    map.getItem("http://a/1.mp3"); // now 2.mp3 is the least recently used
    // Adding a third key to a map of capacity 2 forces one eviction.
    map.setState("http://a/3.mp3", CacheItem.CacheItemState.QUEUED);

    String path = AudioCacheMap.cacheDirectory + File.separator + "2.mp3";
    // The callback receives the key, the path rebuilt with File.separator, and true as its result.
    assertEquals(Arrays.asList("http://a/2.mp3 " + path + " true"), deleted);
    assertFalse(new File(path).exists());
    assertFalse(map.contains("http://a/2.mp3"));
    assertTrue(map.contains("http://a/1.mp3") && map.contains("http://a/3.mp3"));
  }

  @Test
  public void theMapReportsEachStateAndResolvesKeysAndFileNames() {
    AudioCacheMap.cacheDirectory = "/cache";
    AudioCacheMap map = new AudioCacheMap(8, null);
    List<String> states = new ArrayList<>();
    map.statusListener = (key, state) -> states.add(key + "=" + state);

    assertEquals(CacheItem.CacheItemState.NONE, map.getState("http://a/1.mp3"));
    // Looking up an unknown key returns an unpinned item without adding it, as the contains check
    // after it shows.
    assertFalse(map.getItem("http://a/1.mp3").pinned);
    assertFalse(map.contains("http://a/1.mp3"));
    map.setState("http://a/1.mp3", CacheItem.CacheItemState.QUEUED);
    map.update("http://a/1.mp3", 10, CacheItem.CacheItemState.PLAYING);
    map.setFilePath("http://a/1.mp3", "/cache/f_1.mp3");

    // Only setState and update fire the listener; setFilePath sends no state change.
    assertEquals(Arrays.asList("http://a/1.mp3=QUEUED", "http://a/1.mp3=PLAYING"), states);
    assertEquals(CacheItem.CacheItemState.PLAYING, map.getState("http://a/1.mp3"));
    assertEquals("f_1.mp3", map.getFileName("http://a/1.mp3"));
    assertEquals("/cache/f_1.mp3", map.getFilePath("http://a/1.mp3"));
    // getFilePath also resolves a bare file name back to its full path.
    assertEquals("/cache/f_1.mp3", map.getFilePath(map.getItem("http://a/1.mp3").fileName));
  }
}
