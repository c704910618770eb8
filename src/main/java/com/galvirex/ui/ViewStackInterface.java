/*
 * Declares what other code asks of the view stack: whether a transition is running, key events to
 * pass on, the tab screen looked up for a screen, notices when a container or screen becomes
 * active or is removed, preloaded containers by id, and the disposal of web views and views.
 */
package com.galvirex.ui;

import android.view.KeyEvent;
import android.view.View;

import com.galvirex.app.EventDelegateResult;
import com.galvirex.ui.webview.AGWebViewInterface;

public interface ViewStackInterface {

    boolean isTransitionInProgress();

    EventDelegateResult delegateOnKeyDown(int keyCode, KeyEvent event);

    EventDelegateResult delegateOnKeyUp(int keyCode, KeyEvent event);

    void destroy();

    TabScreenViewInterface getTabScreen(ScreenViewInterface screen);

    void notifyActiveContainer(TitleBarContainerInterface container);

    void notifyActiveScreen(ScreenViewInterface screen);

    void notifyContainerRemoved(TitleBarContainerInterface container);

    void notifyScreenRemoved(ScreenViewInterface screen);

    boolean isPreLoaded(TitleBarContainerInterface container);

    TitleBarContainerInterface getPreLoaded(String id);

    void discardOrKeepWebView(AGWebViewInterface webView, boolean removePreloads);

    void removeFromParent(View view);
}
