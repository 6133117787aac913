package uk.dralarix.davidoyedepo;

/**
 * Where a playlist manager stands with its load, expand and save requests. The managers keep it in
 * their shared preferences under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
