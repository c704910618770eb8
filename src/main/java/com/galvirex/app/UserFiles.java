package com.galvirex.app;

import android.app.Application;

/**
 * The application's user files: its private files folder, the same place that openFileInput reads.
 */
public class UserFiles {
    private final Application mApplication;

    public UserFiles(Application application) {
        mApplication = application;
    }

    public String getFullPath() {
        return mApplication.getFilesDir().getPath();
    }
}
