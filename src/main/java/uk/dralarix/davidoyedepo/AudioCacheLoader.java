package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a stored cache index (a file in the app's private files) into an AudioCacheMap, registers
 * it with AudioCacheService under its filename and answers with a broadcast that echoes the extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists())
                result = "FILE_NOT_FOUND";
            else
                try {
                    AudioCacheService.registerCacheMap(filename,
                            AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity()));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        Intent broadcastIntent = new Intent("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
