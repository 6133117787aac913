/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status in a volatile field and also commits it to private SharedPreferences, so
 * the static readStatus helpers can check progress from any ContextWrapper. A load fills the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus string-array
 * resources and replaces it. A save writes currentPlaylist, or the freshly expanded playlist, to a
 * file, so expand and save fail with an error status unless a load or setCurrentPlaylist has run
 * first. Cancel requests are acted on in onStartCommand, which flags the running loader or
 * expander and stops the service.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248784_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds only the persisted status, under the single key below.
     */
    private static final String PREFS_NAME = "uk.dralarix.davidoyedepo.Radio248784.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions are matched by exact string in onHandleIntent and onStartCommand; getActionPrefix
     * exposes this prefix to other classes.
     */
    private static final String ACTION_PREFIX =
            "uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX =
            "uk.dralarix.davidoyedepo.PlaylistManager.extra.";
    /**
     * Read with getLongExtra, so a missing extra means one day (24 * 60 * 60 * 1000 = 86,400,000
     * ms), while 0 or any negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each request and each service instance; callers read and
     * replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the job that is
     * running on the worker thread; a save also replaces loader with its own Loader.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    /**
     * Mirrors the value last committed to preferences, and supplies the reason carried by error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio248784_PlaylistManager() {
        super("Radio248784_PlaylistManager");
    }

    /**
     * Builds an ACTION_LOAD intent aimed at this service for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio248784_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. A loader
     * failure sets ERROR_LOADING; on a loader cancel the status is left for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            long timeNow;
            long playlistAge;
            try {
                // The clock is read before the file is opened, so the age is measured from the
                // start of the request.
                timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    playlistAge = timeNow - loader.savedAtMillis;
                    // Example: with a max age of 86,400,000 ms and a save 90,000,000 ms ago, the
                    // age is over the limit and the result is STALE. A negative age, meaning
                    // savedAtMillis lies after timeNow, is also STALE.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // Only a fresh, opened file is read. AudioService hears about the playlist
                        // here, before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or the key has never been written.
     * Enum.valueOf throws IllegalArgumentException if the stored text does not name a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The reason comes from the status field, so each caller calls setStatus before this. Filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a readStatus that runs afterwards sees the new value. Every
     * setStatus call in this class runs on the worker thread, so the blocking write does not touch
     * the UI thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
     * status becomes SAVED and PLAYLIST_SAVED is broadcast. An IOException falls through to
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel in onStartCommand marks the saving
            // loader as cancelled.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that the broadcast helpers and the preferences agree on the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isLoadingOrExpanding and isSavingOrExpanding both also count EXPANDING, so an expand reads as busy for either.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING or EXPANDING as read from preferences, so it also works outside this
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs; onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked CANCELLED unless a save is in
        // progress, so a save is allowed to finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMillis;
        Resources resources;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so status readers see the
                // service as busy at once.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename ends the load with ERROR_LOADING and an error broadcast
                // without a filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flagged by onStartCommand, the loader or the expander overrides the
                    // result of the load, even a playlist that loaded fully.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // It doesn't matter if the playlist was successfully loaded
                        // or not, this method was cancelled and therefore the user
                        // no longer wants/expects a playlist to be loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING.
                        if (playlist == null) {
                            // PLAYLIST_NOT_LOADED carries the status that loadPlaylist set, so
                            // receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                        return;
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so the whole expansion works from one
                // source even if setCurrentPlaylist is called during it.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                Playlist playlist = null;
                // A missing resource id reads as 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is read only when the filename is not empty. A missing filename
                // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before the arrays are loaded, so a cancel that arrived earlier skips the
                // resource work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    resources = getResources();

                    if (resources != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;

                        expander =
                                new Playlist.Expander(sourcePlaylist.id,
                                        sourcePlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.credits = sourcePlaylist.credits;
                            expander.copyright = sourcePlaylist.copyright;
                            expander.ownerClass = sourcePlaylist.ownerClass;
                            playlist = expander.
                                    addTracks(files, titles, descriptions, trackTypes)
                                    .
                                            build();
                        }
                    }
                }

                // A cancel flagged during the build wins over a playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast with the new id.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save writes the expanded playlist, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist. currentPlaylist may be
                // null, which savePlaylist turns into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Ignored because cancellation is handled by the
                // onStartCommand() method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The user has cancelled loading/expanding the playlist.
                // Mark this method as cancelled so onHandleIntent() knows.
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander has a cancel method.
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this IntentService.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
