/*
 * An abstract activity that registers with the application, builds a root layout of three stacked
 * layers, loads the SteroidsApplication and passes lifecycle and result events to the
 * EventService. The layers are added in order: application view, loading view, then splash image,
 * so the splash draws on top. onCreate builds the views before loading, then records the intent's
 * URI, sets up Cordova, fires the create event, shows the layout and creates the view stack. Touch
 * and key events are swallowed while a view stack transition runs, and the view stack may also
 * consume key events. onDestroy destroys the SteroidsApplication and unregisters the activity.
 */
package com.galvirex.android.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.CordovaFacade;
import com.galvirex.app.EventDelegateResult;
import com.galvirex.app.SteroidsApplicationActivityInterface;
import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.event.EventService;
import com.galvirex.ui.AGFrameLayout;
import com.galvirex.ui.ViewStackInterface;
import com.galvirex.ui.animation.AnimationContext;
import com.galvirex.utils.Async;

import java.util.HashMap;
import java.util.Map;

/**
 * Main activity of the application. It hosts the application, loading and splash views
 * and forwards its lifecycle events to the EventService.
 */
public abstract class ApplicationActivity extends Activity implements SteroidsApplicationActivityInterface {
    protected static final String TAG = ApplicationActivity.class.getName();
    /**
     * Keys of the event context map sent with ACTIVITY_ON_ACTIVITY_RESULT.
     */
    private static final String RESULT_CODE = "resultCode";
    private static final String REQUEST_CODE = "requestCode";
    private static final String DATA = "data";

    /**
     * Bottom layer; receives the application's view through setApplicationView.
     */
    private FrameLayout mApplicationView;
    private AGFrameLayout mFrameLayout;
    /**
     * Middle layer; holds at most one loading view at a time.
     */
    private FrameLayout mLoadingView;
    /**
     * Top layer. It becomes null once a fade-out completes, and showSplashScreen uses that to
     * decide whether to rebuild it.
     */
    private ImageView mSplashView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so the application has a current activity, which asset lookups during
        // loading depend on.
        getAGAndroidApplication().setCurrentActivity(this);

        createRootView();
        mSplashView = createSplashView();
        addViewsToLayout();

        // Runs before setLaunchUri, which reads the application description from the loaded
        // SteroidsApplication.
        loadSteroidsApplication();

        setLaunchUri(getIntent());

        initCordova();

        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_CREATE, savedInstanceState);
        setContentView(mFrameLayout);

        // The view stack is created only after the content view is set.
        getSteroidsApplication().createViewStack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new URI is recorded only while the application reports running, that is, while some
        // activity is registered.
        if(getAGAndroidApplication().isRunning()) {
            setLaunchUri(intent);
        }
    }

    private void setLaunchUri(Intent intent) {
        // Null when the intent carries no data; it is passed on unchanged.
        Uri launchUri = intent.getData();

        Log.d(TAG, "(setLaunchUri) -> Setting new launch URI: " + launchUri);
        getSteroidsApplication().getApplicationDescription().setLaunchUri(launchUri);
    }

    protected void initCordova() {
        // The cast requires the Application to implement AGContextAwareInterface, which
        // AGAndroidApplication does.
        new CordovaFacade((AGContextAwareInterface) getApplication(), getSteroidsApplication());
    }

    protected void createRootView() {
        mFrameLayout = new AGFrameLayout(this);
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mApplicationView = new FrameLayout(this);
        mLoadingView = new FrameLayout(this);
    }

    @Override
    public void setApplicationView(View applicationView) {
        // Adds without clearing, so repeated calls pile views up in the container.
        mApplicationView.addView(applicationView);
    }

    private void addViewsToLayout() {
        // Clearing first lets showSplashScreen call this again without re-adding children that
        // already have a parent, which Android rejects with an exception.
        mFrameLayout.removeAllViews();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mFrameLayout.addView(mApplicationView, layoutParams);
        mFrameLayout.addView(mLoadingView, layoutParams);
        // Added last, so it is drawn above the other two layers.
        mFrameLayout.addView(mSplashView, layoutParams);
    }

    @Override
    public void setLoadingView(View loadingView) {
        // Clearing first keeps a single loading view; passing null just clears the layer.
        mLoadingView.removeAllViews();

        if (loadingView == null) {
            return;
        }
        mLoadingView.addView(loadingView);
    }

    @Override
    public void hideSplashScreen() {
        // The reference is dropped only when the fade-out resolves. A later showSplashScreen then
        // builds a fresh image and re-adds all layers, which also removes the faded one.
        if (mSplashView != null) {
            Async async = new Async();
            AnimationContext.util.fadeOut(mSplashView, async);
            async.onResolved(new Runnable() {
                @Override
                public void run() {
                    mSplashView = null;
                }
            });
        }
    }

    @Override
    public void showSplashScreen() {
        // Reuses the existing image if the fade-out has not resolved yet; otherwise it rebuilds
        // the image and re-layers.
        if (mSplashView == null) {
            mSplashView = createSplashView();
            addViewsToLayout();
        }
        AnimationContext.util.fadeIn(mSplashView);
    }

    private ImageView createSplashView() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.splashscreen);
        // FIT_XY stretches the image to fill the view, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Loads the Steroids application through
     * {@link com.galvirex.android.application.AGAndroidApplicationInterface#loadSteroidsApplication()}.
     */
    protected void loadSteroidsApplication() {
        getAGAndroidApplication().loadSteroidsApplication();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    
    @Override
    protected void onStart() {
        super.onStart();
        // Has no effect while this activity is still registered, because setCurrentActivity
        // ignores duplicates.
        getAGAndroidApplication().setCurrentActivity(this);
        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Packs the three callback arguments into one map; data may be null.
        Map<String, Object> eventContext = new HashMap<>();
        eventContext.put(REQUEST_CODE, requestCode);
        eventContext.put(RESULT_CODE, resultCode);
        eventContext.put(DATA, data);

        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_ACTIVITY_RESULT, eventContext);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        getAGAndroidApplication().setCurrentActivity(this);
        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_RESUME);
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_PAUSE);
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // The destroy event fires before the SteroidsApplication is torn down.
        EventService.getInstance().fireEvent(EventService.ACTIVITY_ON_DESTROY);

        if (getSteroidsApplication() != null) {
            getSteroidsApplication().destroy();
        }
        // Cleared so that the next onCreate builds a new instance through loadSteroidsApplication.
        getAGAndroidApplication().setSteroidsApplication(null);
        clearCurrentActivityReference();
    }

    private void clearCurrentActivityReference() {
        Log.d(TAG, "Removing this activity from the application as the current activity.");
        getAGAndroidApplication().removeCurrentActivity(this);
    }

    protected AGAndroidApplicationInterface getAGAndroidApplication() {
        // Throws ClassCastException if the app's Application class does not implement the
        // interface.
        return (AGAndroidApplicationInterface) getApplication();
    }


    protected SteroidsApplicationInterface getSteroidsApplication() {
        return getAGAndroidApplication().getSteroidsApplication();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Before loading or after onDestroy there is no view stack, and touches pass through to
        // normal dispatch.
        if (getViewStack() != null) {
            if (getViewStack().isTransitionInProgress()) {
                // Touches are swallowed while a transition is in progress
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private ViewStackInterface getViewStack() {
        if (getSteroidsApplication() != null) {
            return getSteroidsApplication().getViewStack();
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getSteroidsApplication() != null) {
            if (getSteroidsApplication().getViewStack() != null) {
                if (getSteroidsApplication().getViewStack().isTransitionInProgress()) {
                    return true;
                }

                EventDelegateResult result = getSteroidsApplication().getViewStack().delegateOnKeyDown(keyCode, event);
                if (result == EventDelegateResult.NO_BUBBLE) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getSteroidsApplication() != null) {
            if (getSteroidsApplication().getViewStack() != null) {
                if (getSteroidsApplication().getViewStack().isTransitionInProgress()) {
                    return true;
                }

                EventDelegateResult result = getSteroidsApplication().getViewStack().delegateOnKeyUp(keyCode, event);
                if (result == EventDelegateResult.NO_BUBBLE) {
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

}
