/*
 * Handles a single action, SET_DOWNLOADED. It takes the map for AUDIO_CACHE_FILENAME from
 * AudioCacheService, or else loads it from the stored file, or else starts a new empty one. It
 * records KEY's file name from PATH, pins the item, sets its state to DOWNLOADED and writes the
 * map back to the private file. The local broadcast ends in SAVED or ERROR and echoes the
 * request's extras.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the
 * stored one) and saves that cache, as a foreground service. It answers with SAVED or ERROR, which
 * echo the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.KEY");
        String path = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing extra, goes straight to ERROR.
        if ("uk.dralarix.davidoyedepo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null)
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                // A map loaded or created here is not registered with AudioCacheService, so only
                // the saved file keeps the change.
                if (cacheMap == null)
                    cacheMap = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity())
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cacheMap.setFilePath(key, path);
                cacheMap.setDownloaded(key, true);
                // setState also notifies the map's status listener, if one is set.
                cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                cacheMap.save(file);
                // Reached only if both load and save succeed; an IOException from either leaves
                // the result at ERROR.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        Intent broadcastIntent = new Intent("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
