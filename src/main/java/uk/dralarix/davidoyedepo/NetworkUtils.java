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

    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether downloads may start now: on a network that isn't metered.
     */
    public static boolean isMeteredAllowed() {
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return isAvailable() && cm != null && !cm.isActiveNetworkMetered();
    }
}
