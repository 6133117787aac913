/*
 * Handles each intent on the IntentService worker thread. It picks the shared public folder from
 * the ringtone type, streams the item's audio into a file there, and registers the copy with the
 * media store, flagged for that type. It then makes the new entry the system default for the type.
 * The caller is answered with one local broadcast: RINGTONE_SET only when the media store returned
 * a row, ERROR otherwise.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio file (from the assets or its URL) to the shared ringtone, notification
 * or alarm folder and sets it as that default sound. Answers with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action begins with this prefix, so its names are qualified by the
     * service's own class.
     */
    private static final String PREFIX = "uk.dralarix.davidoyedepo.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the request is treated as the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The answer starts as ERROR and is changed only once the media-store row exists, so an
        // exception at any earlier step leaves the failure answer in place.
        String result = BROADCAST_ERROR;
        try {
            // Any type other than alarm or notification, unexpected values included, lands in the
            // ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file takes the last path segment of the item's uri as its name, so an item at
            // .../sermons/talk.mp3 becomes talk.mp3 in that folder. The FileOutputStream below
            // overwrites any earlier file of the same name.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            // Creates the shared folder when it is absent; if the folder still can't be had,
            // opening the output below throws and the request ends in ERROR.
            file.getParentFile().mkdirs();
            // Bundled assets are read from folder/uri under the assets, or from the assets root
            // when the folder is null or empty; any other item is fetched from its URL.
            InputStream in = item.isLocalAsset()
                    ? getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            } finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only when the type matches it, in line with the folder choice
            // above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The media store picks its content table from the file's path. A null row leaves the
            // default sound unchanged and the answer at ERROR.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Cannot set " + item.uri, e);
        }
        // A receiver's filter has to list CATEGORY_DEFAULT, because every category an intent
        // carries must appear in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
