package uk.dralarix.davidoyedepo;

/**
 * Receives on the main thread the tags that AssetLoadTask or UrlLoadTask read from a file.
 */
public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
