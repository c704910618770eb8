/*
 * Holds the application-wide state and opens application files for callers. The description is
 * supplied through initializeWith and must be set before finishInitialization or openInputStream,
 * which both dereference it. The view stack is created lazily by createViewStack, and destroy
 * assumes it exists. openInputStream searches the packaged assets first and falls back to the
 * application's private files; destroy clears the held references and Cordova's static
 * configuration.
 */
package com.galvirex.app;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import com.galvirex.api.CallContext;
import com.galvirex.ui.ViewStack;
import com.galvirex.ui.ViewStackInterface;
import com.galvirex.utils.AssetCopier;
import com.galvirex.webview.AGWebViewFactoryInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;

/**
 * Holds the application description, the view stack, the web view factory and a thread pool
 * for easy access to the application level parameters, like app.json parameters.
 */
public class SteroidsApplication implements SteroidsApplicationInterface {
    private final String TAG = SteroidsApplication.class.getName();

    private AGWebViewFactoryInterface mAGWebViewFactory;
    private ApplicationDescription mApplicationDescription;
    private ViewStackInterface mViewStack;
    private ExecutorService mThreadPool;
    private AGContextAwareInterface mAGContextAware;

    public SteroidsApplication(AGContextAwareInterface agContextAware) {
        Log.d(TAG, "SteroidsApplication created");
        // A cached pool starts threads on demand and reuses idle ones; getThreadPool returns null
        // once destroy has run.
        mThreadPool = Executors.newCachedThreadPool();
        mAGContextAware = agContextAware;
    }

    @Override
    public InputStream openInputStream(String filePath) {
        InputStream inputStream = null;
        // Assets are read through the current activity, so one must be attached when this runs.
        AssetManager assetManager = getAGContextAware().getCurrentActivity().getAssets();

        // The candidates come from getPossibleFilePaths, which throws on a null or blank path and
        // strips one leading slash; "/index.html" yields "steroids/build/index.html" first, then
        // the full application path plus "/index.html".
        List<String> filepaths = getApplicationDescription().getPossibleFilePaths(filePath);

        for (String path : filepaths) {
            try {
                // A missing candidate raises IOException, which is swallowed so the next path is
                // tried; the first path that opens wins.
                inputStream = assetManager.open(path);
                if(inputStream != null) {
                    break;
                }
            } catch (IOException e) {
            }
        }

        // fall back to the application's internal files
        if(inputStream == null) {
            try {
                // The untouched filePath is passed here; if this also fails, the method returns
                // null, so callers must check for it.
                inputStream = getAGContextAware().getApplicationContext().openFileInput(filePath);
            } catch (FileNotFoundException e) {
            }
        }

        return inputStream;
    }


    @Override
    public void destroy() {
        // createViewStack must have been called before, because the view stack is dereferenced
        // without a null check.
        mViewStack.destroy();
        CallContext.RESPONSE_THREAD.clear();

        Log.d(TAG, "destroy() -> setting mViewStack, mAGWebViewFactory, mApplicationDescription and mThreadPool to null");
        mViewStack = null;
        mAGWebViewFactory = null;
        mApplicationDescription = null;
        mThreadPool = null;

        Config.reset();
    }

    @Override
    public void setAGWebViewFactory(AGWebViewFactoryInterface AGWebViewFactory) {
        this.mAGWebViewFactory = AGWebViewFactory;
    }

    @Override
    public ViewStackInterface createViewStack() {
        // Created only once; later calls return the same instance until destroy nulls it.
        if(null == mViewStack) {
            mViewStack = new ViewStack(this,this.mAGContextAware);
        }

        return mViewStack;
    }

    @Override
    public ViewStackInterface getViewStack() {
        return this.mViewStack;
    }


    @Override
    public ApplicationDescription getApplicationDescription() {
        return mApplicationDescription;
    }

    @Override
    public void initializeWith(ApplicationDescription appDescription) {
        this.mApplicationDescription = appDescription;
    }

    @Override
    public void finishInitialization(Application application) {
        // The copy runs only when app.json parsing stored a non-null asset list.
        if (this.mApplicationDescription.shouldCopyToUserFiles()) {
            this.copyToUserFiles(application);
        }
    }

    /**
     * Copies the listed asset files from assets to the internal storage files directory.
     */
    private void copyToUserFiles(Application application) {
        AssetCopier assetCopier = new AssetCopier(application.getAssets());
        UserFiles userFiles = new UserFiles(application);
        try {
            // Assets are copied into the UserFiles full path; an IOException is rethrown
            // unchecked, so initialization fails.
            assetCopier.copyFromAssets(this.mApplicationDescription.getCopyToUserFiles(), userFiles.getFullPath(), false);
        } catch (IOException e) {
            throw new RuntimeException("TODO: Catch exception ", e);
        }
    }

    @Override
    public AGContextAwareInterface getAGContextAware() {
        return mAGContextAware;
    }

    @Override
    public ExecutorService getThreadPool() {
        return this.mThreadPool;
    }

    public AGWebViewFactoryInterface getAGWebViewFactory() {
        return mAGWebViewFactory;
    }
}
