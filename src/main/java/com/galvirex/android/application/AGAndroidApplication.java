/*
 * An abstract Android Application that owns the one SteroidsApplication instance, keeps a stack of
 * registered activities and widens file lookups. loadSteroidsApplication builds the
 * SteroidsApplication once. It feeds it an ApplicationDescription read from the assets and
 * settings JSON, plus the web view factory from mRuntimeConfig. openFileInput first tries the
 * app's private data folder. It then walks the candidate paths from that description, trying each
 * as an asset and then as a file-system path. The activity stack backs getCurrentActivity,
 * isRunning and asset access, so asset lookups need a registered activity.
 */
package com.galvirex.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.ApplicationDescription;
import com.galvirex.app.SteroidsApplication;
import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.cordova.AGCordovaApplicationInterface;
import com.galvirex.webview.AGWebViewFactoryInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Stack;

/**
 * Android application.
 */
public abstract class AGAndroidApplication extends Application implements AGAndroidApplicationInterface, AGContextAwareInterface, AGCordovaApplicationInterface {
    private static final String TAG = AGAndroidApplication.class.getName();

    /**
     * Null until loadSteroidsApplication creates it. ApplicationActivity.onDestroy sets it back to
     * null, so the next load builds a fresh instance.
     */
    private SteroidsApplicationInterface mSteroidsApplication;
    /**
     * Not assigned in this class, yet getAGWebViewFactory dereferences it, so it has to be set
     * before loadSteroidsApplication runs.
     */
    protected RuntimeConfigInterface mRuntimeConfig;

    /**
     * Activities in registration order, with the top one as current. Each activity appears at most
     * once because setCurrentActivity skips ones already present.
     */
    private Stack<Activity> mActivities = new Stack<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public SteroidsApplicationInterface getSteroidsApplication() {
        return mSteroidsApplication;
    }

    @Override
    public void setSteroidsApplication(SteroidsApplicationInterface steroidsApplication) {
        this.mSteroidsApplication = steroidsApplication;
    }

    @Override
    public boolean isRunning() {
        // True only while at least one activity is registered, so it turns false once the last
        // activity removes itself.
        return getCurrentActivity() != null;
    }

    /**
     * Loads the {@link SteroidsApplication}
     */
    @Override
    public void loadSteroidsApplication() {
        // The guard makes repeat calls do nothing while an instance exists. The description is
        // fully loaded before initializeWith receives it, and the web view factory is set before
        // finishInitialization.
        if (getSteroidsApplication() == null) {
            setSteroidsApplication(new SteroidsApplication(this));

            ApplicationDescription applicationDescription = new ApplicationDescription(this, isLoadedFromAssets());
            applicationDescription.loadApplicationJsonFromAssets();
            applicationDescription.loadGalvirexSettingsJson();
            getSteroidsApplication().initializeWith(applicationDescription);
            getSteroidsApplication().setAGWebViewFactory(getAGWebViewFactory());
            getSteroidsApplication().finishInitialization(this);
        }
    }

    @Override
    public FileInputStream openFileInput(String filePath) throws FileNotFoundException {
        FileInputStream fis = null;

        // First things first: Check if file exists in application's own data folder
        try {
            fis = super.openFileInput(filePath);
        } catch (Exception ex) {
            // Nothing to do here.
        }

        // If we couldn't find the file from the application's own data folder, check from assets!
        if (fis == null) {
            // Needs a loaded SteroidsApplication, since the candidate paths come from its
            // application description.
            fis = loadFileFromAssetsOrSteroidsApp(filePath);
        }

        if (fis == null) {
            // Nothing anywhere, throw a FileNotFoundException.
            throw new FileNotFoundException("Could not find: " + filePath);
        }

        return fis;
    }

    /**
     * Returns the stream for the first candidate that opens, in the order the description lists
     * them. It returns null if none opens or the list is empty.
     */
    private FileInputStream loadFileFromAssetsOrSteroidsApp(String filePath) {
        FileInputStream fis;
        ApplicationDescription applicationDescription = getSteroidsApplication().getApplicationDescription();
        List<String> possibleFilePaths = applicationDescription.getPossibleFilePaths(filePath);
        fis = null;

        for (String possibleFilePath : possibleFilePaths) {
            fis = loadFileInputStream(possibleFilePath);
            if (fis != null) {
                break;
            }
        }
        return fis;
    }

    /**
     * For the same path, an asset wins over a file-system file.
     */
    private FileInputStream loadFileInputStream(String filePath) {
        FileInputStream fis;

        // Check from assets
        fis = tryAssetsOpenFd(filePath);

        // Check from file system
        if (fis == null) {
            fis = tryFileSystem(filePath);
        }
        return fis;
    }

    /**
     * Returns null when the file is missing or cannot be opened, for example when the path names a
     * directory.
     */
    protected FileInputStream tryFileSystem(String filePath) {
        File fileSystemFile = new File(filePath);
        if (fileSystemFile.exists()) {
            try {
                return new FileInputStream(fileSystemFile);
            } catch (FileNotFoundException ex) {
            }
        }
        return null;
    }

    /**
     * Uses the current activity's AssetManager, so a registered activity is required. openFd only
     * opens assets stored uncompressed; any IOException yields null.
     */
    protected FileInputStream tryAssetsOpenFd(String filePath) {
        AssetManager assetManager = getCurrentActivity().getAssets();

        FileInputStream fis = null;
        try {
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filePath);
            fis = assetFileDescriptor.createInputStream();
        } catch (IOException ex) {
            // Do nothing.
        }
        return fis;
    }

    /**
     * Returns the most recently registered activity, or null if there is none.
     */
    @Override
    public Activity getCurrentActivity() {
        Activity currentActivity;
        if (mActivities.isEmpty()) {
            Log.d(TAG, "Stack of mActivities is empty, getCurrentActivity() == null");
            currentActivity = null;
        } else {
            currentActivity = mActivities.peek();
        }
        return currentActivity;
    }

    /**
     * Pushes only activities not yet present. Calling it again from onStart or onResume does not
     * move an already registered activity back to the top.
     */
    @Override
    public void setCurrentActivity(Activity activity) {
        if (!mActivities.contains(activity)) {
            mActivities.push(activity);
        }
    }

    @Override
    public void removeCurrentActivity(Activity activity) {
        // Removes the activity wherever it sits in the stack, not just at the top. An activity
        // that is not present is ignored.
        mActivities.remove(activity);
    }

    @Override
    public Context getApplicationContext() {
        // Returns this application object itself rather than the base context.
        return this;
    }

    @Override
    public AGWebViewFactoryInterface getAGWebViewFactory() {
        return mRuntimeConfig.getAGWebViewFactory();
    }
}
