package com.prirovio.muhammadalarifistories;

public final class ObjectUtils {

  private ObjectUtils() {
  }

  /**
   * equals that takes nulls: two nulls are equal, a null and a non-null are not.
   */
  public static boolean areEqual(Object a, Object b) {
    return (a == b) || (null != a && a.equals(b));
  }
}
