package com.galvirex.app;

import android.app.Activity;
import android.content.Context;

/**
 * Gives screens, web views and Cordova access to the current activity, the application context
 * and the Steroids application.
 */
public interface AGContextAwareInterface {

    Activity getCurrentActivity();

    Context getApplicationContext();

    SteroidsApplicationInterface getSteroidsApplication();
}
