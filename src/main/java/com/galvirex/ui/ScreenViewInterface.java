/*
 * Contract that every screen meets: a root view, a link to a parent screen, back-key handling and
 * a string id.
 */
package com.galvirex.ui;

import android.view.View;

import com.galvirex.app.EventDelegateResult;

public interface ScreenViewInterface {

    View asView();

    void setParentScreen(ScreenViewInterface parentScreen);

    ScreenViewInterface getParentScreen();

    EventDelegateResult handleBackButton();

    String getScreenId();
}
