package uk.dralarix.davidoyedepo;

/**
 * The tags an audio file carries, as far as it carries them (null where it has none).
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
