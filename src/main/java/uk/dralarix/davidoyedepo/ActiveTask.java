package uk.dralarix.davidoyedepo;

/**
 * Marks a long running task (a service or loader). Its StatusListener hears of every state change
 * of a cached item.
 */
public interface ActiveTask {

    interface StatusListener {
        void onStatusChange(String fileName, CacheItem.CacheItemState cacheItemState);
    }
}
