package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files, registers it with
 * AudioCacheService.putCache and then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent)
      return;
    String filename = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
    boolean mergeAndDelete = intent.getBooleanExtra(
      "com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", false);
    String action = "com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.ERROR";
    if (null != filename && filename.length() > 0) {
      try {
        AudioCacheMap map = AudioCacheMap.readFile(
          this, filename, AudioCacheService.getDefaultCapacity());
        // Registered before LOADED goes out: the service's receiver looks the map up by name.
        AudioCacheService.putCache(filename, map);
        action = "com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.LOADED";
      } catch (FileNotFoundException e) {
        action = "com.prirovio.muhammadalarifistories.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      } catch (IOException | JSONException | IllegalArgumentException e) {
        Log.w("AudioCacheLoader", "Unable to load " + filename, e);
      }
    }
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
    reply.putExtra("com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
