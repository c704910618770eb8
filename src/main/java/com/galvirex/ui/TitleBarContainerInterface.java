package com.galvirex.ui;

import android.view.View;

import com.galvirex.ui.webview.AGWebViewInterface;

/**
 * A layer: a title bar over a web view, with a loading overlay.
 */
public interface TitleBarContainerInterface {

    View asView();

    AGWebViewInterface getWebView();

    void setLayersScreenView(LayersScreenViewInterface layersScreenView);

    LayerOptions getLayerOptions();

    void presentWebView();

    void presentLoading();

    void hideLoading();

    void hideLoading(int delayMs);

    TitleBar getTitleBar();
}
