package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
  private static final String PLAYER_TYPE = "PLAYER_TYPE";

  private PodcastPreferences() {
  }

  /**
   * The player type stored under "PLAYER_TYPE" in the default shared preferences; STREAM when
   * none is stored or the name is unknown.
   */
  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE, null);
    if (null != name) {
      try {
        return PlayerType.valueOf(name);
      } catch (IllegalArgumentException e) {
        // An unknown name falls back to the default.
      }
    }
    return PlayerType.STREAM;
  }
}
