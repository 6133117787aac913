/*
 * Loads, expands and saves playlists as an IntentService, so each queued intent is handled in turn
 * on one worker thread. Every step records progress through setStatus, which writes a volatile
 * field and a private SharedPreferences key; other components poll that key through readStatus and
 * the isXxx helpers without binding to the service. Results go out as local broadcasts carrying
 * status, filename or playlist id extras. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is caught in onStartCommand so it can flag the running loader or expander.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73959_PlaylistManager extends IntentService {
  /**
   * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL";
   * broadcasts are this prefix plus "broadcast.*".
   */
  private static final String ACTION_PREFIX = "uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.";
  /**
   * Extra keys join this prefix with names such as FILENAME, so senders and receivers must build
   * keys from this same string, not from ACTION_PREFIX.
   */
  private static final String EXTRA_PREFIX = "uk.dralarix.davidoyedepo.PlaylistManager.extra.";
  /**
   * Private preferences file whose single "STATUS" key mirrors the status field.
   */
  private static final String SHARED_PREFS_NAME = "uk.dralarix.davidoyedepo.Radio73959.PlaylistManager";
  
  /**
   * Static, so it outlives one service instance while the process lives; LOAD and EXPAND set it
   * before broadcasting.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Set only by a CANCEL start command and never cleared in an instance, so it affects any later
   * LOAD or EXPAND that instance handles.
   */
  private volatile boolean cancelled = false;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy cancel it from another thread while
   * onHandleIntent is using it.
   */
  private volatile Playlist.Expander playlistExpander;

  /**
   * Replaced by each load and each save, so a cancel reaches whichever one is current.
   */
  private volatile Playlist.Loader playlistLoader;
  /**
   * Created in onCreate; every broadcast goes through it, so results stay inside the app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio73959_PlaylistManager() {
    super("Radio73959_PlaylistManager");
  }

  /**
   * Max age 0 makes loadPlaylist accept a saved file of any age; an intent built without this
   * extra defaults to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
        uk.dralarix.davidoyedepo.Radio73959_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the preferences copy, so they work from any component holding a context.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
   * stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
          .name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any onHandleIntent, since every result and error path sends through this
    // manager.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING so a save in progress is not marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
        // Written first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);

        Playlist playlist = null;
        // A null or empty filename ends with ERROR_LOADING and an error broadcast with no filename
        // extra.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Checked after the load so a CANCEL arriving mid-read reports CANCELLED_LOADING even if a
        // playlist was read; a cancelled expander left from an earlier EXPAND in this instance
        // also counts.
        if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
            || playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent bcIntent = new Intent();
            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so receivers calling getCurrentPlaylist see the new playlist;
            // status stays as loadPlaylist set it, FRESH.
            setCurrentPlaylist(playlist);
            bcIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            bcIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bcIntent);
          }
        } else {
          Intent bcIntent = new Intent();
          bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
          bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The status is whatever loadPlaylist left, such as STALE for a too-old file or
          // NOT_FOUND, letting receivers tell causes apart.
          bcIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
          bcIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
          broadcastManager.sendBroadcast(bcIntent);
        }

      } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        String playlistID = null;
        Playlist currentPlaylist = getCurrentPlaylist();
        // EXPAND works only on a current playlist; without one it ends with ERROR_EXPANDING.
        if (currentPlaylist != null) {
          playlistID = currentPlaylist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Each id names a string array resource; all four arrays are passed together to addTracks
        // below.
        int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
        int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
        int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
        int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // A null filename still passes this test, but savePlaylist then reports ERROR_SAVING; an
        // empty one skips saving.
        boolean saveAfterExpanding =
            !"".equals(filename) && intent.getBooleanExtra(
                EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

        // A CANCEL handled before this point stops the job before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander takes the current playlist's id and name, and the metadata copied
            // below, so the result keeps its identity.
            playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResID);
              String[] titles = resources.getStringArray(titlesResID);
              String[] descriptions = resources.getStringArray(descriptionsResID);
              String[] trackTypes = resources.getStringArray(trackTypesResID);

              playlistExpander.description = currentPlaylist.description;
              playlistExpander.category = currentPlaylist.category;
              playlistExpander.author = currentPlaylist.author;
              playlistExpander.language = currentPlaylist.language;
              playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel during addTracks or build wins over any playlist built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast and before any save.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent bcIntent = new Intent();
            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            bcIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bcIntent);
          }

          // Saving moves status on to SAVING, then SAVED or ERROR_SAVING, replacing EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or missing filename ends with ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
      } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping leads to onDestroy, which cancels again any loader or expander still pending or
      // running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Always carries the status name; filename and playlist id only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The loader is kept in the field so CANCEL can flag it. Age counts from just before open: with
   * max age 86,400,000 ms (one day), a file saved 7,200,000 ms earlier gives FRESH, one saved 30
   * hours earlier gives STALE, and a saved time in the future gives STALE unless max age is 0 or
   * less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.Loader();

    if (playlistLoader != null) {
      try {
        long startTimeMillis = System.currentTimeMillis();
        playlistLoader.open(this, filename);

        // A cancelled or failed open returns null and leaves status at LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // A non-positive maximum age accepts a saved playlist of any age.
          long ageMillis = startTimeMillis - playlistLoader.savedAtMillis;
          if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must precede the IOException one, since FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Wraps the playlist in a new loader, replacing any loader from a previous load in the
      // field.
      playlistLoader = new Playlist.Loader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Field first, then preferences: broadcasts read the field, readStatus reads the preferences.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPref("STATUS", status);
  }

  private void writeStatusPref(String name, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(name, status.name());
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        prefsEditor.commit();
      }
    }
  }
}
