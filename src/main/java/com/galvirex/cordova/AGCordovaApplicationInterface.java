package com.galvirex.cordova;

/**
 * Marks the Android application that hosts Cordova.
 */
public interface AGCordovaApplicationInterface {
}
