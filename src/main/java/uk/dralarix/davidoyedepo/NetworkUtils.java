package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries for code that has no Context at hand; AudioCacheService hands it the
 * application context when it is created.
 */
public class NetworkUtils {

    private static Context context;

    static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = manager() != null ? manager().getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = manager() != null ? manager().getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether downloads may start now: on a network that isn't metered.
     */
    public static boolean isMeteredAllowed() {
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
