/*
 * A screen whose tab bar can be hidden and shown again.
 */
package com.galvirex.ui;

public interface TabScreenViewInterface extends ScreenViewInterface {

    void hideTabBar();

    void showTabBar();
}
