package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one started intent at a time, and reports by local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). The body goes to TO_PATH + ".part",
 * which is renamed to TO_PATH when complete and deleted on failure or cancel. A CANCEL intent
 * stops the matching download at once.
 */
public class FileDownloader extends IntentService {
  /** The latest CANCEL time of each URI: its downloads requested no later are cancelled. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  private volatile String runningUri;
  private volatile long runningTimestamp;
  private volatile HttpURLConnection runningConnection;
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * CANCEL takes effect here, on the main thread, while the worker may be busy with that very
   * download. It is still queued like any intent, so the service stops once its queue is empty.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent && "com.prirovio.muhammadalarifistories.FileDownloader.action.CANCEL".equals(
      intent.getAction())) {
      if (!intent.hasExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP"))
        intent.putExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP",
          System.currentTimeMillis());
      cancel(intent);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent)
      return;
    if ("com.prirovio.muhammadalarifistories.FileDownloader.action.CANCEL".equals(
      intent.getAction())) {
      // Normally applied already in onStartCommand; applying it again changes nothing.
      cancel(intent);
    } else {
      download(intent);
    }
  }

  /**
   * Records the cancel of FROM_URI at TIMESTAMP, and breaks the connection of a running download
   * of that URI requested no later, so that it stops without waiting for the next bytes.
   */
  private void cancel(Intent intent) {
    String fromUri = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
    if (null == fromUri || fromUri.length() == 0)
      return;
    long time = intent.getLongExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP",
      System.currentTimeMillis());
    Long previous = cancelTimes.get(fromUri);
    if (null == previous || previous < time)
      cancelTimes.put(fromUri, time);
    HttpURLConnection connection = runningConnection;
    if (null != connection && fromUri.equals(runningUri) && isCancelled(fromUri, runningTimestamp))
      connection.disconnect();
  }

  private boolean isCancelled(String fromUri, long timestamp) {
    Long cancelTime = cancelTimes.get(fromUri);
    return null != cancelTime && cancelTime >= timestamp;
  }

  private void download(Intent request) {
    String fromUri = request.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI");
    String toPath = request.getStringExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH");
    long timestamp = request.getLongExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP", 0);
    if (null == fromUri || fromUri.length() == 0 || null == toPath || toPath.length() == 0) {
      broadcastError(request, "No URI or no target path to download");
      return;
    }
    if (isCancelled(fromUri, timestamp)) {
      broadcastCancelled(request);
      return;
    }
    File target = new File(toPath);
    // Without OVERWRITE a file already at the target is taken as the download.
    if (!request.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.OVERWRITE", false)
        && target.exists()) {
      broadcastDownloaded(request, toPath);
      return;
    }
    File parent = target.getParentFile();
    if (null != parent && !parent.isDirectory())
      parent.mkdirs();
    File partial = new File(toPath + ".part");
    broadcastDownloading(request, toPath);

    String error = null;
    HttpURLConnection connection = null;
    runningUri = fromUri;
    runningTimestamp = timestamp;
    try {
      URLConnection urlConnection = new URL(fromUri).openConnection();
      if (!(urlConnection instanceof HttpURLConnection))
        throw new IOException("Not an HTTP URL: " + fromUri);
      connection = (HttpURLConnection) urlConnection;
      runningConnection = connection;
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setInstanceFollowRedirects(true);
      String accept =
        request.getStringExtra("com.prirovio.muhammadalarifistories.extra.ACCEPT_HEADER");
      if (null != accept && accept.length() > 0)
        connection.setRequestProperty("Accept", accept);
      if (!isCancelled(fromUri, timestamp)) {
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
          error = "HTTP " + code + " for " + fromUri;
        } else {
          error = checkContentType(connection.getContentType(), request.getStringArrayListExtra(
            "com.prirovio.muhammadalarifistories.extra.UNACCEPTABLE_MIME_TYPES"));
          if (null == error)
            copy(connection, partial, request, toPath, fromUri, timestamp);
        }
      }
    } catch (IOException | RuntimeException e) {
      // A CANCEL that breaks the connection while the headers are read surfaces as a
      // RuntimeException from HttpURLConnection; it must end as CANCELLED, not kill the worker.
      error = null != e.getMessage() ? e.getMessage() : e.toString();
    } finally {
      runningConnection = null;
      runningUri = null;
      if (null != connection)
        connection.disconnect();
    }
    if (isCancelled(fromUri, timestamp)) {
      partial.delete();
      broadcastCancelled(request);
      return;
    }
    if (null == error) {
      if (target.exists())
        target.delete();
      if (!partial.renameTo(target))
        error = "Unable to move the download to " + toPath;
    }
    if (null != error) {
      partial.delete();
      broadcastError(request, error);
      return;
    }
    broadcastDownloaded(request, toPath);
  }

  /**
   * The error text when contentType starts with one of the unacceptable types (so "text/html"
   * refuses "text/html; charset=utf-8"), else null.
   */
  private static String checkContentType(String contentType, ArrayList<String> unacceptable) {
    if (null == contentType || null == unacceptable)
      return null;
    String type = contentType.trim().toLowerCase(Locale.US);
    for (String refused : unacceptable) {
      if (null != refused && refused.trim().length() > 0
          && type.startsWith(refused.trim().toLowerCase(Locale.US)))
        return "Unacceptable content type " + contentType;
    }
    return null;
  }

  /**
   * Copies the response body into partial, broadcasting PROGRESS at most twice a second. Returns
   * early when the download is cancelled; throws when the body ends short of its Content-Length.
   */
  private void copy(HttpURLConnection connection, File partial, Intent request, String toPath,
                    String fromUri, long timestamp) throws IOException {
    long total = Math.max(0, connection.getContentLength());
    long done = 0;
    long lastProgress = 0;
    boolean first = true;
    InputStream in = connection.getInputStream();
    try {
      OutputStream out = new FileOutputStream(partial);
      try {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (isCancelled(fromUri, timestamp))
            return;
          out.write(buffer, 0, count);
          done += count;
          long now = System.nanoTime();
          if (first || now - lastProgress >= 500000000L) {
            first = false;
            lastProgress = now;
            broadcastProgress(request, toPath, done, total);
          }
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    if (total > 0 && done < total)
      throw new IOException("Download ended after " + done + " of " + total + " bytes");
  }

  /**
   * A broadcast of action that echoes the request's FROM_URI and AUDIO_CACHE_FILENAME.
   */
  private Intent reply(Intent request, String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI",
      request.getStringExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI"));
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME",
      request.getStringExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME"));
    return intent;
  }

  private void broadcastDownloading(Intent request, String toPath) {
    Intent intent = reply(request,
      "com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADING");
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastProgress(Intent request, String toPath, long progress, long total) {
    Intent intent = reply(request,
      "com.prirovio.muhammadalarifistories.FileDownloader.broadcast.PROGRESS");
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.PROGRESS_BYTES", progress);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TOTAL_BYTES", total);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloaded(Intent request, String toPath) {
    Intent intent = reply(request,
      "com.prirovio.muhammadalarifistories.FileDownloader.broadcast.DOWNLOADED");
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.TO_PATH", toPath);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY",
      request.getBooleanExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false));
    PendingIntent autoPlayIntent =
      request.getParcelableExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT");
    if (null != autoPlayIntent)
      intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT", autoPlayIntent);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(Intent request) {
    broadcastManager.sendBroadcast(reply(request,
      "com.prirovio.muhammadalarifistories.FileDownloader.broadcast.CANCELLED"));
  }

  private void broadcastError(Intent request, String message) {
    Intent intent = reply(request,
      "com.prirovio.muhammadalarifistories.FileDownloader.broadcast.ERROR");
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
  }
}
