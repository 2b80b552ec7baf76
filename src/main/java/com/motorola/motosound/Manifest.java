/*
 * Collects the app's custom permission names as string constants, so code can refer to them
 * without repeating the literal strings.
 */
package com.motorola.motosound;

public final class Manifest {
  public static final class permission {
    public static final String ACCESS_MOTOSOUND = "com.motorola.motosound.permission.ACCESS_MOTOSOUND";
    public static final String READ_MATRIX_SUMMARY = "com.motorola.motosound.permission.READ_MATRIX_SUMMARY";
    public static final String WRITE_MATRIX_SUMMARY = "com.motorola.motosound.permission.WRITE_MATRIX_SUMMARY";
  }
}
