/*
 * A small stand-in for an obfuscated support-library class that can't be had (ContextCompat
 * under a shrunk name). It hands on to the served android.support.v4.content.ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

  private a_2() {
  }

  public static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
