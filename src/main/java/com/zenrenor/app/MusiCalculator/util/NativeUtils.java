/*
 * Loads the native library BaseNativeLib when the class is initialized, and declares static
 * methods whose bodies are in that library.
 */
package com.zenrenor.app.MusiCalculator.util;

/**
 * 本地方法实现
 *
 */
public class NativeUtils {
  static {
    System.loadLibrary("BaseNativeLib");
  }

  public static native int c8b3();

  public static native long c8ae();

  public static native boolean c8b1(String flag, int value);

  public static native byte[] c8b0(String arg, long value);

  public static native String c8af(String arg, long value);

  public native static boolean c8b2();
}
