package uk.dralarix.davidoyedepo;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast server that sends it: the /7.html page on the
 * stream's host and port. Executed with the stream's address.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Told on the main thread. A page that isn't a statistics page (-1) or an HTTP error (-3)
     * reports the stream's address through onStreamInfoError, then an empty result through
     * onExpanded.
     */
    public interface ExpandListener {
        void onStreamInfoError(String uri, int error);

        void onExpanded(ExpandedResult result);
    }

    static final int ERROR_NOT_STATS_PAGE = -1;
    static final int ERROR_HTTP_STATUS = -3;

    private final ExpandListener listener;
    private String uri;
    private int error;

    public StreamInfoTask(ExpandListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast answers a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                ExpandedResult result = ExpandedResult.fromStatsPage(Playlist.Loader.readText(connection.getInputStream()));
                if (result == null) error = ERROR_NOT_STATS_PAGE;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("StreamInfoTask", "No statistics for " + uri, e);
            return FAILED;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == FAILED) {
            fail();
            return;
        }
        if (result == null) {
            listener.onStreamInfoError(uri, error);
            result = ExpandedResult.empty();
        }
        listener.onExpanded((ExpandedResult) result);
    }
}
