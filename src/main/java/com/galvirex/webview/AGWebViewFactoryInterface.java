package com.galvirex.webview;

import com.galvirex.ui.webview.AGWebViewInterface;

public interface AGWebViewFactoryInterface {

    /**
     * Creates a web view that starts loading the location; relative locations are taken against
     * the application's base URI.
     *
     * @param preloadId the id of a preloaded web view, or null
     */
    AGWebViewInterface createWebView(String location, String preloadId);
}
