/*
 * Tests the tab screen that is built from bottom_bars when fullscreen is false. The helpers reach
 * the active layers screen through the view stack, the tab bar as the second child of its parent
 * screen's view, and the root web view's location. push and pop add or remove a layer and then
 * settle, so the assertions see the finished state.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calreren.mobile.AppDriver;
import com.galvirex.ui.LayersScreenView;
import com.galvirex.ui.TabScreenView;
import com.galvirex.ui.TitleBarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Three tabs, each with its own root page.
     */
    private static final String TABS = "\"bottom_bars\":[{\"title\":\"Home\",\"location\":\"home.html\"},"
            + "{\"title\":\"News\",\"location\":\"news.html\"},{\"title\":\"More\",\"location\":\"more.html\"}]";

    private static LayersScreenView active() {
        return (LayersScreenView) AppDriver.viewStack().getActiveScreen();
    }

    private static ViewGroup tabBar() {
        return (ViewGroup) ((ViewGroup) active().getParentScreen().asView()).getChildAt(1);
    }

    private static String rootLocation() {
        return active().getTopContainer().getWebView().getWebViewContext().getString("location");
    }

    /**
     * Selected and unselected tab buttons are told apart only by the color of their ColorDrawable
     * background.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void push(String parameters) {
        // Wraps the parameters under a parameters key, presents the layer, loads its web view and
        // then settles.
        TitleBarContainer layer = AppDriver.layer("layer.html", "{\"parameters\":" + parameters + "}");
        active().presentContainer(layer);
        AppDriver.load(layer.getWebView());
        AppDriver.settle();
    }

    private static void pop() {
        active().popTopContainer();
        AppDriver.settle();
    }

    @Test
    public void firstScreenIsATabScreen() throws Exception {
        // The first tab starts selected: its color differs from the other two, which share one
        // color.
        AppDriver.start("{\"fullscreen\":false," + TABS + "}");
        assertTrue(active().getParentScreen() instanceof TabScreenView);
        assertEquals(3, tabBar().getChildCount());
        assertEquals("News", ((Button) tabBar().getChildAt(1)).getText().toString());
        assertNotEquals(color(tabBar().getChildAt(0)), color(tabBar().getChildAt(1)));
        assertEquals(color(tabBar().getChildAt(1)), color(tabBar().getChildAt(2)));
        assertEquals("home.html", rootLocation());
    }

    @Test
    public void selectingATabShowsItsLayers() throws Exception {
        Activity activity = AppDriver.start("{\"fullscreen\":false," + TABS + "}").get();
        LayersScreenView home = active();
        // Clicking the third tab makes its own layers screen active and places it inside the first
        // child of the tab screen's view. The first tab then takes the unselected color.
        tabBar().getChildAt(2).performClick();
        assertEquals("more.html", rootLocation());
        assertNotEquals(home, active());
        assertSame(active().asView(), ((ViewGroup) ((ViewGroup) home.getParentScreen().asView()).getChildAt(0)).getChildAt(0));
        assertEquals(color(tabBar().getChildAt(1)), color(tabBar().getChildAt(0)));

        // The back key pops only the selected tab's layer; the home tab's stack still holds its
        // single view.
        push("{}");
        assertEquals(2, active().countViews());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        assertEquals(1, active().countViews());
        assertEquals(1, home.countViews());
    }

    @Test
    public void layersHideAndShowTheTabBar() throws Exception {
        AppDriver.start("{\"fullscreen\":false," + TABS + "}");
        // hidesTabBar true hides the bar, a layer without the key keeps the current state, and
        // false shows it again; each pop restores the state of the layer beneath.
        push("{\"hidesTabBar\":true}");
        assertEquals(View.GONE, tabBar().getVisibility());
        push("{}");
        assertEquals(View.GONE, tabBar().getVisibility());
        push("{\"hidesTabBar\":false}");
        assertEquals(View.VISIBLE, tabBar().getVisibility());
        pop();
        assertEquals(View.VISIBLE, tabBar().getVisibility());
        pop();
        assertEquals(View.GONE, tabBar().getVisibility());
    }

    @Test
    public void fullscreenAppsHaveOneLayersScreen() throws Exception {
        // Without fullscreen false there is no tab screen parent, and the root page is the default
        // start URL.
        AppDriver.start("{" + TABS + "}");
        assertNull(active().getParentScreen());
        assertEquals("http://localhost/index.html", rootLocation());
    }
}
