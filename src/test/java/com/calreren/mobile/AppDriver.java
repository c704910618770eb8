package com.calreren.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.galvirex.android.application.AGAndroidApplication;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.LayerOptions;
import com.galvirex.ui.TitleBarContainer;
import com.galvirex.ui.ViewStack;
import com.galvirex.ui.webview.AGWebView;
import com.galvirex.ui.webview.AGWebViewInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does and plays the WebView engine's part in page loads.
 */
public final class AppDriver {

    public static AGAndroidApplication app() {
        return (AGAndroidApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the manifest's launcher activity. Extra application.json keys, if given, are loaded
     * into the application's description before the activity builds its screens.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(String extraApplicationJson) throws Exception {
        if (extraApplicationJson != null) {
            app().loadSteroidsApplication();
            app().getSteroidsApplication().getApplicationDescription().loadApplicationJson(new AGJsonObject(extraApplicationJson));
        }
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<Activity> activityClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(activityClass, launch).setup();
        settle();
        return controller;
    }

    public static ViewStack viewStack() {
        return (ViewStack) app().getSteroidsApplication().getViewStack();
    }

    /**
     * Runs what is due on the main looper, animations included.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Loads the web view's page the way the engine does: page start, the request through the
     * client, page finish.
     */
    public static WebResourceResponse load(AGWebViewInterface webView) {
        WebView view = (WebView) webView.asView();
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(view, url);
        client.onPageFinished(view, url);
        return response;
    }

    /**
     * A layer for the URL, made by the app's web view factory, with the given layer options.
     */
    public static TitleBarContainer layer(String url, String layerOptionsJson) {
        AGWebViewInterface webView = app().getAGWebViewFactory().createWebView(url, null);
        return new TitleBarContainer(app().getCurrentActivity(), webView, new LayerOptions().update(new AGJsonObject(layerOptionsJson)));
    }

    public static List<AGWebView> webViews(View view) {
        List<AGWebView> result = new ArrayList<AGWebView>();
        if (view instanceof AGWebView) {
            result.add((AGWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
