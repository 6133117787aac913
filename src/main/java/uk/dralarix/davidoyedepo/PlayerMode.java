package uk.dralarix.davidoyedepo;

/**
 * How the player gets its audio: the app streams it.
 */
public enum PlayerMode {
    STREAM
}
