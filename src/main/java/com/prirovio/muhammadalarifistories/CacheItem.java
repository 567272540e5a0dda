package com.prirovio.muhammadalarifistories;

/**
 * One entry of the audio download cache. AudioCacheMap keeps it under its URI.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /** True once the download has finished and its file is kept at path. */
  public boolean cached;
  /** The file's name in the cache folder, "" when there is none. */
  public String filename = "";
  /** The file's full path, "" when there is none. */
  public String path = "";
  public CacheState state = CacheState.NONE;
  public int progress;
  /** Where playback of this track last stood, in milliseconds. */
  public int playbackPosition;

  /**
   * A new entry with nothing cached: state NONE, no file. Each call gives a new instance.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * A copy that the caller can read while the map goes on changing.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.cached = cached;
    item.filename = filename;
    item.path = path;
    item.state = state;
    item.progress = progress;
    item.playbackPosition = playbackPosition;
    return item;
  }
}
