/*
 * The contract that ApplicationActivity uses from its Application: holding and loading the
 * SteroidsApplication, tracking the current activity and supplying the web view factory.
 */
package com.galvirex.android.application;

import android.app.Activity;

import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.webview.AGWebViewFactoryInterface;

public interface AGAndroidApplicationInterface {

    SteroidsApplicationInterface getSteroidsApplication();

    void setSteroidsApplication(SteroidsApplicationInterface steroidsApplication);

    boolean isRunning();

    boolean isLoadedFromAssets();

    void loadSteroidsApplication();

    Activity getCurrentActivity();

    void setCurrentActivity(Activity activity);

    void removeCurrentActivity(Activity activity);

    AGWebViewFactoryInterface getAGWebViewFactory();
    
}
