package uk.dralarix.davidoyedepo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the tasks that fetch a track's info for the track-info dialog. When the info
 * can't be had at all, the failure runnable runs on the main thread in place of the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
    static final Object FAILED = new Object();

    private final Runnable onFailure;

    protected TrackInfoTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    protected final void fail() {
        if (onFailure != null) onFailure.run();
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released all the same
            }
        }
    }
}
