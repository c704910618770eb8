package com.galvirex.app;

import android.app.Activity;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;

import java.util.concurrent.ExecutorService;

/**
 * What Cordova hands to plugins: the current activity and the Steroids application's thread pool.
 * Registers itself with Config when created.
 */
public class CordovaFacade implements CordovaInterface {
    private final AGContextAwareInterface mContextAware;
    private final SteroidsApplicationInterface mSteroidsApplication;

    public CordovaFacade(AGContextAwareInterface contextAware, SteroidsApplicationInterface steroidsApplication) {
        mContextAware = contextAware;
        mSteroidsApplication = steroidsApplication;
        Config.setCordovaInterface(this);
    }

    @Override
    public Activity getActivity() {
        return mContextAware.getCurrentActivity();
    }

    @Override
    public ExecutorService getThreadPool() {
        return mSteroidsApplication.getThreadPool();
    }
}
