package com.prirovio.muhammadalarifistories;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file. Executed with the file's URL; MediaMetadataRetriever fetches
 * what it needs of the file itself.
 */
public class TrackInfoLoadTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoTaskCallback callback;

  public TrackInfoLoadTask(TrackInfoTaskCallback callback) {
    this.callback = callback;
  }

  /** Returns the file's tags, or null when there is no URL or the retriever cannot read it. */
  @Override
  protected TrackInfo doInBackground(String... params) {
    String url = firstParam(params);
    if ((null == url) || (0 == url.length())) {
      return null;
    }
    MediaMetadataRetriever retriever = null;
    try {
      retriever = new MediaMetadataRetriever();
      retriever.setDataSource(url, new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return null;
    } finally {
      releaseRetriever(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    if (null != callback) {
      callback.onPostExecuteTrackInfo(this, info);
    }
  }
}
