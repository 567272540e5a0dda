package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state of the app. The app hands it its context once (AudioCacheService.onCreate);
 * until then no network counts as connected or available.
 */
public final class ConnectivityUtils {
  private static volatile Context appContext;

  private ConnectivityUtils() {
  }

  /**
   * Keeps the application context of context for the checks below.
   */
  public static void init(Context context) {
    if (null != context) {
      Context applicationContext = context.getApplicationContext();
      appContext = null != applicationContext ? applicationContext : context;
    }
  }

  /**
   * The application context handed to init, or null before that.
   */
  static Context getContext() {
    return appContext;
  }

  /**
   * True when the active network is connected and able to carry data.
   */
  public static boolean isConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    return null != info && info.isConnected();
  }

  /**
   * True when there is an active network that is available, connected or about to be.
   */
  public static boolean isNetworkAvailable() {
    NetworkInfo info = getActiveNetworkInfo();
    return null != info && info.isAvailable();
  }

  private static NetworkInfo getActiveNetworkInfo() {
    Context context = appContext;
    if (null == context)
      return null;
    ConnectivityManager manager =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return null != manager ? manager.getActiveNetworkInfo() : null;
  }
}
