package com.prirovio.muhammadalarifistories;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The cancellable base of the screen's track-info lookups (AssetTrackInfoTask, TrackInfoLoadTask
 * and MetadataTask), so that one field can hold whichever is running and cancel it. It also holds
 * the tag reading that the two MediaMetadataRetriever tasks share.
 *
 * @param <P> the type of the source the task is executed with
 * @param <R> the type of its result
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

  /**
   * Reads the title, album, year and artist tags from a retriever whose data source is set.
   * MediaMetadataRetriever has no comment key, and none of its other keys (composer, writer,
   * genre...) is a description, so the description is left null: the screen then shows the item's
   * own description.
   */
  protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    return new TrackInfo(title, album, year, artist, null, null);
  }

  /**
   * Releases a retriever, ignoring a failure to do so (release() declares IOException on newer
   * platforms and may throw a RuntimeException on older ones).
   */
  protected static void releaseRetriever(MediaMetadataRetriever retriever) {
    if (null != retriever) {
      try {
        retriever.release();
      } catch (Exception ex) {
        // Nothing more can be done with it.
      }
    }
  }

  /** The first of the execute() arguments, or null when there is none. */
  protected static <T> T firstParam(T[] params) {
    return (null != params && params.length > 0) ? params[0] : null;
  }
}
