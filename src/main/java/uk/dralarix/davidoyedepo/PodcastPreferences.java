/*
 * Reads the stored player mode from the app's private preferences file, and falls back to
 * streaming when no mode has been stored.
 */
package uk.dralarix.davidoyedepo;

import android.content.Context;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "uk.dralarix.davidoyedepo.PodcastPreferences";
    static final String KEY_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        // A stored name that matches no PlayerMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
