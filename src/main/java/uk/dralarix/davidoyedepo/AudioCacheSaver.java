/*
 * For each intent, looks up the map that AudioCacheService has registered under the FILENAME extra
 * and writes it with AudioCacheMap.save to the private file of that name. It then sends a local
 * broadcast whose action ends in SAVED or ERROR and carries the request's extras. The service goes
 * into the foreground from onCreate, using the notification it shares with AudioCacheUpdater.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files, as a
 * foreground service, and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the foreground notification of the saver and the updater
    static void startForeground(IntentService service) {
        // The saver and the updater use the same notification id, so they show one notification
        // rather than two.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A name with no registered map ends in ERROR without writing anything.
        if (cacheMap != null)
            try {
                cacheMap.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        Intent broadcastIntent = new Intent("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so that a receiver can match the answer to its request.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
