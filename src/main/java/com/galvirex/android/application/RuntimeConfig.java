/*
 * Holds a single web view factory, built in the constructor from the context-aware object it is
 * given.
 */
package com.galvirex.android.application;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.webview.AGWebViewFactory;
import com.galvirex.webview.AGWebViewFactoryInterface;

/**
 * The runtime's configuration: which web view factory the application uses.
 */
public class RuntimeConfig implements RuntimeConfigInterface {
    private final AGWebViewFactoryInterface mAGWebViewFactory;

    public RuntimeConfig(AGContextAwareInterface contextAware) {
        mAGWebViewFactory = new AGWebViewFactory(contextAware);
    }

    @Override
    public AGWebViewFactoryInterface getAGWebViewFactory() {
        // Every call returns the same factory instance that the constructor created.
        return mAGWebViewFactory;
    }
}
