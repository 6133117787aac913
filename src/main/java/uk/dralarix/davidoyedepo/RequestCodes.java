package uk.dralarix.davidoyedepo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that none replaces another.
 */
public final class RequestCodes {
    private static final AtomicInteger lastRequestCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextRequestCode() {
        return lastRequestCode.incrementAndGet();
    }
}
