package com.prirovio.muhammadalarifistories;

import android.app.PendingIntent;

/**
 * What the cache's users call on the audio download cache (AudioCacheService). Entries are keyed
 * by the track's URI.
 */
public interface AudioCacheApi {
  interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState newState);
  }

  boolean hasItem(String key);

  /**
   * A copy of the entry for key, or an empty entry when there is none.
   */
  CacheItem getItem(String key);

  void setStatus(String key, CacheItem.CacheState status);

  void setCached(String key, boolean isCached);

  void setPlaybackPosition(String key, int position);

  /**
   * The full path of a file in the cache folder, from its name (CacheItem.filename).
   */
  String getFilePath(String filename);

  String getCacheDirectory();

  /**
   * Downloads the URL into the cache unless it is already there. Returns true when it is there,
   * queued or started; false when nothing could be started (no map, no URL, offline).
   */
  boolean downloadAudio(String audioUrl);

  /**
   * Like downloadAudio; with autoPlay, autoPlayIntent is sent once the file is downloaded.
   */
  boolean startDownload(
    String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

  /**
   * Deletes the downloaded file of key in the background. Returns false when nothing is saved.
   */
  boolean deleteDownload(String key);
}
