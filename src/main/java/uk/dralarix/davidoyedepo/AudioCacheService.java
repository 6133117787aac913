package uk.dralarix.davidoyedepo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService downloads audio files into local storage and keeps track of the cached items,
 * so that playback can use the local copy instead of streaming.
 */
public class AudioCacheService extends Service implements ActiveTask {

   // BroadcastReceiver objects for receiving notifications from helper Services
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   // LocalBroadcastManager reference
   LocalBroadcastManager localBroadcast;

   // Current filename of the cached items (used as cache key)
   private String currentFilename = "";

   // Filename of cache to be loaded by the loader service once saving has finished
   private String queuedFilename = "";

   // Keep reference to AudioCacheMaps accessed by filename to re-use them
   private static Map<String, AudioCacheMap> cacheMaps;

   // filenames currently handled by the saver/loader services
   private String savingFilename;
   private String loadingFilename;

   // time information for auto-saving
   private long lastSaveTime;
   private long lastActivityTime;

   private int activeDownloads;

   private ActiveTask.StatusListener statusListener;

   // capacity for the cache map
   static int getDefaultCapacity()
   {
      // Capacity used for every new AudioCacheMap created in this class.
      return 1024;
   }

   // broadcasts state changes of cache items
   private ActiveTask.StatusListener statusCallback = new ActiveTask.StatusListener() {

      @Override
      public void onStatusChange(String fileName, CacheItem.CacheItemState cacheItemState) {

         // Each status change counts as activity for hasUnsavedChanges.
         lastActivityTime = System.currentTimeMillis();

         // broadcast the status change through the local broadcast manager
         {
            Intent intent = new Intent();

            intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("uk.dralarix.davidoyedepo.extra.STATUS", cacheItemState.name());
            intent.putExtra("uk.dralarix.davidoyedepo.extra.FILE", fileName);

            localBroadcast.sendBroadcast(intent);
         }

         if (statusListener != null)
            statusListener.onStatusChange(fileName, cacheItemState);
      }
   };

   /**
    * AudioCacheMap.CacheDeleteCallback instance reporting the result of deleting files from the cache
    */
   private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {


      @Override
      public void onFileDeleted(String key, String path, boolean result) {
         if (result)
            broadcastDeleted(key, path);
         else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

      }
   };

   // CacheMap containing the current CacheItems
   // is connected with the filename set using setCurrentFile()
   private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

   private Set<String> pendingDownloads;
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;

   // foreground service notification shown while downloading
   private NotificationCompat.Builder getNotificationBuilder()
   {
      // Built once and reused, so progress updates change the same builder. The "audio_cache"
      // channel is created in onCreate on Android O and later.
      if (notificationBuilder == null)
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                              "audio_cache")
                                                     .setContentTitle(getString(R.string.status_downloading))
                                                     .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                                     .setSmallIcon(android.R.drawable.stat_sys_download)
                                                     .setTicker("")
                                                     .setOnlyAlertOnce(true)
                                                     .setOngoing(true)
                                                     .setShowWhen(false);

      return notificationBuilder;
   }

   private void showForegroundNotification(Notification notification) {
      // Every download that enqueueDownload starts raises this count. The handlers lower it only
      // for URIs that are active or pending, and clamp it at zero.
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * add uri to the pending downloads of this service
    * @param fromUri
    */
   private void addPendingDownload(final String fromUri)
   {
      // Created lazily. The handlers set it back to null when it is empty, and isPending treats
      // null as empty.
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();

      pendingDownloads.add(fromUri);
   }

   /**
    * associate AudioCacheMap with filename (a null cacheMap removes the association)
    * @param filename
    * @param cacheMap
    */
   public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap)
   {
      // Null or empty filenames are never registered or removed.
      if (filename != null && filename.length() > 0)
      {
         // Static, so registered maps outlive a single service instance.
         if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

         if (cacheMaps != null)
         {
            if (cacheMap != null)
               cacheMaps.put(filename, cacheMap);
            else
               cacheMaps.remove(filename);
         }
      }
   }

   // retrieve CacheMap associated with filename for reuse
   public static AudioCacheMap getCacheMap(final String filename) {
      // Returns null for a null or empty filename, and before anything has been registered.
      return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
   }

   /**
    * set new current cache
    * @param filename
    * @param saveCurrent set this to true to merge the current cache map into the one registered for filename
    */
   private void setCurrentFile(final String filename, final boolean saveCurrent)
   {
      final AudioCacheMap newCacheMap = getCacheMap(filename);

      // No registered map: start with an empty one, or keep the current one when it is to be
      // merged, register it, and fill it asynchronously from storage.
      if (newCacheMap == null) { // fresh start
         if (!saveCurrent || cacheMap == null)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
         cacheMap.statusListener = statusCallback;

         registerCacheMap(filename, cacheMap);
         // fetch contents (if any) inside the AudioCacheLoader service
         startLoader(filename);
      }
      else // revisit caches
      {
         // A reused map may still carry callbacks from an earlier service instance, so they are
         // rebound to this one.
         newCacheMap.deleteCallback = deleteCallback;
         newCacheMap.statusListener = statusCallback;

         // Merges only on request and only when the maps differ; merging a map into itself is
         // skipped.
         if (saveCurrent && cacheMap != null && newCacheMap != cacheMap)
            newCacheMap.merge(cacheMap);

         cacheMap = newCacheMap;
      }
      currentFilename = filename;
   }

   /**
    * start AudioCacheLoader service to load cache map contents from the filesystem
    * @param filename
    */
   final void startLoader(final String filename)
   {
      // loadingFilename is cleared when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or
      // ERROR for this file.
      if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) // skip if the same file is already being loaded
      {
         final Intent intent = new Intent(this, AudioCacheLoader.class);

         intent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);

         loadingFilename = filename; // put notice that a loading operation has started

         startService(intent);

         // A queued load of the same file is satisfied by this start.
         if (filename.equals(queuedFilename))
            queuedFilename = "";
      }
   }

   /**
    * start AudioCacheSaver service to persist cache map onto filesystem
    * @param filename
    * @param cacheMap
    */
   private void startSaver(final String filename, final AudioCacheMap cacheMap)
   {
      // Skipped for a null or empty filename, a null map, or a save already running for the same
      // file. savingFilename is cleared by AudioCacheSaverReceiver.
      if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) // skip if the same file is already being saved
      {
         final Intent intent = new Intent(this, AudioCacheSaver.class);

         // the saver service picks up the cache map through the filename
         registerCacheMap(filename, cacheMap);
         intent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);

         savingFilename = filename;

         // startForegroundService requires AudioCacheSaver to call startForeground promptly on
         // Android O and later.
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * use this to enqueue downloads with the AudioCacheService
    * @param fromUri
    */
   public final boolean startDownload(final String fromUri) {
      return enqueueDownload(fromUri, false, false, null);
   }

   /**
    * delete save file for cache item
    * @param fromUri
    */
   public final boolean deleteCache(final String fromUri)
   {
      // Returns false without deleting when the URI is null or empty, or when the item is not
      // marked downloaded.
      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         if (cacheMap.isDownloaded(fromUri))
         {
            final String path = cacheMap.getFilePath(fromUri);

            if (path != null && path.length() > 0) {
               final File destFile = new File(path);
               if (destFile.exists()) {
                  // Deletion runs asynchronously. The downloaded flag and READY state are reset
                  // only when it succeeds.
                  new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                     @Override
                     public void onComplete(boolean result) {
                        if (result) {
                           cacheMap.setDownloaded(fromUri, false); // ensure "downloaded" flag is reset
                           cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                           broadcastDeleted(fromUri, path);
                        }
                        else {
                           broadcastErrorMessage(fromUri,
                                 getString(R.string.unable_to_delete_file, path));
                        }
                     }
                  }).execute(path);
               }
               else {
                  // The file is already gone, so the flags are reset without a DELETED broadcast.
                  cacheMap.setDownloaded(fromUri, false); // ensure downloaded flag is reset on cacheItem too
                  cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
               }
            }

            // True whenever the item was marked downloaded, even if the path was empty and nothing
            // changed.
            return true;
         }
      }

      return false;
   }

   /**
    * set flag of cache item
    * @param fromUri
    * @param pinned
    */
   public final void setItemPinned(final String fromUri, final boolean pinned)
   {
      if (cacheMap != null)
         cacheMap.setDownloaded(fromUri, pinned);
   }

   /**
    * set state of cache item
    * @param fromUri
    * @param state
    */
   public final void setItemState(final String fromUri, final CacheItem.CacheItemState state)
   {
      if (cacheMap != null)
         cacheMap.setState(fromUri, state);
   }

   /**
    * update size and state of cache item
    * @param fromUri
    * @param size
    * @param state
    */
   public final void updateItem(final String fromUri, final int size, final CacheItem.CacheItemState state)
   {
      if (cacheMap != null)
         cacheMap.update(fromUri, size, state);
   }

   /**
    * set size of cache item
    * @param fromUri
    * @param size
    */
   public final void setItemSize(final String fromUri, final int size)
   {
      if (cacheMap != null)
         cacheMap.setSize(fromUri, size);
   }

   /**
    * @param fromUri
    *
    * @return
    */
   public final CacheItem getCacheItem(final String fromUri)
   {
      // Without a map, CacheItem.empty() is returned instead of a lookup.
      return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
   }

   /**
    * returns true if URL has been encountered before
    * @param fromUri
    */
   public final boolean isInCache(final String fromUri)
   {
      return cacheMap != null ? cacheMap.contains(fromUri) : false;
   }

   /**
    * returns true if fromURI has been downloaded before
    * @param fromUri
    */
   public final boolean isDownloaded(final String fromUri)
   {
      return cacheMap != null && cacheMap.isDownloaded(fromUri);
   }

   /**
    * returns file system path to downloaded file using fromURI
    * @param fromUri
    *
    * @return
    */
   public final String getFilePath(final String fromUri)
   {
      return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
   }

   /**
    * returns file name for CacheItem using fromURI
    * @param fromUri
    * @return
    */
   public final String getFileName(final String fromUri)
   {
      return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
   }

   /**
    * @return
    */
   public final String getCacheDirectory()
   {
      return cacheMap != null ? cacheMap.getCacheDirectory() : "";
   }

   /**
    * @param fromUri
    * @param overwrite
    *
    * @return
    */
   public final boolean enqueueDownload(final String fromUri, final boolean overwrite,
                                  final boolean autoPlay, final PendingIntent playIntent)
   {
      // A URI already in pendingDownloads returns true here, before the notification is posted or
      // activeDownloads is raised. Repeated requests for the same URI therefore do not stack up.
      if (isPending(fromUri)) // previous enqueue already succeeded
         return true;

      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         // With overwrite false, an item marked downloaded whose file still exists is reported as
         // already in cache and not downloaded again.
         if (!overwrite && cacheMap.isDownloaded(fromUri))
         {
            String destFile = cacheMap.getFilePath(fromUri); // destination
            if (new File(destFile).exists())
            {
               cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
               broadcastAlreadyInCache(fromUri, destFile);

               return true;
            }
         }

         if (NetworkUtils.isAvailable()) {
            // Posted only for a download that starts, so every early return leaves no notification.
            showForegroundNotification(getNotificationBuilder()
                                          .setContentText("")
                                          .build());

            cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);

            // create directory if none exists
            new File(cacheMap.getCacheDirectory()).mkdirs();

            // destination file
            String destFile = cacheMap.createFilePath(fromUri);
            cacheMap.setFilePath(fromUri, destFile);

            // queue download with the FileDownloader service
            final Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("uk.dralarix.davidoyedepo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache it was requested for. FileDownloaderReceiver
            // compares this against currentFilename to decide whether the result belongs to the
            // active cache.
            intent.putExtra("uk.dralarix.davidoyedepo.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.TIMESTAMP", System.currentTimeMillis());

            if (playIntent != null)
               intent.putExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT", playIntent);

            intent.putExtra("uk.dralarix.davidoyedepo.extra.OVERWRITE", overwrite);

            // text/html is passed to the FileDownloader as an unacceptable MIME type.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("uk.dralarix.davidoyedepo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);

            // Added only after the intent is sent. Receivers remove it on DOWNLOADED, CANCELLED or
            // ERROR, and drop the set once it is empty.
            addPendingDownload(fromUri);

            return true;
         }
      }

      return false;
   }

   /**
    * load a stored cache and merge it into the current one
    * @param filename
    */
   public final void loadCache(final String filename)
   {
      boolean markedNotFound = false;

      // filename must not be null; length() is called on it directly.
      if (filename.length() > 0)
      {
         if (filename.length() > 0) {
            final SharedPreferences preferenceFile = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferenceFile != null) {
               // Reads the flag written by markNotFound.
               markedNotFound = preferenceFile.getBoolean("notfound_" + filename, false); // avoid searching for caches that are known to be missing
            }
         }

         // The current cache is never merged into itself.
         if (!markedNotFound && !filename.equals(currentFilename))
         {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);
            // Asks the loader to merge and then delete the stored file. The result is handled in
            // AudioCacheLoaderReceiver.
            intent.putExtra("uk.dralarix.davidoyedepo.extra.MERGE_AND_DELETE", true);

            startService(intent);
         }
      }
   }

   /**
    * save the current cache map to storage
    * @param filename
    */
   private void saveCache(final String filename)
   {
      startSaver(filename, cacheMap);
   }

   /**
    * switch to the cache of the given filename
    * @param filename
    */
   public final void selectCache(final String filename)
   {
      // filename must not be null.
      if (filename.length() > 0)
      {
         if (cacheMap != null)
         {
            if (filename.equals(currentFilename))
               return;

            // With no current filename yet, the unnamed in-memory map is merged into the target
            // cache instead of being saved.
            if (currentFilename == null || currentFilename.length() <= 0)
            {
               setCurrentFile(filename, true);
               return;
            }

            // Registered under the old name first so the saver can find it by filename, then
            // flushed before the switch.
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename); // flush current version to storage before switching
         }

         // saveCurrent is false, so items of the previous cache are not merged into the new one.
         setCurrentFile(filename, false);
      }
   }

   /**
    * returns true if there was activity since the last save
    *
    * @return
    */
   private boolean hasUnsavedChanges()
   {
      // True when a status change, load or merge happened after the last save reported SAVED.
      return lastActivityTime > lastSaveTime;
   }

   /**
    * set this as shared preference to indicate that a saved cacheMap does not exist for this particular filename
    * @param context
    * @param filename
    */
   private static void markNotFound(final Context context, final String filename)
   {
      if (filename != null && filename.length() > 0) {
         final SharedPreferences preferenceFile = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

         if (preferenceFile != null) {
            final SharedPreferences.Editor editor = preferenceFile.edit();

            if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * broadcast that a download has finished
    */
   final void broadcastDownloaded(final String fromUri, final String toPath)
   {
      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
      intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toPath);

      localBroadcast.sendBroadcast(intent);
   }

   final void broadcastDeleted(final String fromUri, final String toPath)
   {
      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
      intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toPath);

      localBroadcast.sendBroadcast(intent);
   }

   /**
    * broadcast that a save or load operation has been cancelled
    */
   final void broadcastCancelled(final String filename)
   {
      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);

      localBroadcast.sendBroadcast(intent);
   }

   final void broadcastError() {

      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FILE", ""); // empty filename

      localBroadcast.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(final String fromUri, final String errorMessage) {

      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("uk.dralarix.davidoyedepo.extra.FILE", fromUri); // fromUri used as filename

      localBroadcast.sendBroadcast(intent);
   }

   /**
    * broadcast that the requested file is already in the cache
    * @param fromUri
    * @param toPath
    */
   private void broadcastAlreadyInCache(final String fromUri, final String toPath)
   {
      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
      intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toPath);

      localBroadcast.sendBroadcast(intent);
   }

   /**
    * broadcast that the cache of the filename has been loaded
    * @param filename
    */
   final void broadcastLoaded(final String filename)
   {
      final Intent intent = new Intent();

      intent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);

      localBroadcast.sendBroadcast(intent);
   }

   /**
    * Checking if the URI has already been queued for download
    * @param fromUri
    *
    * @return
    */
   final boolean isPending(final String fromUri)
   {
      return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
   }

   /**
    * cancel a queued or running download
    * @param fromUri
    */
   public final void cancelDownload(final String fromUri)
   {
      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         CacheItem.CacheItemState cacheItemState = cacheMap.getState(fromUri);

         // Items in any other state get no cancel request.
         if (cacheItemState == CacheItem.CacheItemState.QUEUED || cacheItemState == CacheItem.CacheItemState.DOWNLOADING) // download is in progress
         {
            // queue cancellation with FileDownloader service
            final Intent intent = new Intent("uk.dralarix.davidoyedepo.FileDownloader.action.CANCEL", null,
                                             getApplicationContext(), FileDownloader.class);

            intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
            intent.putExtra("uk.dralarix.davidoyedepo.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the same cache tag as the one in enqueueDownload.
            intent.putExtra("uk.dralarix.davidoyedepo.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
         }
      }
   }

   /**
    * receive feedback from FileDownloader Service by adding this broadcast receiver
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         final String action = intent.getAction();
         final String audioCacheFilename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.AUDIO_CACHE_FILENAME");
         // A result tagged for another cache is still applied to the current map when that map
         // already contains the URI.
         final boolean isActive = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

         if ("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            final String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri)))
            {
               final String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.TO_PATH");

               cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
               // Also tracks downloads this instance did not enqueue. activeDownloads is not
               // changed here.
               addPendingDownload(fromUri);

               // relay download start to UI
               final Intent downloadingIntent = new Intent();

               downloadingIntent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

               downloadingIntent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
               downloadingIntent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toPath);

               localBroadcast.sendBroadcast(downloadingIntent);
            }
         }

         if ("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            final String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
            {
               boolean isPending = false;

               if (isActive || cacheMap.contains(fromUri))
               {
                  final String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.TO_PATH");

                  cacheMap.setDownloaded(fromUri, true); // set confirmed download flag
                  cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                  // Autoplay fires only when the result is handled in this block. A cancelled
                  // PendingIntent is ignored.
                  if (intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", false)) {
                     PendingIntent playIntent = intent.getParcelableExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT");

                     if (playIntent != null) {
                        try {
                           playIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                           // playIntent has been cancelled
                        }
                     }
                  }

                  // Computed before the entry is removed below. After the removal,
                  // isPending(fromUri) would always be false, and activeDownloads would never be
                  // lowered for this URI.
                  isPending = isActive || isPending(fromUri); // check to decrement activeDownloads
                  // remove from pending downloads
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  broadcastDownloaded(fromUri, toPath);

                  // clear foreground notification once no download is left
                  if (isPending) {
                     activeDownloads--;
                     // Clamped at zero. The pending save is started before stopForeground(true)
                     // removes the notification.
                     if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }

               // For results tagged with another cache, the AudioCacheUpdater updates that cache
               // by its filename. When the current map also contains the URI, both this block and
               // the one above run.
               if (!isActive)
               {
                  final String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.TO_PATH");

                  // let the AudioCacheUpdater mark the item as downloaded in the cache it belongs to
                  if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                      fromUri != null && !fromUri.isEmpty() &&
                      toPath != null && !toPath.isEmpty())
                  {
                     // Only sent when the cache filename, URI and path are all non-empty.
                     // startForegroundService requires AudioCacheUpdater to call startForeground
                     // promptly on Android O and later.
                     final Intent cacheUpdateIntent = new Intent("uk.dralarix.davidoyedepo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                           getApplicationContext(), AudioCacheUpdater.class);

                     // All extras of the FileDownloader broadcast are copied first, including
                     // AUTOPLAY and AUTOPLAY_INTENT. The three putExtra calls after it then take
                     // precedence over any copied key of the same name.
                     if (intent != null)
                        cacheUpdateIntent.putExtras(intent.getExtras());

                     cacheUpdateIntent.putExtra("uk.dralarix.davidoyedepo.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                     cacheUpdateIntent.putExtra("uk.dralarix.davidoyedepo.extra.KEY", fromUri);
                     cacheUpdateIntent.putExtra("uk.dralarix.davidoyedepo.extra.PATH", toPath);

                     ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdateIntent);
                  }
               }
            }
         }

         if ("uk.dralarix.davidoyedepo.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            final String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri)))
            {
               long progressBytes = intent.getLongExtra("uk.dralarix.davidoyedepo.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("uk.dralarix.davidoyedepo.extra.TOTAL_BYTES", 0);

               String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.TO_PATH");

               String fileName = "";

               if (toPath != null) {

                  // Takes the part after the last separator; a backslash is searched only when no
                  // forward slash exists. Example: "cache/song.mp3" gives lastSlash 5, then 6, and
                  // fileName "song.mp3". A path without any separator is used whole.
                  int lastSlash = toPath.lastIndexOf('/');

                  if (lastSlash < 0)
                     lastSlash = toPath.lastIndexOf('\\');

                  if (lastSlash >= 0) {
                     lastSlash++;
                     fileName = toPath.substring(lastSlash);
                  } else
                     fileName = toPath;
               }

               // Byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap.
               Notification notification = getNotificationBuilder()
                                         .setContentText(fileName)
                                         .setProgress((int) totalBytes, (int) progressBytes, false)
                                         .build();

               // Same id as startForeground, so this updates the foreground notification in place.
               notificationManager.notify(R.id.audio_download_notification, notification); // replace the previous one

            }
         }

         if ("uk.dralarix.davidoyedepo.FileDownloader.broadcast.CANCELLED".equals(action) || "uk.dralarix.davidoyedepo.FileDownloader.broadcast.ERROR".equals(action))
         {
            final String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri)))
            {
               if ("uk.dralarix.davidoyedepo.FileDownloader.broadcast.CANCELLED".equals(action))
               {
                  cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
               } else {
                  cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
                  String message = null;
                  if (intent.hasExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE")) {
                     message = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE");
                  }
                  if (message != null && message.length() > 0) {
                     // the error message and the URI go out as in broadcastErrorMessage
                     final Intent errorIntent = new Intent();

                     errorIntent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.ERROR");
                     errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     errorIntent.putExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE", message);
                     errorIntent.putExtra("uk.dralarix.davidoyedepo.extra.FILE", fromUri);

                     localBroadcast.sendBroadcast(errorIntent);
                  } else {
                     broadcastError();
                  }
               }

               // Only URIs that are active or still pending lower activeDownloads and may end the
               // foreground state.
               if (isActive || isPending(fromUri)) {

                  // remove from pendingDownloads
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  // clear foreground notification once no download is left
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * receive callback from AudioCacheUpdater
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if ("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.KEY");

            if (fromUri != null && fromUri.length() > 0) {
               String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.PATH");

               // process autoplay
               if (intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", false))
               {
                  PendingIntent playIntent = intent.getParcelableExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT");

                  if (playIntent != null) {
                     try {
                        playIntent.send();
                     } catch (PendingIntent.CanceledException ce) {
                        // playIntent has been cancelled
                     }
                  }
               }

               // Both branches broadcast DOWNLOADED; only a pending URI also lowers
               // activeDownloads.
               if (isPending(fromUri)) // check to decrement activeDownloads
               {
                  // remove from pending downloads
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  broadcastDownloaded(fromUri, toPath);

                  // clear foreground notification once no download is left
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               } else
                  broadcastDownloaded(fromUri, toPath);
            }
         }
         else if ("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.KEY");

            // Cancelled updates for URIs that are not pending are ignored.
            if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) // check to decrement activeDownloads
            {
               // remove from pending downloads
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               // clear foreground notification once no download is left
               activeDownloads--;
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

         } else if ("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

            String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.KEY");

            // Failed updates for URIs that are not pending are ignored.
            if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) // check to decrement activeDownloads
            {
               // remove from pending downloads
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               // clear foreground notification once no download is left
               activeDownloads--;
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }
      }
   }

   /**
    * event handler for saved / cancelled / error events from AudioCacheSaver
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {

         final String action = intent.getAction();

         if ("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            // Results for any file other than savingFilename are ignored.
            if (filename != null && filename.equals(savingFilename)) {
               // hasUnsavedChanges compares against this time, so saveIfChanged starts no new save
               // until further activity.
               lastSaveTime = System.currentTimeMillis(); // prevents further redundant saves

               // notify listeners of the completed save operation
               {
                  final Intent broadcastIntent = new Intent();

                  broadcastIntent.setAction("uk.dralarix.davidoyedepo.AudioCache.broadcast.SAVED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  broadcastIntent.putExtra("uk.dralarix.davidoyedepo.extra.FILENAME", filename);

                  localBroadcast.sendBroadcast(broadcastIntent);
               }

               // Must be cleared, since startSaver refuses to save a file equal to savingFilename.
               savingFilename = "";

               // A load deferred until the save finishes runs now. The same happens on CANCELLED
               // and ERROR below.
               if (queuedFilename != null && queuedFilename.length() > 0) // start the queued load operation
               {
                  startLoader(queuedFilename);

                  queuedFilename = "";
               }
            }
         }
         else if ("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            if (filename != null && filename.equals(savingFilename)) {
               broadcastCancelled(filename);

               savingFilename = "";

               if (queuedFilename != null && queuedFilename.length() > 0) // start the queued load operation
               {
                  startLoader(queuedFilename);

                  queuedFilename = "";
               }
            }
         }
         else if ("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            if (filename != null && filename.equals(savingFilename)) {

               broadcastError();

               savingFilename = "";

               if (queuedFilename != null && queuedFilename.length() > 0) // start the queued load operation
               {
                  startLoader(queuedFilename);

                  queuedFilename = "";
               }
            }
         }
      }
   }

   /**
    * event handler for loaded / error / cancelled CacheMap events from AudioCacheLoader
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {

         final String action = intent.getAction();

         if ("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.LOADED".equals(action)) {

            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            if (filename != null && filename.length() > 0) {

               // Merge load requested by loadCache. The loaded map is looked up in the registry
               // under its own filename.
               if (intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.MERGE_AND_DELETE", false)) {
                  // merge the loaded items into the current cache and delete the loaded file

                  if (filename.length() > 0 && !filename.equals(currentFilename))
                  {
                     AudioCacheMap loadedCacheMap = getCacheMap(filename);

                     if (loadedCacheMap != null) {

                        // set AudioCacheMap exactly as in setCurrentFile
                        if (loadedCacheMap != null) {
                           loadedCacheMap.deleteCallback = deleteCallback;
                           loadedCacheMap.statusListener = statusCallback;

                           // Merge direction: items of the current map go into the loaded map. The
                           // loaded map then replaces the current one and is registered under
                           // currentFilename, not under the loaded filename.
                           if (loadedCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                              loadedCacheMap.merge(AudioCacheService.this.cacheMap);

                           AudioCacheService.this.cacheMap = loadedCacheMap;
                           registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                        }

                        // delete the merged cache file
                        {
                           // getFileStreamPath resolves the name inside the app's private files
                           // directory.
                           File mergedFile = getFileStreamPath(filename);

                           String mergedFilePath = mergedFile.getAbsolutePath();

                           if (mergedFile.exists()) {
                              new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                 @Override
                                 public void onComplete(boolean result) {
                                    // nothing to do after deleting the merged file
                                 }
                              }).execute(mergedFilePath);
                           }

                           // avoid loading this cache again
                           markNotFound(AudioCacheService.this, filename);
                        }

                        // remove the merged filename from the registered caches
                        if (filename != null && filename.length() > 0 && cacheMaps != null)
                           cacheMaps.remove(filename);

                        // Counts the merge as activity, so saveIfChanged persists the merged map.
                        lastActivityTime = System.currentTimeMillis();

                        // notify listeners of loaded state of cached items
                        broadcastLoaded(filename);
                     }
                  }
               }
               else if (filename.equals(currentFilename))
               {
                  // When loadingFilename still names this file and no map is registered for it,
                  // the startLoader call inside setCurrentFile is skipped instead of starting the
                  // same load again. loadingFilename is cleared only after this call.
                  setCurrentFile(filename, true);

                  if (filename.equals(queuedFilename))
                     queuedFilename = "";

                  // Counts the load as activity for the next saveIfChanged.
                  lastActivityTime = System.currentTimeMillis();

                  // notify listeners of loaded state of cached items
                  broadcastLoaded(filename);

                  // when complete, reset the loadingFilename state
                  loadingFilename = "";
               }
            }
         }
         else if ("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            if (filename != null && filename.equals(loadingFilename)) {
               broadcastCancelled(filename);

               loadingFilename = "";
            }
         } else if ("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            // Merge loads never set loadingFilename, so a missing merge file is only recorded as
            // not found.
            if (intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.MERGE_AND_DELETE", false)) {
               // set shared preference to avoid loading this particular cache next time
               markNotFound(AudioCacheService.this, filename);
            } else if (filename != null && filename.equals(loadingFilename)) {
               broadcastError();

               loadingFilename = "";
            }
         } else if ("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.ERROR".equals(action)) {

            final String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

            // Errors from merge loads are dropped without a broadcast.
            if (!intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.MERGE_AND_DELETE", false)) {
               if (filename != null && filename.equals(loadingFilename)) {
                  broadcastError();

                  loadingFilename = "";
               }
            }
         }
      }
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // A new binder is created on each bind.
      return new AudioBinder<>(this);
   }

   /**
    * check if cache status has changed, then save to storage
    */
   private void saveIfChanged()
   {
      // Saves under currentFilename; with an empty name, startSaver does nothing.
      if (hasUnsavedChanges()) {
         startSaver(currentFilename, cacheMap);
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      localBroadcast = LocalBroadcastManager.getInstance(this);

      NetworkUtils.init(this);
      File storage = getExternalFilesDir(null);
      AudioCacheMap.cacheDirectory = new File(storage != null ? storage : getFilesDir(), "audio").getPath();

      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // The channel id must match the one used in getNotificationBuilder. Low importance keeps
         // the notification silent.
         NotificationChannel channel = new NotificationChannel("audio_cache",
                 getString(R.string.audio_manager_notification_channel),
                 NotificationManager.IMPORTANCE_LOW);

         // Hidden on the lock screen, with no badge, lights or vibration.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // Replaces a missing map or the shared EMPTY instance, so callbacks are not attached to the
      // shared instance.
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
         cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
      }

      cacheMap.statusListener = statusCallback;

      // register Broadcast Receiver for FileDownloader here
      if (downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.PROGRESS");
         filter.addAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver(); // create receiver

         if (downloaderReceiver != null) {
            localBroadcast.registerReceiver(downloaderReceiver, filter);
         }
      }

      // register Broadcast callback for AudioCacheSaver here
      if (saverReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver(); // create receiver

         if (saverReceiver != null) {
            localBroadcast.registerReceiver(saverReceiver, filter);

            // Starts with no save marked in progress, so startSaver is not blocked.
            savingFilename = "";
         }
      }

      // register Broadcast callback for AudioCacheLoader here
      if (loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver(); // create receiver

         if (loaderReceiver != null) {
            localBroadcast.registerReceiver(loaderReceiver, filter);

            // Starts with no load marked in progress, so startLoader is not blocked.
            loadingFilename = "";
         }
      }

      // register Broadcast callback for AudioCacheUpdater here
      if (updaterReceiver == null) {
         IntentFilter filter = new IntentFilter("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.davidoyedepo.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver(); // create receiver

         if (updaterReceiver != null) {
            localBroadcast.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   @Override
   public void onDestroy()
   {
      // unregister Broadcast Receiver for FileDownloader here
      if (downloaderReceiver != null) {
         localBroadcast.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      // unregister Broadcast Receiver for AudioCacheSaver here
      if (saverReceiver != null) {
         localBroadcast.unregisterReceiver(saverReceiver);
         saverReceiver = null;

         savingFilename = "";
      }

      // unregister Broadcast Receiver for AudioCacheLoader here
      if (loaderReceiver != null) {
         localBroadcast.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;

         loadingFilename = "";
      }

      // unregister Broadcast Receiver for AudioCacheUpdater here
      if (updaterReceiver != null) {
         localBroadcast.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // ensure that any pending changes are saved
      saveIfChanged();

      // The map may stay in the static registry and be reused, so its references to this service
      // are dropped.
      if (cacheMap != null) {
         cacheMap.statusListener = null;
         cacheMap.deleteCallback = null;
      }

      cacheMap = null;

      super.onDestroy();
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Every start intent must carry an action; a null intent or action throws here.
      String action = intent.getAction();

      if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.START"))
      {

      }
      else if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.SAVE_CACHE"))
      {
         String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

         // use current filename in case filename extra is missing
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;

         // With ONLY_IF_CHANGED set, the save is skipped unless there was activity since the last
         // save.
         if (!intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            saveCache(filename);
      }
      else if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.LOAD_CACHE"))
      {
         String filename = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FILENAME");

         // use current filename in case filename extra is missing
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;

         // startLoader ignores empty names and files that are already loading.
         startLoader(filename);
      }
      else if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.SET_ITEM"))
      {
      }
      else if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.DOWNLOAD"))
      {
         String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.OVERWRITE", false);
         boolean autoPlay = intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY", false);
         PendingIntent autoPlayIntent = intent.getParcelableExtra("uk.dralarix.davidoyedepo.extra.AUTOPLAY_INTENT");

         enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
      }
      else if (action.equals("uk.dralarix.davidoyedepo.AudioCache.action.DELETE"))
      {
         String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");
         deleteCache(fromUri);
      }

      // The system does not restart the service after killing it unless start requests are still
      // pending.
      return Service.START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true makes the system call onRebind on later binds.
      return true;
   }
}
