/*
 * Contract for the running application: it opens files by path, owns the web view factory, the
 * view stack and the application description, exposes the context-aware object and a thread pool,
 * and is torn down with destroy. initializeWith takes the description and finishInitialization
 * takes the Android application.
 */
package com.galvirex.app;

import android.app.Application;

import com.galvirex.ui.ViewStackInterface;
import com.galvirex.webview.AGWebViewFactoryInterface;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;

public interface SteroidsApplicationInterface {

    InputStream openInputStream(String filePath);

    void destroy();

    void setAGWebViewFactory(AGWebViewFactoryInterface AGWebViewFactory);

    AGWebViewFactoryInterface getAGWebViewFactory();

    ViewStackInterface createViewStack();

    ViewStackInterface getViewStack();

    ApplicationDescription getApplicationDescription();

    void initializeWith(ApplicationDescription appDescription);

    void finishInitialization(Application application);

    AGContextAwareInterface getAGContextAware();

    ExecutorService getThreadPool();
}
