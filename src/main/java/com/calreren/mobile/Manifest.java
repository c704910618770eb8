package com.calreren.mobile;

public final class Manifest {
  public static final class permission {
    /**
     * Declared under the app's own package but holds the permission string under the
     * com.galvirex.cordova name.
     */
    public static final String C2D_MESSAGE="com.galvirex.cordova.permission.C2D_MESSAGE";
  }
}
