/*
 * Shows a radio station list built from string-array resources, drives a bound audio service with
 * start intents, and mirrors the service's state back into play/pause buttons, time text and title
 * through local broadcasts. The playlist is either built directly in onCreate or obtained from a
 * playlist manager service that loads a saved JSON file, or expands and saves it, and answers
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers
 * the receivers, and onStop undoes both; audioService stays null until onServiceConnected, so most
 * paths test it first. Track info is fetched in two steps: a context-menu choice stores
 * pendingItem and shows a progress dialog, then onPrepareDialog starts a background lookup whose
 * result showTrackInfo posts back to show the info dialog.
 */
package uk.dralarix.davidoyedepo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity for Radio
 */
public class Radio124155 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuPopulator {

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper adChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Used as the id of the playlist built in onCreate and of the one built in expandPlaylist, so
	 * both paths produce the same playlist identity.
	 */
	private static final String PLAYLIST_NAME = "Radio124155/radio_playlist_398578_214224_124155";

	/**
	 * File name the playlist manager loads, saves and expands into; also sent inside the reload
	 * intent built for download-and-play.
	 */
	private static final String FILENAME = "Radio124155_playlist.json";
	/**
	 * cacheConnection selects DEFAULT_CACHE_NAME in the cache service and then loads this file
	 * into it.
	 */
	private static final String CACHE_FILENAME = "Radio124155_cache.dat";
	private static final String DEFAULT_CACHE_NAME = "audio_cache.dat";

	/**
	 * SharedPreferences file for the shuffle and repeat choices, stored as enum names by
	 * setPlaylistMode and setRepeatMode; it is separate from the per-activity getPreferences file
	 * used for the list position.
	 */
	private static final String PREFS_NAME = "uk.dralarix.davidoyedepo.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Read from the launching intent in onCreate; when true, onCreate does not queue autoplay of
	 * the first track.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Track index to autoplay, read in onCreate into pendingAutoPlayTrack; -1 when absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Action of the intent onStart uses to bind the audio service.
	 */
	private static final String ACTION_START = "uk.dralarix.davidoyedepo.audio.action.START";
	private static final String ACTION_PLAY = "uk.dralarix.davidoyedepo.audio.action.PLAY";
	/**
	 * Intent extras and actions shared with the audio service; the play, pause, stop, next and
	 * previous actions themselves come from the service's getters.
	 */
	private static final String EXTRA_TRACK_INDEX = "uk.dralarix.davidoyedepo.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.davidoyedepo.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.davidoyedepo.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "uk.dralarix.davidoyedepo.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "uk.dralarix.davidoyedepo.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "uk.dralarix.davidoyedepo.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "uk.dralarix.davidoyedepo.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "uk.dralarix.davidoyedepo.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "uk.dralarix.davidoyedepo.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "uk.dralarix.davidoyedepo.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "uk.dralarix.davidoyedepo.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT";

	/**
	 * Audio service broadcasts; onStart registers AudioServiceReceiver for these five actions.
	 */
	private static final String BROADCAST_STATE_CHANGED = "uk.dralarix.davidoyedepo.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"uk.dralarix.davidoyedepo.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.davidoyedepo.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.davidoyedepo.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "uk.dralarix.davidoyedepo.broadcast.ERROR";

	/**
	 * Cache service actions, used through startService when no cache service instance is bound.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "uk.dralarix.davidoyedepo.AudioCache.action.DELETE";

	/**
	 * Extras for SetRingtoneService, filled in by setAsSound; results come back as the two
	 * ringtone broadcasts.
	 */
	private static final String EXTRA_RINGTONE_AUDIO_ITEM = "uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_SET_RINGTONE = "uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_SET_RINGTONE_ERROR = "uk.dralarix.davidoyedepo.SetRingtoneService.ERROR";

	/**
	 * Playlist manager actions and extras; its replies are the five broadcasts below, handled by
	 * PlaylistManagerReceiver.
	 */
	private static final String PLAYLIST_ACTION_LOAD = "uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE = "uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_ACTION_EXPAND =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_EXTRA_FILENAME = "uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
			"uk.dralarix.davidoyedepo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "uk.dralarix.davidoyedepo.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
			"uk.dralarix.davidoyedepo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
			"uk.dralarix.davidoyedepo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
			"uk.dralarix.davidoyedepo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
			"uk.dralarix.davidoyedepo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = "uk.dralarix.davidoyedepo.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
			"uk.dralarix.davidoyedepo.Radio124155.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys of the saved-instance-state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String LAST_ERROR_HTML = "LastBad7Html";
	private static final String PENDING_ITEM = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in the activity's own getPreferences file, written by saveListState;
	 * restoreScrollPosition reads the list index back.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE whenever this activity
	 * hands the service a playlist or command.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * One day in milliseconds; the maximum age of a saved playlist file that loadPlaylist accepts.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Values sent as EXTRA_RINGTONE_TYPE; getSoundTypeName maps each to its display name and
	 * throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Context menu groups; the sound groups double as permission request codes
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * In every group the menu item id is the playlist index that populateContextMenu passed to
	 * menu.add, so onContextItemSelected reads the track from getItemId().
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PREVIEW_TRACK = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with what the audio service is playing, returning whether any entry changed so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground dereferences it with no null check.
		 */
		Radio124155 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changedCache = false;
			// Needs both a playlist and a bound cache service; the audio service is optional and
			// picks one of the two loops below.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage and Wi-Fi state are read once per pass, not per item.
				boolean diskIsMounted = isExternalStorageMounted();
				boolean connectedToWifi = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is compared
					// instead of its item, and matches is tested again before any playback state
					// is written.
					AudioItem currentItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentTrack = item.isSameItem(currentItem);
							if (activity.audioCacheService.isInCache(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								// A pinned entry whose file is missing, or whose storage is
								// unmounted, loses its pin.
								if (cacheItem.pinned) {
									boolean inCache = false;
									if (diskIsMounted) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											inCache = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (!inCache) {
										activity.audioCacheService.setItemPinned(fileName, false);
										changedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean inCache = false;
									if (diskIsMounted) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											inCache = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (inCache) {
										activity.audioCacheService.setItemPinned(fileName, true);
									} else {
										activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
									}
									changedCache = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// Queued entries start downloading only while on Wi-Fi, and only
								// for downloadable items that are not live streams.
								if (connectedToWifi && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING)
										|| (state == CacheItem.CacheItemState.STREAMING)) {
									// Entries still marked playing or streaming that are not the
									// service's current track of this playlist are set to STOPPED.
									if (!matches || !isCurrentTrack) {
										activity.audioCacheService.setItemState(
												fileName, CacheItem.CacheItemState.STOPPED);
										changedCache = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused; a stopped service leaves the entry as
							// it is.
							if (matches && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(
												fileName, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(
												fileName, CacheItem.CacheItemState.PLAYING);
									}
									changedCache = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(
											fileName, CacheItem.CacheItemState.PAUSED);
									changedCache = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.audioCacheService.isInCache(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.pinned) {
									boolean inCache = false;
									if (diskIsMounted) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											inCache = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (!inCache) {
										activity.audioCacheService.setItemPinned(fileName, false);
									} else {
										// A pinned entry whose file still exists needs no change,
										// so continue skips the changedCache flag.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean inCache = false;
									if (diskIsMounted) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											inCache = new File(
													activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (inCache) {
										activity.audioCacheService.setItemPinned(fileName, true);
									} else {
										activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
									}
								} else {
									// Entries neither pinned nor downloaded are not touched in
									// this branch.
									continue;
								}
								changedCache = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changedCache);
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task (onStop cancels it) does not touch the adapter.
			if (!isCancelled()) {
				if (result.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Binding callbacks for the audio service. The service comes back through AudioBinder;
	 * serviceBound and bindRequested tell onStop whether to unbind.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the null checks below cover an empty
			// reference.
			audioService = (AudioService)((AudioBinder)service).serviceReference.get();
			serviceBound = true;
			updateControls();
			// A paused service on this playlist makes the time text blink, as the Paused broadcast
			// does.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlayerState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist with the same identity, the
				// activity adopts the service's instance so both share index and state; if the
				// service holds a different non-empty playlist, it is left playing that one.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPlayWhenReady(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setPlayWhenReady(false);
				}
				// An explicit autoplay index from the launch intent wins over first-track
				// autoplay; both are cleared so refreshList does not start playback again.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the cache service; once connected, the default cache is selected before the
	 * saved cache file is loaded into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((AudioBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache(DEFAULT_CACHE_NAME);
			audioCacheService.loadCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader tied to the cache service is dropped along with the connection.
			metadataLoader = null;
		}
	};

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;

	private AudioService audioService;

	/**
	 * Index handed to ActivityTitles.getTitle for the fallback share text.
	 */
	int lastIndex = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Content of the track info dialog, filled by setTrackInfo and carried across recreation
	 * through the bundle; trackInfoScrollY is the saved scroll offset of its description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched: set by the context menu, consumed in onPrepareDialog for
	 * DIALOG_PROGRESS and cleared by showTrackInfo; saved in the bundle so a recreated activity
	 * repeats the lookup.
	 */
	AudioItem pendingItem;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared in cacheConnection's onServiceDisconnected.
	 */
	private ActiveTask metadataLoader;

	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * URI of the last stream whose info lookup reported an error; written from the lookup's error
	 * callback and compared in hasNewMetadata, and volatile so a write on another thread is seen
	 * by the main thread.
	 */
	volatile String lastErrorHtml;

	/**
	 * Whether the tracks need the playlist manager; it decides whether onStop saves and onRestart
	 * reloads or re-expands.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh launch not started from the notification; cleared once refreshList or
	 * onServiceConnected has handled it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;

	/**
	 * The refresh action item, or null when the menu is not built yet or has no refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A refresh animation was requested while refreshMenuItem was null; onCreateOptionsMenu starts
	 * it once the item exists.
	 */
	private boolean refreshInProgress;

	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * The activity's playlist; replaced by the service's instance in onServiceConnected or by the
	 * manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	boolean showingTrackInfo;

	/**
	 * Sound request carried across the permission and settings dialogs: a MENU_GROUP_* sound value
	 * and a playlist index, -1 when nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * View caches looked up on first use; onStop nulls trackTitleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private int controlsColor;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Reused by showToast so a new message replaces the one on screen.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColors; used as the tint of the player controls.
	 */
	private int accentColor = -536870913;

	private int toolbarColor = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	/**
	 * Feature switches checked both when populateContextMenu builds the menu and when
	 * onContextItemSelected handles a choice.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by each blinkTimer tick; stopBlinking makes the time text visible again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Last title passed to setTrackTitle, saved across recreation; the receiver compares it with
	 * the no_track string to decide whether to blank the title on stop.
	 */
	private String statusText;

	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Index from the launch intent to autoplay; -1 means none.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs the
	 * activity; showTrackInfo and the lookup error path post their UI work here.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Each tick flips the time text between visible and invisible; started while the service is
	 * paused on this playlist.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service position once a second while it plays, rescheduling itself on the view it
	 * updates and stopping when the service no longer plays.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar == null) {
					int position = audioService.getCurrentPosition();
					// Example: 75000 ms is formatted by TimeFormat and shown, while -1 shows 0:00.
					if (position != -1) {  // -1 means error, not position 0
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {  // -1 means error, not position 0
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Refreshes title, time and play/pause buttons, but only when the bound service holds this
	 * activity's playlist.
	 */
	private void updateControls() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is re-read only while the view cache is null; playTrack nulls it so
				// the next call shows the new now-playing title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingTitle());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {  // -1 means error, not position 0
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				// Starts the once-a-second position polling when playback is running.
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to load FILENAME if the saved copy is no older than
	 * maxAgeMilliseconds; onCreate passes 0 instead of a day when a track info dialog is being
	 * restored. The reply is BROADCAST_PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadService = new Intent(PLAYLIST_ACTION_LOAD, null, this,
				Radio124155_PlaylistManager.class);
		loadService.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
		loadService.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		startService(loadService);
	}

	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
	 * save, since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveService = new Intent(PLAYLIST_ACTION_SAVE, null, this,
				Radio124155_PlaylistManager.class);
		saveService.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
		Radio124155_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveService);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative indexes are ignored; otherwise the track is played and a Play analytics event is
	 * logged.
	 */
	@Override
	public final void onTrackSelected(int track) {
		if (track < 0) {
			return;
		}
		playTrack(track);
		getEventName();
		getString(R.string.Radio124155_activity_title);
		AnalyticsTracker.trackEvent("Radio", "Play", "Radio124155");
	}

	@Override
	protected final void onThemeColorsChanged(int primaryColor, int accentColor) {
		// A primary colour of -1 keeps the controls background; the accent colour goes to
		// applyThemeColors, where -1 means resolve it from the theme.
		if (primaryColor != -1) {
			controlsColor = primaryColor;
			View musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// Each entry uses the playlist index as its item id; the header falls back to a generic
		// title when the index has no item, and the ringtone entry also needs a device with
		// telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
							MENU_GROUP_TRACK_INFO, index, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhone()) {
						menu.add(
								MENU_GROUP_RINGTONE, index, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(
							MENU_GROUP_NOTIFICATION_SOUND, index,
							0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(
							MENU_GROUP_ALARM_SOUND, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(
							MENU_GROUP_SHARE, index, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "Radio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Radio124155_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adChecker.isEnabled(this, "none");
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by its which argument; back or
	 * touching outside reaches cancelListener instead.
	 */
	private void showConfirmDialog(
			String text,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final ExpandedResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream result; null or the
	 * ExpandedResult.empty() instance (compared by reference) gives the item title alone and no
	 * stream section. Example: title "Station" with song title "Song" becomes "Station", two line
	 * separators, then "Song", followed by five lines of status, listeners, peak, maximum and
	 * bitrate. Artist, album and year are set empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ExpandedResult result) {
		String shoutcastText;
		if (result != null && result != ExpandedResult.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastText = getString(
					(result.streamStatus != 0) ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline) + newLine +
				getString(
						R.string.metadata_current_listeners, result.currentListeners,
						result.uniqueListeners) + newLine +
				getString(
						R.string.metadata_peak_listeners, result.peakListeners) + newLine +
				getString(
						R.string.metadata_max_listeners, result.maxListeners) + newLine +
				getString(
						R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to both the local and the service playlist and stores its name with
	 * a synchronous commit; an empty or null message shows no toast.
	 */
	private void setPlaylistMode(
			Playlist.ShuffleMode playlistMode,
			String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * False while the service is unbound or the activity has no playlist; otherwise compares
	 * playlist identity through isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean matches = false;
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			matches = ((playlist != null) && playlist.isSamePlaylist(servicePlaylist));
		}
		return matches;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The service is told through setRepeatMode while the local playlist field is set directly;
	 * the name is stored with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pause shows and play hides only when running is true and the service holds this playlist.
	 * Example: the service playing another station's playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean playing = false;
		if (running) {
			playing = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI other than the last one whose stream lookup failed, so a station
	 * that just failed is not queried again until another station fails.
	 */
	private boolean hasNewMetadata(String uri) {
		return (uri != null) && !uri.equals(lastErrorHtml);
	}

	/**
	 * Carries the service's playing position into a freshly loaded playlist before handing it to
	 * the service. Both callers assign newPlaylist to playlist first, so contentEquals compares
	 * the service's playlist with the new one: equal content skips the index mapping; a different
	 * identity returns early and leaves the service on its own playlist. Otherwise the service's
	 * index is kept if it still points at its current item, else the item is looked up by equality
	 * and then by URI, and a valid index is applied with the service's player state.
	 */
	private void setCurrentPlaylistFrom(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * The pending fields are stored first because the permission request or the rationale dialog
	 * finishes later; the group value is the request code, so onRequestPermissionsResult can map
	 * the answer back. With permission already granted, the sound is set at once and the pending
	 * fields cleared.
	 */
	private void setAsSoundWithPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Permission was asked for before - remind the user of what it's for
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored field rather than the type argument,
										// which is the same value set above.
										ActivityCompat.requestPermissions(
												Radio124155.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Request permission.
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}
		switch (type) {
			case MENU_GROUP_RINGTONE:
				setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setAsSound(trackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The same toast is reused so consecutive messages replace each other
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
	}

	/**
	 * An accent of -1 means read the control colour from the toolbar theme attribute; if the
	 * attribute does not resolve, the previous accentColor stays. toolbarColor starts as the
	 * accent and is replaced by the theme's secondary colour when the theme resolves. Play, pause
	 * and stop icons are tinted and the title and time text coloured with the accent.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeEntry = ThemeUtils.resolveAttribute(
					this, R.attr.toolbar_theme);
			if (themeEntry != 0) {
				accentColor = ThemeUtils.getControlColor(
						ThemeUtils.wrapTheme(this, themeEntry));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		this.toolbarColor = this.accentColor;
		int themeEntry = ThemeUtils.resolveAttribute(
				this, R.attr.toolbar_theme);
		if (themeEntry != 0) {
			this.toolbarColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.wrapTheme(this, themeEntry), this.accentColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.accentColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Opens the system write-settings screen for this package after confirmation; onActivityResult
	 * receives REQUEST_WRITE_SETTINGS and retries with the pending type and index if the setting
	 * was granted.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent requestWriteSettings =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								requestWriteSettings.setData(
										Uri.parse("package:" + getPackageName()));
								startActivityForResult(requestWriteSettings, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Forces the time text visible so stopping in the middle of a blink does not leave it hidden;
	 * does nothing before the time view has been looked up.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)(findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * showDialog calls this once per id and then reuses the dialog, calling onPrepareDialog before
	 * each show, until removeDialog discards it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int id) {
									// Clearing the flag on OK or cancel keeps the dialog from
									// being reopened after recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and drops it,
						// so its callback has nothing pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, telephony, showing a toast naming the first failure; otherwise sends the item,
	 * asset folder and type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		boolean externalStorageAvailable = isExternalStorageMounted();
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (!trackItem.source.isLive()) {
						if (hasPhone() || (ringtoneType != RINGTONE_TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, trackItem);
							intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.assetFolder);
							intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG
							).show();
					}
				} else {
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
				).show();
		}
	}

	/**
	 * Requires an adapter item at the index and a bound service. The playlist is handed to the
	 * service before the play intent carries the index, and the title cache is cleared so
	 * updateControls shows the new title; if the connection is not up yet, the intent is also used
	 * to bind.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackNumber);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setTrackTitle(String title) {
		// Recorded even when the view is missing, so the title survives recreation through the
		// bundle.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings screen: if the setting is now granted, the stored
		// request continues through the storage permission step; otherwise it is dropped. The
		// result is also passed to super.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RINGTONE_TYPE_* value to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(id);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the listening_to text from title, artist, album and year, adding the URI for streams.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a stream
	 * appends a space and its URI. An item with no title uses its URI; a null item gives an empty
	 * track name.
	 */
	private String buildShareText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist =
						((itemArtist != null) && (itemArtist.length() > 0));
				boolean hasAlbum =
						((itemAlbum != null) && (itemAlbum.length() > 0));
				boolean hasYear =
						((itemYear != null) && (itemYear.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else {
						if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasYear) {
								itemTitle += ", " + itemYear;
							}
						} else if (hasYear) {
							itemTitle += itemYear;
						}
					}
					itemTitle += ")";
				}
				trackName = itemTitle;
				if (item.isStream()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				itemTitle = item.uri;
				if ((itemTitle != null) && (itemTitle.length() > 0)) {
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Prefers the local playlist, then the service's playlist, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null && audioService.getPlaylist() != null) {
			return audioService.getPlaylist().repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Radio124155_activity_title);
		// The controls stub is inflated with the radio layout; NO_ID keeps the inflated root's own
		// id instead of giving it the stub's id.
		ViewStub viewStub = (ViewStub)(findViewById(R.id.music_controls));
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// trackInfoPending is true when the info dialog was showing or a lookup was still pending
		// at save time.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_ITEM);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Autoplay is queued only on a fresh launch that did not come from the notification; a
		// recreated activity keeps playback as it is.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		// With the manager idle: an expandable playlist is loaded from the saved file (up to a day
		// old, or age 0 when track info is being restored), while a fixed one is built directly
		// from the four resource arrays and shown. With the manager busy, the activity waits for
		// its broadcasts, recomputes needRefresh only on a fresh launch since the bundle restores
		// it, and shows the refresh animation while expanding.
		if (!Radio124155_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Radio124155_track_types,
							R.array.Radio124155_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.id = PLAYLIST_NAME;
				Playlist.Expander trackExpander = expander.addTracks(
						this,
						R.array.Radio124155_track_files,
						R.array.Radio124155_track_titles,
						R.array.Radio124155_track_descriptions,
						R.array.Radio124155_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClass = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio124155_track_types,
								R.array.Radio124155_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio124155_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Before API 23 there is no runtime check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhone() {
		// A missing telephony service counts as a phone.
		boolean hasPhone = true; // Assume phone until demonstrated otherwise
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll position. Queued autoplay fires only when the service is stopped, or paused on a
	 * different playlist, so returning to a station that is playing does not restart it. Without a
	 * service nothing is cleared, which leaves the autoplay for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124155));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				// Nothing queued, so autoPlayPending stays false.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition() {
		// Reads the per-activity preference file written by saveListState; 0 when nothing was
		// saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0) and, with a playlist, its player
	 * state name and current index, committed synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = 0;
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section is hidden together with its heading and divider when its text
			// is empty; after setTrackInfo that applies to artist, album and year.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text;
				text = (TextView)(trackInfoView.findViewById(R.id.title_text));
				if (text != null) {
					text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)(trackInfoView.findViewById(R.id.artist_text));
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)(trackInfoView.findViewById(R.id.album_text));
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)(trackInfoView.findViewById(R.id.year_text));
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)(trackInfoView.findViewById(R.id.description_text));
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog has been laid out
						final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// A non-null pendingItem starts a lookup each time the progress dialog is prepared; a
			// null one, for example after the lookup finished, removes both dialogs instead.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A lookup that fails shows the item alone.
				Runnable failed = new Runnable() {
					@Override
					public final void run() {
						showTrackInfo(item, null);
					}
				};
				// Live streams are queried with StreamInfoTask unless this URI is the one that
				// last failed, in which case the item is shown with an empty result. The error
				// callback records the URI; the failed runnable shows the item alone.
				if (item.source.isLive()) {
					if (hasNewMetadata(item.uri)) {
						pendingItem = item;
						StreamInfoTask.ExpandListener callback =
							new StreamInfoTask.ExpandListener() {
								@Override
								public void onStreamInfoError(String uri, int error) {
									lastErrorHtml = uri;
								}

								@Override
								public void onExpanded(ExpandedResult result) {
									showTrackInfo(item,
											(result instanceof ExpandedResult) ? result : null);
								}
							};
						StreamInfoTask shoutcastTask =
								new StreamInfoTask(callback, failed);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ExpandedResult.empty());
					}
				} else {
					pendingItem = item;
					// For files the details callback and the failure runnable both show only the
					// item's own title and description.
					TrackDetailsListener callback =
						new TrackDetailsListener() {
							@Override
							public void onTrackDetails(TrackDetails result) {
								showTrackInfo(item, null);
							}
						};
					if (item.isLocalAsset()) {
						AssetLoadTask theLoaderTask = new AssetLoadTask(callback, failed);
						pendingTask = theLoaderTask;
						try {
							String url = item.uri;
							String path = playlist.assetFolder;
							String fullUrl;
							// Example: asset folder "audio" and URI "a.mp3" open "audio/a.mp3";
							// with no folder the URI is opened as is.
							if ((path == null) || ("".equals(path))) {
								fullUrl = url;
							} else {
								fullUrl = path + "/" + url;
							}
							AssetFileDescriptor fd = getAssets().openFd(fullUrl);
							theLoaderTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// An asset that cannot be opened drops the lookup and removes the
							// progress dialog on the handler.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					} else {
						UrlLoadTask theLoaderTask = new UrlLoadTask(callback, failed);
						pendingTask = theLoaderTask;
						theLoaderTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							removeDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; an animation requested before
		// the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.setupOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text comes from the service's now-playing title (unless it is the no_track
			// text) plus the stream URI, else from the local current item, else from the activity
			// title.
			case R.id.share:
			{
				String shareText = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isStream()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, this.lastIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding so refreshList can scroll back to it
				// when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Radio124155_activity_title);
				AnalyticsTracker.trackEvent("Radio", "Refresh", "Radio124155");
				handled = true;
				break;

			// The shuffle items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled and the service reference dropped; the binding itself is
		// released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved each time the activity leaves the foreground.
		saveListState();
		retaining = false;
	}

	private void startRefreshAnimation() {
		// With no menu item yet, the request is remembered for onCreateOptionsMenu.
		refreshInProgress = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The item id is the playlist index and the group selects the action; an id of -1 goes to the
	 * base class. Sound groups first need write-settings access (API 23 and up) and then storage
	 * permission.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(MENU_GROUP_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemId);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null) {
								String shareText = buildShareText(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, this.lastIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(itemId);
						if (infoItem != null) {
							pendingItem = infoItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Builds a play intent for the audio service with index, player type, playlist id,
				// manager prefix, title and a pending intent that reloads the playlist from
				// FILENAME. A bound cache service queues the download with that pending intent;
				// otherwise the cache service is started with a download action and autoplay. Each
				// pending intent takes a new request code so it does not match an earlier one.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem downloadableItem = playlist.getItem(itemId);
						if ((downloadableItem != null) && downloadableItem.isDownloadable()
								&& !downloadableItem.source.isLive()) {
							int requestCode = RequestCodes.nextRequestCode();
							Playlist itemPlaylist = playlist;
							String title = downloadableItem.title;
							intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
							intent.putExtra(EXTRA_TRACK_INDEX, itemId);
							intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
							if (itemPlaylist != null) {
								intent.putExtra(EXTRA_PLAYLIST_ID, itemPlaylist.id);
							}
							intent.putExtra(
									EXTRA_PLAYLIST_MANAGER_PREFIX,
									Radio124155_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								intent.putExtra(EXTRA_TITLE, title);
							}
							Intent loadIntent = Radio124155_PlaylistManager.createLoadIntent(this, FILENAME);
							intent.putExtra(
									EXTRA_PLAYLIST_LOAD_INTENT,
									PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
							PendingIntent playIntent =
									PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// Download and stream
								if (audioCacheService != null) {
									audioCacheService
											.enqueueDownload(
													downloadableItem.uri,
													false,  // autoPlay
													true,   // autoPause
													playIntent);
								} else {
									Intent downloadIntent = new Intent(
											ACTION_CACHE_DOWNLOAD,
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, downloadableItem.uri);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
									downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
									startService(downloadIntent);
								}
								getEventName();
								getString(R.string.Radio124155_activity_title);
								AnalyticsTracker.trackEvent("Radio", "Play", "Radio124155");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem downloadableItem = playlist.getItem(itemId);
						if ((downloadableItem != null) && downloadableItem.isDownloadable()
								&& !downloadableItem.source.isLive()) {
							// Without a bound cache service the download is requested by intent;
							// with one it starts directly.
							if (audioCacheService == null) {
								intent = new Intent(
										ACTION_CACHE_DOWNLOAD,
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, downloadableItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							} else {
								// Download only
								audioCacheService.startDownload(downloadableItem.uri);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem downloadingItem = playlist.getItem(itemId);
						if (downloadingItem != null) {
							audioCacheService.cancelDownload(downloadingItem.uri);
						}
					}
					break;

				case MENU_GROUP_PREVIEW_TRACK:
				case MENU_GROUP_PLAY_TRACK:
					playTrack(itemId);
					getEventName();
					getString(R.string.Radio124155_activity_title);
					AnalyticsTracker.trackEvent("Radio", "Play", "Radio124155");
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the row is the service's current track in this
					// playlist.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPlayWhenReady(false);
						intent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPlayWhenReady(false);
						intent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// The player is reset only if the row is the service's current track; in both
				// branches a bound cache service has the item size set to 0, and the list is
				// redrawn.
				case MENU_GROUP_RESET_TRACK:
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setPlayWhenReady(false);
							audioService.resetPlayer();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes through the bound cache service, or by intent when none is bound.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(itemId);
						if (deleteItem != null) {
							if (audioCacheService == null) {
								intent = new Intent(
										ACTION_CACHE_DELETE,
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCache(deleteItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the local playlist to the service and resumes its current index, or index
			// 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(intent);
					getEventName();
					getString(R.string.Radio124155_activity_title);
					AnalyticsTracker.trackEvent("Radio", "Play", "Radio124155");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service while it plays this playlist; otherwise only
				// the local cursor moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode oldMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (oldMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Mirrors audio service broadcasts into the controls, ignoring all of them while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore state changes from other playlists
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// EXTRA_STATE must name an AudioService.PlayerState constant; valueOf throws for
				// anything else, including null.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title, the pause button and 0:00; Stopped resets
					// progress and blanks the title unless it is already no_track; Playing
					// refreshes the controls; Paused starts the blinking time text. The list is
					// redrawn after each state change.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormat.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text shows no_track; while the service is stopped, the title is blanked
				// unless it already shows no_track.
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlayerState.Stopped)) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Doesn't apply to the radio
			} else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BROADCAST_SET_RINGTONE.equals(action)) {
				BROADCAST_SET_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results to the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// matches is computed before playlist is replaced, so it reflects whether the
				// service held the old playlist; a null service gives false, which keeps the
				// setPlaylist calls below from running without a service.
				boolean matches = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					matches = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio124155_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist gets repeat OFF and the current shuffle mode, takes over the
				// service's position, is shown and saved, and goes to the service if the service
				// held the old one.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setCurrentPlaylistFrom(playlist);
					refreshList();
					savePlaylist();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateControls();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						startBlinking();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A load that found no usable saved file falls back to expanding.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean matches = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					matches = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio124155_PlaylistManager.getCurrentPlaylist();
				// Same handling as a load except no save here, since expandPlaylist asks the
				// manager to save after expanding; the refresh animation stops even when no
				// playlist was produced.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setCurrentPlaylistFrom(playlist);
					refreshList();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshAnimation();
			} else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
					&& BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Publishes a playlist built with id, modes and owner through the manager's static
	 * setCurrentPlaylist, then sends the four resource array ids and the file name with
	 * save-after-expanding set. The reply is BROADCAST_PLAYLIST_EXPANDED or an error broadcast;
	 * the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
				Radio124155_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.id = PLAYLIST_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio124155_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				PLAYLIST_EXTRA_FILES_RES_ID,
				R.array.Radio124155_track_files);
		intent.putExtra(
				PLAYLIST_EXTRA_TITLES_RES_ID,
				R.array.Radio124155_track_titles);
		intent.putExtra(
				PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Radio124155_track_descriptions);
		intent.putExtra(
				PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
				R.array.Radio124155_track_types);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved so onCreate can mark track info pending and the recreated
		// progress dialog repeats the lookup.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(PENDING_ITEM, pendingItem);
		}
		savedInstanceState.putString(LAST_ERROR_HTML, lastErrorHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise no offset is
		// written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request code is the menu group passed in setAsSoundWithPermission, and the track
		// comes from pendingTrackIndex; the pending fields are cleared whatever the answer.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background: a playlist last expanded is expanded again, and one last
		// saved is reloaded if under a day old.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus lastStatus = Radio124155_PlaylistManager.readStatus(this);
			if (lastStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (lastStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Binds with the start action and radio player type; bindRequested prevents a second bind
		// before the connection arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startService = new Intent(
					ACTION_START, null, this, AudioService.class);
			startService.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered on the local broadcast manager, each only if not already
		// registered, and unregistered in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_SET_RINGTONE);
			filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Usually the service is not connected yet and nothing changes; onServiceConnected
		// refreshes the controls again.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio124155_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The view caches are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

}
