package com.galvirex.app;

import android.view.View;

/**
 * What the view stack asks of the activity that hosts the application.
 */
public interface SteroidsApplicationActivityInterface {

    void setApplicationView(View applicationView);

    void setLoadingView(View loadingView);

    void hideSplashScreen();

    void showSplashScreen();
}
