package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio download cache: one CacheItem per URI, kept in access order. It holds at most
 * capacity entries; the least recently used one is dropped and its file deleted. Every access is
 * synchronized, so the service, its workers and the screen's sync task can share one map.
 */
public class AudioCacheMap {
  public interface DeleteCallback {
    void onDeleted(String key, String fullName, boolean deleted);
  }

  /** A map that keeps nothing; AudioCacheService compares against it by reference. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /** Serializes the reads and writes of map files across the saver, loader and updater. */
  private static final Object FILE_LOCK = new Object();

  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile DeleteCallback deleteCallback;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
    this.capacity = Math.max(0, capacity);
    this.deleteCallback = deleteCallback;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= AudioCacheMap.this.capacity)
          return false;
        deleteDroppedFile(eldest.getKey(), eldest.getValue());
        return true;
      }
    };
  }

  /**
   * Deletes the file of an entry dropped for room, in the background, and reports the result
   * through deleteCallback (read when the delete ends). An entry without a file is just dropped.
   */
  private void deleteDroppedFile(final String key, CacheItem item) {
    final String fullName = item.path;
    if (null == fullName || fullName.length() == 0 || !new File(fullName).exists())
      return;
    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
      @Override
      public void onDeleted(boolean isSuccessful) {
        DeleteCallback callback = deleteCallback;
        if (null != callback)
          callback.onDeleted(key, fullName, isSuccessful);
      }
    }).execute(fullName);
  }

  /**
   * The entry for key, created (state NONE, nothing cached) when absent. Call with items locked.
   */
  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (null == item) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  private void notifyStatus(String key, CacheItem.CacheState state) {
    AudioCacheApi.StatusListener listener = statusListener;
    if (null != listener)
      listener.onStatusChanged(key, state);
  }

  public boolean hasItem(String key) {
    synchronized (items) {
      return null != key && items.containsKey(key);
    }
  }

  /**
   * Sets the state of key, creating the entry when absent. statusListener hears of a change,
   * outside the lock.
   */
  public void setStatus(String key, CacheItem.CacheState state) {
    if (null == key || null == state)
      return;
    boolean changed;
    synchronized (items) {
      CacheItem item = obtain(key);
      changed = item.state != state;
      item.state = state;
    }
    if (changed)
      notifyStatus(key, state);
  }

  /** Sets whether key's file is downloaded and kept, creating the entry when absent. */
  public void setCached(String key, boolean isCached) {
    if (null == key)
      return;
    synchronized (items) {
      obtain(key).cached = isCached;
    }
  }

  public void setProgress(String key, int progress) {
    if (null == key)
      return;
    synchronized (items) {
      obtain(key).progress = progress;
    }
  }

  /** setProgress and setStatus in one step; statusListener hears of a state change. */
  public void setProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
    if (null == state)
      return;
    setProgress(key, progress);
    setStatus(key, state);
  }

  public void setPlaybackPosition(String key, int position) {
    if (null == key)
      return;
    synchronized (items) {
      obtain(key).playbackPosition = position;
    }
  }

  /**
   * A copy of the entry for key, or CacheItem.empty() when there is none.
   */
  public CacheItem getItem(String key) {
    synchronized (items) {
      CacheItem item = null != key ? items.get(key) : null;
      return null != item ? item.copy() : CacheItem.empty();
    }
  }

  /** True when key's file is downloaded and its path is set. */
  public boolean isSaved(String key) {
    synchronized (items) {
      CacheItem item = null != key ? items.get(key) : null;
      return null != item && item.cached && null != item.path && item.path.length() > 0;
    }
  }

  /** The full path of key's file, "" when there is none. */
  public String getPath(String key) {
    synchronized (items) {
      CacheItem item = null != key ? items.get(key) : null;
      return null != item ? item.path : "";
    }
  }

  /** The name of key's file in the cache folder, "" when there is none. */
  public String getFileName(String key) {
    synchronized (items) {
      CacheItem item = null != key ? items.get(key) : null;
      return null != item ? item.filename : "";
    }
  }

  /** The state of key, NONE when there is no entry. */
  public CacheItem.CacheState getState(String key) {
    synchronized (items) {
      CacheItem item = null != key ? items.get(key) : null;
      return null != item ? item.state : CacheItem.CacheState.NONE;
    }
  }

  /** Sets the full path of key's file and, from it, the file name. */
  public void setPath(String key, String path) {
    if (null == key)
      return;
    String fullPath = null != path ? path : "";
    synchronized (items) {
      CacheItem item = obtain(key);
      item.path = fullPath;
      item.filename = fullPath.length() > 0 ? new File(fullPath).getName() : "";
    }
  }

  /**
   * The cache folder, "audio_cache" in the app's external files (its internal files when there is
   * no external storage). "" until the app has handed ConnectivityUtils its context.
   */
  public String getDirectory() {
    Context context = ConnectivityUtils.getContext();
    if (null == context)
      return "";
    File base = context.getExternalFilesDir(null);
    if (null == base)
      base = context.getFilesDir();
    return new File(base, "audio_cache").getAbsolutePath();
  }

  /**
   * A new path in the cache folder for uri, named after its last path segment and keeping its
   * extension: "http://host/a/story 1.mp3" gives ".../story_1.mp3", or "story_1-2.mp3" when that
   * name is taken by a file or by another entry.
   */
  public String createPath(String uri) {
    String segment = null != uri ? Uri.parse(uri).getLastPathSegment() : null;
    if (null == segment)
      segment = "";
    String extension = "";
    int dot = segment.lastIndexOf('.');
    if (dot > 0 && segment.length() - dot <= 6
        && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
      extension = segment.substring(dot);
      segment = segment.substring(0, dot);
    }
    String base = segment.replaceAll("[^A-Za-z0-9._-]", "_");
    if (base.length() > 64)
      base = base.substring(0, 64);
    if (!base.matches(".*[A-Za-z0-9].*"))
      base = "audio";
    String directory = getDirectory();
    synchronized (items) {
      for (int i = 1; ; i++) {
        String name = (1 == i) ? base + extension : base + "-" + i + extension;
        File file = directory.length() > 0 ? new File(directory, name) : new File(name);
        String path = file.getAbsolutePath();
        if (!file.exists() && !isPathTaken(path, uri))
          return path;
      }
    }
  }

  /** True when an entry other than uri's has path. Call with items locked. */
  private boolean isPathTaken(String path, String uri) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (path.equals(entry.getValue().path) && !entry.getKey().equals(uri))
        return true;
    }
    return false;
  }

  /**
   * Adds copies of the other map's entries that this one lacks, or that are cached there and not
   * here. Other entries keep this map's values.
   */
  public void merge(AudioCacheMap other) {
    if (null == other || other == this)
      return;
    List<String> keys = new ArrayList<>();
    List<CacheItem> others = new ArrayList<>();
    synchronized (other.items) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        keys.add(entry.getKey());
        others.add(entry.getValue().copy());
      }
    }
    synchronized (items) {
      for (int i = 0; i < keys.size(); i++) {
        CacheItem mine = items.get(keys.get(i));
        CacheItem theirs = others.get(i);
        if (null == mine || (theirs.cached && !mine.cached))
          items.put(keys.get(i), theirs);
      }
    }
  }

  /**
   * The entries as JSON, least recently used first:
   * {"items": [{"uri", "cached", "filename", "path", "state", "progress", "playbackPosition"}]}.
   */
  JSONObject toJson() throws JSONException {
    JSONArray array = new JSONArray();
    synchronized (items) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        JSONObject json = new JSONObject();
        json.put("uri", entry.getKey());
        json.put("cached", item.cached);
        json.put("filename", item.filename);
        json.put("path", item.path);
        json.put("state", item.state.name());
        json.put("progress", item.progress);
        json.put("playbackPosition", item.playbackPosition);
        array.put(json);
      }
    }
    JSONObject result = new JSONObject();
    result.put("items", array);
    return result;
  }

  /**
   * Adds the entries of JSON written by toJson, in their order. An unknown state reads as NONE.
   */
  void fromJson(JSONObject json) throws JSONException {
    JSONArray array = json.getJSONArray("items");
    List<String> keys = new ArrayList<>();
    List<CacheItem> read = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject entry = array.getJSONObject(i);
      CacheItem item = CacheItem.empty();
      item.cached = entry.optBoolean("cached", false);
      item.filename = entry.optString("filename", "");
      item.path = entry.optString("path", "");
      try {
        item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
      } catch (IllegalArgumentException unknownState) {
        item.state = CacheItem.CacheState.NONE;
      }
      item.progress = entry.optInt("progress", 0);
      item.playbackPosition = entry.optInt("playbackPosition", 0);
      keys.add(entry.getString("uri"));
      read.add(item);
    }
    synchronized (items) {
      for (int i = 0; i < keys.size(); i++)
        items.put(keys.get(i), read.get(i));
    }
  }

  /**
   * Reads the map saved under filename in the app's files. Throws FileNotFoundException when there
   * is no such file, IOException or JSONException when it cannot be read.
   */
  static AudioCacheMap readFile(Context context, String filename, int capacity)
    throws IOException, JSONException {
    String text;
    synchronized (FILE_LOCK) {
      FileInputStream in = context.openFileInput(filename);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
          bytes.write(buffer, 0, count);
        text = bytes.toString("UTF-8");
      } finally {
        in.close();
      }
    }
    AudioCacheMap map = new AudioCacheMap(capacity, null);
    map.fromJson(new JSONObject(text));
    return map;
  }

  /**
   * Writes the map under filename in the app's files: into filename + ".tmp", which then replaces
   * the file, so a failed write leaves the old file whole.
   */
  void writeFile(Context context, String filename) throws IOException, JSONException {
    byte[] bytes = toJson().toString().getBytes("UTF-8");
    synchronized (FILE_LOCK) {
      String tempName = filename + ".tmp";
      FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
      try {
        out.write(bytes);
        out.getFD().sync();
      } finally {
        out.close();
      }
      File temp = context.getFileStreamPath(tempName);
      if (!temp.renameTo(context.getFileStreamPath(filename))) {
        temp.delete();
        throw new IOException("Unable to replace " + filename);
      }
    }
  }
}
