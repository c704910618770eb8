/*
 * Lays out a title bar above a frame that stacks the web view under a loading overlay. The
 * constructor ends by presenting the web view, which also lays out the title bar from the layer
 * options. Loading is shown and hidden by toggling the overlay, optionally after a delay.
 */
package com.galvirex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvirex.ui.webview.AGWebViewInterface;

/**
 * A layer: a title bar over the web view, with a loading overlay above the web view.
 */
public class TitleBarContainer extends LinearLayout implements TitleBarContainerInterface {
    /**
     * Translucent white, so the page shows faintly through the overlay.
     */
    private static final int LOADING_COLOR = 0xCCFFFFFF;

    private final AGWebViewInterface mWebView;
    private final LayerOptions mLayerOptions;
    private final TitleBar mTitleBar;
    private final FrameLayout mContent;
    private final View mLoadingView;
    private LayersScreenViewInterface mLayersScreenView;

    public TitleBarContainer(Context context, AGWebViewInterface webView, LayerOptions layerOptions) {
        super(context);
        mWebView = webView;
        // This must be set before presentWebView below, which reads the layer options through the
        // title bar.
        mLayerOptions = layerOptions;
        setOrientation(VERTICAL);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleBar = new TitleBar(context, this);
        mContent = new FrameLayout(context);
        mLoadingView = new View(context);
        mLoadingView.setBackgroundColor(LOADING_COLOR);
        // Stays hidden until presentLoading is called.
        mLoadingView.setVisibility(GONE);
        mContent.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(mTitleBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the content all the space under the bar.
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        presentWebView();
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public AGWebViewInterface getWebView() {
        return mWebView;
    }

    @Override
    public void setLayersScreenView(LayersScreenViewInterface layersScreenView) {
        mLayersScreenView = layersScreenView;
    }

    public LayersScreenViewInterface getLayersScreenView() {
        return mLayersScreenView;
    }

    @Override
    public LayerOptions getLayerOptions() {
        return mLayerOptions;
    }

    @Override
    public void presentWebView() {
        View webView = mWebView.asView();
        // A view can have only one parent, so a web view still attached elsewhere is detached
        // first. One that is already in mContent is left in place.
        if (webView.getParent() != mContent) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            // Index 0 keeps the web view under the loading overlay, which the frame draws later.
            mContent.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.setVisibility(VISIBLE);
        mTitleBar.addItemsToLayout();
    }

    @Override
    public void presentLoading() {
        mLoadingView.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        mLoadingView.setVisibility(GONE);
    }

    @Override
    public void hideLoading(int delayMs) {
        // postDelayed runs hideLoading on the UI thread after delayMs milliseconds, so a
        // presentLoading called in the meantime is undone when it fires.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        }, delayMs);
    }

    @Override
    public TitleBar getTitleBar() {
        return mTitleBar;
    }

    @Override
    public String toString() {
        return "Layer " + mWebView;
    }
}
