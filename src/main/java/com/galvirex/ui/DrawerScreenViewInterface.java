/*
 * A screen that holds main content plus drawers opened by side and configured through its
 * DrawerOptions.
 */
package com.galvirex.ui;

public interface DrawerScreenViewInterface extends ScreenViewInterface {

    void setMainContent(ScreenViewInterface mainContent);

    ScreenViewInterface getMainContent();

    void open(String side);

    void close();

    void updateWithOptions();

    DrawerOptions getDrawerOptions();
}
