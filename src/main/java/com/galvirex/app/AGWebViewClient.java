/*
 * Wraps a platform WebViewClient that builds responses for localhost URLs from inherited helpers
 * and forwards page-start, page-finish and error callbacks to this object's inherited handlers. A
 * WebView must be given getWebViewClient() before any of this takes effect.
 */
package com.galvirex.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebViewInterface;

/**
 * Joins AGWebViewClientBase to the platform's WebViewClient: localhost requests are answered from
 * the app's files, other URLs are left to the WebView.
 */
public class AGWebViewClient extends AGWebViewClientBase {

    /**
     * Created once per instance; getWebViewClient hands out this same object every time.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Returning null lets the WebView load every non-localhost URL itself.
            if (!isLocalhostRequest(uri)) {
                return null;
            }
            // The content type comes from the URL path and the body stream from the inherited
            // getResource.
            return new WebResourceResponse(getContentType(uri.getPath()), ENCODING, getResource(uri));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Qualified with AGWebViewClient.this because an unqualified call would resolve to
            // this anonymous override and recurse forever.
            AGWebViewClient.this.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AGWebViewClient.this.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AGWebViewClient.this.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    public AGWebViewClient(AGContextAwareInterface ctx, SteroidsApplicationInterface app, CordovaWebViewInterface cordovaWebView) {
        super(ctx, app, cordovaWebView);
    }

    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }
}
