package uk.dralarix.davidoyedepo;

/**
 * One entry of an AudioCacheMap: the state of an audio URI and the file it is downloaded to.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // set once the download is confirmed
    public boolean pinned;
    // name of the downloaded file inside the cache directory
    public String fileName = "";
    public int size;
    public CacheItemState state = CacheItemState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
