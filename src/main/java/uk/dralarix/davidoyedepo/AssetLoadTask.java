package uk.dralarix.davidoyedepo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets. Executed with the file's descriptor,
 * which it closes.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackDetailsListener listener;

    public AssetLoadTask(TrackDetailsListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return FAILED;
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == FAILED) fail();
        else listener.onTrackDetails((TrackDetails) result);
    }
}
