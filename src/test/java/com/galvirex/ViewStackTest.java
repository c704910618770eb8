/*
 * Tests the view stack of layers: pushing and popping web view containers with each animation, the
 * layer change events, the splash and loading views, input blocking during transitions, preloads
 * and activity lifecycle events. The @Before hook clears EventService and logs each listed event,
 * adding source>target page names when the context is JSON, so each test can compare exact event
 * sequences. The push helper presents a layer, settles, loads its web view and settles again. This
 * matches the order the tests assert: layerwillchange fires on present, while layerdidchange comes
 * only once the page has loaded.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calreren.mobile.AppDriver;
import com.galvirex.app.SteroidsApplicationActivityInterface;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.LayersScreenView;
import com.galvirex.ui.TitleBarContainer;
import com.galvirex.ui.TitleBarContainerInterface;
import com.galvirex.ui.ViewStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewStackTest {
    /**
     * Event log that listen fills in firing order.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void listen() {
        EventService.getInstance().clear();
        for (final String event : new String[]{"layerwillchange", "layerdidchange", "ActivityOnCreate", "ActivityOnStart",
                "ActivityOnResume", "ActivityOnPause", "ActivityOnDestroy", "ActivityOnActivityResult"}) {
            EventService.getInstance().addEventListener(event, new EventService.EventHandler() {
                @Override
                public void call(Object context) {
                    // Lifecycle events carry no JSON context, so they are logged by name only.
                    mEvents.add(event + (context instanceof AGJsonObject ? " " + describe((AGJsonObject) context) : ""));
                }
            });
        }
    }

    /**
     * Renders a change as source>target, for example index.html>next.html.
     */
    private static String describe(AGJsonObject context) {
        return location(context.getObject("source")) + ">" + location(context.getObject("target"));
    }

    private static String location(AGJsonObject side) {
        // Strips everything up to the last slash, so a URL is shown by its file name; a missing
        // side prints a dash.
        return side == null ? "-" : side.getObject("webview").getString("location").replaceAll(".*/", "");
    }

    private static LayersScreenView root() {
        return (LayersScreenView) AppDriver.viewStack().getActiveScreen();
    }

    /**
     * The first child of the activity's content; the tests treat its second child as the loading
     * container and its third as the splash view.
     */
    private static ViewGroup frame(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TitleBarContainer push(String url, String parameters) {
        TitleBarContainer layer = AppDriver.layer(url, "{\"parameters\":" + parameters + "}");
        root().presentContainer(layer);
        AppDriver.settle();
        AppDriver.load(layer.getWebView());
        AppDriver.settle();
        return layer;
    }

    /**
     * Sends both a down and an up event, as in a full press of the back key.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstScreenAndSplash() throws Exception {
        Activity activity = AppDriver.start(null).get();
        TitleBarContainerInterface first = root().getTopContainer();
        // Without application JSON, the first layer opens the default start page and shows no back
        // button.
        assertEquals("http://localhost/index.html", first.getWebView().getWebViewContext().getString("location"));
        assertEquals(View.GONE, first.getTitleBar().getBackButton().getVisibility());
        // The splash stays visible until the first web view has loaded.
        assertEquals(View.VISIBLE, frame(activity).getChildAt(2).getVisibility());

        AppDriver.load(first.getWebView());
        AppDriver.settle();
        assertEquals(View.GONE, frame(activity).getChildAt(2).getVisibility());

        ((SteroidsApplicationActivityInterface) activity).showSplashScreen();
        // Shown on demand, the splash is an ImageView.
        assertTrue(frame(activity).getChildAt(2) instanceof ImageView);
        assertEquals(View.VISIBLE, frame(activity).getChildAt(2).getVisibility());
        ((SteroidsApplicationActivityInterface) activity).hideSplashScreen();
        ((SteroidsApplicationActivityInterface) activity).showSplashScreen();
        // A hide followed by a show must still end visible once pending work runs.
        AppDriver.settle();
        assertEquals(View.VISIBLE, frame(activity).getChildAt(2).getVisibility());
        ((SteroidsApplicationActivityInterface) activity).hideSplashScreen();
        AppDriver.settle();
        assertEquals(View.GONE, frame(activity).getChildAt(2).getVisibility());

        // setLoadingView puts the view alone into the loading container, and null empties it.
        View loading = new View(activity);
        ((SteroidsApplicationActivityInterface) activity).setLoadingView(loading);
        assertSame(loading, ((ViewGroup) frame(activity).getChildAt(1)).getChildAt(0));
        ((SteroidsApplicationActivityInterface) activity).setLoadingView(null);
        assertEquals(0, ((ViewGroup) frame(activity).getChildAt(1)).getChildCount());
    }

    @Test
    public void pushWithEachAnimation() throws Exception {
        AppDriver.start(null);
        // Each case covers one animation setting; the last one disables animation altogether.
        for (String parameters : new String[]{"{\"pushAnimation\":\"slideFromRight\"}", "{\"pushAnimation\":\"fade\"}",
                "{\"pushAnimation\":\"flipHorizontalFromLeft\",\"pushAnimationDuration\":0.2,\"pushAnimationCurve\":\"linear\"}",
                "{\"pushAnimationCurve\":\"easeIn\"}", "{\"pushAnimation\":\"slideFromBottom\",\"disableAnimation\":true}"}) {
            mEvents.clear();
            // Puts hidesNavigationBar false at the start of each parameters object, so the title
            // bar is shown and its back button can be checked.
            TitleBarContainer layer = AppDriver.layer("next.html", "{\"parameters\":" + parameters.replace("{", "{\"hidesNavigationBar\":false,") + "}");
            root().presentContainer(layer);
            // layerwillchange fires as soon as the layer is presented. Settling alone adds no
            // layerdidchange while the page has not loaded.
            assertEquals(parameters, List.of("layerwillchange index.html>next.html"), mEvents);
            AppDriver.settle();
            assertEquals(parameters, 1, mEvents.size());

            AppDriver.load(layer.getWebView());
            AppDriver.settle();
            // After the load, exactly one layerdidchange follows. The pushed layer ends at rest,
            // with no translation and full opacity, and is the active container.
            assertEquals(parameters, List.of("layerwillchange index.html>next.html", "layerdidchange index.html>next.html"), mEvents);
            assertEquals(View.VISIBLE, layer.getTitleBar().getVisibility());
            assertEquals(View.VISIBLE, layer.getTitleBar().getBackButton().getVisibility());
            assertEquals("Back", layer.getTitleBar().getBackButton().getText().toString());
            assertEquals(0, layer.getTranslationX(), 0);
            assertEquals(1, layer.getAlpha(), 0);
            assertSame(layer, AppDriver.viewStack().getActiveContainer());

            root().popTopContainer();
            AppDriver.settle();
        }
    }

    @Test
    public void flipPushWhosePageLoadsDuringTheFirstHalf() throws Exception {
        AppDriver.start(null);
        mEvents.clear();
        TitleBarContainer layer = AppDriver.layer("next.html", "{\"parameters\":{\"pushAnimation\":\"flipHorizontalFromLeft\"}}");
        // Frames come only as the clock is stepped, so the page loads 100 ms into the flip.
        ShadowChoreographer.setPaused(true);
        root().presentContainer(layer);
        frames(100);
        // 100 ms into the flip the transition is still running, and the new layer has no parent
        // yet.
        assertTrue(AppDriver.viewStack().isTransitionInProgress());
        assertNull(layer.getParent());
        // A load in mid-flip must still give one will-change and one did-change once the flip
        // completes, with the second child of the web view's parent hidden.
        AppDriver.load(layer.getWebView());
        frames(1000);
        assertEquals(List.of("layerwillchange index.html>next.html", "layerdidchange index.html>next.html"), mEvents);
        assertEquals(View.GONE, ((ViewGroup) layer.getWebView().asView().getParent()).getChildAt(1).getVisibility());
        assertFalse(AppDriver.viewStack().isTransitionInProgress());
    }

    /**
     * Steps the main looper in 10 ms slices until millis is reached, so paused frames come one
     * step at a time.
     */
    private static void frames(int millis) {
        for (int elapsed = 0; elapsed < millis; elapsed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void popByBackButtonBackKeyAndCall() throws Exception {
        // Sets the start page through configuration.fullscreen_start_url.
        Activity activity = AppDriver.start("{\"configuration\":{\"fullscreen_start_url\":\"index.html\"}}").get();
        TitleBarContainerInterface first = root().getTopContainer();
        TitleBarContainer second = push("two.html", "{\"disableAnimation\":true}");
        TitleBarContainer third = push("three.html", "{\"pushAnimation\":\"slideFromLeft\"}");

        mEvents.clear();
        // The title bar's back button pops the top layer, firing will-change and did-change from
        // three to two, and destroys the popped web view.
        third.getTitleBar().getBackButton().performClick();
        AppDriver.settle();
        assertEquals(List.of("layerwillchange three.html>two.html", "layerdidchange three.html>two.html"), mEvents);
        assertEquals(2, root().countViews());
        assertSame(second, AppDriver.viewStack().getActiveContainer());
        assertTrue(shadowOf((WebView) third.getWebView()).wasDestroyCalled());

        // The back key pops back to the first layer without finishing the activity.
        back(activity);
        AppDriver.settle();
        assertEquals(1, root().countViews());
        assertSame(first, AppDriver.viewStack().getActiveContainer());
        assertFalse(activity.isFinishing());

        // Popping the layer pushed by call leaves the first layer visible; a back key on that
        // single layer then finishes the activity.
        push("four.html", "{}");
        root().popTopContainer();
        AppDriver.settle();
        assertEquals(1, root().countViews());
        assertEquals(View.VISIBLE, first.asView().getVisibility());

        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popAllAndReplaceAll() throws Exception {
        AppDriver.start(null);
        TitleBarContainerInterface first = root().getTopContainer();
        push("two.html", "{}");
        push("three.html", "{}");
        push("four.html", "{}");
        // popAllContainers keeps only the original root container.
        root().popAllContainers();
        AppDriver.settle();
        assertEquals(1, root().countViews());
        assertSame(first, root().getTopContainer());

        push("two.html", "{}");
        TitleBarContainer only = AppDriver.layer("only.html", "{}");
        // replaceAllContainers leaves the given container as the only layer and as the root.
        root().replaceAllContainers(only);
        AppDriver.settle();
        assertEquals(1, root().countViews());
        assertSame(only, root().getTopContainer());
        assertTrue(root().isRootView(only));
    }

    @Test
    public void keysAndTouchesAreSwallowedDuringTransitions() throws Exception {
        Activity activity = AppDriver.start(null).get();
        TitleBarContainer layer = AppDriver.layer("next.html", "{\"parameters\":{\"pushAnimation\":\"slideFromRight\"}}");
        root().presentContainer(layer);
        assertTrue(AppDriver.viewStack().isTransitionInProgress());
        // While the slide runs, a touch and the back key are both reported as handled, and
        // afterwards the stack still holds two views, so the back key popped nothing.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppDriver.settle();
        assertFalse(AppDriver.viewStack().isTransitionInProgress());
        assertEquals(2, root().countViews());
    }

    @Test
    public void preloadsAreFoundPushedAndKept() throws Exception {
        // The preload's web view context carries its id, and the page loads from the built assets
        // path.
        AppDriver.start("{\"preloads\":[{\"id\":\"menu\",\"location\":\"menu.html\"}]}");
        ViewStack stack = AppDriver.viewStack();
        TitleBarContainerInterface menu = stack.getPreLoaded("menu");
        assertNotNull(menu);
        assertEquals("menu", menu.getWebView().getWebViewContext().getString("id"));
        assertEquals("file:///android_asset/steroids/build/menu.html", shadowOf((WebView) menu.getWebView()).getLastLoadedUrl());

        mEvents.clear();
        root().presentContainer(menu);
        AppDriver.settle();
        // Presenting a preload fires the change events like any other layer; entry 1 is the
        // did-change.
        assertEquals("layerdidchange index.html>menu.html", mEvents.get(1));
        // Popping a preload keeps its web view alive and leaves it registered under its id.
        root().popTopContainer();
        AppDriver.settle();
        assertFalse(shadowOf((WebView) menu.getWebView()).wasDestroyCalled());
        assertSame(menu, stack.getPreLoaded("menu"));
    }

    @Test
    public void lifecycleReachesListeners() throws Exception {
        ActivityController<Activity> controller = AppDriver.start(null);
        Activity activity = controller.get();
        // The first three events are create, start and resume, in that order.
        assertEquals(List.of("ActivityOnCreate", "ActivityOnStart", "ActivityOnResume"), mEvents.subList(0, 3));

        // A second listener keeps the raw context, a map that holds the request code, the result
        // code and the same data Intent.
        final List<Object> results = new ArrayList<Object>();
        EventService.getInstance().addEventListener("ActivityOnActivityResult", new EventService.EventHandler() {
            @Override
            public void call(Object context) {
                results.add(context);
            }
        });
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 7);
        Intent data = new Intent("picked");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        Map<?, ?> result = (Map<?, ?>) results.get(0);
        assertEquals(7, result.get("requestCode"));
        assertEquals(Activity.RESULT_OK, result.get("resultCode"));
        assertSame(data, result.get("data"));

        // A new VIEW intent updates the launch URI in the application description.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("calreren://open/item")));
        assertEquals(Uri.parse("calreren://open/item"), AppDriver.app().getSteroidsApplication().getApplicationDescription().getLaunchUri());

        mEvents.clear();
        // ActivityOnStop is not among the names listened for, so only pause and destroy appear.
        controller.pause().stop().destroy();
        assertEquals(List.of("ActivityOnPause", "ActivityOnDestroy"), mEvents);
    }
}
