package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and style references from the current theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The two colours of a style: its android:colorForeground and android:colorBackground.
   */
  public static final class ThemeColors {
    public final int foreground;
    public final int background;

    public ThemeColors(int foreground, int background) {
      this.foreground = foreground;
      this.background = background;
    }
  }

  /**
   * The colour the theme gives the attribute, or -1 when the theme has none.
   */
  public static int getAttributeColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    try {
      return a.getColor(0, -1);
    } finally {
      a.recycle();
    }
  }

  /**
   * The resource (e.g. a style) the theme's attribute points at, or 0 when none.
   */
  public static int getAttributeResourceId(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    try {
      return a.getResourceId(0, 0);
    } finally {
      a.recycle();
    }
  }

  /**
   * The foreground and background colours of a style. A colour the style lacks comes from the
   * context's theme.
   */
  public static ThemeColors obtainThemeColors(Context context, int styleResId) {
    int foreground = getAttributeColor(context, android.R.attr.colorForeground);
    int background = getAttributeColor(context, android.R.attr.colorBackground);
    // obtainStyledAttributes needs the attributes in ascending order: colorForeground comes first.
    TypedArray a = context.obtainStyledAttributes(styleResId,
        new int[]{android.R.attr.colorForeground, android.R.attr.colorBackground});
    try {
      foreground = a.getColor(0, foreground);
      background = a.getColor(1, background);
    } finally {
      a.recycle();
    }
    return new ThemeColors(foreground, background);
  }

  public static int getForegroundColor(ThemeColors colors) {
    return colors.foreground;
  }

  /**
   * The colour blended halfway toward the style's background, keeping its alpha, so an "off"
   * control drawn with it stands apart from an "on" one drawn with the colour itself.
   */
  public static int getMutedColor(ThemeColors colors, int color) {
    int background = colors.background;
    int red = (Color.red(color) + Color.red(background)) / 2;
    int green = (Color.green(color) + Color.green(background)) / 2;
    int blue = (Color.blue(color) + Color.blue(background)) / 2;
    return Color.argb(Color.alpha(color), red, green, blue);
  }
}
