package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    if (null == directoryName || (null != item.trackType && item.trackType.isLiveStream())) {
      return null;
    }
    File directory = Environment.getExternalStoragePublicDirectory(directoryName);
    directory.mkdirs();
    if (!directory.isDirectory()) {
      throw new IOException("Unable to create " + directory);
    }
    File file = new File(directory, getFileName(item.uri));
    if (item.isAsset()) {
      String assetPath = item.uri;
      if (null != folder && 0 < folder.length()) {
        assetPath = folder + '/' + item.uri;
      }
      copy(getAssets().open(assetPath), file);
    } else if (isLocalFile(item.uri)) {
      File source = new File(getLocalPath(item.uri));
      // A file that already sits at the destination is used as it is; copying it onto itself
      // would empty it.
      if (!source.getCanonicalPath().equals(file.getCanonicalPath())) {
        copy(new FileInputStream(source), file);
      }
    } else if (item.isRemote()) {
      copyFromUrl(item.uri, file);
    } else {
      return null;
    }
    String title = item.title;
    if (null == title || 0 == title.length()) {
      title = file.getName();
    }
    Uri soundUri = register(file, title, ringtoneType);
    if (null == soundUri) {
      return null;
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    return file.getAbsolutePath();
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

  /** Fetches an http(s) URL into the file; any status other than 2xx is an IOException. */
  private static void copyFromUrl(String address, File to) throws IOException {
    URLConnection urlConnection = new URL(address).openConnection();
    if (!(urlConnection instanceof HttpURLConnection)) {
      throw new IOException("Not an http(s) URL: " + address);
    }
    HttpURLConnection connection = (HttpURLConnection) urlConnection;
    try {
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode >= 300) {
        throw new IOException("HTTP " + responseCode + " for " + address);
      }
      copy(connection.getInputStream(), to);
    } finally {
      connection.disconnect();
    }
  }

  /** Copies the stream into the file and closes the stream; a partial file is deleted. */
  private static void copy(InputStream in, File to) throws IOException {
    boolean done = false;
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while (-1 != (count = in.read(buffer))) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
      done = true;
    } finally {
      in.close();
      if (!done) {
        to.delete();
      }
    }
  }

  /**
   * Adds the file to the MediaStore's audio table as a sound of the given type, after removing an
   * earlier row for the same path. Returns the new row's uri (null if the MediaStore gave none).
   */
  private Uri register(File file, String title, int ringtoneType) {
    String path = file.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
    values.put(MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
        RingtoneManager.TYPE_NOTIFICATION == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM == ringtoneType);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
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
