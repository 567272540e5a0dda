package com.prirovio.muhammadalarifistories;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for an ad service, which is not rebuilt here: it shows no ad. The screen's ad
 * layout is hidden so it takes no room.
 */
public final class AdManager {

  private AdManager() {
  }

  /**
   * Shows no ad: hides the ad layout when there is one.
   */
  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    if (null != adLayout) {
      adLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Nothing to refresh, as no ad is shown.
   */
  public static void onActivityRestarted() {
  }
}
