/*
 * Application class that installs a RuntimeConfig during onCreate and reports that content loads
 * from assets.
 */
package com.calreren.mobile;

import com.galvirex.android.application.AGAndroidApplication;
import com.galvirex.android.application.RuntimeConfig;

public class MainApplication extends AGAndroidApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the base setup is finished before the runtime
        // configuration is set.
        mRuntimeConfig = new RuntimeConfig(this);
    }

    @Override
    public boolean isLoadedFromAssets() {
        return true;
    }
}
