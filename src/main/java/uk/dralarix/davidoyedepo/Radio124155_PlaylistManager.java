/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * outcomes through local broadcasts. onHandleIntent dispatches by action: LOAD reads a file
 * through Playlist.Loader with an age check, EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Every status
 * change goes both to a volatile field and to private shared preferences, so the static query
 * helpers work from other components. The static current playlist is shared process-wide: load and
 * expand replace it, and save reads it. CANCEL is handled early in onStartCommand, on the main
 * thread, by flagging the running loader or expander.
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

public class Radio124155_PlaylistManager extends IntentService {

	// =======================================================
	// Constants

	public static final String PACKAGE = "uk.dralarix.davidoyedepo.Radio124155";
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extra keys use the separate EXTRA_PREFIX,
	 * so senders and receivers must use these exact constants.
	 */
	public static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "uk.dralarix.davidoyedepo.PlaylistManager.";
	/**
	 * Name of the preferences file holding the status; the writer and readStatus must use the same
	 * name.
	 */
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
	public static final String

	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",

	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",

	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",

	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",

	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",

	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",

	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",

	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

	EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",

	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",

	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",

	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",

	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",

	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",

	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",

	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",

	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key for the stored enum name; readStatus parses it with valueOf, so only PlaylistStatus
	 * constant names may be written here.
	 */
	private static final String STATUS_SP = "STATUS";

	// =======================================================
	// Fields

	private static Playlist currentPlaylist;
	/**
	 * The service writes this on the worker thread and onDestroy reads it on the main thread. It
	 * starts at UNKNOWN for each service instance, while the persisted copy outlives the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile so that onStartCommand, on the main thread, sees the loader or expander
	 * the worker thread is currently using.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast method depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	// =======================================================
	// Constructor

	public Radio124155_PlaylistManager() {
		super("Radio124155_PlaylistManager");
	}

	// =======================================================
	// This method provides the Intent to load the given playlist filename

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio124155_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check in loadPlaylist, because only positive
		// ages are compared. This differs from the one-day default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// =======================================================
	// This method returns the action prefix value for broadcasting

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// =======================================================
	// This method returns true only if the playlist is currently being expanded

	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, so it works from any component even when the service is not
		// running. After a finished job it returns the last final status, such as FRESH.
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	// =======================================================
	// This method returns true only if the playlist is currently being loaded
	// or expanded

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// =======================================================
	// This method returns true only if the playlist is currently being saved or
	// expanded

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// =======================================================
	// This method stores the given playlist status under the given key in a
	// shared preference

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	// =======================================================
	// This method stores the given playlist status in a shared preference

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SP, status);
	}

	// =======================================================
	// This method reads the current playlist status from a shared preference

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The contains check means the default is never parsed. A stored string that is not a
		// constant name would make valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains(STATUS_SP)) {
			String statusName = settings.getString(STATUS_SP, value.name());
			value = PlaylistStatus.valueOf(statusName);
		}
		return value;
	}

	// =======================================================
	// This method sends a broadcast indicating an error or a cancellation

	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation from a loading, expanding or saving
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	// =======================================================
	// This method sends a broadcast indicating a playlist was successfully
	// saved

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	// =======================================================
	// This method loads the playlist with the given filename and checks the
	// age of this file. If a positive maximum age is given and the file is
	// older than it, the status is set to STALE. Otherwise it loads the
	// playlist and sets its status to FRESH

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// A new Loader is created for each call and stored in the field, so onStartCommand and
		// onDestroy can cancel the current one.
		loader = new Playlist.Loader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, fileName);
				// If open leaves the loader cancelled or failed without throwing, the playlist
				// stays null and no status is set here.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// Example: with a maximum age of 86,400,000 ms (one day) and a file saved 30
					// hours earlier, age is 108,000,000, which exceeds the maximum, so the status
					// becomes STALE and nothing is read. A negative age (a save time in the
					// future) is also treated as stale.
					long age = startTime - loader.savedAtMillis;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist here, before onHandleIntent
						// checks for cancellation or sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// =======================================================
	// This method is used to set the current playlist

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// =======================================================
	// This method is used to get the current playlist

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// =======================================================
	// This method saves the given playlist to the given file

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or empty filename fails at once, before SAVING is set, with
		// ERROR_SAVING and an error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist for writing. While the status is SAVING, onDestroy leaves
		// this loader running.
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	// =======================================================
	// This method is run when the service is created

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcaster is ready for every action.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// =======================================================
	// This gets run when the service is destroyed

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// =======================================================
	// This method is executed when the service receives an intent

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true while a load is underway.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation takes precedence over a successful read. The loaded playlist is
					// then not made current, though loadPlaylist has already passed it to
					// AudioService.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent returnIntent = new Intent();
							returnIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							returnIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);

							returnIntent.putExtra(EXTRA_FILENAME, fileName);
							returnIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(returnIntent);
						}
					} else {
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers distinguish STALE, NOT_FOUND and
						// ERROR_LOADING.
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(returnIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistID = currentPlaylist.id;
					// Callers must supply all four string-array resource ids; 0 is used when an
					// extra is absent.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because only the empty string is
					// excluded. With the save flag set, savePlaylist then rejects the null name,
					// giving ERROR_SAVING and an error broadcast after EXPANDED.
					boolean saveExpandedPlaylist = (!"".equals(fileName) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A CANCEL already received aborts the job before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is seeded with the current id and title, and the
							// metadata is copied below, so the expanded playlist keeps them while
							// gaining the resource tracks.
							expander = new Playlist.Expander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] filenames = res
										.getStringArray(filesID);
								String[] titles = res.getStringArray(titlesID);
								String[] descriptions = res
										.getStringArray(descriptionsID);
								String[] trackTypes = res
										.getStringArray(trackTypesID);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.ownerClass = currentPlaylist.ownerClass;
								expandedPlaylist = expander.addTracks(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are being built is reported as
					// CANCELLED_EXPANDING whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent returnIntent = new Intent();
							returnIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							returnIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so that
							// receivers read the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							returnIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(returnIntent);
						}
						// The save runs after the EXPANDED broadcast, moving the status through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Both null checks are left to savePlaylist, which reports its own error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread. Setting the flags here lets a cancel act at once instead of waiting behind the
		// running job. super still queues the CANCEL intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
