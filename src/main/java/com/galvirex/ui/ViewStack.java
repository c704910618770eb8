/*
 * Tracks the application's screens. A build step posted to the main looper first creates the
 * preloaded layers. It then makes either a tab screen with one layers screen per tab or a single
 * layers screen at the start URL, wraps that in a drawer screen when drawers are described, and
 * hands the root view to the activity. Screens report the active screen and layer through the
 * notify methods, and back presses go to the active screen. Preloaded web views survive discards
 * until removal is asked for, and destroy cancels a pending build and destroys every preloaded web
 * view.
 */
package com.galvirex.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.ApplicationDescription;
import com.galvirex.app.EventDelegateResult;
import com.galvirex.app.SteroidsApplicationActivityInterface;
import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.animation.AnimationContext;
import com.galvirex.ui.drawer.DrawerScreenView;
import com.galvirex.ui.webview.AGWebView;
import com.galvirex.ui.webview.AGWebViewInterface;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the application's screens from its description and keeps track of the active screen,
 * the active layer and the preloaded layers.
 */
public class ViewStack implements ViewStackInterface {
    private static final String ID = "id";
    private static final String LOCATION = "location";
    private static final String TITLE = "title";

    private final SteroidsApplicationInterface mSteroidsApplication;
    private final AGContextAwareInterface mContextAware;
    /**
     * Keeps the order of the description and is keyed by preload id, so a repeated id replaces the
     * earlier layer in the map.
     */
    private final Map<String, TitleBarContainerInterface> mPreloads = new LinkedHashMap<String, TitleBarContainerInterface>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mBuild = new Runnable() {
        @Override
        public void run() {
            build();
        }
    };
    private ScreenViewInterface mActiveScreen;
    private TitleBarContainerInterface mActiveContainer;

    /**
     * The screens are built later on the main looper: screens reach the stack through the
     * application, which holds it only once createViewStack returns.
     */
    public ViewStack(SteroidsApplicationInterface steroidsApplication, AGContextAwareInterface contextAware) {
        mSteroidsApplication = steroidsApplication;
        mContextAware = contextAware;
        mHandler.post(mBuild);
    }

    public static int nextUniqueViewResourceId() {
        // View.generateViewId gives ids that do not clash with resource ids; screens use them as
        // both layout id and screen id.
        return View.generateViewId();
    }

    private void build() {
        ApplicationDescription description = mSteroidsApplication.getApplicationDescription();
        if (description.getPreloads() != null) {
            for (Map<String, String> preload : description.getPreloads()) {
                mPreloads.put(preload.get(ID), createLayer(preload.get(LOCATION), preload.get(ID)));
            }
        }

        ScreenViewInterface root;
        TitleBarContainerInterface firstLayer = null;
        // Tabs apply only when the app is not fullscreen; otherwise the tabs are ignored and a
        // single layers screen is used.
        if (description.getTabs() != null && !description.getFullscreen()) {
            TabScreenView tabScreen = new TabScreenView(mContextAware);
            for (Map<String, String> tab : description.getTabs()) {
                LayersScreenView layersScreen = new LayersScreenView(mContextAware);
                TitleBarContainerInterface layer = createLayer(tab.get(LOCATION), null);
                tabScreen.addTab(tab.get(TITLE), layersScreen);
                layersScreen.presentContainer(layer);
                // Keeps the first tab's layer, whose page load hides the splash screen.
                firstLayer = firstLayer == null ? layer : firstLayer;
            }
            // Selecting tab 0 also makes that tab's layers screen the active screen, not the tab
            // screen itself.
            tabScreen.selectTab(0);
            root = tabScreen;
        } else {
            LayersScreenView layersScreen = new LayersScreenView(mContextAware);
            firstLayer = createLayer(description.getStartUrl(), null);
            layersScreen.presentContainer(firstLayer);
            notifyActiveScreen(layersScreen);
            root = layersScreen;
        }

        // The drawer wraps whichever root was built, but the active screen stays the inner layers
        // screen, so back presses never reach the drawer screen.
        if (description.getDrawers() != null) {
            DrawerScreenView drawerScreen = new DrawerScreenView(mContextAware);
            drawerScreen.setMainContent(root);
            drawerScreen.getDrawerOptions().update(new AGJsonObject(new JSONObject(description.getDrawers())));
            drawerScreen.updateWithOptions();
            root = drawerScreen;
        }

        // The current activity must implement SteroidsApplicationActivityInterface, or this cast
        // throws.
        final SteroidsApplicationActivityInterface activity = (SteroidsApplicationActivityInterface) mContextAware.getCurrentActivity();
        activity.setApplicationView(root.asView());
        // The splash screen stays up until the first layer's web view raises its page-loaded
        // event.
        firstLayer.getWebView().on(AGWebView.PAGE_LOADED_EVENT, new EventService.EventHandler() {
            @Override
            public void call(Object context) {
                activity.hideSplashScreen();
            }
        });
    }

    private TitleBarContainerInterface createLayer(String location, String preloadId) {
        // preloadId is null for tab and start-URL layers, and each layer gets fresh default
        // LayerOptions.
        AGWebViewInterface webView = mSteroidsApplication.getAGWebViewFactory().createWebView(location, preloadId);
        return new TitleBarContainer(mContextAware.getCurrentActivity(), webView, new LayerOptions());
    }

    public ScreenViewInterface getActiveScreen() {
        return mActiveScreen;
    }

    public TitleBarContainerInterface getActiveContainer() {
        return mActiveContainer;
    }

    @Override
    public boolean isTransitionInProgress() {
        return AnimationContext.isAnimating();
    }

    /**
     * Back goes to the active screen; other keys bubble.
     */
    @Override
    public EventDelegateResult delegateOnKeyDown(int keyCode, KeyEvent event) {
        // Example: a back press while a tab's layers screen is active returns that screen's
        // answer; with no active screen it bubbles to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mActiveScreen != null) {
            return mActiveScreen.handleBackButton();
        }
        return EventDelegateResult.BUBBLE;
    }

    @Override
    public EventDelegateResult delegateOnKeyUp(int keyCode, KeyEvent event) {
        return EventDelegateResult.BUBBLE;
    }

    @Override
    public void destroy() {
        // Stops a build that is still queued from running after teardown.
        mHandler.removeCallbacks(mBuild);
        for (TitleBarContainerInterface preload : mPreloads.values()) {
            preload.getWebView().destroy();
        }
        mPreloads.clear();
        mActiveScreen = null;
        mActiveContainer = null;
    }

    @Override
    public TabScreenViewInterface getTabScreen(ScreenViewInterface screen) {
        ScreenViewInterface parent = screen.getParentScreen();
        // Only the direct parent is checked: a layers screen added by addTab gets its tab screen,
        // and anything else gets null.
        return parent instanceof TabScreenViewInterface ? (TabScreenViewInterface) parent : null;
    }

    @Override
    public void notifyActiveContainer(TitleBarContainerInterface container) {
        mActiveContainer = container;
    }

    @Override
    public void notifyActiveScreen(ScreenViewInterface screen) {
        mActiveScreen = screen;
    }

    @Override
    public void notifyContainerRemoved(TitleBarContainerInterface container) {
        // Identity check, so removing some other container leaves the active one set.
        if (mActiveContainer == container) {
            mActiveContainer = null;
        }
    }

    @Override
    public void notifyScreenRemoved(ScreenViewInterface screen) {
        if (mActiveScreen == screen) {
            mActiveScreen = null;
        }
    }

    @Override
    public boolean isPreLoaded(TitleBarContainerInterface container) {
        // TitleBarContainer keeps Object.equals, so this matches only the same instance.
        return mPreloads.containsValue(container);
    }

    @Override
    public TitleBarContainerInterface getPreLoaded(String id) {
        return mPreloads.get(id);
    }

    /**
     * A preloaded web view stays unless removePreloads; others are destroyed.
     */
    @Override
    public void discardOrKeepWebView(AGWebViewInterface webView, boolean removePreloads) {
        // Example: a preloaded web view with removePreloads false is returned untouched; with
        // true, its entry is removed and the web view is destroyed. A web view that was never
        // preloaded is destroyed at once.
        for (TitleBarContainerInterface preload : mPreloads.values()) {
            if (preload.getWebView() == webView) {
                if (!removePreloads) {
                    return;
                }
                mPreloads.values().remove(preload);
                // Leaving the loop right after the removal avoids iterating a map that has just
                // been changed.
                break;
            }
        }
        webView.destroy();
    }

    @Override
    public void removeFromParent(View view) {
        // A detached view is left as it is.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
