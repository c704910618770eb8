/*
 * Builds an AGWebView in the current activity, attaches the client made by AGWebViewClient, and
 * starts loading the location, resolving relative locations against the application's base URI.
 */
package com.galvirex.webview;

import android.net.Uri;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.AGWebViewClient;
import com.galvirex.app.SteroidsApplicationInterface;
import com.galvirex.ui.webview.AGWebView;
import com.galvirex.ui.webview.AGWebViewInterface;

public class AGWebViewFactory implements AGWebViewFactoryInterface {
    private final AGContextAwareInterface mContextAware;

    public AGWebViewFactory(AGContextAwareInterface contextAware) {
        mContextAware = contextAware;
    }

    @Override
    public AGWebViewInterface createWebView(String location, String preloadId) {
        SteroidsApplicationInterface steroidsApplication = mContextAware.getSteroidsApplication();
        AGWebView webView = new AGWebView(mContextAware.getCurrentActivity(), mContextAware, location, preloadId);
        // The client is attached before loadUrl(), so the first load already goes through it.
        webView.setWebViewClient(new AGWebViewClient(mContextAware, steroidsApplication, webView).getWebViewClient());

        String url = location;
        if (Uri.parse(location).getScheme() == null) {
            url = steroidsApplication.getApplicationDescription().getBaseUri() + "/" + location.replaceFirst("^/", "");
        }
        webView.loadUrl(url);
        return webView;
    }
}
