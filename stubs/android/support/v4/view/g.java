/*
 * A small stand-in for an obfuscated support-library class that can't be had (MenuItemCompat
 * under a shrunk name). It sets and clears a menu item's action view through the platform
 * MenuItem, with the app's small progress layout as the refresh spinner.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g {

  private g() {
  }

  /**
   * Stops the refresh spinner: the item shows its icon again.
   */
  public static MenuItem a(MenuItem item) {
    if (null != item) {
      item.setActionView((View) null);
    }
    return item;
  }

  /**
   * Starts the refresh spinner: the item shows an indeterminate progress bar in its place.
   */
  public static MenuItem b(MenuItem item) {
    if (null != item) {
      item.setActionView(com.prirovio.muhammadalarifistories.R.layout.action_progress);
    }
    return item;
  }
}
