package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.DsSipObject.DsByteString;

/**
 * Converts Integer and Longs to Strings, but with a cache.
 */
public final class DsIntStrCache {

  private static int MAX_SIZE = 16384;
  private static String strArray[] = new String[MAX_SIZE];
  private static byte bytesArray[][] = new byte[MAX_SIZE][];
  private static boolean isOn = true;

  /**
   * Generates a string with the string value of <B>i</B>.
   *
   * @param i The int to convert.
   * @return String representation of <B>i</B>.
   */
  final public static String intToStr(int i) {
    // Only values in [0, MAX_SIZE) are cached, filled on first use. Negatives and larger values
    // build a new String on every call.
    if (isOn && i >= 0 && i < MAX_SIZE) {
      if (strArray[i] == null) strArray[i] = Integer.toString(i, 10);
      return strArray[i];
    }
    return Integer.toString(i, 10);
  }

  /**
   * Generates a string with the string value of <B>i</B>.
   *
   * @param i The long to convert.
   * @return String representation of <B>i</B>.
   */
  final public static String intToStr(long i) {
    // The range check keeps the (int) cast lossless, so a long like 42L shares the cached "42"
    // with the int overload.
    if (isOn && i >= 0 && i < MAX_SIZE) {
      if (strArray[(int) i] == null)
        strArray[(int) i] = Integer.toString((int) i, 10);
      return strArray[(int) i];
    }
    return Long.toString(i, 10);
  }

  /**
   * Generates bytes with the string value of <B>i</B>.
   *
   * @param i The int to convert.
   * @return byte[] representation of <B>i</B>.
   */
  final public static byte[] intToBytes(int i) {
    if (isOn && i >= 0 && i < MAX_SIZE) {
      if (bytesArray[i] == null)
        bytesArray[i] = DsByteString.getBytes(Integer.toString(i, 10));
      // Callers get the cached array itself, shared by every caller, so writing into it changes
      // later results for that value.
      return bytesArray[i];
    }
    return DsByteString.getBytes(Integer.toString(i, 10));
  }

  /**
   * Generates bytes with the string value of <B>i</B>.
   *
   * @param i The long to convert.
   * @return byte[] representation of <B>i</B>.
   */
  final public static byte[] intToBytes(long i) {
    if (isOn && i >= 0 && i < MAX_SIZE) {
      if (bytesArray[(int) i] == null)
        bytesArray[(int) i] =
            DsByteString.getBytes(Integer.toString((int) i, 10));
      return bytesArray[(int) i];
    }
    return DsByteString.getBytes(Long.toString(i, 10));
  }

  /**
   * Turn off caching.
   */
  public static void off() {
    // isOn is cleared first because lookups only index the arrays while it is set.
    isOn = false;
    // A repeated off() returns here, since the arrays are already gone.
    if (strArray == null) return;
    int i;
    for (i = 0; i < strArray.length; i++) {
      strArray[i] = null;
    }
    strArray = null;
    for (i = 0; i < bytesArray.length; i++) {
      bytesArray[i] = null;
    }
    bytesArray = null;
  }

  /**
   * Turn on caching and set the cache size.
   *
   * @param cache_size The new cache size that you want to set.
   */
  public static void on(int cache_size) {
    // The new size applies to both arrays. A negative size makes the allocation in on() throw
    // NegativeArraySizeException.
    MAX_SIZE = cache_size;
    on();
  }

  /**
   * Turns on caching.
   */
  public static void on() {
    // Always allocates fresh arrays, so calling on() while already on discards every cached entry.
    strArray = new String[MAX_SIZE];
    bytesArray = new byte[MAX_SIZE][];
    isOn = true;
  }

}
