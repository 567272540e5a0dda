package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's files
 * and broadcasts SAVED, or ERROR when there is no such map or the write fails. Started with
 * startForegroundService, it stays in the foreground while it has work.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    enterForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent)
      return;
    String filename = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.FILENAME");
    String action = "com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.ERROR";
    AudioCacheMap map = AudioCacheService.getCache(filename);
    if (null != map) {
      try {
        map.writeFile(this, filename);
        action = "com.prirovio.muhammadalarifistories.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException | JSONException | IllegalArgumentException e) {
        Log.w("AudioCacheSaver", "Unable to save " + filename, e);
      }
    }
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  /**
   * Shows the "saving" notification and enters the foreground, as a service started with
   * startForegroundService must. Creates the "audio_cache" channel when it is absent (O and up).
   */
  static void enterForeground(Service service) {
    NotificationManager manager =
      (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != manager
        && null == manager.getNotificationChannel("audio_cache")) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        service.getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
      .setContentTitle(service.getString(R.string.status_saving_cache))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
    service.startForeground(R.id.audio_cache_file_notification, notification);
  }
}
