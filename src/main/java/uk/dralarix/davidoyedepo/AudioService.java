/*
 * Plays a Playlist in a started and bound service, using one MediaPlayer at a time. Start intents
 * carry the actions. A PLAY for a list the service does not hold sends the list's load
 * PendingIntent and waits; the manager hands the list back through the static onPlaylistLoaded,
 * which runs on the main thread against the static instance. startItem builds a new player for
 * each track and prepares it asynchronously, and the MediaPlayer callbacks then move the state.
 * Every state change goes through setState, which copies it into the playlist, broadcasts it and
 * shows or removes the foreground notification.
 */
package uk.dralarix.davidoyedepo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The app's player: a Service, started with its actions and bound through AudioBinder, that plays
 * the items of a Playlist with MediaPlayer (streams by their URL, local files from the assets). It
 * broadcasts its state, position and now-playing title locally, honours the playlist's repeat and
 * shuffle modes, and shows an ongoing notification that leads back to the playlist's screen while a
 * track is loaded.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial state and the only state without a foreground notification.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "uk.dralarix.davidoyedepo.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static AudioService instance;
    /**
     * Moves playlist-manager results from worker threads onto the main looper, where
     * onStartCommand also runs, so the pending fields are read and written on one thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The kind of screen that drives the player; it rides along in the state broadcasts.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private String nowPlayingTitle = "";
    /**
     * A waiting play request: the id of the list it waits for, the track index it asked for (-1
     * lets play pick one), and whether it plays on arrival.
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on creation and cleared in onDestroy only if it still points at this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; it holds the service only weakly.
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // A null intent or an intent without an action does nothing. No action makes the service
        // restart itself.
        if (action == null) return START_NOT_STICKY;
        // The player type keeps its previous value when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 when no index is given; play turns it into the current or the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A play request for a list the service doesn't hold waits for its manager to load it.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                playWhenReady = true;
                try {
                    // If the PendingIntent was cancelled the wait is dropped, but playWhenReady
                    // stays true.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else play(index);
        } else if (ACTION_PAUSE.equals(action)) pause();
        else if (ACTION_STOP.equals(action)) stop();
        else if (ACTION_NEXT.equals(action)) {
            // startItem runs only when the playlist reports a move; otherwise the loaded track
            // carries on.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) startItem(playlist.getCurrentItem());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.movePrevious()) startItem(playlist.getCurrentItem());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Prevents an older instance's destroy from clearing a newer instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * A playlist manager loaded a list (on its worker thread). A service that waits for that list
     * takes it and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignored when there is no service, the list is empty, nothing is waiting, or the
                // list's id differs. For example, a service waiting for "a" that receives "b"
                // keeps waiting.
                if ((service == null) || (loaded == null) || (loaded.size() == 0) || (service.pendingPlaylistId == null)
                        || !service.pendingPlaylistId.equals(loaded.id)) return;
                service.pendingPlaylistId = null;
                service.setPlaylist(loaded);
                // Plays the requested index; -1 falls back to the list's current or first track.
                if (service.playWhenReady) service.play(service.pendingTrackIndex);
            }
        });
    }

    /**
     * A playlist manager expanded a list: a service waiting for it takes it as for a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist is given the current state so that its readers see it at once.
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * Whether a play request that waits for its playlist plays once the list arrives; false drops
     * the waiting request.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Clearing the id ends the wait, so onPlaylistLoaded then ignores the list.
        if (!playWhenReady) pendingPlaylistId = null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem.isStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    /**
     * The position in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getCurrentPosition() {
        // While Preparing the player exists, but its position is not read.
        return ((player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused)))
                ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops and forgets the track, so that the next play starts it afresh.
     */
    public void resetPlayer() {
        // Goes through stop, so the service also stops itself.
        stop();
    }

    /**
     * Plays the track at the index, or the current one (the first) for an index out of range. The
     * track already loaded goes on playing, or resumes when paused.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: index 7 in a 5-item list whose current index is 2 plays track 2; if the current
        // index is also invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Same item means the same uri and title. While it is loaded, a paused track resumes, and
        // a playing or preparing track is left alone.
        if ((player != null) && item.isSameItem(currentItem) && (state != PlayerState.Stopped)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // releasePlayer also clears currentItem and the title, so both are set again after it.
        releasePlayer();
        currentItem = item;
        // An empty or missing title falls back to the URI.
        nowPlayingTitle = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before preparing, so listeners learn of the new track even if it then fails to
        // load.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingTitle));
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.assetFolder;
                // The asset path is prefixed with the playlist's folder; for example, folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else player.setDataSource(item.uri);
            // Preparing is set before prepareAsync, so onPrepared's Playing always comes after it.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Cannot play " + item.uri, e);
            // A failure to open the track takes the same path as a player error: release, Stopped,
            // and an error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Only a playing track pauses; a request during Preparing is ignored.
        if (state != PlayerState.Playing) return;
        player.pause();
        setState(PlayerState.Paused);
        // Sent after the state becomes Paused, so getCurrentPosition returns the real position
        // rather than -1.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Stopping playback also ends the service.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Whether to move on depends on the playlist's advance for a finished track; when it does
        // not move, playback stops and the service ends.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) startItem(playlist.getCurrentItem());
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is captured first because releasePlayer clears it.
        String title = nowPlayingTitle;
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem and the title are cleared even when there was no player.
        currentItem = null;
        nowPlayingTitle = "";
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped removes the notification; any other state posts or refreshes it. The
        // notification is built after the state is assigned, so its icon and text show the new
        // state.
        if (newState == PlayerState.Stopped) stopForeground(true);
        else startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Opens the playlist's screen, which finds the track it plays through AutoPlayTrack and, being
     * opened from here, starts no other.
     */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on each build on Android O and later; creating a channel that
        // already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.player_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        // Opens the playlist's owner screen, or the app's launch screen when there is none.
        Intent open = ((playlist != null) && (playlist.ownerClass != null))
                ? new Intent().setClassName(this, playlist.ownerClass) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // -1 when there is no playlist.
        open.putExtra("AutoPlayTrack", (playlist != null) ? playlist.getCurrentIndex() : -1);
        open.putExtra("fromNotification", true);
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the screen forward
        // instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon((state == PlayerState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingTitle)
                .setContentText(getString(R.string.player_state_text, state.name()))
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast is given CATEGORY_DEFAULT, as the cache services' broadcasts are.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
