/*
 * Exposes the Android camera permission string as a compile-time constant.
 */
package com.renneno.kl;

public final class Manifest {
  public static final class permission {
    public static final String CAMERA="android.permission.CAMERA";
  }
}
