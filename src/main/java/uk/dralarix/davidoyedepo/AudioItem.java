package uk.dralarix.davidoyedepo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a Playlist: its address (an asset file name or a URL), its texts and the
 * kind of source it is. Parcelable, so it can ride in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source behind an item, read from the playlist's track type ("asset", "url",
     * "live" or "playlist"). A PLAYLIST item is a .pls or .m3u file behind a URL that the manager
     * expands into its LIVE streams.
     */
    public enum Source {
        ASSET, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * A missing or unknown type is taken from the file: a playlist file, a URL or an asset.
         */
        static Source of(String type, String file) {
            for (Source source : values())
                if (source.name().equalsIgnoreCase(type)) return source;
            String lower = (file == null) ? "" : file.toLowerCase();
            if (lower.endsWith(".pls") || lower.endsWith(".m3u")) return PLAYLIST;
            return lower.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The item that stands for "no item": it is the same as no item of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameItems(AudioItem first, AudioItem second) {
        return (first == null) ? (second == null) : first.isSameItem(second);
    }

    public boolean isSameItem(AudioItem other) {
        return (other != null) && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * True for anything played over the network: live streams, remote files and playlist files.
     */
    public boolean isStream() {
        return source != Source.ASSET;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    private static boolean equal(String first, String second) {
        return (first == null) ? (second == null) : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] { uri, title, description, artist, album, year, source.name() });
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], Source.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
