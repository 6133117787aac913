/*
 * On a background thread, points a MediaMetadataRetriever at the URL and reads artist, album and
 * year through the shared readDetails helper. Back on the main thread, the tags go to the
 * listener, or the failure runnable runs when setting the source threw a runtime exception.
 */
package uk.dralarix.davidoyedepo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file behind a URL. Executed with the file's address.
 */
public class UrlLoadTask extends TrackInfoTask<String> {
    private final TrackDetailsListener listener;

    public UrlLoadTask(TrackDetailsListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return FAILED;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == FAILED) fail();
        else listener.onTrackDetails((TrackDetails) result);
    }
}
