package uk.dralarix.davidoyedepo;

/**
 * Stand-in for the analytics service the app reports its events to. It records and sends nothing.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
