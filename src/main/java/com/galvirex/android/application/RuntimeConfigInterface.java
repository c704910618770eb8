/*
 * Contract for supplying the application's web view factory.
 */
package com.galvirex.android.application;

import com.galvirex.webview.AGWebViewFactoryInterface;

public interface RuntimeConfigInterface {

    AGWebViewFactoryInterface getAGWebViewFactory();
}
