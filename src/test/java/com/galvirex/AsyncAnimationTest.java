/*
 * Checks the deferred-completion helper Async and the view animation driver AnimationContext. The
 * main looper is idled by hand, so animation end callbacks run only when the test lets time pass.
 */
package com.galvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galvirex.event.EventService;
import com.galvirex.ui.AnimationOptions;
import com.galvirex.ui.animation.AnimationContext;
import com.galvirex.utils.Async;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncAnimationTest {

    @Test
    public void asyncResolvesWhenNothingIsPending() {
        final List<String> done = new ArrayList<String>();
        Async async = new Async();
        // Each defer hands out one callback that must run before the onResolved listeners fire;
        // the class-typed form returns an object that implements EventHandlerInterface.
        Runnable step = async.defer();
        EventService.EventHandlerInterface handler = async.defer(EventService.EventHandlerInterface.class);
        async.onResolved(() -> done.add("resolved"));

        // resolve() alone does not fire while deferred callbacks are still outstanding. Running
        // step twice still leaves the handler pending, so a repeated run is not counted twice.
        async.resolve();
        step.run();
        step.run();
        // Putting the handler in a list and comparing its hashCode with the identity hash checks
        // that its Object methods behave like those of a plain object.
        List<Object> set = new ArrayList<Object>(List.of(handler));
        assertTrue(set.contains(handler) && handler.hashCode() == System.identityHashCode(handler));
        assertTrue(done.isEmpty());

        // The handler's first call settles the last outstanding callback, so the listener fires
        // once. A second call adds nothing, and a listener added after resolution runs at once.
        handler.call(null);
        assertEquals(List.of("resolved"), done);
        handler.call(null);
        async.onResolved(() -> done.add("late"));
        assertEquals(List.of("resolved", "late"), done);
    }

    @Test
    public void animationEndsLaterAndReverses() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.layout(0, 0, 300, 500);
        View view = new View(RuntimeEnvironment.getApplication());
        final List<String> ended = new ArrayList<String>();

        // Options built from a name alone are not enabled, so nothing animates, yet the end
        // callback still waits until the main looper runs.
        new AnimationContext(new AnimationOptions(AnimationOptions.SLIDE_FROM_LEFT), view, parent).in().prepare().applyAnimations()
                .onAnimationEnd(() -> ended.add("disabled")).start();
        assertTrue(ended.isEmpty());
        assertFalse(AnimationContext.isAnimating());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("disabled"), ended);

        // An enabled 0.5 second slide from the bottom: prepare places the view at the parent's
        // height of 500, and the animation brings it back to 0 within the 600 ms idled.
        AnimationContext slide = new AnimationContext(new AnimationOptions(AnimationOptions.SLIDE_FROM_BOTTOM, 0.5, AnimationOptions.EASE_OUT).enable(), view, parent);
        slide.in().prepare();
        assertEquals(500, view.getTranslationY(), 0);
        slide.applyAnimations().onAnimationEnd(() -> ended.add("slide")).start();
        assertTrue(AnimationContext.isAnimating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("disabled", "slide"), ended);
        assertEquals(0, view.getTranslationY(), 0);
        assertFalse(AnimationContext.isAnimating());

        // Reverse mapping: a slide from bottom gives a slide from top, a horizontal flip from
        // right gives a flip from left, and fade has no reverse, so the result is null.
        assertEquals(AnimationOptions.SLIDE_FROM_TOP, slide.getReverseAnimation());
        assertEquals(AnimationOptions.FLIP_FROM_LEFT,
                new AnimationContext(new AnimationOptions("FlipHorizontalFromRight"), view, parent).getReverseAnimation());
        assertNull(new AnimationContext(new AnimationOptions(AnimationOptions.FADE), view, parent).getReverseAnimation());
    }
}
