package com.prirovio.muhammadalarifistories;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. Executed with the asset's AssetFileDescriptor, which the task
 * closes once the tags have been read. (A task cancelled before it started never sees its
 * arguments, since AsyncTask keeps them private; that descriptor is left to the garbage
 * collector.)
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoTaskCallback callback;

  public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
    this.callback = callback;
  }

  /** Returns the asset's tags, or null when the retriever cannot read the asset. */
  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor fd = firstParam(params);
    if (null == fd) {
      return null;
    }
    MediaMetadataRetriever retriever = null;
    try {
      retriever = new MediaMetadataRetriever();
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return readTags(retriever);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return null;
    } finally {
      releaseRetriever(retriever);
      try {
        fd.close();
      } catch (IOException ex) {
        // The descriptor is of no further use either way.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    if (null != callback) {
      callback.onPostExecuteTrackInfo(this, info);
    }
  }
}
