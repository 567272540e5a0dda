package com.prirovio.muhammadalarifistories;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the named files in the background, then tells the listener on the main thread whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteListener {
    void onDeleted(boolean isSuccessful);
  }

  private final DeleteListener listener;

  public FileDeleteTask(DeleteListener listener) {
    this.listener = listener;
  }

  /**
   * A file that is already absent counts as deleted; empty names are skipped.
   */
  @Override
  protected Boolean doInBackground(String... paths) {
    boolean allDeleted = true;
    if (null != paths) {
      for (String path : paths) {
        if (null != path && path.length() > 0) {
          File file = new File(path);
          if (file.exists() && !file.delete())
            allDeleted = false;
        }
      }
    }
    return allDeleted;
  }

  @Override
  protected void onPostExecute(Boolean isSuccessful) {
    if (null != listener)
      listener.onDeleted(null != isSuccessful && isSuccessful);
  }
}
