package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {

  private ActivityTitles() {
  }

  /**
   * The title of the screen at that index of R.array.activity_000_classes, read from the string
   * "<ClassName>_activity_title". An invalid index or a missing string gives the app's label.
   */
  public static String getTitle(Context context, int index) {
    Resources resources = context.getResources();
    String[] classNames = resources.getStringArray(R.array.activity_000_classes);
    if (0 <= index && index < classNames.length && null != classNames[index]) {
      int resId = resources.getIdentifier(classNames[index] + "_activity_title", "string",
          context.getPackageName());
      if (0 != resId) {
        return resources.getString(resId);
      }
    }
    CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
    return null != label ? label.toString() : "";
  }
}
