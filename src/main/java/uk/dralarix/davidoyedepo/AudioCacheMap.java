/*
 * Holds the download cache index: a LinkedHashMap in access order from audio key to CacheItem
 * (file name, pinned flag, size, state). Getters return defaults for unknown keys. Setters create
 * the entry on first use through item(), and each insertion can evict the least recently touched
 * entry. Eviction deletes that entry's file under the static cacheDirectory shared by all maps and
 * reports to the delete callback. setState also notifies the status listener outside the lock.
 * save and load write and read the index as a count followed by one record per item.
 */
package uk.dralarix.davidoyedepo;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: CacheItems by key (the audio URI), least recently used first. Past its capacity
 * it drops the least recently used item and deletes that item's file. Shared between the cache
 * services' threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted entry's file was handled; result is true when the file is gone,
     * whether it was deleted just now or never existed.
     */
    public interface CacheDeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Shared instance with capacity zero and no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // directory of the downloaded files, set by AudioCacheService
    static String cacheDirectory = "";

    /**
     * Package-visible and set by the services. setState reads statusListener once into a local, so
     * a concurrent change cannot null it between the check and the call.
     */
    ActiveTask.StatusListener statusListener;
    CacheDeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order (the true argument) moves an entry to the end on get and put, so the eldest
        // entry is the least recently used. removeEldestEntry runs after every put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: putting a third distinct key makes size 3, and the
                // eldest entry is evicted.
                if (size() <= capacity)
                    return false;
                String fileName = eldest.getValue().fileName;
                if (fileName != null && fileName.length() > 0) {
                    File file = new File(cacheDirectory, fileName);
                    // A file that does not exist counts as a successful deletion.
                    boolean result = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), result);
                }
                // The entry is removed even when its file could not be deleted; the callback's
                // result is the only record of that.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself, so callers must hold the map's lock. The get also refreshes the
     * entry's recency.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Locks this map, then other. Entries from other overwrite entries with the same key, and each
     * put can trigger eviction. The CacheItem objects end up shared by both maps.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() rather than null, and the lookup adds nothing to
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * "Downloaded" here means the pinned flag, not the DOWNLOADED state.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    /**
     * The lock covers only the write. The listener runs without the map's monitor held, so it can
     * call back into the map.
     */
    public void setState(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }
        ActiveTask.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChange(key, state);
    }

    /**
     * Not atomic: size and state are set in two separate lock sections, so another thread can see
     * the new size with the old state.
     */
    public void update(String key, int size, CacheItem.CacheItemState state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * path of the item's file; a key that is not in the map is taken as a file name in the cache
     * directory
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: for a key not in the map such as "a.mp3", the result is "a.mp3" inside
        // cacheDirectory.
        String fileName = item != null ? item.fileName : key;
        return fileName != null && fileName.length() > 0 ? new File(cacheDirectory, fileName).getPath() : "";
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path element is stored; the directory is supplied again from
        // cacheDirectory when the path is read back.
        item(key).fileName = new File(path).getName();
    }

    // a file name of its own for each key, ending in the name the URI gives
    public String createFilePath(String key) {
        // The hex hash keeps files of different URIs apart when they guess the same name. For
        // example, a hashCode of 255 gives "ff_" followed by the guessed name.
        String fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDirectory, fileName).getPath();
    }

    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Record layout: an int count, then per item the key, the file name (null written as
            // ""), pinned, size as int, and state by name. load reads the fields in exactly this
            // order. Iterating entrySet does not change the access order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.pinned);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Records are read eldest first, so the least-recently-used order survives a save and load. If
     * the file holds more items than capacity, the earliest ones are evicted during loading, and
     * their files are deleted even though the callback is null.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name makes valueOf throw; it is rethrown as IOException. A
            // truncated file already fails with EOFException, which is also an IOException.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
