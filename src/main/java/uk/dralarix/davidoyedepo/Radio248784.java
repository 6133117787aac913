/*
 * Runs one radio screen: a list of tracks plus play, pause and stop controls, all kept in step
 * with a separately bound playback service by local broadcasts. The playlist is either built at
 * once from four resource arrays, or, when it is expandable, loaded, expanded and saved as JSON by
 * a playlist manager service that reports back through PlaylistManagerReceiver. Each new list is
 * handed to the playback service by syncServicePlaylist and shown through setupTrackList. onStart
 * binds the service and registers three receivers, and onStop undoes both and saves the list.
 * Context menu actions go through settings and storage permission dialogs, and track info is
 * fetched by async tasks into dialog state that survives rotation through the saved-instance
 * Bundle.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import uk.dralarix.davidoyedepo.CacheItem.CacheItemState;
import uk.dralarix.davidoyedepo.Playlist.AdvanceReason;
import uk.dralarix.davidoyedepo.Playlist.ExpandMode;
import uk.dralarix.davidoyedepo.Playlist.Expander;
import uk.dralarix.davidoyedepo.Playlist.RepeatMode;
import uk.dralarix.davidoyedepo.Playlist.ShuffleMode;

/**
 * The activity is its own button click listener, the adapter's track-selected callback and the
 * adapter's context menu builder, which is why setupTrackList passes this three times to
 * AudioListAdapter.
 */
public class Radio248784 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuPopulator
{ private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; together they let a
   * rotation reopen the track-info dialog at its old scroll offset and restart the refresh
   * spinner.
   */
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_TITLE = "StatusText";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and, once
   * writing settings is allowed, resumes the storage permission step for the remembered track.
   */
  private static final int INTENT_REQUEST = 50;
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * These three codes also pick the sound type: requestStoragePermission and
   * onRequestPermissionsResult map 1 to ringtone, 2 to notification and 3 to alarm. They share
   * values with the dialog ids, but the two sets are used by different callbacks.
   */
  private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CF = 1;
  private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_N = 2;
  private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_A = 3;
  // Context menu groups
  private static final int HEADER_RINGTONE = 1;
  /**
   * Used as the groupId of each context menu entry while the entry's itemId carries the track
   * index; onContextItemSelected switches on the group. populateContextMenu adds only the
   * track-info, ringtone, notification, alarm and share groups.
   */
  private static final int HEADER_NOTIFICATION = 2;
  private static final int HEADER_ALARM = 3;
  private static final int HEADER_SHARE = 4;
  private static final int HEADER_TRACK_INFO = 6;
  private static final int HEADER_PLAY_AND_DOWNLOAD = 11;
  private static final int HEADER_DOWNLOAD = 12;
  private static final int HEADER_UNDOWNLOAD = 13;
  private static final int HEADER_PLAY = 14;
  private static final int HEADER_PLAY_NOW = 15;
  private static final int HEADER_SERVICE_PAUSE = 16;
  private static final int HEADER_SERVICE_STOP = 17;
  private static final int HEADER_RESET_COUNT = 18;
  private static final int HEADER_DELETE_DOWNLOADED = 19;

  private static boolean firstRun = true;
  /**
   * Static, so it is shared by every instance; shouldShowAds asks it whether the feature keyed
   * "none" is enabled for this activity.
   */
  private static AndromoActivity.ActivityHelper featureGate = new AndromoActivity.ActivityHelper();
  private int backgroundColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound = false;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Package-private rather than private, so other classes in this package, such as the listeners
   * built with this activity in onPrepareDialog, can reach them. They feed refreshTrackInfo and
   * are saved in the Bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
  String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  /**
   * Compared with a live item's URI in isNewHtml; a match makes onPrepareDialog show the item
   * alone without fetching stream statistics. Declared volatile, so a write from any thread is
   * visible to the UI thread that reads it.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retaining;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean refreshing;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private ActiveTask pendingLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  int currentIndex = -1;
  /**
   * Remember which sound type and track a permission flow is for while the user is away in a
   * dialog or the settings screen; -1 means nothing is pending, and every decline, cancel or
   * completed path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerMode streamType = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * ARGB defaults that applyToolbarTheme overwrites; they are kept if the toolbar theme attribute
   * cannot be resolved.
   */
  private int textColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * bindPending is set when bindService is called and serviceBound when the connection arrives;
   * onStart skips binding while either is set, and onStop unbinds if either is set, so a bind
   * still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Created with no Looper argument while the activity is constructed, so it posts to the main
   * thread; track-info results and dialog removals are posted through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
   * playerConnection or setupTrackList and then reset to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  protected final String getActivityType() { return "Radio"; }
  
  @Override
  protected final String getActivityTitle() { return getString(R.string.Radio248784_activity_title); }
  
  @Override
  public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected final boolean shouldShowAds() { return featureGate.isEnabled(this, "none"); }

  @Override
  protected final void setContentLayout() { setContentView(R.layout.audio_main); }

  /**
   * Adds a content-position ad to contentAdLayout after the base class has loaded its own ads.
   */
  @Override
  public final void loadAds()
  { super.loadAds();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT); }
  
  /**
   * Lower-cases the activity type and appends "_event", giving "radio_event".
   */
  private static String getEventName()
  { return "Radio".toLowerCase() + "_event"; }
  
  // Do we have Telephony support to support telephony features?
  private boolean hasCellularRadio()
  { TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A null TelephonyManager counts as having a radio; only a device that reports PHONE_TYPE_NONE
    // returns false, which hides the ringtone menu entry and makes setAsSound refuse ringtones.
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }
  
  // Check external storage
  private static boolean isExternalStorageMounted() 
  { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
  
  // Check whether we can write settings
  private boolean canWriteSettings()
  { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; }

  /**
   * The same listener serves both buttons, so callers switch on the button id; dismissing with
   * back or outside goes only to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  { new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * Stores the pending request first, because the positive button leaves the app for the system
   * settings screen and onActivityResult resumes from these two fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  { pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() 
      {	public void onClick(DialogInterface dialog, int which) 
    	{ switch (which)
    	  {	case DialogInterface.BUTTON_NEGATIVE:
    		{	pendingRequestCode = -1;
    		    pendingTrackIndex = -1;
    		    break;
			}
    		  
    		case DialogInterface.BUTTON_POSITIVE:
    		{	Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    		    // The package URI opens the write-settings page for this app directly; the result
    		    // comes back with INTENT_REQUEST.
    		    settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(settingsIntent, INTENT_REQUEST);
    		    break;
    		}
    		  
    		default:
    		{	pendingRequestCode = -1;
    		    pendingTrackIndex = -1;
    		    break;
    		}
    	  }
    	} 
      }, 
      new DialogInterface.OnCancelListener()
      {	public void onCancel(DialogInterface dialog) 
    	{ pendingRequestCode = -1;
    	  pendingTrackIndex = -1;
      }});	
  }
  
  /**
   * Reacts to playback service broadcasts by updating the title, the time view, the seek bar, the
   * play/pause buttons and the list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String action = intent.getAction();
      
      // Make sure it's ours
      if (!isPlayingCurrentPlaylist()) return;
      
      RecyclerView.Adapter adapter;
      
      // Each recognised state also ends by redrawing the list, so row indicators follow the
      // player.
      if ("uk.dralarix.davidoyedepo.broadcast.STATE_CHANGED".equals(action))
      { String stateName = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.STATE");
        intent.getIntExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 0);
        
        // valueOf needs the STATE extra to name a PlayerState constant exactly; a missing or
        // unknown name throws.
        switch (AudioService.PlayerState.valueOf(stateName))
        {
        // The blinker may have left the time view invisible on its last tick, so each state that
        // stops it also forces the view visible.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingTitle());

          setPlayPauseVisibility(true);
          
          // Stop blinking
          if ((blinker != null) && (currentTimeView != null))
          { blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); }

          // Clear the time view and seek bar
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;

        // onStop sets seekBar to null, so it is looked up again here before being reset. The title
        // is cleared unless it already shows the no-track text.
        case Stopped:
          // Reset the seek bar and the time view
          if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          setPlayPauseVisibility(false);

          // Stop blinking
          if ((blinker != null) && (currentTimeView != null))
          { blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); }
          
          // Clear the track title
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          
          break;
          
        // refreshPlaybackState also restarts the one-second progress updater, which stops itself
        // once playback is no longer playing.
        case Playing:
          refreshPlaybackState();
          
          setPlayPauseVisibility(true);
          
          // Stop blinking
          if ((blinker != null) && (currentTimeView != null))
          { blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); }
          
          break;
          
        // Paused shows the play button and starts blinking the elapsed time; the next Playing,
        // Preparing or Stopped state stops it.
        case Paused:
          setPlayPauseVisibility(false);
          
          // Start blinking
          if (blinker != null) blinker.start();
          
          break;

        default:
          break;
        }

        // trackList is set in onCreate, so it is present here; the adapter may still be null
        // before the first playlist arrives.
        adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      
      else if ("uk.dralarix.davidoyedepo.broadcast.POSITION_CHANGED".equals(action))
      { if (seekBar != null)
        { int seekPos = intent.getIntExtra("uk.dralarix.davidoyedepo.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormat.format(seekPos)); }

        else
        { int seekPos = intent.getIntExtra("uk.dralarix.davidoyedepo.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormat.format(seekPos));
        }
      }
      
      else if ("uk.dralarix.davidoyedepo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      { String nowPlayingText = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track string. A non-empty text is blanked when the service is
        // stopped and the title is not already the no-track string; for example "Song" arriving
        // after a stop leaves the title empty.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          nowPlayingText = getString(R.string.no_track);
        
        else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          nowPlayingText = "";
        
        setTrackTitle(nowPlayingText);
      }
      
      else if ("uk.dralarix.davidoyedepo.broadcast.TRACK_CHANGED".equals(action))
      { // Nothing to do
      }

      else if ("uk.dralarix.davidoyedepo.broadcast.ERROR".equals(action))
      { String errorMessage = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String action = intent.getAction();

      if ("uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_SET".equals(action))
      { // Nothing to do
      }
      
      else if ("uk.dralarix.davidoyedepo.SetRingtoneService.ERROR".equals(action))
      { // Nothing to do
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded list replaces the current one, a
   * failed load falls back to expanding, and expand errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String action = intent.getAction();
      
      // playing is computed against the old playlist, before it is replaced: it is true when the
      // service has no playlist or has one with the same identity as the list shown so far.
      if ("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      { boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = RepeatMode.OFF;
        // getPlaybackMode still reads the old playlist here, so the shuffle choice carries over to
        // the loaded list; repeat is always reset to OFF.
        ShuffleMode shuffle = getPlaybackMode();
        
        Playlist loaded = Radio248784_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        { playlist = loaded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          
          setupTrackList();
          savePlaylist();
          
          // So that if we get called as the player is starting up,
          // we can ensure the service uses the correct list
          if (playing)
          { audioService.setPlaylist(playlist);
            audioService.playerType = 3; }
          
          refreshPlaybackState();

          // A service that was already paused on this list gets its blinking time view back after
          // the list is rebuilt.
          if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
            if (blinker != null) blinker.start();
        }
      }
      
      else if ("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      { expandPlaylist(); }
      
      else if ("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      { boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = RepeatMode.OFF;
        ShuffleMode shuffle = getPlaybackMode();
        
        Playlist expanded = Radio248784_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        { playlist = expanded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          
          setupTrackList();
          
          // So that if we get called as the player is starting up,
          // we can ensure the service uses the correct list
          if (playing)
          { audioService.setPlaylist(playlist);
            audioService.playerType = 3; }
        }
        
        // Stopping here undoes the spinner started by expandPlaylist.
        stopRefreshAnimation();
      }
      
      else if ("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }

      else if ("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.ERROR".equals(action))
      { String statusName = intent.getStringExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.STATUS");
        if (statusName == null) return;
        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        
        switch (status)
        {
        case ERROR_EXPANDING:
          stopRefreshAnimation();
        	break;
        	
        default:
        	break;
        }
      }
    }
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist loaded)
  { if ((audioService == null) || (loaded == null)) return;

    // A service with no playlist yet simply gets the loaded one at the end.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    { Playlist.reset();
      // Compares with the field playlist, which both callers have already set to loaded; when the
      // contents match, the current index is left alone and only the player state is copied.
      if (!servicePlaylist.contentEquals(playlist))
      { if (!servicePlaylist.isSamePlaylist(loaded)) return;

        // If the service's own index still points at its current item, that index is reused on the
        // loaded list; otherwise the item is searched for by identity and then by URI. For
        // example, a service at index 4 on that same item gives loaded index 4.
        int playlistIndex = servicePlaylist.getCurrentIndex();
        if ((playlistIndex == -1) || !AudioItem.areSameItems(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
        { AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null)
          { playlistIndex = loaded.indexOf(audioItem);
            if (playlistIndex == -1) playlistIndex = loaded.indexOfUri(audioItem.uri); }
          else playlistIndex = -1;
        }

        // An index of -1, or one past the end of the loaded list, leaves the loaded list's current
        // index unchanged.
        if (loaded.isValidIndex(playlistIndex))
          loaded.setCurrentIndex(playlistIndex);
      }

      // Copying the state lets the adapter draw the playing or paused row straight away.
      loaded.playerState = audioService.getState();
    }

    // The service only receives the list here when it had no playlist, or had one with the same
    // identity as loaded; a different list returns early above.
    audioService.setPlaylist(loaded);
    audioService.playerType = 3;
  }
  
  // Brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Object, Long, Object>
  {
	/**
	 * Must be set before execute; doInBackground reads the playlist and both services through it
	 * from a background thread.
	 */
	Radio248784 owner;

	@Override
    protected final Object doInBackground(Object... params)
	{ boolean changed = false;
	
		// The loop runs only while both a playlist and a bound cache service exist; downloads may
		// start only when NetworkUtils allows metered use.
		if ((owner.playlist != null) && (owner.cacheService != null))
	    { boolean downloadAllowed = NetworkUtils.isMeteredAllowed();

		  if (owner.audioService != null)
	      { boolean matchingPlaylists = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
	        // When the service plays a different list, the comparison item is AudioItem.empty(),
	        // and the current-item branch below also needs matchingPlaylists to be true.
	        AudioItem serviceItem = matchingPlaylists ? owner.audioService.getCurrentItem() : AudioItem.empty();
	
	        for (int i = 0, n = owner.playlist.size(); (i < n) && !isCancelled(); i++)
	        { AudioItem audioItem = owner.playlist.getItem(i);
	          if (audioItem == null) continue;
	          
	          String uri = audioItem.uri;
	          boolean isCurrentMediaId = audioItem.isSameItem(serviceItem);
	          
	          // Only items the cache knows about are reconciled with the files on disk; other
	          // items can still get a PLAYING, STREAMING or PAUSED state further down.
	          if (owner.cacheService.isInCache(uri))
	          { CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
	            String fileName = cacheItem.fileName;
	            // Downloaded means the cache has a non-empty file name and that file exists on
	            // disk under the service's path.
	            boolean isDownloaded = (owner.cacheService != null) && (fileName != null) && (fileName.length() > 0) ? (new File(owner.cacheService.getFilePath(fileName))).exists() : false;

	            // Pinned items whose file has gone are unpinned. Unpinned DOWNLOADED items are
	            // pinned if the file exists and reset to NONE if it does not. Each such change
	            // sets changed.
	            if (cacheItem.pinned)
	            { if (!isDownloaded)
	              { owner.cacheService.setItemPinned(uri, false);
	                changed = true; }
	            }
	            
	            else if (cacheItem.state == CacheItemState.DOWNLOADED)
	            { if (isDownloaded) owner.cacheService.setItemPinned(uri, true);
	              else owner.cacheService.setItemState(uri, CacheItemState.NONE);
	              
	              changed = true;
	            }
	            
	            // Queued items start downloading only if they are downloadable and not live.
	            // PLAYING or STREAMING marks on anything other than the service's current item
	            // become STOPPED.
	            CacheItemState cacheItemState = cacheItem.state;
	            
	            if (downloadAllowed && (cacheItemState == CacheItemState.QUEUED))
	            { if (audioItem.isDownloadable() && !audioItem.source.isLive())
	              { owner.cacheService.startDownload(audioItem.uri); }
	            }
	            
	            else if ((cacheItemState == CacheItemState.PLAYING) || (cacheItemState == CacheItemState.STREAMING))
	            { if (!matchingPlaylists || !isCurrentMediaId)
	              { owner.cacheService.setItemState(uri, CacheItemState.STOPPED);
	                changed = true; }
	            }
	          }
	
	          // The service's current item gets STREAMING or PLAYING while it plays, or PAUSED
	          // while it is paused; a stopped service leaves its cache state as it is.
	          if (matchingPlaylists && isCurrentMediaId)
	          { if (owner.audioService.isPlaying())
	            { if (owner.audioService.isStreaming()) owner.cacheService.setItemState(uri, CacheItemState.STREAMING);
	              else owner.cacheService.setItemState(uri, CacheItemState.PLAYING);
	              
	              changed = true;
	            }
	            
	            else if (owner.audioService.isPaused())
	            { owner.cacheService.setItemState(uri, CacheItemState.PAUSED);
	              changed = true;
	            }
	          }
	        }
	      }
	      
	      else // not connected to the audio service yet
	      { int n = owner.playlist.size();
	        for (int i = 0; (i < n) && !isCancelled(); i++)
	        { AudioItem audioItem = owner.playlist.getItem(i);
	          if (audioItem == null) continue;
	          
	          String uri = audioItem.uri;
	
	          if (owner.cacheService.isInCache(uri))
	          { CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
	            String fileName = cacheItem.fileName;
	            boolean isDownloaded = (owner.cacheService != null) && (fileName != null) && (fileName.length() > 0) ? (new File(owner.cacheService.getFilePath(fileName))).exists() : false;
	
	            if (cacheItem.pinned)
	            { if (!isDownloaded)
	              { owner.cacheService.setItemPinned(uri, false);
	                changed = true; }
	            }
	            
	            else if (cacheItem.state == CacheItemState.DOWNLOADED)
	            { if (isDownloaded) owner.cacheService.setItemPinned(uri, true);
	              else owner.cacheService.setItemState(uri, CacheItemState.NONE);
	              
	              changed = true;
	            }
	          }
	        }
	      }
	    }
	    
		else if (owner.playlist != null)
		{ AudioCacheService service = owner.cacheService;
		}
		
		// The boolean is autoboxed into the Object result that onPostExecute casts back to
		// Boolean.
		return changed;
    }
    
    @Override
    protected final void onCancelled()
    { // do nothing
    }
    
    @Override
    protected final void onPostExecute(Object changed)
    { // Update the list
      // The list is redrawn only when the task was not cancelled and at least one cache state
      // changed.
      if (!isCancelled() && (Boolean)changed && (owner.trackList != null))
      { RecyclerView.Adapter adapter = owner.trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The binder exposes the service through serviceReference, so cacheService is read from it
   * rather than from the binder itself.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  { @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    { AudioBinder binder = (AudioBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      
      // Selects the shared cache file first, then loads this screen's own cache file into it; the
      // order keeps the load going into the selected cache.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadCache("Radio248784_cache.dat");
    }
    
    // Clears the bound flag and any pending loader; later code checks cacheService itself for
    // null.
    @Override
    public final void onServiceDisconnected(ComponentName name)
    { cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Once bound, the playback service's state is pushed into the controls, its playlist is
   * reconciled with this one, and any pending autoplay runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  { @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    { AudioBinder binder = (AudioBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Update the title, elapsed time, etc.
      refreshPlaybackState();
      
      if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
        if (blinker != null)
          blinker.start();
      
      // A service with no or empty playlist is given this one without starting playback. One with
      // the same identity is adopted instead, so this screen and the service share one playlist
      // object and its current index.
      if ((playlist != null) && (audioService != null))
      { Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        { audioService.setPlaylist(playlist);
          audioService.playerType = 3; 
          audioService.setPlayWhenReady(false);
        }
        
        else if (playlist.isSamePlaylist(servicePlaylist))
        { playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setPlayWhenReady(false);
          AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
          if (adapter != null) adapter.setPlaylist(servicePlaylist);
        }

	    // An explicit autoplay track wins and returns at once; otherwise a fresh launch plays
	    // track 0. Both flags are cleared, so autoplay happens at most once per bind.
	    if (autoPlayTrack >= 0)
        { playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return; }
	    
        if (autoPlayPending)
        { playTrack(0);
          autoPlayPending = false; }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    { serviceBound = false; }
  };
  
  // Blinks the elapsed time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(
    new Runnable()
    { @Override
      public final void run()
      { if (currentTimeView != null)
        { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          // Each tick flips the time view between visible and invisible; the Paused broadcast
          // starts the timer and the other states stop it.
          blinkVisible = !blinkVisible;
        }
      }
    }
  );
  
  /**
   * Re-posts itself every 1000 ms on the seek bar, or on the time view when there is no seek bar,
   * for as long as the service reports playing.
   */
  private Runnable progressUpdater = new Runnable()
  { @Override
    public final void run()
    { if (audioService != null)
      { // Update the seek bar
        // A position of -1 means the service has none, so the text shows 0:00.
        if (seekBar != null)
        { int seekPosition = audioService.getCurrentPosition(); 
          if (seekPosition != -1)
          { seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition)); }
          
          else
          { seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00"); }
            
          // Repost the message
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
        
        // Update the progress text only
        int seekPosition = audioService.getCurrentPosition(); 
        if (seekPosition != -1)
          setCurrentTimeText(TimeFormat.format(seekPosition));
          
        else
          setCurrentTimeText("0:00");
            
        // Repost the message
        if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the controls, restores saved dialog and refresh state, decides on autoplay, and either
   * starts a playlist manager job or builds the list at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  { super.onCreate(savedInstanceState);

    // Get the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Radio248784_activity_title);
    
    // Inflate the radio controls layout
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is given the radio controls layout at run time; NO_ID keeps the stub's own id off
    // the inflated view, so it is still found by R.id.music_controls.
    if (viewStub != null)
    { viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();

      // Make it invisible if there's nothing to show
      if (view == null) viewStub.setVisibility(View.GONE);
    }
    
    // Connect the buttons to us
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    // The buttons are looked up and null-checked one by one, because the inflated layout decides
    // which of them exist.
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    
    // Get a reference to the recycler view
    trackList = (RecyclerView)findViewById(R.id.recycler);
    
    // Use setHasFixedSize(true) if the contents do not change in content or size
    trackList.setHasFixedSize(true);
    
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    // trackList is used without null checks in several later methods, so the recycler view must be
    // present in audio_main.
    trackList.setLayoutManager(layoutManager);

    // Restore the track info state
    boolean trackInfoPending = false;
    // A saved fetch item also counts as pending track info, even if the dialog was not yet
    // showing; it changes the load age limit below.
    if (savedInstanceState != null) 
    { trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (trackInfoItem != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_TITLE);
      if (statusText != null) setTrackTitle(statusText);
      refreshing = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE); }
    
    // Get the track to autoplay
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) 
    { autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false); }
    
    // Autoplay is armed only on a fresh launch that did not come from the notification, so a
    // rotation or a tap on the notification does not restart playback.
    autoPlayPending = (savedInstanceState == null) && !fromNotification;
    
    // Do we need to expand or load playlists?
    if (!Radio248784_PlaylistManager.isLoadingOrExpanding(this))
    { playlistExpandable = Playlist.isExpandable(this, R.array.Radio248784_track_types, R.array.Radio248784_track_files);
      if (playlistExpandable) 
      { needRefresh = true;
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L); }
      
      else
      { Expander listBuilder = new Playlist.Expander(this);
        // Non-expandable lists are built at once from the four resource arrays with the same
        // playlist id used by expandPlaylist, so isSamePlaylist can match a list the service
        // already holds.
        listBuilder.id = "Radio248784/radio_playlist_398578_214224_248784";
        Expander resourceBuilder = listBuilder.addTracks(this, R.array.Radio248784_track_files, R.array.Radio248784_track_titles, R.array.Radio248784_track_descriptions, R.array.Radio248784_track_types);
        resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackMode();
        resourceBuilder.repeatMode = RepeatMode.OFF;
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();
        
        setupTrackList(); }
    }

    else
    { if (savedInstanceState == null)
      { playlistExpandable = Playlist.isExpandable(this, R.array.Radio248784_track_types, R.array.Radio248784_track_files);
        needRefresh = playlistExpandable; }
      
      // Before the menu exists this only sets refreshing, and onCreateOptionsMenu starts the
      // animation later.
      if (Radio248784_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);

    // Keep track of orientation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Rotation is kept in lastRotation.
    if (display != null) lastRotation = display.getRotation();
    
    // Apply the theme
    applyToolbarTheme(-1);
  }
  
  /**
   * The menu is rebuilt from the radio options menu; which actions stay depends on showShareAction
   * and needRefresh.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  { MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the toolbar with its own icon when enabled, and removed otherwise.
    if (showShareAction)
    { MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      { shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        { shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    
    else
    { menu.removeItem(R.id.share); }

	// refreshItem is held so the spinner can be started and stopped later; a refresh requested
	// before the menu existed starts here.
	if (needRefresh)
	{ refreshItem = menu.findItem(R.id.refresh);
	  if (refreshing) startRefreshAnimation(); }
	else
    { refreshItem = null;
    	menu.removeItem(R.id.refresh); }

    // The base class finishes the menu setup and supplies the return value.
    return super.setupOptionsMenu(inflater, menu);
  }

/**
 * Builds the share text for an item. For example, title "Song", artist "A" and year "1999" give
 * "Song (A, 1999)", and stream items also get their URI appended after a space.
 */
private String buildNowPlayingText(AudioItem audioItem)
{ String text = "";
  
  // With no title the bare URI is used, without the stream suffix; with no item the text is empty.
  if (audioItem != null)
  { if ((audioItem.title == null) || (audioItem.title.length() == 0))
    { if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) text = audioItem.uri; }
    
    else
    { // Song details
      String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
      text = audioItem.title;
      
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      // Artist, album and year are joined with ", " inside one pair of brackets, and only the
      // non-empty ones are included.
      if (hasArtist || hasAlbum || hasYear)
      { text += " (";

        if (hasArtist)
        { text += artist;
          if (hasAlbum) text += ", " + album;
          if (hasYear) text += ", " + year; }

        else if (hasAlbum)
        { text += album;
          if (hasYear) text += ", " + year; }
        
        else if (hasYear)
          text += year;
        
        text += ")"; 
      }
      
      // Stream URI
      if (audioItem.isStream())
      { if (text.length() > 0) text = text + " ";
        text = text + audioItem.uri; }
    }
  }
  
  // The text always passes through the listening_to format, even when it is empty.
  return getString(R.string.listening_to, text);
}

  /**
   * True only when both the service and a playlist exist and the service holds a playlist with the
   * same identity.
   */
  private boolean isPlayingCurrentPlaylist()
  { return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())); }
  
  /**
   * Does nothing unless the service is playing this screen's list, so another list's playback
   * never writes into these controls.
   */
  private void refreshPlaybackState()
  { if ((audioService != null) && isPlayingCurrentPlaylist())
    { if (audioService.hasCurrentTrack())
      { if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingTitle());
        // The title is set only while the title view has not been found yet; otherwise the
        // NOW_PLAYING broadcasts keep it current.
        int seekPos = audioService.getCurrentPosition();
        String text = (seekPos != -1) ? TimeFormat.format(seekPos) : "0:00";
        setCurrentTimeText(text); 
        if (audioService.isPlaying() && (currentTimeView != null)) currentTimeView.postDelayed(progressUpdater, 1000L);
      }
      
      else
        setCurrentTimeText("0:00");
      
      // setPlayPauseVisibility checks the playlist again, so a playing service on another list
      // shows the play button.
      setPlayPauseVisibility(audioService.isPlaying());
    }
  }
  
  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public final void onTrackSelected(int index)
  { if (index < 0) return;
    playTrack(index);
    // Each play path records the same analytics event: category "Radio", action "Play" and this
    // activity's label.
    getEventName();
    getString(R.string.Radio248784_activity_title);
    AnalyticsTracker.trackEvent("Radio", "Play", "Radio248784");
  }

  /**
   * A background of -1 leaves the player background unchanged; the foreground goes to
   * applyToolbarTheme, where -1 means resolve the colour from the toolbar theme.
   */
  @Override
  protected final void onThemeColorsChanged(int backgroundColor, int foregroundColor)
  { if (backgroundColor != -1)
    { this.backgroundColor = backgroundColor;
      
      View playerView = findViewById(R.id.music_controls);
      if (playerView != null) playerView.setBackgroundColor(this.backgroundColor);
    }
    
    applyToolbarTheme(foregroundColor);
  }
  
  /**
   * An invalid index adds no entries, so no menu is built; a null item still gets the fallback
   * header and the enabled sound and share entries.
   */
  @Override
  public final void populateContextMenu(final ContextMenu menu, int index)
  { if ((playlist == null) || !playlist.isValidIndex(index)) return;
    
    AudioItem item = playlist.getItem(index);
    if (item != null)
    { menu.setHeaderTitle(item.title);
      // Every entry carries the track index as its item id, which onContextItemSelected reads
      // back.
      menu.add(HEADER_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }
    
    else
    { menu.setHeaderTitle(R.string.audio_context_menu_title); }

    // By default only share is enabled; ringtone also needs a phone radio.
    if (ringtoneEnabled && hasCellularRadio())
      menu.add(HEADER_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    
    if (notificationEnabled)
      menu.add(HEADER_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
    
    if (alarmEnabled)
      menu.add(HEADER_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

    // Share entries are offered when shareEnabled is set, which is its default.
    if (shareEnabled)
      menu.add(HEADER_SHARE, index, 0, R.string.audio_context_menu_share);
  }

  @Override
  public void onBackPressed()
  { super.onBackPressed(); }
  
  /**
   * Each control sends a command intent to the playback service using the action names that
   * service supplies. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; shuffle toggles
   * between SEQUENTIAL and SHUFFLE. Both show a toast and save their choice.
   */
  @Override
  public void onClick(View view)
  { if (view == null) return;
    int id = view.getId();

    // Play is ignored until the service is bound; the service is handed this playlist first, so
    // the index sent refers to it, and it is 0 when there is no playlist.
    if (id == R.id.play)
    { if (audioService != null) 
      { audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        
	    // Play goes through startService rather than a direct call, so the service keeps running
	    // on its own after this screen unbinds.
	    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	    playIntent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
	    startService(playIntent);
	    
	    // Track our play event
	    getEventName();
	    getString(R.string.Radio248784_activity_title);
	    AnalyticsTracker.trackEvent("Radio", "Play", "Radio248784");
	  }
    }
    
    else if (id == R.id.pause)
    { if (audioService != null)
      { Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
  	    startService(pauseIntent);
      }
    }

  	else if (id == R.id.stop)
  	{ if (audioService != null)
  	  { Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  	    startService(stopIntent);
  	  }
  	}
  	
  	else if (id == R.id.prev)
    { if (isPlayingCurrentPlaylist()) 
      { Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(previousIntent); 
      }
      
      else if (playlist != null)
      { playlist.movePrevious(); // just move the playlist back
        // The cursor moves locally, so the next play press starts from the new current index.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      
      else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    
    else if (id == R.id.next)
    { if (isPlayingCurrentPlaylist()) 
      { Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent); 
      }
      
      else if (playlist != null)
      { playlist.advance(AdvanceReason.MANUAL); // just advance the playlist
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }

      else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    
    else if (id == R.id.indicator_shuffle)
    { if (getPlaybackMode() == ShuffleMode.SEQUENTIAL)
      { setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
      
      else 
      { setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
    }
    
    else if (id == R.id.indicator_repeat)
    { switch (getRepeatMode())
      { case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
          
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }
  
  /**
   * Shows the pause button (state == true) or the play button (state == false)
   */
  private void setPlayPauseVisibility(boolean state)
  { state = state && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) { if (state) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE); }

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) { if (state) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE); }
  }

  /**
   * Item id -1 marks entries not added by populateContextMenu, and they go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  { AudioItem audioItem;
    // The item id is the track index, as set in populateContextMenu.
    int track = menuItem.getItemId();
	if (track == -1) return super.onContextItemSelected(menuItem); // not one of ours
      
    // Unknown groups fall to the default case and the base class; every handled group returns
    // true.
    switch (menuItem.getGroupId())
    { case HEADER_TRACK_INFO:
      { if (playlist != null)
          if ((audioItem = playlist.getItem(track)) != null)
          { trackInfoItem = audioItem;
            // Only the item is stored here; onPrepareDialog for this dialog starts the fetch task.
            showDialog(DIALOG_GETTING_TRACK_INFO); }
      	break; }

      // Sound entries first need permission to write system settings, then storage permission;
      // requestWriteSettingsPermission resumes through onActivityResult once the settings screen
      // returns.
      case HEADER_RINGTONE:
      { if (ringtoneEnabled)
        { if (canWriteSettings()) requestStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CF, track);
          else requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CF, track);
        }
      	break;
      }
      
      case HEADER_NOTIFICATION:
      { if (notificationEnabled)
        { if (canWriteSettings()) requestStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_N, track); 
          else requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_N, track);
        }
      	break;
      }
      
      case HEADER_ALARM:
      { if (alarmEnabled)
        { if (canWriteSettings()) requestStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_A, track);
          else requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_A, track);
        }
      	break;
      }
      
      // Shares plain text built from the selected item, with the activity title as the fallback
      // text.
      case HEADER_SHARE:
      { if (shareEnabled)
        { Intent shareIntent = null;
          String text = "";
  
          // Get the shareable content
          if (playlist != null)
          { audioItem = playlist.getItem(track);
            if (audioItem != null)
            { text = buildNowPlayingText(audioItem);
              // ActivityTitles.getTitle is called with currentIndex, which starts at -1.
              if (text.length() == 0) text = getString(R.string.listening_to, ActivityTitles.getTitle(this, currentIndex));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    
          if (shareIntent != null) startActivity(shareIntent);
        }
  		break;
      }
      
      // Queues a download whose completion starts playback: the play intent is wrapped in a
      // PendingIntent that the cache service fires later, so it works even if this screen is gone.
      case HEADER_PLAY_AND_DOWNLOAD:
      { if (playlist != null)
        { audioItem = playlist.getItem(track);
          
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
          { int requestCode = RequestCodes.nextRequestCode();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            
        	Intent intent = new Intent("uk.dralarix.davidoyedepo.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", track);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
        
            if (currentPlaylist != null)
            { intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_ID", currentPlaylist.id); }
        
            intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_MANAGER_PREFIX", Radio248784_PlaylistManager.getActionPrefix());
            
          	if ((title != null) && !title.isEmpty()) intent.putExtra("uk.dralarix.davidoyedepo.extra.TITLE", title);

            // Lets the AudioService reload this playlist
            Intent playlistLoadIntent = Radio248784_PlaylistManager.createLoadIntent(this, "Radio248784_playlist.json");
            // The reload PendingIntent lets the service rebuild this playlist from the JSON file
            // when it starts from the download.
            intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistLoadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

            // When the cache service is not bound, the download is started by intent with the same
            // autoplay PendingIntent.
            if (pendingIntent != null)
            { if (cacheService != null)
                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
              
              else
              { Intent downloadIntent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", true);
                downloadIntent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventName();
              getString(R.string.Radio248784_activity_title);
              AnalyticsTracker.trackEvent("Radio", "Play", "Radio248784");
            }
            
            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      	break;
      }
      
      // Plain download with no autoplay, for downloadable non-live items, directly or by intent
      // when the cache service is not bound.
      case HEADER_DOWNLOAD:
      { if (playlist != null)
        { audioItem = playlist.getItem(track);
          
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
          { if (cacheService != null) cacheService.startDownload(audioItem.uri);
            else
            { Intent downloadIntent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
      	break;
      }
        
      // Cancelling needs a bound cache service; without one the entry does nothing.
      case HEADER_UNDOWNLOAD:
      { if ((playlist != null) && (cacheService != null))
        { audioItem = playlist.getItem(track);
          if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
        }
      	break;
      }

      case HEADER_PLAY:
      case HEADER_PLAY_NOW:
      { playTrack(track);
        getEventName();
        getString(R.string.Radio248784_activity_title);
        AnalyticsTracker.trackEvent("Radio", "Play", "Radio248784");
        break;
      }

      // Pause and stop act only when the selected row is the current track of the list the service
      // is playing.
      case HEADER_SERVICE_PAUSE:
      { if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) 
        { audioService.playerType = 3;
          audioService.setPlayWhenReady(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
  	      startService(pauseIntent);
        }
      	break;
      }
      
      case HEADER_SERVICE_STOP:
      { if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) 
        { audioService.playerType = 3;
          audioService.setPlayWhenReady(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  	      startService(stopIntent);
  	    }
      	break;
      }
      
      // For the service's current track the player is reset as well; either way the item's cached
      // size is set to 0 and the rows are redrawn.
      case HEADER_RESET_COUNT:
      { if ((audioService != null) && (playlist != null))
        { boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
          { audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            audioService.resetPlayer();
            // The size reset needs the cache service; a current track still counts as changed
            // without it.
            if (cacheService != null) cacheService.setItemSize(playlist.getItemUri(track), 0);
            changed = true; }

          else if (cacheService != null)
          { cacheService.setItemSize(playlist.getItemUri(track), 0);
            changed = true; }
          
          if (changed)
          { RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged(); }
        }
      	break;
      }
      
      // Deletes the cached file directly, or by intent when the cache service is not bound.
      case HEADER_DELETE_DOWNLOADED:
      { if (playlist != null)
        { audioItem = playlist.getItem(track);
        
          if (audioItem != null)
          { if (cacheService != null) cacheService.deleteCache(audioItem.uri);
            else
            { Intent deleteIntent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent); }
          }
        }
        
      	break;
      }

      default:
        return super.onContextItemSelected(menuItem);
    }
    
    // Reached only by the handled groups; the default case has already returned.
    return true;
  }
  
  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text)
  { if ((text == null) || (text.length() <= 0)) return;
    
    // One Toast is reused, so a new notice replaces the text of one still on screen instead of
    // queueing behind it.
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    { toast.setText(text);
      toast.show(); }
  }
  
  private void setCurrentTimeText(String value)
  { if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(value);
  }
  
  /**
   * statusText is saved in the Bundle and restored in onCreate, and the receivers compare it
   * against the no-track string.
   */
  private void setTrackTitle(String value)
  { statusText = value;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(value);
  }

  /**
   * Stores the first fully visible row in the activity's private preferences, with 0 when no row
   * is fully visible, and also the playlist's player state name and current index.
   */
  private void saveScrollPosition()
  { if (layoutManager != null)
    { int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION happens when the list is empty or no row is fully visible.
      if (scrollPosition == RecyclerView.NO_POSITION) scrollPosition = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      { SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        { editor.putInt("listIndex", scrollPosition);
          // playlist.playerState must be non-null here, since name() is called on it.
          if (playlist != null)
          { editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex()); }
          editor.commit(); }
      }
    }
  }

  /**
   * Only the scroll index is read back; the stored player state and track are not used by this
   * method.
   */
  private void restoreScrollPosition()
  { SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    { int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index); }
  }
  
  // Forgets the track info and the task that fetched it
  void clearTrackInfo()
  { infoTask = null;
    trackInfoItem = null;
    trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = ""; }

  // The track-info dialog opens scrolled to its top
  void prepareTrackInfo()
  { trackInfoScrollY = 0; }

  /**
   * Called with the fetched stream statistics, or ExpandedResult.empty(). Clearing infoTask and
   * trackInfoItem first keeps onSaveInstanceState from saving an item that would restart the fetch
   * after a rotation.
   */
  void showTrackInfo(final AudioItem item, final ExpandedResult radioInfo)
  { infoTask = null;
    trackInfoItem = null;

    // The dialog work is posted to the main thread.
    if (handler != null)
    { handler.post(
        new Runnable()
        { @Override
          public final void run()
           { removeDialog(DIALOG_GETTING_TRACK_INFO);
           
             String shoutcast = "";
             // Without statistics only the item's title is shown; otherwise the song title is
             // added after a blank line when it is non-empty.
             if ((radioInfo == null) || (radioInfo == ExpandedResult.empty()))
               trackInfoTitle = item.title;
             else
             { String newLine = System.getProperty("line.separator");
               trackInfoTitle = radioInfo.getSongTitle().length() > 0 ? (item.title + newLine + newLine + radioInfo.getSongTitle()) : item.title;
               // A non-zero streamStatus reads as online; the listener, peak, max and bitrate
               // lines follow, one per line.
               shoutcast = getString(radioInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
               shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(radioInfo.currentListeners), Integer.valueOf(radioInfo.uniqueListeners)) + newLine;
               shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(radioInfo.peakListeners)) + newLine;
               shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(radioInfo.maxListeners)) + newLine;
               shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(radioInfo.bitrate)); 
             }
             
             trackInfoShoutcast = shoutcast;
             trackInfoArtist = "";
             trackInfoAlbum = "";
             trackInfoYear = "";
             trackInfoDescription = item.description;
             trackInfoScrollY = 0;
           
             // showingTrackInfo must be true before showDialog, because onPrepareDialog calls
             // refreshTrackInfo, which fills the views only when it is set.
             showingTrackInfo = true;
             showDialog(DIALOG_TRACK_INFO);
             
             isNewHtml(item.uri);
           }
        }
      );
    }
  }
  
  /**
   * Seeds the manager with a list built from the same id and modes as onCreate, then asks it to
   * expand the resource arrays and save the result; the outcome arrives as PLAYLIST_EXPANDED or
   * ERROR.
   */
  private void expandPlaylist()
  { Intent startIntent = new Intent("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248784_PlaylistManager.class);
    Expander listBuilder = new Playlist.Expander(this);
    listBuilder.id = "Radio248784/radio_playlist_398578_214224_248784";
    listBuilder.expandMode = ExpandMode.AUTOMATIC;
    listBuilder.shuffleMode = getPlaybackMode();
    listBuilder.repeatMode = RepeatMode.OFF;
    listBuilder.ownerClass = getClass().getName();
    // The manager holds the current playlist in a static field, so it is set before the service is
    // started.
    Radio248784_PlaylistManager.setCurrentPlaylist(listBuilder.build());
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248784_track_files);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248784_track_titles);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248784_track_descriptions);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248784_track_types);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio248784_playlist.json");
    // Saving after the expand means the expanded receiver branch need not save again.
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  	startService(startIntent);
  	
  	// Turned off by the expanded or error broadcast, or by onStop.
  	startRefreshAnimation();
  }

  /**
   * Puts this screen's list into the manager's static slot before starting the SAVE job, because
   * the job writes whatever that slot holds.
   */
  private void savePlaylist()
  { Intent startIntent = new Intent("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.action.SAVE", null, this, Radio248784_PlaylistManager.class);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio248784_playlist.json");
    // The manager's static slot now holds this screen's list.
    Radio248784_PlaylistManager.setCurrentPlaylist(playlist);
  	startService(startIntent);
  }
  
  /**
   * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter falls back to
   * expandPlaylist.
   */
  private void loadPlaylist(long timeLimit)
  { Intent startIntent = new Intent("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.action.LOAD", null, this, Radio248784_PlaylistManager.class);
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio248784_playlist.json");
    // The maximum age limits how old the saved file may be; onCreate passes 24 hours, or 0 when
    // track info is pending.
    startIntent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
  	startService(startIntent);
  	
  	// Playing will be done after we receive the PLAYLIST_LOADED broadcast
  }
  
  /**
   * Shows the current playlist and, once the service is bound, runs any pending autoplay.
   */
  private void setupTrackList()
  { if (trackList == null) return;
  
	// The adapter is created once; later lists are swapped into it, which keeps the RecyclerView
	// and its scroll state.
	if (trackList.getAdapter() == null)
	{ trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248784)); }
	
	else
	{ AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
	  if (adapter != null)
	  { adapter.setPlaylist(playlist); }
	}

	// Scrolls back to the row saved by saveScrollPosition.
	restoreScrollPosition();
	
  	// Before the service is bound nothing runs here, and playerConnection handles autoplay when it
  	// connects.
  	if ((playlist != null) && (audioService != null))
  	{ if (autoPlayTrack >= 0)
	  { boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
	    // Autoplay runs only if the service is stopped or is paused on a different list. The flags
	    // are cleared either way, so autoplay is tried at most once.
	    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists)) playTrack(autoPlayTrack);
	    autoPlayTrack = -1;
	    autoPlayPending = false; }
    
	  else if (autoPlayPending)
	  { boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
	    if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists)) playTrack(0);
	    autoPlayPending = false; }
  	}
  }
  
  /**
   * Has three paths: granted applies the sound at once; denied but with a rationale due shows a
   * confirm dialog first; otherwise the system request is made directly and
   * onRequestPermissionsResult continues.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  { pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Checked every time, since the user can revoke storage permission in settings at any point.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    { if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      { showConfirmDialog(
        getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog, int which) 
          { switch (which)
            { case DialogInterface.BUTTON_NEGATIVE:
              { pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
        	  }
        		  
        	  // The dialog reads pendingRequestCode rather than requestCode, so the code must
        	  // still be set when OK is pressed.
        	  case DialogInterface.BUTTON_POSITIVE:
        	  { ActivityCompat.requestPermissions(Radio248784.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
        	    break;
        	  }
        		  
        	  default:
              { pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          } 
        }, 
        new DialogInterface.OnCancelListener()
        { public void onCancel(DialogInterface dialog) 
          { pendingRequestCode = -1;
            pendingTrackIndex = -1; }
        });
        return;
      }
      
      // Pending fields stay set for onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
      
    // We're already good to go
    switch (requestCode)
    {	case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CF: { setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break; }
      // Codes 1 to 3 map to ringtone, notification and alarm; any other code does nothing but
      // still clears the pending fields.
      case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_N: { setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break; }
      case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_A: { setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break; }
      default: break;
    }

    // Reset after the direct path; the asynchronous paths reset them in their own callbacks.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Applies the sound for the track remembered in pendingTrackIndex if the first result is a
   * grant; both pending fields are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  { switch (requestCode) 
    { case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CF:
      { if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }
   		break; }
	
      case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_N:
      { if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }
   		break; }

      case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_A:
      { if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }
   		break; }

      default:
      { super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break; }
    }

    // Cleared even for codes passed to the base class, so no stale request outlives one result.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and for
   * ringtones a phone radio; each failure shows a toast and stops.
   */
  private void setAsSound(int trackIndex, int soundType)
  { if (isExternalStorageMounted())
    { AudioItem audioItem = null;
      if (playlist != null) 
      { audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return; }
        
        // Can't set streams as sound
        if (audioItem.source.isLive())
        { Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return; }
        
        // Only ringtones are refused on devices without a phone radio; notification and alarm
        // sounds still go ahead.
        if (!hasCellularRadio() && (soundType == RingtoneManager.TYPE_RINGTONE))
        { Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return; }
        
        // Start the service
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    	// SetRingtoneService gets the item, the playlist's asset folder and the RingtoneManager
    	// type; its result broadcasts reach SetRingtoneReceiver.
    	setRingtoneIntent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_ITEM", audioItem);
      	setRingtoneIntent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
      	setRingtoneIntent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_TYPE", soundType);
  	  	startService(setRingtoneIntent);
      }
      
      else
      { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return; }
    }
    
    else
    { Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return; }
  }
  
  /**
   * Maps a RingtoneManager type to the word used in the error toasts.
   */
  private String getSoundTypeName(int soundType)
  { int typeId = 0;
    
    switch (soundType)
    { case RingtoneManager.TYPE_RINGTONE:
      { typeId = R.string.ringtone;
        break; }
    
      case RingtoneManager.TYPE_NOTIFICATION:
      { typeId = R.string.notification_sound;
        break; }
      
      case RingtoneManager.TYPE_ALARM:
      { typeId = R.string.alarm_sound;
      	break; }
      
      // Only the three sound types are accepted; any other value throws.
      default:
      { throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));  }
    }

    return getString(typeId);
  }

  /**
   * Shared preference file for repeat and shuffle choices, under a fixed name rather than this
   * activity's own preferences.
   */
  private SharedPreferences getAudioPreferences()
  { return getSharedPreferences("uk.dralarix.davidoyedepo.AudioActivity", Context.MODE_PRIVATE); }

  /**
   * Priority is the shown playlist, then the service, then SEQUENTIAL.
   */
  private ShuffleMode getPlaybackMode()
  { ShuffleMode mode = null;
    if (mode == null)
    { if (playlist != null) mode = playlist.shuffleMode;
      else if (audioService != null) mode = audioService.getShuffleMode();
      else mode = ShuffleMode.SEQUENTIAL; }
    return mode;
  }

  /**
   * Same priority as getPlaybackMode, but it reads the service's playlist and falls back to OFF.
   */
  private RepeatMode getRepeatMode()
  { RepeatMode mode;
    if (playlist != null) mode = playlist.repeatMode;
    else if ((audioService != null) && (audioService.getPlaylist() != null)) mode = audioService.getPlaylist().repeatMode;
    else mode = RepeatMode.OFF;
    return mode;
  }

  /**
   * Applies the mode to the service and the local playlist, saves its name under REPEAT_MODE, and
   * shows the notice if one is given.
   */
  private void setRepeatMode(RepeatMode repeatMode, String notice)
  { if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    { SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      { editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit(); }
    }
    
    if ((notice != null) && (notice.length() > 0)) showToast(notice);
  }

  /**
   * Both list objects are updated, since the service may hold a different instance from this
   * screen; the choice is saved under PLAYLIST_MODE.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String notice)
  { if (playlist != null) playlist.shuffleMode = shuffleMode;
    
    // A service without a playlist only gets the preference change.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
    
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    { SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      { editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit(); }
    }
    
    if ((notice != null) && (notice.length() > 0)) showToast(notice);
  }
  
  /**
   * Managed dialogs are created once per id and reused, so data-dependent setup lives in
   * onPrepareDialog, which runs on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  { Dialog dialog = null;
    
    // Any id other than the two track-info dialogs goes to the base class.
    switch (id)
    {
    // trackInfoView is kept so refreshTrackInfo can fill it and onSaveInstanceState can read its
    // scroll offset; OK and cancel both clear showingTrackInfo.
    case DIALOG_TRACK_INFO:
    { trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, 
          new DialogInterface.OnClickListener() 
          {	public void onClick(DialogInterface dialog, int whichButton) 
        	{ showingTrackInfo = false; }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() 
	      {	public void onCancel(DialogInterface dialog) 
	        { showingTrackInfo = false; }
	      })
	    .create();
      break;
    }
    
    // An indeterminate progress dialog stays up while a fetch task runs.
    case DIALOG_GETTING_TRACK_INFO:
    { ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Cancelling stops the fetch and removes the dialog so the next showDialog creates a fresh
      // one; it does nothing when no task is running.
      progress.setOnCancelListener(
        new DialogInterface.OnCancelListener() 
        { public void onCancel(DialogInterface dialog) 
          { if (infoTask != null)
            { infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
      );
      
      break;
    }
    
    default:
    { dialog = super.onCreateDialog(id); break; } 
    }
      
    return dialog;
  }

  /**
   * Fills the track-info dialog's views from the trackInfo fields while it is showing.
   */
  void refreshTrackInfo()
  { // Each section hides its heading, divider and text when its value is empty.
      // Nothing is filled in unless the dialog is meant to be showing and its view has been
      // inflated.
      if (showingTrackInfo && (trackInfoView != null))
      { // Title
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

        // Artist
        View headerView = trackInfoView.findViewById(R.id.artist_heading), lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        { if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          { textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE); }
        }
      
        else
        { if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE); }
      
        // Album
        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        { if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          { textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE); }
        }
      
        else
        { if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE); }
      
        // Year
        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        { if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          { textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE); }
        }
      
        else
        { if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE); }
      
        // Shoutcast
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        { if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          { textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE); }
        }
      
        else
        { if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE); }
      
        // Description
        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        { if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          { textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE); 
            // The scroll is posted so it runs after the description has been laid out; before
            // layout the view has no height to scroll into.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.post(
              new Runnable()
              { public void run()
                { scrollView.scrollTo(0, trackInfoScrollY); }
              }
            );
          }
        }
      
        else
        { if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE); }
      }
  }

  /**
   * The track-info dialog is filled from the fields; the progress dialog starts the right fetch
   * task for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  { super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case DIALOG_TRACK_INFO:
      refreshTrackInfo();
      break;
      
    // Each task reports through a listener built with this activity and the item, and through a
    // runnable that shows the failure toast.
    case DIALOG_GETTING_TRACK_INFO:
    { final AudioItem item = trackInfoItem;
      // With no item the dialog is removed by a posted runnable, since removing it while it is
      // being prepared is avoided.
      if (item == null)
      { if (handler != null)
          handler.post(
            new Runnable()
            { public void run()
              { removeDialog(DIALOG_GETTING_TRACK_INFO); }
            }
          );
        break; }

      // Live items fetch stream statistics; other items fetch tag details from an asset or a URL.
      if (item.source.isLive())
      { // A station whose server gave no statistics page before shows its item alone.
        // A URI equal to lastBadHtml skips the fetch, and the item is shown on its own.
        if (!isNewHtml(item.uri))
        { if (handler != null) handler.post(new Radio248784_ShowTrackInfoRunnable(this, item));
          return; }
        
        // Re-stored so onSaveInstanceState keeps the item while the task runs.
        trackInfoItem = item;
        // Setup the task
        infoTask = new StreamInfoTask(new Radio248784_ShowTrackInfoExpandListener(this, item), new Radio248784_ShowUnableToastRunnable(this));
        
        // Start it up
        ((StreamInfoTask)infoTask).execute(new String[] { item.uri });
        break; }

      // Both non-live paths share one details listener.
      trackInfoItem = item;
      TrackDetailsListener detailsListener = new Radio248784_ShowTrackDetailsListener(this, item);
      
          // Local assets are opened through AssetManager, prefixed with the playlist's asset
          // folder when it is set.
          if (item.isLocalAsset())
          { // Setup the task
            infoTask = new AssetLoadTask(detailsListener, new Radio248784_ShowUnableToastRunnable(this));
        
            // Start it up
            try
            { String itemUri = item.uri, folder = playlist.assetFolder;
              // For example folder "audio" and URI "a.mp3" open "audio/a.mp3".
              if ((folder != null) && !"".equals(folder)) itemUri = folder + "/" + itemUri;
              ((AssetLoadTask)infoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(itemUri) });
            }
        	
          	catch (IOException e)
          	{ e.printStackTrace();
              // On failure the task and item are cleared, and the dialog is replaced by a toast of
              // the item's title.
              infoTask = null;
              trackInfoItem = null;
              
              if (handler != null)
                handler.post(
                  new Runnable()
                  { public void run()
                    { removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showToast(item.title);
                    }
                  }
                );
            }
          }
        
          // The URI is web-based
          else
          { // Setup the task
            // Remote files are read by a URL task from the item's URI.
            infoTask = new UrlLoadTask(detailsListener, new Radio248784_ShowUnableToastRunnable(this));
        
            // Start it up
            ((UrlLoadTask)infoTask).execute(new String[] { item.uri });
          }

      break;
    }
    }
  }
  
  /**
   * A null value is never new; any value not equal to lastBadHtml is.
   */
  private boolean isNewHtml(String html)
  { return (html != null) && !html.equals(lastBadHtml); }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  { return super.onPrepareOptionsMenu(menu); }
 
  /**
   * Handled items set result to true; the shuffle items leave it false, so the base class also
   * receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  { boolean result = false;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    
	switch (item.getItemId()) 
	{  case R.id.repeat_mode_off:
	   { if (playlist != null) 
	     { repeatMode = RepeatMode.OFF;
	       setRepeatMode(repeatMode, null);
	       result = true; }
	   break; }
	  
       case R.id.repeat_mode_single:
       { if (playlist != null) 
	     { repeatMode = RepeatMode.ONE_TRACK;
	       setRepeatMode(repeatMode, null);
	       result = true; }
	   break; }
	 
	   case R.id.repeat_mode_all:
	   { if (playlist != null) 
	     { repeatMode = RepeatMode.ALL_TRACKS;
	       setRepeatMode(repeatMode, null);
	       result = true; }
	    break; }
	
	  // Shuffle changes need no playlist, since setShuffleMode also updates the service's list and
	  // the preference.
	  case R.id.shuffle_mode_off:
	  {	shuffleMode = ShuffleMode.SEQUENTIAL;
	    setShuffleMode(shuffleMode, null);
	    break; }
		
	  case R.id.shuffle_mode_on:
	  { shuffleMode = ShuffleMode.SHUFFLE;
	    setShuffleMode(shuffleMode, null);
	    break; }
		
      // Stop counts as handled even when the service is not bound.
      case R.id.stop:
      { if (audioService != null) 
        { Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent); }

        result = true;
        break; }
        
      // Saves the scroll position before the list is replaced by the expanded one.
      case R.id.refresh:
      { // Save the scroll position
    	saveScrollPosition();
    	expandPlaylist();
    	getEventName();
    	getString(R.string.Radio248784_activity_title);
        AnalyticsTracker.trackEvent("Radio", "Refresh", "Radio248784");
        result = true;
      break; }
      
      // This entry only shows a toast.
      case R.id.goto_current_track:
      { Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      	result = true;
      break; }
        
      // Prefers the service's now-playing title and, for streams, its URI; otherwise the
      // playlist's current item; and as a last resort the activity title.
      case R.id.share:
      { String text = "";
        AudioItem audioItem = null;
  
        // Prefer the now playing text, otherwise the current playlist item
        if ((audioService != null) && audioService.hasCurrentTrack()) 
        { String title = audioService.getNowPlayingTitle();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) 
            text = getString(R.string.listening_to, title);

          audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isStream())
          { if (text.length() > 0) text = text + " ";
            text = text + audioItem.uri; }
        }
  
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) 
        { text = buildNowPlayingText(playlist.getCurrentItem()); }

        // The final fallback uses ActivityTitles with currentIndex, which is -1 unless it has been
        // changed.
        if (text.length() == 0)
        { text = getString(R.string.listening_to, ActivityTitles.getTitle(this, currentIndex)); }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          
        startActivity(shareIntent);
      
        result = true;
        break; }

      default:
      { break; } 
    }
    
    // Unhandled items, including the shuffle entries, go to the base class.
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * On return from the settings screen, storage permission is requested for the remembered track
   * if writing settings is now allowed; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  { switch (requestCode)
    {	case INTENT_REQUEST: 
    	{	if (canWriteSettings())
    		{	if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
    				requestStoragePermission(pendingRequestCode, pendingTrackIndex);
   			}
    		
   			else
   			{	pendingRequestCode = -1;
		    	pendingTrackIndex = -1; }
    		
   			break;
    	}
    }
    
    // Every result, including INTENT_REQUEST, also reaches the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle savedState)
  { super.onSaveInstanceState(savedState);
    
	// The item whose track info is being fetched
	if (trackInfoItem != null) savedState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
	
    // Saved even when null, so a restore overwrites the fields with exactly what was here.
    savedState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    
    // Remember where the track info dialog was scrolled to
    if (showingTrackInfo && (trackInfoView != null))
    { View scrollView = trackInfoView.findViewById(R.id.scrollview);
      // The scroll offset is read live from the dialog's ScrollView, so a reopened dialog returns
      // to the same line.
      if (scrollView != null)
      { trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY); }
    }
    
    savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshing);
    savedState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
    savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedState.putString(KEY_TITLE, statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  { super.onRestoreInstanceState(savedState); }

  /**
   * Marks that a configuration change is retaining state; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  { retaining = true;
    return super.onRetainCustomNonConfigurationInstance(); }

@Override
protected void onUserLeaveHint()
{ }

/**
 * Binds the playback service and registers the three receivers, each guarded so a repeated onStart
 * does not bind or register twice.
 */
@Override
public void onStart()
{ super.onStart();

  // The player mode preference is read on each start.
  streamType = PodcastPreferences.getPlayerMode(this);

  // Start and bind the AudioService if it's not already bound
	if (!serviceBound && !bindPending)
	{ bindPending = true;
		// The bind intent carries the START action and player type 3; binding with
		// BIND_AUTO_CREATE creates the service if needed.
		Intent bindIntent = new Intent("uk.dralarix.davidoyedepo.audio.action.START", null, this, AudioService.class);
		bindIntent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
		bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
	}
	
	// Register our Receiver for broadcasts from the AudioService
	if (audioReceiver == null)
	{ IntentFilter playerFilter = new IntentFilter("uk.dralarix.davidoyedepo.broadcast.STATE_CHANGED");
	  playerFilter.addAction("uk.dralarix.davidoyedepo.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  playerFilter.addAction("uk.dralarix.davidoyedepo.broadcast.POSITION_CHANGED");
	  playerFilter.addAction("uk.dralarix.davidoyedepo.broadcast.TRACK_CHANGED");
	  playerFilter.addAction("uk.dralarix.davidoyedepo.broadcast.ERROR");
	  playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	  audioReceiver = new AudioServiceReceiver();
	  if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, playerFilter);
	}
	
	if (ringtoneReceiver == null)
	{ IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_SET");
	  ringtoneFilter.addAction("uk.dralarix.davidoyedepo.SetRingtoneService.ERROR");
	  ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	  ringtoneReceiver = new SetRingtoneReceiver();
	  if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
	}

	if (playlistReceiver == null)
	{ IntentFilter listFilter = new IntentFilter("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_LOADED");
	  listFilter.addAction("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	  listFilter.addAction("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  listFilter.addAction("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	  listFilter.addAction("uk.dralarix.davidoyedepo.Radio248784.PlaylistManager.broadcast.ERROR");
	  listFilter.addCategory(Intent.CATEGORY_DEFAULT);
	  playlistReceiver = new PlaylistManagerReceiver();
	  if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, listFilter);
	}

	// Brings the controls up to date at once when the service is already bound; otherwise
	// playerConnection does it.
	refreshPlaybackState();
}

	/**
	 * Undoes onStart and saves the playlist; receivers are dropped so an unregistered one is not
	 * reused.
	 */
	@Override
	public void onStop()
	{  super.onStop();
	
	   // Save the playlist unless the playlist manager is still busy with it
	   if (playlistExpandable)
	     if (!Radio248784_PlaylistManager.isSavingOrExpanding(this))
	     { savePlaylist();
	     }
	
	   // Cancelling the cache task stops its loop, which checks isCancelled on each item.
	   if (cacheTask != null)
	   { cacheTask.cancel(true);
	     cacheTask = null; }
	   
	   // serviceBound is cleared but audioService is kept until onDestroy.
	   if (serviceBound || bindPending)
	   { unbindService(playerConnection);
	     serviceBound = false;
	     bindPending = false; }
	   
	   if (audioReceiver != null)
	   { broadcastManager.unregisterReceiver(audioReceiver);
	     audioReceiver = null; }
	   
	   if (ringtoneReceiver != null)
	   { broadcastManager.unregisterReceiver(ringtoneReceiver);
	     ringtoneReceiver = null; }
	   
	   if (playlistReceiver != null)
	   { broadcastManager.unregisterReceiver(playlistReceiver);
		 playlistReceiver = null; }

	   // The cached views are dropped so the next lookup finds them again in the current layout.
	   trackTitleView = null;
	   seekBar = null;

	   stopRefreshAnimation();
	}
	  
	@Override
	public void onResume()
	{ super.onResume(); }
	
	@Override
	public void onPause()
	{
	  super.onPause();
	  
	  saveScrollPosition();
	  
	  retaining = false;
	}
	
	/**
	 * Re-syncs with the manager: an EXPANDED status expands again, and a SAVED status reloads the
	 * file with a 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{  super.onRestart();
	
		if (playlistExpandable) 
		{ AdLoader.onActivityRestart();
		    
		  // readStatus takes the manager's last recorded status.
		  PlaylistStatus status = Radio248784_PlaylistManager.readStatus(this);
		  if (status == PlaylistStatus.EXPANDED) expandPlaylist();
		  else if (status == PlaylistStatus.SAVED)
		    loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}
  
	/**
	 * A running fetch is cancelled so it cannot post into a destroyed activity.
	 */
	@Override
	public void onDestroy() 
	{ if (infoTask != null)
	  { infoTask.cancel(true);
	    infoTask = null; }
	
	  trackInfoItem = null;
		
	  // The service reference is dropped only here; onStop keeps it.
	  audioService = null;
	
	  super.onDestroy(); 
	}
	
	// Colours the player controls; -1 takes the colour from the toolbar theme
	private void applyToolbarTheme(int foregroundColor)
	{
	  // -1 takes the control colour from the toolbar theme; if the theme attribute does not
	  // resolve, textColor keeps its previous value.
	  if (foregroundColor == -1)
	  { int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	    if (resId != 0)
	    { foregroundColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, resId));
	      textColor = foregroundColor; }
	  }
	  
	  else
	    textColor = foregroundColor;

	  // accentColor starts as the text colour and is replaced by the theme's secondary colour when
	  // the theme attribute resolves.
	  accentColor = textColor;
	  int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	  if (resId != 0)
	  { accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, resId), textColor); }

	  // Only play, pause, stop, the title and the elapsed time are tinted.
	  ImageView imageView = (ImageView)findViewById(R.id.play);
	  if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); 

	  imageView = (ImageView)findViewById(R.id.pause);
	  if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); 
	  
	  TextView textView = (TextView)findViewById(R.id.track_title);
	  if (textView != null) textView.setTextColor(textColor);
	  
	  textView = (TextView)findViewById(R.id.time_current);
	  if (textView != null) textView.setTextColor(textColor);
	  
	  // Stop Button
	  ImageView stop = (ImageView)findViewById(R.id.stop);
	  if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Before the menu exists the spinner cannot start, so refreshing is set to true and
	 * onCreateOptionsMenu starts it later; refreshing is also saved across rotation.
	 */
	private void startRefreshAnimation()
	{ boolean pending;
	  if (refreshItem != null)
	  { MenuItemCompat.expandActionView(refreshItem);
	    pending = false; }
	  else pending = true;
	  refreshing = pending;
	}

	/**
	 * Collapsing needs the menu item, but the flag is cleared either way.
	 */
	private void stopRefreshAnimation()
	{ if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
	  refreshing = false;
	}
	
  /**
   * The playlist's index is moved first, so the row is marked current even when playback cannot
   * start yet.
   */
  private void playTrack(int index)
  { if (playlist != null) playlist.setCurrentIndex(index);
	// The item comes from the adapter, so an index outside the adapter gives no item and nothing
	// plays.
	AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
	AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null; 
	// Nothing more happens until an item exists and the service reference is set.
	if ((audioItem == null) || (audioService == null)) return;
	
	audioService.setPlaylist(playlist);
	audioService.playerType = 3;
	audioService.setPlayWhenReady(false);
	
	// Start the service
	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	// The index refers to the list the service was just given.
	playIntent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", index);
	startService(playIntent);
	
	// Reset the title text
    trackTitleView = null;
    
    // Bind the service if needed
    if (!serviceBound)
    { bindPending = true;
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      return; }
    
    // Update the title, elapsed time, etc.
    refreshPlaybackState();
  }
}
