/*
 * Keeps the app's audio cache map in memory, starts audio downloads through FileDownloader, and
 * saves and loads the map through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those
 * helper services answer with local broadcasts, which four inner receivers registered in onCreate
 * turn into status changes on the map and into the service's own AudioCache.broadcast intents. The
 * receivers share the current map, a static registry of maps keyed by cache file name, and the
 * saveFilename, loadFilename and queuedFilename slots that track the save and load in flight.
 * pendingDownloads and activeDownloads keep the service in the foreground until the last counted
 * download ends, and then a changed map is saved. A map counts as changed when lastChangeTime,
 * moved by every status change, is later than lastSaveTime.
 */
package com.prirovio.muhammadalarifistories;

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
 * The AudioCacheApi methods below forward to the current map and fall back to no-ops or empty
 * values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Used to update the download notification in place, under the same id that startForeground
   * uses.
   */
  private NotificationManager notificationManager;
  /**
   * URIs whose download was started here or reported as DOWNLOADING. The set is null rather than
   * empty when nothing is pending, and isQueued treats null as empty. startDownload returns early
   * for a URI in this set, so the same URI is not started twice.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of showForeground calls not yet matched by an end event. It is clamped at zero, and on
   * reaching zero the service saves a changed map and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Handles FileDownloader events. An event is applied to the map only if its AUDIO_CACHE_FILENAME
   * equals currentFilename or the current map already has its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra(
        "com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME");
      // startDownload stamps each download with the currentFilename of that moment. This is
      // therefore true when the map selected now is the one the download was started under. Both
      // sides may be "" before any selectCache.
      boolean isCurrentFile = filename != null && filename.equals(currentFilename);
      // Marks the item and adds it to the pending set. ArraySet ignores the second add for a URI
      // that startDownload already added. activeDownloads is not touched here, because only
      // showForeground counts.
      if ("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADING".equals(action)
      ) {
        String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile || cache.hasItem(fromUri))){
          String toPath = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Bookkeeping is skipped for a URI the current map lacks and that belongs to another
          // file. The updater request below still runs for it.
          if (isCurrentFile || cache.hasItem(fromUri)) {
            String toPath = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH");
            cache.setCached(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // A download of another cache file that AudioCacheUpdater is asked about below is
            // announced and autoplayed once, by the updater's SAVED reply, not here as well.
            boolean announce = isCurrentFile || filename == null || filename.isEmpty()
              || toPath == null || toPath.isEmpty();
            boolean autoPlay = intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false);
            // Example: a download stamped "a" ends while currentFilename is "b" and TO_PATH is
            // "/x/y.mp3". announce is false, so neither autoplay nor DOWNLOADED happens here; both
            // wait for the updater's SAVED reply. If the stamp or the path were empty, no updater
            // request is made, so the event is announced here instead.
            if (autoPlay && announce) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException canceledException) {
                  // ignore
                }
              }
            }
            // Decides whether this event ends a counted download: always for the current file,
            // otherwise only for a URI still pending. The isQueued check must run before the
            // removal below, or the count would never drop for another file's URI.
            boolean cancel = isCurrentFile;
            if (!cancel) {
              if (isQueued(fromUri))
                cancel = true;
            }
            // The URI leaves the pending set even when it was not counted, so a later
            // startDownload for it is not skipped.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (announce)
              broadcastDownloaded(fromUri, toPath);
            if (cancel) {
              // When the last counted download ends, any change is saved and stopForeground(true)
              // removes the progress notification.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();

                stopForeground(true);
              }
            }
          }
          // The download was started under a different cache file, which this map does not stand
          // for. AudioCacheUpdater is asked to mark it downloaded in that file. Its SAVED reply is
          // handled in AudioCacheUpdaterReceiver.
          if (!isCurrentFile) {
            String toPath = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH");
            // The request is made only when the stamp, the URI and the path are all present. For
            // an empty stamp or path, announce was already true above.
            if (filename != null && !filename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {

              // An explicit intent to AudioCacheUpdater with the SET_DOWNLOADED action and no data
              // URI.
              Intent saveIntent = new Intent(
                "com.prirovio.muhammadalarifistories.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, into the
                // request. The SAVED handler below reads these two extras from its reply.
                saveIntent.putExtras(intent.getExtras());
              }
              // These puts come after putExtras, so they override any copied extras with the same
              // names. The updater receiver reads KEY and PATH back.
              saveIntent.putExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME", filename);
              saveIntent.putExtra("com.prirovio.muhammadalarifistories.extra.KEY", fromUri);
              saveIntent.putExtra("com.prirovio.muhammadalarifistories.extra.PATH", toPath);
              ContextCompat.startForegroundService(
                AudioCacheService.this, saveIntent);
            }
          }
        }
        return;
      }
      // A progress event only redraws the shared notification and changes nothing in the map.
      if ("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile || cache.hasItem(fromUri))) {
          long progress = intent.getLongExtra("com.prirovio.muhammadalarifistories.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.prirovio.muhammadalarifistories.extra.TOTAL_BYTES", 0);
          String targetPath = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH");
          // A missing TO_PATH becomes "", which leaves the notification text empty.
          String filePath = targetPath != null ? targetPath : "";
          // Keeps only the last path segment. It tries '/' first and falls back to '\\'. For
          // example, "/data/cache/abc.mp3" gives "abc.mp3".
          int slashPos = filePath.lastIndexOf('/');
          if (slashPos < 0)
            slashPos = filePath.lastIndexOf('\\');
          if (slashPos >= 0)
            filePath = filePath.substring(slashPos + 1);
          // The builder is shared, so this text and this progress stay in it for later builds
          // until something overwrites them.
          NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
            .setContentText(filePath)
            .setProgress((int) total, (int) progress, false);
          Notification notification = notificationBuilder.build();
          // Uses the id passed to startForeground, so the foreground notification is replaced
          // rather than a second one being added.
          notificationManager.notify(
            R.id.audio_download_notification, notification);
        }
        return;
      }
      // Mirrors the DOWNLOADED countdown without announcing anything. Here the URI leaves the
      // pending set only when this event ends a counted download.
      if ("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile || cache.hasItem(fromUri))){
          cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          boolean cancel = isCurrentFile;
          if (!cancel) {
            if (isQueued(fromUri)) {
              cancel = true;
            }
          }
          if (cancel) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
        }
        return;
      }
      // Reports the downloader's message when it gives one, otherwise a generic ERROR with an
      // empty FILE. It then counts down like CANCELLED.
      if ("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile || cache.hasItem(fromUri))) {
          cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
          String message = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            broadcastErrorMessage(fromUri, message);
          }
          else {
            AudioCacheService.this.broadcastError();
          }
          boolean cancel = isCurrentFile;
          if (!cancel) {
            if (isQueued(fromUri))
              cancel = true;
          }
          if (cancel) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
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
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Name of the cache file that the map in cache stands for. It is "" until selectCache runs.
   * startDownload stamps it on each download, and saveIfChanged saves under it.
   */
  String currentFilename = "";
  /**
   * File whose save is in flight, or "" when there is none. Saver replies for any other name are
   * ignored.
   */
  private String saveFilename;
  /**
   * File whose load is in flight, or "" when there is none. Loader replies that do not match it
   * are ignored, except LOADED for currentFilename and merge replies.
   */
  private String loadFilename;
  /**
   * A load asked for while the same file was being saved. It is replayed once the saver replies
   * with SAVED, CANCELLED or ERROR.
   */
  private String queuedFilename = "";

  /**
   * Each of the three replies that matches saveFilename clears it and starts any queued load. Only
   * SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          // lastSaveTime moves only on success, to when the save started: changes made since
          // then keep isDirty true. After a cancel or error isDirty stays true, so the next
          // saveIfChanged tries again.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          // saveFilename must be cleared before loadCache runs, because loadCache would otherwise
          // queue the name again instead of loading it.
          saveFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          broadcastCancelled(filename);
          saveFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          // A save error is reported as a generic ERROR that carries no file name.
          broadcastError();
          saveFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
        return;
      }
    }
  }
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Saves the current map under any given name, not only under currentFilename.
   */
  void saveCache(String filename) {
    startSaver(filename, cache);
  }
  /**
   * The saver intent carries only the file name. The map is published in the static caches under
   * that name just before the intent is sent.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null) {
      // A second request for the file already being saved is dropped. A request for a different
      // name replaces saveFilename, and replies for the old name are then ignored.
      if (filename.equals(saveFilename)) {
        return;
      }
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      putCache(filename, cache);
      saveIntent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
      saveFilename = filename;
      // Taken before the saver starts. If SAVED comes back, this time becomes lastSaveTime, so
      // changes made during the save still count as unsaved.
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(
        AudioCacheService.this, saveIntent);
    }
  }

  /**
   * The capacity every new AudioCacheMap in this class is created with.
   */
  static int getDefaultCapacity() {
    return 1024;
  }
  /**
   * Static, so it is shared by every instance of the service for as long as the process lives. It
   * is created on first put and keyed by cache file name. The loader receiver reads a just-loaded
   * map from here.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * A null map removes the entry. A null or empty name is ignored, which also keeps null keys out
   * of the ConcurrentHashMap.
   */
  public static void putCache(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() == 0)
      return;
    if (caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null)
      return;
    if (cacheMap != null)
      caches.put(filename, cacheMap);
    else
      caches.remove(filename);
  }
  /**
   * Returns null for an empty name, before any put, or for an unknown name.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename == null || filename.length() == 0)
      return null;
    if (caches == null)
      return null;
    return caches.get(filename);
  }
  /**
   * Sets a "notfound_" + filename flag in the private "AudioCacheService" preferences. apply
   * updates the in-memory preferences at once and writes to disk later, so isNotFound sees the
   * flag straight away.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() == 0)
      return;
    SharedPreferences pref = context.getSharedPreferences(
      "AudioCacheService", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putBoolean("notfound_" + filename, true);
        edit.apply(); // Asynchronous
      }
    }
  }
  /**
   * filename must be non-null, because length() is called on it. An empty name always gives false.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences pref = context.getSharedPreferences(
        "AudioCacheService", Context.MODE_PRIVATE);
      if (pref != null) {
        result = pref.getBoolean("notfound_" + filename, false);
      }
    }
    return result;
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // With MERGE_AND_DELETE, a loaded file is folded into the current map instead of replacing
      // it.
      if ("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(
            "com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", false);
          // Example: currentFilename is "main" and "old" is loaded with merge. The map in
          // caches["old"] absorbs the current map, becomes the current map and caches["main"], and
          // the file "old" is deleted, flagged as not found and dropped from caches.
          if (mergeAndDelete) {
            boolean loaded = false;
            // A merge of the current file into itself is skipped, since it would delete the
            // current file.
            if (filename != null && filename.length() > 0 &&
              !filename.equals(currentFilename)) {
              AudioCacheMap loadedCache = getCache(filename);
              if (loadedCache != null) {
                loadedCache.deleteCallback = deleteCallback;
                loadedCache.statusListener = cacheListener;
                // The guard keeps a map from being merged into itself.
                if (loadedCache != cache && cache != null) {
                  loadedCache.merge(cache);
                }
                cache = loadedCache;
                putCache(currentFilename, cache);

                // The file lives in the app's private files directory. Its deletion runs in the
                // background, and the result is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(
                    new FileDeleteTask.DeleteListener() {
                      @Override
                      public void onDeleted(boolean isSuccessful) {
                      }
                    }
                  ).execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0) {
                  if (caches != null)
                    caches.remove(filename);
                }

                loaded = true;
              }
            }
            if (loaded) {
              // Marks the merged map as changed, so the next saveIfChanged writes it under
              // currentFilename.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            // Adopts the loaded map and merges the previous one into it. If no map is registered
            // under the name, selectCache puts in an empty one, and its loadCache call returns at
            // once because loadFilename still holds this name.
            selectCache(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadFilename = "";
          }
          else if (filename.equals(loadFilename)) {
            // Another file's load is over too, so a later load of it is not dropped.
            loadFilename = "";
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        // A cancel is reported only for the load this service is waiting on.
        if (filename != null && filename.equals(loadFilename)) {
          broadcastCancelled(filename);
          loadFilename = "";
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
          "com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", false);
        // For a merge, a missing file is only flagged and nothing is reported. For a normal load,
        // an ERROR is sent. markNotFound ignores a null name.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadFilename)) {
            broadcastError();
            loadFilename = "";
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename =
          intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
          "com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", false);
        // Errors during a merge are dropped without any broadcast.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadFilename)) {
            broadcastError();
            loadFilename = "";
          }
        }
      }
    }
  }
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * A null or empty name is ignored, and a repeat of the load in flight is dropped.
   */
  void loadCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (filename.equals(loadFilename))
        return;
      // A load of the file being saved waits in queuedFilename until the saver replies.
      if (filename.equals(saveFilename)) {
        queuedFilename = filename;
        return;
      }
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
      // Set before the loader starts, so its reply can be matched.
      loadFilename = filename;
      startService(loadIntent);
      // Clears the slot when this call replays a queued load.
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  /**
   * Handles replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for downloads
   * stamped with another cache file. KEY is the download URI.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.KEY");
        if (key != null && key.length() > 0) {
          String toPath = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.PATH");
          boolean autoPlay = intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false);
          // Autoplay happens here without the announce check, because the downloader side held it
          // back for these downloads.
          if (autoPlay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException canceledException) {
                // ignore
              }
            }
          }
          // The count drops here only for a URI still pending. That happens when the DOWNLOADED
          // event skipped its bookkeeping because the current map lacked the URI. Otherwise the
          // URI was already removed, so it is not counted down twice.
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, toPath);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, toPath);
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.KEY");
        if (key != null && key.length() > 0) {
          // CANCELLED and ERROR only count the download down and broadcast nothing.
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
        }
        return;
      }
      if ("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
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
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * The map all AudioCacheApi calls act on. It is package-visible and null after onDestroy.
   */
  AudioCacheMap cache;
  /**
   * Every broadcast here, sent or received, is local to the app's process.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Set by each status change of the current map, by a merge and by a load. It is compared with
   * lastSaveTime in isDirty.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder over this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // broadcastManager must be set before the receivers below are registered.
    super.onCreate();
    ConnectivityUtils.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // On Android O and later, the "audio_cache" channel must exist before the builder's
    // notifications with that id are posted. It uses low importance, hides its content on the lock
    // screen and shows no badge, light or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Starts with a fresh map when there is none or only the EMPTY one.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
    }
    // Status changes then mark the map as changed and are rebroadcast.
    cache.statusListener = cacheListener;
    // Each receiver is registered at most once, and onDestroy unregisters it.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.prirovio.muhammadalarifistories.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // With the saver receiver in place, no save counts as in flight.
        saveFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must be non-null. START_NOT_STICKY means the system does not
    // restart the service with a null intent.
    String action = intent.getAction();
    if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.START")){
      // nothing to do
    }
    else if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.SAVE_CACHE")){
      String filename = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
      // An empty name falls back to currentFilename. If both are empty, saveCache ignores the
      // request.
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      // With ONLY_IF_CHANGED, nothing is saved unless isDirty holds.
      boolean onlyIfDirty = intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfDirty || isDirty()) {
        saveCache(filename);
      }
    }
    else if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.LOAD_CACHE")) {
      // Same fallback as for saving. An empty result is ignored by loadCache.
      String filename = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      loadCache(filename);
    }
    else if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.SET_ITEM")) {
      // nothing to do
    }
    else if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
    }
    else if (action.equals("com.prirovio.muhammadalarifistories.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
      deleteDownload(fromUri);
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent){
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Receivers go first, so late helper replies no longer touch a map that is being torn down.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saveFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // startSaver publishes the map in the static caches before the field is cleared, so the saver
    // can still look it up by name.
    saveIfChanged();
    if (cache != null) {
      // The callbacks are detached because the map can outlive the service in the static caches.
      cache.statusListener = null;
      cache.deleteCallback = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Example: a change at 1000 while a save started at 900. SAVED sets lastSaveTime to 900, and
   * 1000 > 900 keeps this true.
   */
  private boolean isDirty() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves under currentFilename. Nothing happens while currentFilename is "".
   */
  private void saveIfChanged() {
    if (isDirty()) {
      startSaver(currentFilename, cache);
    }
  }
  private NotificationCompat.Builder notificationBuilder;
  /**
   * One builder is shared by every notification, so whatever a caller last set stays in it.
   * startDownload resets the text to "", and the progress bar keeps its last value.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null){
      Context context = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(context,
          "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }
  /**
   * Creates the set on first use. ArraySet ignores a URI that is already in it.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Given to every map this service creates or selects. A deletion done by the map is reported as
   * DELETED or as an ERROR with a localized message.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleted(final String key, final String fullName, final boolean deleted) {
          if (deleted) {
            broadcastDeleted(key, fullName);
          } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
              fullName));
          }
    }
  };

  /**
   * An outside listener. When set, it is told of each change after the broadcast.
   */
  private AudioCacheApi.StatusListener statusListener;
  /**
   * The status listener of the current map. Each change marks the map as changed and is sent as
   * STATUS_CHANGE.
   */
  private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(String uri, CacheItem.CacheState newState) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(uri, newState);
      if (AudioCacheService.this.statusListener != null)
        AudioCacheService.this.statusListener.onStatusChanged(uri, newState);
    }
  };
  /**
   * Switches to the map registered under newFilename. If none is registered, an empty map is put
   * in and a load is started, and the previous map is not merged. If one exists, it takes over the
   * callbacks, and the previous map is merged into it when the flag is true.
   */
  void selectCache(String newFilename, boolean saveIfChanged) {
    AudioCacheMap newCache = getCache(newFilename);
    if (newCache == null) {
      cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
      cache.statusListener = cacheListener;
      putCache(newFilename, cache);
      loadCache(newFilename);
    }
    else {
      newCache.deleteCallback = deleteCallback;
      newCache.statusListener = cacheListener;
      if (saveIfChanged && cache != null && newCache != cache) {
        newCache.merge(cache);
      }
      cache = newCache;
    }
    // Set last. loadCache does not read it, so the order above does not depend on it.
    currentFilename = newFilename;
  }
  public void setCached(String key, boolean isCached) {
    if (cache != null)
      cache.setCached(key, isCached);
  }
  public void setProgress(String key, int progress) {
    if (cache != null)
      cache.setProgress(key, progress);
  }
  public void setProgressWithStatus(String key, int newProgress, CacheItem.CacheState newState) {
    if (cache != null)
      cache.setProgressWithStatus(key, newProgress, newState);
  }
  public void setStatus(String key, CacheItem.CacheState status) {
    if (cache != null)
      cache.setStatus(key, status);
  }
  public CacheItem getItem(String key) {
    if (cache != null)
      return cache.getItem(key);
    else
      return CacheItem.empty();
  }
  public boolean hasItem(String key) {
    if (cache != null)
      return cache.hasItem(key);
    else
      return false;
  }
  public boolean isSaved(String key) {
    if (cache != null)
      return cache.isSaved(key);
    else
      return false;
  }
  /**
   * A null key or an empty pending set gives false.
   */
  final boolean isQueued(String key) {
    return pendingDownloads != null && key != null
      && pendingDownloads.contains(key);
  }
  public String getPath(String key) {
    if (cache != null)
      return cache.getPath(key);
    else
      return "";
  }
  public String getFileName(String key) {
    if (cache != null)
      return cache.getFileName(key);
    else
      return "";
  }
  /**
   * The full path of a file in the cache directory from its name (CacheItem.filename).
   */
  public String getFilePath(String filename) {
    // Example: the directory "/d" and "a.mp3" give "/d/a.mp3". With no map the directory is "",
    // which gives "/a.mp3".
    return getCacheDirectory() + "/" + filename;
  }
  /**
   * Sets where playback of key last stood, in milliseconds.
   */
  public void setPlaybackPosition(String key, int position) {
    if (cache != null)
      cache.setPlaybackPosition(key, position);
  }

  /**
   * Returns false when there is no map, the key is empty, or the item is not saved. Otherwise
   * returns true at once, while the file is deleted in the background.
   */
  public boolean deleteDownload(final String key) {
    if (cache != null) {
      if (key != null && key.length() > 0) {
          if (cache.isSaved(key)) {
            // An empty stored path skips the deletion but still returns true.
            final String name = cache.getPath(key);
            if (name != null && name.length() > 0) {
              File file = new File(name);
              if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(
                  new FileDeleteTask.DeleteListener(){
                    @Override
                    public void onDeleted(boolean isSuccessful) {
                      if (isSuccessful) {
                        // Runs when the background delete finishes. It resets the item to not
                        // cached and READY and then announces the deletion.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, name);
                      } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                          name));
                      }
                    }
                  });
                deleteTask.execute(name);
              } else {
                cache.setCached(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
              }
            }
            return true;
          }
      }
    }
    return false;
  }

  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends an empty FILE, so receivers cannot tell which item failed.
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastErrorMessage(String uri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", fromUri);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", fromUri);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", fromUri);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastStatusChange(String uri, CacheItem.CacheState newState) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum constant name.
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.STATUS", newState.name());
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }
  void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.prirovio.muhammadalarifistories.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", fromUri);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  public boolean downloadAudio(String audioUrl) {
    // Starts a download with no overwrite and no autoplay.
    return startDownload(audioUrl, false, false, null);
  }
  /**
   * Returns true when the URI is already pending, already cached on disk, or the download was
   * started. Returns false when there is no map, the URI is empty, or there is no connection.
   */
  public boolean startDownload(
    final String fromUri, final boolean overwrite,
    final boolean autoPlay, final PendingIntent autoPlayIntent) {
    if (isQueued(fromUri))
      return true;
    // Built before the checks and used only when a download starts. Building it resets the shared
    // builder's text to "".
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        // A saved item whose file still exists is reported as already in cache. If the file is
        // missing, the download goes ahead.
        if (!overwrite && cache.isSaved(fromUri)) {
          String path = cache.getPath(fromUri);
          File file = new File(path);
          if (file.exists()) {
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(fromUri, path);
            return true;
          }
        }
        // When offline, the call returns false without changing the item's status.
        if (ConnectivityUtils.isConnected()) {
          cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
          File cacheDir = new File(cache.getDirectory());
          cacheDir.mkdirs();
          // The new path is stored in the map and read back from it for the intent.
          final String toPath = cache.createPath(fromUri);
          cache.setPath(fromUri, toPath);

          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", fromUri);
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", cache.getPath(fromUri));
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", autoPlay);
          // The stamp that FileDownloaderReceiver compares with currentFilename when the events
          // come back.
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME", currentFilename);
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT", autoPlayIntent);
          }
          downloadIntent.putExtra("com.prirovio.muhammadalarifistories.extra.OVERWRITE", false);

          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          // Lists text/html as an unacceptable MIME type for the downloader.
          unacceptableMimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.prirovio.muhammadalarifistories.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
          // Only a download that starts enters foreground and is counted in activeDownloads; its
          // DOWNLOADED, CANCELLED or ERROR event counts it down.
          showForeground(notification);
          startService(downloadIntent);


          // Added after the service start. startDownload checks this set first, so later calls for
          // the URI return at once.
          addPendingDownload(fromUri);
          return true;
        }
      }
    }
    return false;
  }
  /**
   * startForeground is called for each started download with the same id, which replaces the
   * notification in place. activeDownloads counts these calls.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }
  public String getCacheDirectory() {
    // Returns "" when there is no map.
    return cache != null ? cache.getDirectory() : "";
  }
}
