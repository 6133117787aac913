/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService by
 * sending it command intents. onCreate either builds the playlist at once from resource arrays or
 * asks Radio73959_PlaylistManager to load or expand it. In the second case the result comes back
 * as a local broadcast to PlaylistManagerReceiver, which adopts it and merges it with the
 * service's queue. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so service broadcasts reach the seek bar, time text, title and play/pause buttons
 * only between those calls, and only while isPlayingThisPlaylist holds. Context-menu actions cover
 * track info dialogs, sharing, cache downloads and setting a sound as ringtone, notification or
 * alarm. Setting a sound goes through a write-settings step and then a storage-permission step,
 * and keeps the request in pendingRequestCode and pendingPosition in between.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons, and its own track-selection
 * listener and context-menu populator for AudioListAdapter. Most state lives in fields because it
 * has to survive across asynchronous callbacks: service connections, local broadcasts, dialogs,
 * permission results and the system settings screen.
 */
public class Radio73959 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuPopulator {

    private static boolean isFirstRun = true;

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds is the
     * only place in this class that reads it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * The tint for the play, pause and stop icons and the text colour for the title and time
     * views. The constructor sets it, and applyThemeColors replaces it with the button colour it
     * is given or with the toolbar theme's control colour.
     */
    private int accentColor;
    /**
     * Recomputed from the accent colour and the toolbar theme in applyThemeColors. No view in this
     * class is painted with it.
     */
    private int secondaryColor;
    /**
     * Written only by onThemeColorsChanged when it gets a real toolbar colour (not -1), and
     * painted on the music_controls view.
     */
    private int backgroundColor;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the last service after onStop unbinds. Code that reads it checks for null first.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;

    /**
     * The three receivers are created and registered in onStart, and unregistered and set back to
     * null in onStop. A null field means the receiver is not registered, which lets onStart skip
     * one that is already in place.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound becomes true when the connection arrives. bindPending is set whenever
     * bindService is called, here and in playTrack. onStart binds only if both are false. Only
     * onStop clears both, after unbinding.
     */
    private boolean serviceBound;
    private boolean bindPending;

    /**
     * Flipped on each blink tick: it holds the visibility the time view gets on the next tick.
     */
    private boolean titleVisible;
    /**
     * True when the track arrays need expansion by Radio73959_PlaylistManager rather than a local
     * build. It is saved in the instance state and decides whether onRestart reloads and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared as soon as
     * an autoplay attempt is made, in either onServiceConnected or refreshPlaylistView, so
     * playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause; no
     * other code here reads it.
     */
    private boolean retainingInstance;

    /**
     * The list index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayOnStart and goes back to -1 after the first attempt to use it.
     */
    private int autoPlayTrack;
    /**
     * Passed to ActivityTitles.getTitle when a share message would otherwise be empty.
     */
    int activityIndex = -1;
    /**
     * pendingRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition holds the list row. Both carry the request across the confirm dialogs, the
     * system settings screen and the permission request. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is either built in onCreate or handed over by
     * PlaylistManagerReceiver. onServiceConnected may replace it with the service's own instance,
     * after which changes to its index or modes also change the service's queue.
     */
    private Playlist playlist;
    /**
     * Blinks the time view while playback of this playlist is paused. It is started on Paused and
     * stopped on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkTimer;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Filled by cacheConnection when a binding delivers the cache service. While it is null, the
     * download and delete context actions send intents to AudioCacheService instead; cancel (group
     * 13) then does nothing.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;

    /**
     * Dropped when the cache service disconnects.
     */
    private ActiveTask pendingAction;
    /**
     * The menu's refresh item, whose action view is expanded to show progress. It is null when
     * refreshNeeded was false while the menu was built, and also before the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item. It is true only for playlists that need
     * expansion, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a progress request made before refreshItem existed. onCreateOptionsMenu replays it,
     * and it is saved in the instance state so a rotation during expansion keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Feature switches set in the constructor. With ringtone, notification and alarm left false,
     * populateContextMenu adds none of those entries and onContextItemSelected ignores their
     * groups. shareActionEnabled controls the toolbar share item and shareEnabled the per-track
     * share entry.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    /**
     * View references looked up on demand. onStop clears titleView and seekBar, and playTrack
     * clears titleView, so the next use finds the view again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created when the activity object is constructed. Dialog removals and track-info display are
     * posted through it so they run as separate main-thread messages.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation and
     * compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Track-info state. trackInfoItem is the row whose details are being fetched, and infoTask is
     * the running fetch. lastBadHtml is a uri for which no new stream fetch is made.
     * showingTrackInfo is true while dialog 2 is up. The track strings and scroll offset are what
     * that dialog shows. All of these except infoTask are saved in onSaveInstanceState.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    private View trackInfoView;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the two service connections and the blink timer up front, so they already exist when
     * onStart binds and when service callbacks arrive.
     */
    public Radio73959() {
        this.accentColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;
        this.serviceBound = false;
        this.bindPending = false;
        this.titleVisible = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.playerMode = PlayerMode.STREAM;

        this.lastRotation = -1;
        this.autoPlayTrack = -1;

        // When the bind completes, this adopts the service and then decides whose playlist wins. A
        // non-empty service queue that isSamePlaylist with ours replaces our instance. A null or
        // empty queue receives ours. A non-empty queue for another playlist is left alone.
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through `serviceReference`; the result is null-checked
                // below rather than assumed present.
                audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
                serviceBound = true;
                // Called before the playlist checks below. On a first connect the playlist
                // comparison may fail, and then this only records nothing visible.
                refreshPlaybackUi();

                // A reconnect while this playlist is paused does not produce a Paused broadcast,
                // so the blink is restarted here.
                if (audioService != null) {
                    if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist activeQueue = audioService.getPlaylist();
                    if (activeQueue != null && activeQueue.size() != 0) {
                        if (playlist.isSamePlaylist(activeQueue)) {
                            // From here on the activity and the service share one Playlist object.
                            // Index and mode changes made through this.playlist also change the
                            // service's queue.
                            playlist = activeQueue;
                            // playerType is set to 3 every time this class hands a playlist to the
                            // service, and setPlayWhenReady(false) follows here.
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);

                            // The adapter still holds the old instance, so it is pointed at the
                            // shared one to keep row highlighting in step with the service.
                            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(activeQueue);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                    }

                    // An explicit AutoPlayTrack index beats start-from-top, and both flags are
                    // cleared so refreshPlaylistView does not start playback a second time. Unlike
                    // refreshPlaylistView, this path does not check whether the service is stopped
                    // or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // Connection for the cache service. It selects the shared cache and then loads this
        // activity's cache file, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
                cacheBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadCache("Radio73959_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Without the service the pending cache action cannot run, so it is dropped.
                cacheBound = false;
                pendingAction = null;
            }
        };

        // Each tick shows or hides the time view and flips titleVisible. Starting from false, the
        // first tick hides the view and sets the flag to true, and the next tick shows it again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    /**
     * Handles the player-bar buttons. Play, pause and stop need a service reference and do nothing
     * without one. Previous and next go to the service only when it is playing this playlist;
     * otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play command, so Play always
                    // plays the on-screen list from its current index (0 when there is no
                    // playlist).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // An explicit intent aimed at the service's own class and carrying the
                    // service's own action string. startService delivers it as a command even
                    // though the activity is also bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getString(R.string.Radio73959_activity_title);
                    AnalyticsTracker.trackEvent("Radio", "Play", "Radio73959");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches back to SEQUENTIAL.
                if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the radio controls, wires the buttons and list, and restores the saved state. It
     * then either builds the playlist now or asks Radio73959_PlaylistManager for it, depending on
     * the track types and on whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Radio73959_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The local flag is wider than the field: it is also true when a track-info fetch was in
        // progress (trackInfoItem restored). Either one makes loadPlaylist below use 0 instead of
        // a one-day maximum age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // Every key read here has to match the key written in onSaveInstanceState, including
            // the "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view. setTrackTitle also stores it in
            // statusText again.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Worked cases: a normal launch has no saved state and no notification flag, so autoplay
        // is on. A rotation restores state, and a tap on the notification sets fromNotification;
        // both leave it off.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is idle, the playlist is set up here. Otherwise this activity waits for
        // the manager's broadcast and only restores its flags and the spinner.
        if (!Radio73959_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio73959_track_types,
                    R.array.Radio73959_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Loading is asynchronous; the playlist arrives later through
                // PlaylistManagerReceiver. DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.id = "Radio73959/radio_playlist_398578_214224_73959";
                Playlist.Expander expander = builder.addTracks(this,
                        R.array.Radio73959_track_files,
                        R.array.Radio73959_track_titles,
                        R.array.Radio73959_track_descriptions,
                        R.array.Radio73959_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, because
                // the bind only starts in onStart. getPlaybackOrder therefore gives SEQUENTIAL.
                expander.shuffleMode = this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = this.getClass().getName();

                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags stand. On a fresh start while the manager is busy
            // they are recomputed from the arrays.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio73959_track_types,
                        R.array.Radio73959_track_files);
            }
            if (Radio73959_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, this only sets progressPending, and
                // onCreateOptionsMenu starts the animation later.
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the button colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final boolean shouldShowAds() {
        if (helper.isEnabled(this, "none")) {
            return true;
        }
        return false;
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. buttonColor is passed on as
     * is, so -1 there also falls back to the theme.
     */
    @Override
    protected final void onThemeColorsChanged(int toolbarColor, int buttonColor) {
        if (toolbarColor != -1) {
            this.backgroundColor = toolbarColor;
            View controlsLayout = this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyThemeColors(buttonColor);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.CONTENT);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio73959_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only playlists that need expansion react to a restart. An EXPANDED status triggers another
     * expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Radio73959_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the list's scroll position and the playlist's state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is stored only while the track-info dialog is showing. Otherwise the key
     * is absent and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the local receivers. Both are guarded so that a
     * repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player-type extra travel with the bind intent.
            Intent intent = new Intent("uk.dralarix.davidoyedepo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver takes the service's five broadcasts. Intents with no category still
            // match this filter; the added category also admits senders that set CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.davidoyedepo.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.davidoyedepo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // This can draw from the previous service reference before the new connection arrives,
        // because onStop keeps audioService.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio73959_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The unbind happens even if only bindPending is set, that is, when bindService was called
        // but no connection has arrived yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start, and the spinner is collapsed because no
        // broadcast could stop it while the receivers are off.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch and clears the item and service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when shareActionEnabled
     * is false. The refresh item is kept only for playlists that need expansion, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.setupOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the shuffle items and the default case, the base class also handles the selection. For
     * the repeat items it does so only when there is no playlist. All other handled items return
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doDefault = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                getString(R.string.Radio73959_activity_title);
                AnalyticsTracker.trackEvent("Radio", "Refresh", "Radio73959");
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doDefault = true;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                doDefault = true;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    doDefault = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    doDefault = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    doDefault = true;
                }
                break;

            case R.id.share:
                // Share text priority: the service's now-playing text (unless it is the "no track"
                // placeholder), followed by the uri for remote items. If the service has no
                // current track, the playlist's selected item is used. The activityIndex title is
                // the last fallback.
                String message = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String text;
                    text = this.audioService.getNowPlayingTitle();
                    if (text != null) {
                        if (text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                            message = this.getString(R.string.listening_to, text);
                        }
                    }
                    // Worked case: a now-playing title "Song A" and a stream item with uri u give
                    // listening_to("Song A") + " " + u. If the title is the no_track placeholder,
                    // the message is just u.
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                // ACTION_SEND with plain text is started directly, with no chooser wrapped around
                // it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(shareIntent);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            default:
                doDefault = true;
                break;
        }
        if (doDefault) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * populateContextMenu uses the list position as each entry's item id, and the group id selects
     * the action. It adds groups 1, 2, 3, 4 and 6; the other groups are handled here when a menu
     * offers them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean doDefault = false;
        final int position = item.getItemId();
        // An id of -1 carries no list position, so the base class handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Setting a system sound first needs write-settings access on API 23 and above,
                // and then the storage permission. Without the first, the user is sent to the
                // settings screen and the request continues in onActivityResult.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        handleWriteStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        handleWriteStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        handleWriteStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String message = this.buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the fetch for this item;
                        // the progress dialog stays up until the result or a failure removes it.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play. It builds a PLAY intent for this row and wraps it in a
            // PendingIntent that the cache service is given to fire later. Items that are not
            // downloadable, or are live streams, are ignored without a message.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                // PendingIntent.getService with flags 0 returns an existing
                                // PendingIntent when the request code and the intent, extras
                                // aside, match. The request code is therefore what keeps this
                                // row's index and title from being replaced by an earlier tap's
                                // extras.
                                final int requestCode = RequestCodes.nextRequestCode();

                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent("uk.dralarix.davidoyedepo.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", position);
                                intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_MANAGER_PREFIX", Radio73959_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("uk.dralarix.davidoyedepo.extra.TITLE", title);
                                }
                                // A separate PendingIntent, with its own request code, asks the
                                // manager to load the saved playlist JSON; it travels inside the
                                // play intent.
                                Intent loadIntent = Radio73959_PlaylistManager.createLoadIntent(this, "Radio73959_playlist.json");
                                intent.putExtra("uk.dralarix.davidoyedepo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", true);
                                        intent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Radio73959_activity_title);
                                    AnalyticsTracker.trackEvent("Radio", "Play", "Radio73959");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Plain download with no playback afterwards. The fallback intent sets AUTOPLAY to
            // false and carries no PendingIntent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                getString(R.string.Radio73959_activity_title);
                AnalyticsTracker.trackEvent("Radio", "Play", "Radio73959");
                break;

            // Pause, stop and reset act only when the row is the service's current track in this
            // same playlist. Any other row does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // For the track that is playing, the player is reset as well as the cached size set to
            // 0. For any other row only the size is set, and only when the cache service is
            // available.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    boolean needListUpdate = false;
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.resetPlayer();
                        needListUpdate = true;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        }
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                            needListUpdate = true;
                        }
                    }
                    if (needListUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("uk.dralarix.davidoyedepo.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                doDefault = true;
                break;
        }
        if (doDefault) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and then reused, and onPrepareDialog runs before
     * each showing. Dialog 2 shows track details; dialog 3 is an indeterminate progress dialog
     * shown during the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling abandons the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. Without a running task, the cancel listener does nothing
                // further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * For dialog 3 this starts the fetch that suits the item. Live items use StreamInfoTask, local
     * assets use AssetLoadTask on an asset file descriptor, and all other items use UrlLoadTask.
     * Each reports to a listener bound to this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            final AudioItem itemToGet = this.trackInfoItem;
            if (itemToGet != null) {
                if (itemToGet.source.isLive()) {
                    // A live item whose uri equals lastBadHtml is not fetched again;
                    // ShowTrackInfoRunnable is posted for it instead. Example: lastBadHtml "s" and
                    // uri "s" skip the StreamInfoTask.
                    if (this.hasChangedHtml(itemToGet.uri)) {
                        this.trackInfoItem = itemToGet;
                        StreamInfoTask streamTask = new StreamInfoTask(new ShowTrackInfoExpandListener(this, itemToGet), new ShowUnableToastRunnable(this));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{itemToGet.uri});
                    } else if (this.handler != null) {
                        this.handler.post(new ShowTrackInfoRunnable(this, itemToGet));
                    }
                } else {
                    // Non-stream items show their own title and description, and the artist,
                    // album and year read from the file. The shoutcast section is left empty.
                    this.trackInfoItem = itemToGet;
                    TrackDetailsListener callback = new ShowTrackDetailsListener(this, itemToGet);
                    if (itemToGet.isLocalAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback, new ShowUnableToastRunnable(this));
                        this.infoTask = assetTask;
                        try {
                            // Path example: folder "audio" and file "a.mp3" give "audio/a.mp3". A
                            // null or empty folder leaves just "a.mp3".
                            String fileName = itemToGet.uri;
                            String folder = playlist.assetFolder;
                            if (folder == null || "".equals(folder)) {
                                folder = fileName;
                            } else {
                                folder += "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then clears the fetch state and removes the
                            // progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(folder)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                // The removal is posted, so it runs after onPrepareDialog returns
                                // rather than while this dialog is being prepared.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlLoadTask urlTask = new UrlLoadTask(callback, new ShowUnableToastRunnable(this));
                        this.infoTask = urlTask;
                        urlTask.execute(new String[]{itemToGet.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track-info dialog's views from the track fields while it is showing.
     */
    void refreshTrackInfoViews() {
        // Nothing changes unless dialog 2 is marked showing. The title row is always visible, with
        // track_has_no_title as its fallback. Every other section, with its heading and divider
        // line, appears only when its text is non-empty.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new description has been laid
                            // out. The saved offset is restored only when there is a description,
                            // since that branch is the only one that scrolls.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Forgets the track info and the task that fetched it.
     */
    void clearTrackInfo() {
        this.infoTask = null;
        this.trackInfoItem = null;
        // Empty strings hide every dialog section except the title, which then shows
        // track_has_no_title.
        trackTitle = trackArtist = trackAlbum = trackYear = trackShoutcast = trackDescription = "";
    }

    /**
     * The track-info dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the result of a stream fetch. On the main thread it swaps the progress dialog for
     * the details dialog, builds the shoutcast block from the result, and resets the scroll offset
     * to 0.
     */
    void showTrackInfo(final AudioItem item, final ExpandedResult info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // Compared by reference with ExpandedResult.empty(), the value used when no
                    // stream info was fetched.
                    if (info != null && info != ExpandedResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and song title "Song" give "Morning
                        // Show", two line separators, then "Song". An empty song title leaves just
                        // "Morning Show".
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;
                        // A non-zero streamStatus counts as online. The listener counts and
                        // bitrate each follow on a line of their own.
                        shoutcastText = getString(info.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri returns
     * false.
     */
    private boolean hasChangedHtml(String uri) {
        boolean changed = false;

        if (uri != null) {
            if (!uri.equals(this.lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Builds share text for one item. Examples: title "T" with album "A", artist "B" and year "Y"
     * gives "T (A, B, Y)"; artist and year only give "T (B, Y)"; year only gives "T (Y)". Streams
     * append " " plus the uri, and an item without a title falls back to its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied even when text is still empty, which happens for a
        // null item or one with neither title nor uri.
        return getString(R.string.listening_to, text);
    }

    /**
     * A negative position is ignored. Otherwise the row plays and a Play analytics event is
     * recorded.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        getString(R.string.Radio73959_activity_title);
        AnalyticsTracker.trackEvent("Radio", "Play", "Radio73959");
    }

    /**
     * The header uses the track title, with the generic menu title when the row has no item, and
     * only a present item gets the track-info entry. The ringtone entry also requires a phone
     * radio, because setAsRingtone refuses ringtones without one.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled) {
                    if (this.hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, row valid, item not a live stream. The
     * ringtone type also needs a phone radio, while notification and alarm sounds do not. The work
     * is then handed to SetRingtoneService with the item, the asset folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by setAsRingtone to their labels. Any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR. It only compares the action with those names; neither
     * branch changes any state or view.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"uk.dralarix.davidoyedepo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "uk.dralarix.davidoyedepo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist; NOT_LOADED starts an expansion
     * instead; ERROR may stop the spinner. SAVED and unknown actions set no flag, so they change
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = false;
            boolean playlistNotLoaded = false;
            boolean playlistExpanded = false;
            boolean error = false;
            if ("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistLoaded = true;
            } else if ("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                playlistNotLoaded = true;
            } else if ("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistExpanded = true;
            } else if (!"uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.broadcast.ERROR".equals(action)) {
                error = true;
            }
            if (playlistLoaded) {
                // Computed before the playlist field is replaced, so it compares the service's
                // queue with the old list. It is true when the service has no queue or already
                // plays this playlist.
                boolean shouldRestoreQueue = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A newly loaded playlist always starts with repeat OFF. Its shuffle mode comes
                // from the previous list through getPlaybackOrder, so the user's choice survives
                // the reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio73959_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    // Written back at once, so the manager's file holds the merged state,
                    // including the resume index set by mergePlaylist.
                    savePlaylist();
                    if (shouldRestoreQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if (playlistNotLoaded) {
                expandPlaylist();
            } else if (playlistExpanded) {
                boolean shouldRestoreQueue = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio73959_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No savePlaylist call here, because expandPlaylist already asked the manager
                    // to save after expanding.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldRestoreQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (error) {
                String status = intent.getStringExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING affects the view, by stopping
                    // the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Hands a newly built playlist to the service while keeping the service on its current track.
     * When the service holds a different playlist, it returns early and hands nothing over. When
     * there is no queue, the new list is handed over unchanged.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activeQueue = audioService.getPlaylist();
            if (activeQueue != null) {
                Playlist.reset();
                // this.playlist is already the new list at both call sites, so this checks whether
                // the service's queue still matches it in content. If it does, no resume index is
                // searched and only the player state is copied.
                if (!activeQueue.contentEquals(this.playlist)) {
                    if (!activeQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The queue's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: queue index 4, current item now at 6 in the
                    // new list, gives resume index 6.
                    int resumeIndex = activeQueue.getCurrentIndex();
                    if (resumeIndex == -1
                            || !AudioItem.areSameItems(activeQueue.getItem(resumeIndex), audioService.getCurrentItem())) {
                        AudioItem resumeItem = audioService.getCurrentItem();
                        if (resumeItem != null) {
                            resumeIndex = newPlaylist.indexOf(resumeItem);
                            if (resumeIndex == -1) {
                                resumeIndex = newPlaylist.indexOfUri(resumeItem.uri);
                            }
                        } else {
                            resumeIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // index in place.
                    if (newPlaylist.isValidIndex(resumeIndex)) {
                        newPlaylist.setCurrentIndex(resumeIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors service broadcasts onto the player bar. Everything is ignored unless the service is
     * playing this playlist, so another screen's playback never moves these controls.
     * TRACK_CHANGED and unknown actions set no flag and change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean stateChanged = false;
            boolean error = false;
            boolean positionChanged = false;
            boolean nowPlayingTextChanged = false;
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.davidoyedepo.broadcast.STATE_CHANGED".equals(action)) {
                stateChanged = true;
            } else if ("uk.dralarix.davidoyedepo.broadcast.POSITION_CHANGED".equals(action)) {
                positionChanged = true;
            } else if ("uk.dralarix.davidoyedepo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextChanged = true;
            } else if (!"uk.dralarix.davidoyedepo.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.davidoyedepo.broadcast.ERROR".equals(action)) {
                error = true;
            }
            if (stateChanged) {
                String stateText = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.STATE");
                intent.getIntExtra("uk.dralarix.davidoyedepo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it holds an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears a real title but keeps the no_track placeholder visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // After every state change the list is redrawn, so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (positionChanged) {
                int seekPosition = 0;

                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("uk.dralarix.davidoyedepo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("uk.dralarix.davidoyedepo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if (nowPlayingTextChanged) {
                String nowPlayingText = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.NOW_PLAYING_TEXT");
                // Worked cases: an empty or missing text becomes the no_track string. A non-empty
                // text that arrives while the service is Stopped, with a real title showing, is
                // blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (error) {
                String message = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Pulls the current title, position and playing state from the service. It does nothing unless
     * the service is playing this playlist. The title is only rewritten when titleView has been
     * cleared, as onStop and playTrack do.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingTitle());
                }
                String timeText;
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    timeText = TimeFormat.format(seekPosition);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Starts the once-a-second position updates; progressUpdater keeps posting
                        // itself while playback continues.
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A playing flag counts only when the service is playing this playlist. Example: the service
     * plays another screen's list, so the play button stays visible and the pause button is
     * hidden. The stop button is left as it is.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file. maxAgeMs is the maximum age to accept, 0 in
     * some cases and one day in others. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.action.LOAD", null, this, Radio73959_PlaylistManager.class);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio73959_playlist.json");
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio73959_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Radio73959/radio_playlist_398578_214224_73959";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        // The manager receives this freshly built playlist through its static slot before the
        // EXPAND intent is sent. The intent carries only resource ids, the file name and the
        // save-after flag.
        Radio73959_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73959_track_files);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73959_track_titles);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73959_track_descriptions);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73959_track_types);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio73959_playlist.json");
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, and
     * then restores the saved scroll position. It also runs any autoplay still pending, provided
     * the service is available.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter rowAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73959);
            this.recyclerView.setAdapter(rowAdapter);
        } else {
            AudioListAdapter rowAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (rowAdapter != null) {
                rowAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    Playlist activeQueue = audioService.getPlaylist();
                    boolean isSameQueue = playlist.isSamePlaylist(activeQueue);
                    // `isSameQueue` is true when this playlist is already the service's queue.
                    // Autoplay starts only if the service is stopped, or paused on a different
                    // playlist. It never restarts a paused track from this list.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    Playlist activeQueue = audioService.getPlaylist();
                    boolean isSameQueue = playlist.isSamePlaylist(activeQueue);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * The index is set on the playlist first, so the adapter and service see the new current row.
     * The item is read from the adapter, so an index the adapter cannot resolve starts nothing.
     * Without a service reference, only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.davidoyedepo.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so refreshPlaybackUi looks the title view up again and writes the new title
            // into it.
            titleView = null;

            // If the service is not bound, the play intent is reused for a new bind; otherwise the
            // bar is refreshed from the service at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved. The preferences are private to this activity.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // NO_POSITION happens for an empty list or when no row fits completely on screen; 0 is
            // stored then.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.davidoyedepo.Radio73959.PlaylistManager.action.SAVE", null, this, Radio73959_PlaylistManager.class);
        intent.putExtra("uk.dralarix.davidoyedepo.PlaylistManager.extra.FILENAME", "Radio73959_playlist.json");
        // The manager reads the playlist from its static slot; the intent carries only the file
        // name.
        Radio73959_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes go to this named file, which is separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("uk.dralarix.davidoyedepo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The gate for all service-driven UI. The service must exist and its queue must be the same
     * playlist by isSamePlaylist, not necessarily the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 write access to system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * The request is stored before asking, so onActivityResult can resume it after the settings
     * screen closes. OK opens this package's write-settings page with request code 50; the other
     * button and cancel clear the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Code 50 returns from the write-settings screen. Access is checked again because the result
     * code says nothing about it; if granted, the stored request moves on to the
     * storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                        handleWriteStoragePermission(this.pendingRequestCode, this.pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE. A missing telephony
     * manager also counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * The stored request lets onRequestPermissionsResult find the row again. With storage
     * permission missing, the user gets a rationale dialog first when Android asks for one, and
     * the request then goes out under group code 1–3. With permission already held, the sound is
     * set at once and the request cleared.
     */
    private void handleWriteStoragePermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio73959.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // pendingPosition holds the list position stored by handleWriteStoragePermission, not
        // a RingtoneManager type. An empty grantResults array, as after an interrupted request,
        // counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after any result, granted or not, and for codes this class
        // did not send as well.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on which; a dismissal by
     * back or outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(final String question,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner. Otherwise the
     * request is kept in progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * A buttonColor of -1 takes the colour from the toolbar_theme attribute, and a missing
     * attribute (0) keeps the previous accent. The secondary colour is derived from the accent,
     * then the accent is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                buttonColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, theme));
                this.accentColor = buttonColor;
            }
        } else {
            this.accentColor = buttonColor;
        }
        this.secondaryColor = this.accentColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), this.accentColor);
        }
        ImageView mediaPlay = (ImageView) this.findViewById(R.id.play);
        if (mediaPlay != null) {
            mediaPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mediaPause = (ImageView) this.findViewById(R.id.pause);
        if (mediaPause != null) {
            mediaPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView mediaStop = (ImageView) this.findViewById(R.id.stop);
        if (mediaStop != null) {
            mediaStop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Looks the time view up once and keeps it; before the controls exist, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing. The single toast is created on first use with empty text
     * and re-shown with each new message.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Each run reads the service's position. -1 sets the seek bar to -1 and the time to "0:00".
     * While the service is playing, the runnable posts itself again after 1000 ms on the seek bar
     * or, without one, on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives in the saved state even when the
        // view does not exist yet.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's queue, which can be the same object, and
     * saves its name as PLAYLIST_MODE. The toast appears only for the button path; menu items pass
     * null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist activeQueue;
        if (this.audioService != null) {
            activeQueue = this.audioService.getPlaylist();
        } else {
            activeQueue = null;
        }
        if (activeQueue != null) {
            activeQueue.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Order of precedence: this playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Order of precedence: this playlist, then the service's queue, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        } else if (this.audioService != null && this.audioService.getPlaylist() != null) {
            return this.audioService.getPlaylist().repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Goes through the service's setter first, then updates this playlist and saves the mode as
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reconciles the cache records for each row with the files on storage and with what the
     * service is playing, on a background thread. The activity field has to be set before execute.
     * The result says whether anything changed, so onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio73959 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didChange = false;

            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            } else {
                // Without mounted external storage, every file check below fails. Pinned rows are
                // then unpinned and DOWNLOADED rows are reset to NONE.
                boolean cacheEnabled = isExternalStorageMounted();
                boolean isWifi = NetworkUtils.isWifiConnected();
                if (this.activity.audioService != null) {
                    boolean isSameQueue = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // `isSameQueue` is true when the service holds this playlist. Otherwise the
                    // empty item is used so that no row matches as current.
                    AudioItem current = isSameQueue ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    for (int count = this.activity.playlist.size();
                         i < count;
                         ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(current);
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned record whose file has disappeared is unpinned. A
                                // DOWNLOADED record is pinned if its file exists and reset to NONE
                                // if not; either way it counts as a change.
                                if (cacheItem.pinned) {
                                    boolean exists = cacheEnabled
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean exists = cacheEnabled
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    didChange = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for downloadable
                                // items that are not live. A PLAYING or STREAMING mark on any row
                                // other than the service's current item becomes STOPPED.
                                if (isWifi && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLive()) {
                                            this.activity.audioCacheService.startDownload(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING) {

                                    if (!isSameQueue || !isCurrentItem) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri was already in the cache. The
                            // current row gets STREAMING, PLAYING or PAUSED from the service's
                            // live state, and a stopped service leaves it untouched.
                            if (isSameQueue && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the file checks run; playback states are
                    // left as recorded.
                    int i = 0;
                    for (int count = this.activity.playlist.size();
                         i < count;
                         ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = cacheEnabled
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean exists = cacheEnabled
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }
            return didChange;
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task never touches the list,
         * even if records changed before it stopped.
         */
        @Override
        protected void onPostExecute(Object changed) {
            if (!this.isCancelled()) {
                if ((Boolean) changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
