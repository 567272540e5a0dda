package com.prirovio.muhammadalarifistories;

/**
 * Receives a live stream's server statistics from a MetadataTask, on the main thread. It is not
 * called when the task was cancelled.
 */
public interface IcecastTaskCallback {
  /**
   * @param info the statistics, never null; IcecastMetadata.empty() when they could not be had
   * @param task the task that finished
   */
  void onPostExecuteIcecastInfo(IcecastMetadata info, MetadataTask task);
}
