package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, writes that file and broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT; ERROR with KEY on failure. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.enterForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The map is the one registered under the file name when there is one, else the one read from
   * the file, else a new one.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent)
      return;
    if (!"com.prirovio.muhammadalarifistories.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
      intent.getAction()))
      return;
    String filename =
      intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.KEY");
    String path = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.PATH");
    boolean saved = false;
    if (null != filename && filename.length() > 0 && null != key && key.length() > 0
        && null != path && path.length() > 0) {
      try {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (null == map) {
          try {
            map = AudioCacheMap.readFile(this, filename, AudioCacheService.getDefaultCapacity());
          } catch (FileNotFoundException e) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
          }
        }
        map.setCached(key, true);
        map.setPath(key, path);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.writeFile(this, filename);
        saved = true;
      } catch (IOException | JSONException | IllegalArgumentException e) {
        Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
      }
    }
    Intent reply;
    if (saved) {
      reply = new Intent("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.SAVED");
      reply.putExtra("com.prirovio.muhammadalarifistories.extra.PATH", path);
      reply.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY",
        intent.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false));
      PendingIntent autoPlayIntent =
        intent.getParcelableExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT");
      if (null != autoPlayIntent)
        reply.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT", autoPlayIntent);
    } else {
      reply = new Intent("com.prirovio.muhammadalarifistories.AudioCacheUpdater.broadcast.ERROR");
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.prirovio.muhammadalarifistories.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
