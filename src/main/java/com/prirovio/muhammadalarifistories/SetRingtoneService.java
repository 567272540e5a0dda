package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies one playlist item into the public ringtone, notification or alarm folder, registers the
 * copy with the MediaStore and makes it the default sound of that type. Audio303384.setAsSound
 * starts it; the result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  private static final String TAG = "SetRingtoneService";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String path = null;
    if (null != intent) {
      AudioItem item = intent.getParcelableExtra(
          "com.prirovio.muhammadalarifistories.SetRingtoneService.AUDIO_ITEM");
      String folder = intent.getStringExtra(
          "com.prirovio.muhammadalarifistories.SetRingtoneService.AUDIO_FOLDER");
      int ringtoneType = intent.getIntExtra(
          "com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_TYPE", -1);
      if (null != item && null != item.uri && 0 < item.uri.length()) {
        try {
          path = setAsSound(item, folder, ringtoneType);
        } catch (IOException e) {
          Log.w(TAG, "Unable to copy " + item.uri, e);
        } catch (SecurityException e) {
          Log.w(TAG, "Not allowed to set " + item.uri, e);
        } catch (IllegalArgumentException e) {
          // The MediaStore rejects a path it does not accept with this exception.
          Log.w(TAG, "Unable to register " + item.uri, e);
        }
      }
    }
    if (null != path) {
      broadcast("com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_SET", path);
    } else {
      broadcast("com.prirovio.muhammadalarifistories.SetRingtoneService.ERROR", null);
    }
  }

  /**
   * Copies the item into the public folder of its type, registers the copy and makes it the
   * default sound. Returns the copy's path, or null when the item can't be set (a live stream, an
   * unknown type or source, or a MediaStore that returns no row).
   */
  private String setAsSound(AudioItem item, String folder, int ringtoneType) throws IOException {
    String directoryName = getDirectoryName(ringtoneType);
    if (null == directoryName || (null != item.trackType && item.trackType.isLiveStream()) ||
        !(item.isAsset() || isLocalFile(item.uri) || item.isRemote())) {
      return null;
    }
    String fileName = getFileName(item.uri);
    String title = item.title;
    if (null == title || 0 == title.length()) {
      title = fileName;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return setAsSoundInMediaStore(item, folder, ringtoneType, directoryName, fileName, title);
    }
    File directory = Environment.getExternalStoragePublicDirectory(directoryName);
    directory.mkdirs();
    if (!directory.isDirectory()) {
      throw new IOException("Unable to create " + directory);
    }
    File file = new File(directory, fileName);
    // A file that already sits at the destination is used as it is; copying it onto itself would
    // empty it.
    if (!isLocalFile(item.uri) ||
        !new File(getLocalPath(item.uri)).getCanonicalPath().equals(file.getCanonicalPath())) {
      boolean done = false;
      try {
        copy(item, folder, new FileOutputStream(file));
        done = true;
      } finally {
        if (!done) {
          file.delete();
        }
      }
    }
    Uri soundUri = register(file, title, ringtoneType);
    if (null == soundUri) {
      return null;
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    return file.getAbsolutePath();
  }

  /**
   * From Android 10 the MediaStore refuses a row's file path (_data) and places the file in the
   * public folder itself, so the row comes first and the item is written through it; a row whose
   * copy fails is removed. Returns the path the MediaStore chose (the row's uri if it tells none).
   */
  private String setAsSoundInMediaStore(AudioItem item, String folder, int ringtoneType,
                                        String directoryName, String fileName, String title)
      throws IOException {
    ContentValues values = getValues(fileName, title, ringtoneType);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + '/');
    ContentResolver resolver = getContentResolver();
    Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (null == soundUri) {
      return null;
    }
    boolean done = false;
    try {
      OutputStream out = resolver.openOutputStream(soundUri);
      if (null == out) {
        throw new IOException("Unable to write " + soundUri);
      }
      copy(item, folder, out);
      done = true;
    } finally {
      if (!done) {
        resolver.delete(soundUri, null, null);
      }
    }
    String path = soundUri.toString();
    Cursor cursor = resolver.query(soundUri, new String[]{MediaStore.MediaColumns.DATA},
        null, null, null);
    if (null != cursor) {
      if (cursor.moveToFirst() && !cursor.isNull(0)) {
        path = cursor.getString(0);
      }
      cursor.close();
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    return path;
  }

  /** The public directory name for a RingtoneManager type, or null for any other value. */
  private static String getDirectoryName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return null;
    }
  }

  /**
   * The uri's last path segment, with the characters that a file name can't hold replaced by '_'
   * and leading dots dropped (no hidden file, no "..").
   */
  private static String getFileName(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    if (null == name) {
      name = "";
    }
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    while (name.startsWith(".")) {
      name = name.substring(1);
    }
    if (0 == name.length()) {
      name = "sound";
    }
    return name;
  }

  /** True for an absolute file path or a file:// URI. */
  private static boolean isLocalFile(String uri) {
    return uri.startsWith("/") || uri.toLowerCase(Locale.US).startsWith("file:");
  }

  private static String getLocalPath(String uri) {
    if (uri.startsWith("/")) {
      return uri;
    }
    return Uri.parse(uri).getPath();
  }

  /**
   * Writes the item (an asset under the folder, a local file or an http(s) URL) to out, and
   * closes out. Any http status other than 2xx is an IOException.
   */
  private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
    HttpURLConnection connection = null;
    try {
      InputStream in;
      if (item.isAsset()) {
        String assetPath = item.uri;
        if (null != folder && 0 < folder.length()) {
          assetPath = folder + '/' + item.uri;
        }
        in = getAssets().open(assetPath);
      } else if (isLocalFile(item.uri)) {
        in = new FileInputStream(getLocalPath(item.uri));
      } else {
        URLConnection urlConnection = new URL(item.uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
          throw new IOException("Not an http(s) URL: " + item.uri);
        }
        connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
          throw new IOException("HTTP " + responseCode + " for " + item.uri);
        }
        in = connection.getInputStream();
      }
      try {
        byte[] buffer = new byte[8192];
        int count;
        while (-1 != (count = in.read(buffer))) {
          out.write(buffer, 0, count);
        }
      } finally {
        in.close();
      }
    } finally {
      out.close();
      if (null != connection) {
        connection.disconnect();
      }
    }
  }

  /**
   * Adds the file to the MediaStore's audio table as a sound of the given type, after removing an
   * earlier row for the same path. Returns the new row's uri (null if the MediaStore gave none).
   */
  private Uri register(File file, String title, int ringtoneType) {
    String path = file.getAbsolutePath();
    ContentValues values = getValues(file.getName(), title, ringtoneType);
    values.put(MediaStore.MediaColumns.DATA, path);
    ContentResolver resolver = getContentResolver();
    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
  }

  /** The MediaStore columns that mark a file as a sound of the given type. */
  private static ContentValues getValues(String fileName, String title, int ringtoneType) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
    values.put(MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
        RingtoneManager.TYPE_NOTIFICATION == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    return values;
  }

  /** The MIME type of the file name's extension, or "audio/*" when it has none or it is unknown. */
  private static String getMimeType(String fileName) {
    String mimeType = null;
    int dot = fileName.lastIndexOf('.');
    if (0 <= dot && dot < fileName.length() - 1) {
      String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    if (null == mimeType) {
      mimeType = "audio/*";
    }
    return mimeType;
  }

  private void broadcast(String action, String path) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (null != path) {
      intent.putExtra("com.prirovio.muhammadalarifistories.SetRingtoneService.FILE_PATH", path);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
