/*
 * Extends the platform WebView so it can serve both as the app's web view and as the host Cordova
 * expects, with its own PluginManager and native-to-JS message queue. Calls to onPageStarted() and
 * onPageFinished() toggle a loaded flag, and a finish fires every handler registered under
 * PAGE_LOADED_EVENT with the view's context object. A random uuid, the location and an optional
 * preload id identify the view in that context and in toString().
 */
package com.galvirex.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.ScreenViewInterface;

import org.apache.cordova.CordovaWebViewInterface;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The platform WebView as the runtime's and Cordova's web view.
 */
public class AGWebView extends WebView implements AGWebViewInterface, CordovaWebViewInterface {
    public static final String PAGE_LOADED_EVENT = "pageLoadedEvent";
    private static final String TAG = AGWebView.class.getName();

    private final AGContextAwareInterface mContextAware;
    private final String mLocation;
    private final String mPreloadId;
    /**
     * Generated once per instance, so the uuid stays the same across page loads.
     */
    private final String mUuid = UUID.randomUUID().toString();
    private final PluginManager mPluginManager;
    private final NativeToJsMessageQueue mNativeToJsMessageQueue = new NativeToJsMessageQueue();
    /**
     * Handlers for each event name are kept in registration order; a handler registered twice is
     * called twice.
     */
    private final Map<String, List<EventService.EventHandlerInterface>> mEventHandlers = new HashMap<String, List<EventService.EventHandlerInterface>>();
    private ScreenViewInterface mScreenView;
    /**
     * False until the first page finishes, and reset at each page start.
     */
    private boolean mPageLoaded;

    public AGWebView(Context context, AGContextAwareInterface contextAware, String location, String preloadId) {
        super(context);
        mContextAware = contextAware;
        mLocation = location;
        mPreloadId = preloadId;
        mPluginManager = new PluginManager(this, context);
        // Page scripts and executeJavascript() both need JavaScript enabled.
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void setScreenView(ScreenViewInterface screenView) {
        mScreenView = screenView;
    }

    @Override
    public void on(String event, EventService.EventHandlerInterface eventHandler) {
        if (!mEventHandlers.containsKey(event)) {
            mEventHandlers.put(event, new ArrayList<EventService.EventHandlerInterface>());
        }
        mEventHandlers.get(event).add(eventHandler);
        // A handler added after the page has finished is called at once and also stays registered,
        // so it runs again on the next page finish.
        if (mPageLoaded && PAGE_LOADED_EVENT.equals(event)) {
            eventHandler.call(getWebViewContext());
        }
    }

    private void fire(String event) {
        List<EventService.EventHandlerInterface> handlers = mEventHandlers.get(event);
        if (handlers != null) {
            // A copy is iterated so a handler may register further handlers while the event fires.
            for (EventService.EventHandlerInterface handler : new ArrayList<EventService.EventHandlerInterface>(handlers)) {
                handler.call(getWebViewContext());
            }
        }
    }

    @Override
    public AGJsonObject getWebViewContext() {
        // A new object is built on each call, so a handler that changes it does not affect later
        // calls.
        AGJsonObject context = new AGJsonObject();
        context.put("uuid", mUuid);
        context.put("location", mLocation);
        if (mPreloadId != null) {
            context.put("id", mPreloadId);
        }
        return context;
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public NativeToJsMessageQueue getNativeToJsMessageQueue() {
        return mNativeToJsMessageQueue;
    }

    @Override
    public PluginManager getPluginManager() {
        return mPluginManager;
    }

    /**
     * "exit" finishes the current activity; other messages are logged.
     */
    @Override
    public void postMessage(String id, Object data) {
        Log.d(TAG, "postMessage " + id + ": " + data);
        // Only "exit" acts: it finishes the current activity if there is one.
        if ("exit".equals(id)) {
            Activity activity = mContextAware.getCurrentActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onPageStarted() {
        // Reset so that a PAGE_LOADED_EVENT handler added during a new load waits for that load to
        // finish.
        mPageLoaded = false;
    }

    @Override
    public void onPageFinished() {
        mPageLoaded = true;
        fire(PAGE_LOADED_EVENT);
    }

    @Override
    public String getWebViewUuid() {
        return mUuid;
    }

    @Override
    public void executeJavascript(String javascript) {
        // The script's result is discarded, because no callback is given.
        evaluateJavascript(javascript, null);
    }

    @Override
    public String toString() {
        // Example: "AGWebView index.html (preload home)" for a preloaded view.
        return "AGWebView " + mLocation + (mPreloadId != null ? " (preload " + mPreloadId + ")" : "");
    }
}
