package com.prirovio.muhammadalarifistories;

/**
 * Receives the tags that an AssetTrackInfoTask or a TrackInfoLoadTask read, on the main thread.
 * It is not called when the task was cancelled.
 */
public interface TrackInfoTaskCallback {
  /**
   * @param task the task that finished
   * @param info the tags read, or null when the source could not be read
   */
  void onPostExecuteTrackInfo(TrackInfoTask task, TrackInfo info);
}
