/*
 * Reports, through one eagerly made shared instance, the version name from the generated
 * BuildConfig and whether the device runs KitKat or later.
 */
package com.galvirex.utils;

import android.os.Build;

import com.calreren.mobile.BuildConfig;

public class BuildProperties {
    private static final BuildProperties sInstance = new BuildProperties();

    public static BuildProperties getInstance() {
        return sInstance;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The system WebView is Chromium from KitKat on.
     */
    public boolean isChromiumRuntime() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
