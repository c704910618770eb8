/*
 * Drives the drawer screen that wraps the active layers screen and holds preloaded web views as
 * its left and right drawers. The @Before hook clears the shared EventService and records each
 * drawer event as event name, edge and drawer id, so tests can compare exact sequences. Drawer
 * motion is played out by settle, which steps the main looper frame by frame while calling
 * computeScroll. Tests then read child counts, widths, lock modes and a private DrawerLayout field
 * to check that the options were applied.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.mobile.AppDriver;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.LayersScreenView;
import com.galvirex.ui.drawer.CustomDrawerLayout;
import com.galvirex.ui.drawer.DrawerScreenView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Two preloads, menu and cart, which the drawers refer to by id.
     */
    private static final String PRELOADS = "\"preloads\":[{\"id\":\"menu\",\"location\":\"menu.html\"},{\"id\":\"cart\",\"location\":\"cart.html\"}]";
    /**
     * Filled by the listeners registered in listen; tests clear it before the step they examine.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void listen() {
        // Clears the singleton first, so listeners left from earlier tests add no entries.
        EventService.getInstance().clear();
        for (final String event : new String[]{"drawerwillshow", "drawerdidshow", "drawerwillclose", "drawerdidclose"}) {
            EventService.getInstance().addEventListener(event, new EventService.EventHandler() {
                @Override
                public void call(Object context) {
                    // The context is expected to be JSON holding drawer.edge and
                    // target.webview.id; a context of any other shape would throw here.
                    AGJsonObject json = (AGJsonObject) context;
                    mEvents.add(event + " " + json.getObject("drawer").getString("edge") + " "
                            + json.getObject("target").getObject("webview").getString("id"));
                }
            });
        }
    }

    /**
     * Starts the app with both preloads and the given drawers JSON, then reaches the drawer screen
     * as the parent of the active screen.
     */
    private static DrawerScreenView start(String drawers) throws Exception {
        AppDriver.start("{" + PRELOADS + ",\"drawers\":" + drawers + "}");
        return (DrawerScreenView) AppDriver.viewStack().getActiveScreen().getParentScreen();
    }

    private static CustomDrawerLayout layout(DrawerScreenView screen) {
        return (CustomDrawerLayout) screen.asView();
    }

    /**
     * Reads a field declared on DrawerLayout itself, such as mScrimColor, by reflection after
     * making it accessible.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = DrawerLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Plays the frames in which the layout would draw, and so scroll, its drawers.
     */
    private static void settle(CustomDrawerLayout layout) {
        // 60 frames of 16 ms, about one second in total, before AppDriver.settle runs.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        AppDriver.settle();
    }

    /**
     * Presses at x 1, y 200 at the left edge and moves to the target point 10 ms later; returns
     * whether the layout intercepted the gesture.
     */
    private static boolean drag(CustomDrawerLayout layout, float toX, float toY) {
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 200, 0));
        return layout.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
    }

    @Test
    public void drawerScreenHoldsThePreloadsAtTheirWidths() throws Exception {
        // Widths come from widthOfDrawerInPixels. The layout holds the content first and then the
        // left and right drawers, each wrapping its preloaded view, whose title bar is hidden.
        DrawerScreenView screen = start("{\"left\":{\"id\":\"menu\",\"widthOfDrawerInPixels\":200},\"right\":{\"id\":\"cart\",\"widthOfDrawerInPixels\":150}}");
        CustomDrawerLayout layout = layout(screen);
        assertEquals(3, layout.getChildCount());
        assertSame(AppDriver.viewStack().getActiveScreen().asView(), ((ViewGroup) layout.getChildAt(0)).getChildAt(0));
        assertSame(AppDriver.viewStack().getPreLoaded("menu").asView(), ((ViewGroup) layout.getChildAt(1)).getChildAt(0));
        assertEquals(200, layout.getChildAt(1).getLayoutParams().width);
        assertEquals(150, layout.getChildAt(2).getLayoutParams().width);
        assertEquals(View.GONE, AppDriver.viewStack().getPreLoaded("menu").getTitleBar().getVisibility());

        // Updating with an unknown right id removes that drawer, leaving two children, and locks
        // the right edge closed. With widthOfLayerInPixels 100, the left drawer becomes 220 wide
        // instead of its own 200.
        screen.getDrawerOptions().update(new AGJsonObject("{\"right\":{\"id\":\"unknown\"},\"options\":{\"widthOfLayerInPixels\":100}}"));
        screen.updateWithOptions();
        assertEquals(2, layout.getChildCount());
        assertEquals(220, layout.getChildAt(1).getLayoutParams().width);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(Gravity.RIGHT));
    }

    @Test
    public void openAndCloseFireEventsOncePerMove() throws Exception {
        DrawerScreenView screen = start("{\"left\":{\"id\":\"menu\"},\"right\":{\"id\":\"cart\"}}");
        CustomDrawerLayout layout = layout(screen);
        // Opening the left drawer fires will-show and then did-show, once each, with edge and
        // drawer id.
        screen.open("left");
        settle(layout);
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        assertEquals(List.of("drawerwillshow left menu", "drawerdidshow left menu"), mEvents);

        mEvents.clear();
        // Edge names match regardless of case. Opening the right drawer closes the open left one,
        // so both a left close and a right show appear.
        screen.open("RIGHT");
        settle(layout);
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        assertTrue(layout.isDrawerOpen(Gravity.RIGHT));
        assertTrue(mEvents.contains("drawerdidclose left menu") && mEvents.contains("drawerdidshow right cart"));

        mEvents.clear();
        screen.close();
        settle(layout);
        assertFalse(layout.isDrawerOpen(Gravity.RIGHT));
        assertEquals(List.of("drawerwillclose right cart", "drawerdidclose right cart"), mEvents);
        // An edge other than left or right throws.
        assertThrows(RuntimeException.class, () -> screen.open("top"));
    }

    @Test
    public void optionsOpenOnLoadLockGesturesAndStyle() throws Exception {
        // showOnAppLoad opens the left drawer at start. With only a close gesture listed, the
        // right drawer is locked closed while the open left one stays unlocked.
        DrawerScreenView screen = start("{\"left\":{\"id\":\"menu\",\"showOnAppLoad\":true},\"right\":{\"id\":\"cart\"},\"options\":"
                + "{\"closeGestures\":[\"TapCenterView\"],\"showsShadow\":true,\"scrimColor\":\"#80FF0000\"}}");
        CustomDrawerLayout layout = layout(screen);
        settle(layout);
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(Gravity.LEFT));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(Gravity.RIGHT));
        // The scrim color string #80FF0000 is parsed into the ARGB int 0x80FF0000.
        assertEquals(0x80FF0000, field(layout, "mScrimColor"));

        screen.close();
        settle(layout);
        // After closing, adding panBezelCenterView as an open gesture unlocks the right edge too,
        // while an unparsable scrim color keeps the previous one.
        screen.getDrawerOptions().update(new AGJsonObject("{\"left\":{\"showOnAppLoad\":false},\"options\":"
                + "{\"openGestures\":[\"panBezelCenterView\"],\"showsShadow\":false,\"scrimColor\":\"notacolor\"}}"));
        screen.updateWithOptions();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(Gravity.RIGHT));
        assertEquals(0x80FF0000, field(layout, "mScrimColor"));
    }

    @Test
    public void steepDragsAreLeftToTheContent() throws Exception {
        // Gesture names match regardless of case.
        DrawerScreenView screen = start("{\"left\":{\"id\":\"menu\"},\"options\":{\"openGestures\":[\"panbezelcenterview\"]}}");
        CustomDrawerLayout layout = layout(screen);
        // From 1,200, a move to 41,260 goes 40 across and 60 down, steeper than a diagonal, so the
        // layout does not intercept. A move to 61,205 goes 60 across and 5 down, and the layout
        // takes it.
        assertFalse(drag(layout, 41, 260));
        assertTrue(drag(layout, 61, 205));

        // Released a third of the way out, the drawer springs back closed.
        layout.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 80, 205, 0));
        // The same point repeated a second later leaves the drawer at rest before the release.
        layout.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 80, 205, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 80, 205, 0));
        settle(layout);
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        // After the aborted drag, opening by call still gives exactly one will-show and one
        // did-show.
        mEvents.clear();
        screen.open("left");
        settle(layout);
        assertEquals(List.of("drawerwillshow left menu", "drawerdidshow left menu"), mEvents);
    }

    @Test
    public void setMainContentSwapsTheActiveScreen() throws Exception {
        // setMainContent detaches the old layers screen, makes the replacement the active screen
        // and sets the drawer screen as its parent.
        DrawerScreenView screen = start("{\"left\":{\"id\":\"menu\"}}");
        LayersScreenView old = (LayersScreenView) screen.getMainContent();
        LayersScreenView replacement = new LayersScreenView(AppDriver.app());
        screen.setMainContent(replacement);
        assertSame(replacement, AppDriver.viewStack().getActiveScreen());
        assertNull(old.asView().getParent());
        assertSame(screen, replacement.getParentScreen());
    }
}
