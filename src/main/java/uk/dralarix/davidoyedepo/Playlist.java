package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks or stations of one radio screen, with the current index, the repeat and shuffle modes
 * and the player state. Expander builds one from the screen's resource arrays and expands the
 * playlist files among them; Loader saves one as JSON in the app's files and reads it back.
 */
public class Playlist {

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    private static Random random = new Random();

    /**
     * Playlists with the same id hold the same list, whichever instance they are.
     */
    public String id;
    public String name;
    public String title, subtitle, credits, copyright, description, category, author, language, imageUrl;
    public String assetFolder = "";
    /**
     * The class name of the screen that shows this list; the player's notification opens it.
     */
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * Starts a new shuffle sequence.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when the arrays hold an item that must be expanded (a playlist file behind a URL).
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.Source.of(i < types.length ? types[i] : null, files[i]) == AudioItem.Source.PLAYLIST) return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves the current index unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameItem(item)) return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The same instance, or the same list with the same items in the same order.
     */
    public boolean contentEquals(Playlist other) {
        if (other == this) return true;
        if (!isSamePlaylist(other) || (other.size() != size())) return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameItem(other.items.get(i))) return false;
        return true;
    }

    /**
     * Moves to the track that plays next and returns false when there is none. A completed track
     * plays again under ONE_TRACK; SHUFFLE picks another track at random; past the last track the
     * list starts over unless repeat is OFF.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) return false;
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        int next;
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1))
            next = (currentIndex < 0) ? random.nextInt(count) : (currentIndex + 1 + random.nextInt(count - 1)) % count;
        else next = currentIndex + 1;
        if (next >= count) {
            if (repeatMode == RepeatMode.OFF) return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Before the first track the list goes round to the last one unless repeat is OFF.
     */
    public boolean movePrevious() {
        if (currentIndex > 0) currentIndex--;
        else if ((repeatMode != RepeatMode.OFF) && !items.isEmpty()) currentIndex = items.size() - 1;
        else return false;
        return true;
    }

    /**
     * Builds a Playlist from parallel arrays of files, titles, descriptions and track types. On
     * build, each PLAYLIST item is fetched and replaced by the streams its .pls or .m3u file lists;
     * one that can't be fetched or holds no stream stays as it is.
     */
    public static class Expander {
        public String id;
        public String name;
        public String title, subtitle, credits, copyright, description, category, author, language, imageUrl;
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Loader.LoaderState state = Loader.LoaderState.PENDING;

        public Expander(Context context) {
            ownerClass = context.getClass().getName();
        }

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.of(i < types.length ? types[i] : null, files[i])));
            return this;
        }

        /**
         * Fetches playlist files over the network when there are any, so it runs off the main
         * thread then. Returns null when cancelled.
         */
        public Playlist build() {
            state = Loader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.credits = credits;
            playlist.copyright = copyright;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                if (isCancelled()) return null;
                List<String[]> streams = (track.source == AudioItem.Source.PLAYLIST) ? fetchStreams(track.uri) : null;
                if ((streams == null) || streams.isEmpty()) playlist.items.add(track);
                else for (String[] stream : streams)
                    playlist.items.add(new AudioItem(stream[0], (stream[1] != null) ? stream[1] : track.title,
                            track.description, AudioItem.Source.LIVE));
            }
            if (isCancelled()) return null;
            state = Loader.LoaderState.DONE;
            return playlist;
        }

        private static List<String[]> fetchStreams(String uri) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    return (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                            ? parseStreams(Loader.readText(connection.getInputStream())) : null;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Reads a .pls file (File1=..., Title1=...) or an .m3u file (#EXTINF:-1,Title before each
         * address) into {address, title or null} pairs, in the file's order.
         */
        static List<String[]> parseStreams(String text) {
            List<String[]> streams = new ArrayList<String[]>();
            boolean pls = text.toLowerCase().contains("[playlist]");
            String extinfTitle = null;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (pls && (equals > 0)) {
                    String key = line.substring(0, equals).toLowerCase(), value = line.substring(equals + 1).trim();
                    if (key.startsWith("file")) streams.add(new String[] { value, null, key.substring(4) });
                    else if (key.startsWith("title"))
                        for (String[] stream : streams) if (stream[2].equals(key.substring(5))) stream[1] = value;
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    extinfTitle = (line.indexOf(',') >= 0) ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (!pls && (line.length() > 0) && !line.startsWith("#")) {
                    streams.add(new String[] { line, extinfTitle });
                    extinfTitle = null;
                }
            }
            return streams;
        }

        public boolean isPending() {
            return state == Loader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == Loader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = Loader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a Playlist as JSON to a file of the app's own storage, stamped with the time it was
     * saved, and reads it back.
     */
    public static class Loader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read by open was saved.
         */
        public long savedAtMillis;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name; a file that isn't a
         * saved playlist leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                text = readText(context.openFileInput(filename));
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.credits = json.optString("credits", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.assetFolder = json.optString("assetFolder", "");
                loaded.ownerClass = json.optString("ownerClass", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", ""),
                            entry.optString("description", ""), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                savedAtMillis = json.getLong("savedAtMillis");
                if (state == LoaderState.CANCELLED) return;
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title);
                json.put("subtitle", playlist.subtitle).put("credits", playlist.credits).put("copyright", playlist.copyright);
                json.put("description", playlist.description).put("category", playlist.category);
                json.put("author", playlist.author).put("language", playlist.language).put("imageUrl", playlist.imageUrl);
                json.put("assetFolder", playlist.assetFolder).put("ownerClass", playlist.ownerClass);
                json.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("source", item.source.name()));
                json.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        static String readText(InputStream in) throws IOException {
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
