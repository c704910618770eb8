package com.galvirex.ui.webview;

import android.view.View;

import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.ScreenViewInterface;

public interface AGWebViewInterface {

    void setScreenView(ScreenViewInterface screenView);

    /**
     * Adds a handler that the web view calls when the event happens; "pageLoadedEvent" when a page
     * finishes, or at once if the page has finished and no new load has started.
     */
    void on(String event, EventService.EventHandlerInterface eventHandler);

    /**
     * @return the web view's uuid, location and preload id if any
     */
    AGJsonObject getWebViewContext();

    View asView();

    void destroy();
}
