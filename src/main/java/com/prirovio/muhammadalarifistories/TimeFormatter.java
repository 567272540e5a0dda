package com.prirovio.muhammadalarifistories;

import java.util.Locale;

public final class TimeFormatter {

  private TimeFormatter() {
  }

  /**
   * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative time counts as 0.
   */
  public static String format(int ms) {
    long totalSeconds = Math.max(0, ms) / 1000L;
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds / 60) % 60;
    long seconds = totalSeconds % 60;
    if (0 < hours) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
