/*
 * Animates one view along a single property between its rest value and an out offset: alpha for
 * fades, translation for slides, and rotation for flips. Callers chain in() or out(), then
 * prepare() for an entrance, then applyAnimations() to build the ObjectAnimator, add
 * onAnimationEnd() callbacks, and finally call start(). If applyAnimations() is skipped, start()
 * finds no animator and only runs the callbacks. A static counter shared by every instance tracks
 * started animators, so isAnimating() reports any that are in flight. The nested Util fades views
 * outside this flow and ties the end of a fade-out to an Async step.
 */
package com.galvirex.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.galvirex.ui.AnimationOptions;
import com.galvirex.utils.Async;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves one view in or out of its parent as its AnimationOptions say. The end callbacks always run
 * later on the main looper, never inside start().
 */
public class AnimationContext {
    /**
     * Util has no fields, so one shared instance serves every caller.
     */
    public static final Util util = new Util();

    /**
     * Used when the options give no duration; applyAnimations() turns 0.3 s into 300 ms.
     */
    private static final double DEFAULT_DURATION = 0.3; // s
    private static final long FADE_DURATION = 300; // ms

    /**
     * Callbacks posted here run on the main thread, after the current message returns.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts started animators whose end has not been reported yet. Animator calls onAnimationEnd
     * after a cancel too, so cancelled animations also bring it back down.
     */
    private static int sRunningAnimations = 0;

    private final AnimationOptions mAnimationOptions;
    private final View mView;
    private final ViewGroup mParent;
    private final List<Runnable> mEndCallbacks = new ArrayList<Runnable>();
    /**
     * Defaults to true, so a context never told out() animates in.
     */
    private boolean mIn = true;
    /**
     * Stays null unless applyAnimations() finds the animation enabled and known; start() treats
     * null as nothing to animate.
     */
    private Animator mAnimator;

    public AnimationContext(AnimationOptions animationOptions, View view, ViewGroup parent) {
        mAnimationOptions = animationOptions;
        mView = view;
        mParent = parent;
    }

    public static boolean isAnimating() {
        return sRunningAnimations > 0;
    }

    public AnimationContext in() {
        mIn = true;
        return this;
    }

    public AnimationContext out() {
        mIn = false;
        return this;
    }

    /**
     * Puts the view where an in-animation starts from.
     */
    public AnimationContext prepare() {
        if (isAnimated()) {
            // Example: a slide from the left in a parent 1080 px wide sets translationX to -1080
            // before the animator runs.
            getProperty().set(mView, getOffset());
        }
        return this;
    }

    public AnimationContext applyAnimations() {
        if (isAnimated()) {
            float offset = getOffset();
            // In runs from the offset to rest and out runs from rest to the offset; for example, a
            // fade out takes alpha from 1 to 0.
            mAnimator = mIn ? ObjectAnimator.ofFloat(mView, getProperty(), offset, getRestValue())
                    : ObjectAnimator.ofFloat(mView, getProperty(), getRestValue(), offset);
            Double duration = mAnimationOptions.getDuration();
            // Seconds to milliseconds, rounded: 0.25 gives 250 ms, and a null duration gives 300
            // ms.
            mAnimator.setDuration(Math.round((duration != null ? duration : DEFAULT_DURATION) * 1000));
            mAnimator.setInterpolator(getInterpolator(mAnimationOptions.getCurve()));
        }
        return this;
    }

    /**
     * Callbacks run in the order they were added. The posted runner reads the list when it runs,
     * so callbacks added after start() but before then are also run.
     */
    public AnimationContext onAnimationEnd(Runnable callback) {
        mEndCallbacks.add(callback);
        return this;
    }

    public void start() {
        // With nothing to animate, the callbacks are still posted rather than run here, so the
        // caller's code after start() runs before them.
        if (mAnimator == null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runEndCallbacks();
                }
            });
            return;
        }
        // Counted before the animator starts, so isAnimating() is already true when start()
        // returns.
        sRunningAnimations++;
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sRunningAnimations--;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runEndCallbacks();
                    }
                });
            }
        });
        mAnimator.start();
    }

    private void runEndCallbacks() {
        // A copy is iterated so that a callback may add more callbacks without a
        // ConcurrentModificationException; those new ones wait for a later run.
        for (Runnable callback : new ArrayList<Runnable>(mEndCallbacks)) {
            callback.run();
        }
    }

    public void resetView() {
        // Resets every property that getProperty() can pick, whichever one this context used.
        mView.setTranslationX(0);
        mView.setTranslationY(0);
        mView.setRotationX(0);
        mView.setRotationY(0);
        mView.setAlpha(1);
    }

    /**
     * @return the animation that undoes this one, or null where there is none
     */
    public String getReverseAnimation() {
        String[][] pairs = {
                {AnimationOptions.SLIDE_FROM_LEFT, AnimationOptions.SLIDE_FROM_RIGHT},
                {AnimationOptions.SLIDE_FROM_TOP, AnimationOptions.SLIDE_FROM_BOTTOM},
                {AnimationOptions.FLIP_FROM_LEFT, AnimationOptions.FLIP_FROM_RIGHT},
                {AnimationOptions.FLIP_FROM_TOP, AnimationOptions.FLIP_FROM_BOTTOM}};
        String animation = mAnimationOptions.getAnimation();
        for (String[] pair : pairs) {
            // A match on either side returns the other: SLIDE_FROM_TOP gives SLIDE_FROM_BOTTOM,
            // and the reverse. Fades, unknown names and null match nothing and give null.
            if (pair[0].equalsIgnoreCase(animation)) {
                return pair[1];
            } else if (pair[1].equalsIgnoreCase(animation)) {
                return pair[0];
            }
        }
        return null;
    }

    public AnimationOptions getAnimationOptions() {
        return mAnimationOptions;
    }

    private boolean isAnimated() {
        // An enabled animation with an unknown name still counts as not animated, so the view is
        // left untouched.
        return mAnimationOptions.isEnabled() && getProperty() != null;
    }

    private Property<View, Float> getProperty() {
        String animation = mAnimationOptions.getAnimation();
        // The fade check comes first, so when isFadeAnimation() is true, alpha is used whatever
        // the animation name says.
        if (mAnimationOptions.isFadeAnimation()) {
            return View.ALPHA;
        } else if (AnimationOptions.SLIDE_FROM_LEFT.equalsIgnoreCase(animation) || AnimationOptions.SLIDE_FROM_RIGHT.equalsIgnoreCase(animation)) {
            return View.TRANSLATION_X;
        } else if (AnimationOptions.SLIDE_FROM_TOP.equalsIgnoreCase(animation) || AnimationOptions.SLIDE_FROM_BOTTOM.equalsIgnoreCase(animation)) {
            return View.TRANSLATION_Y;
        } else if (AnimationOptions.FLIP_FROM_LEFT.equalsIgnoreCase(animation) || AnimationOptions.FLIP_FROM_RIGHT.equalsIgnoreCase(animation)) {
            return View.ROTATION_Y;
        } else if (AnimationOptions.FLIP_FROM_TOP.equalsIgnoreCase(animation) || AnimationOptions.FLIP_FROM_BOTTOM.equalsIgnoreCase(animation)) {
            return View.ROTATION_X;
        }
        return null;
    }

    private float getRestValue() {
        // Rest is fully opaque for a fade, and no translation or rotation otherwise.
        return mAnimationOptions.isFadeAnimation() ? 1 : 0;
    }

    /**
     * Where the view is when it is out: off the side that it slides from, turned edge-on, or
     * transparent.
     */
    private float getOffset() {
        String animation = mAnimationOptions.getAnimation();
        // Uses the parent's size once it is laid out, and the view's own size before that; if both
        // are 0, a slide moves 0 px.
        int width = mParent.getWidth() > 0 ? mParent.getWidth() : mView.getWidth();
        int height = mParent.getHeight() > 0 ? mParent.getHeight() : mView.getHeight();
        if (mAnimationOptions.isFadeAnimation()) {
            return 0;
        } else if (AnimationOptions.SLIDE_FROM_LEFT.equalsIgnoreCase(animation)) {
            return -width;
        } else if (AnimationOptions.SLIDE_FROM_RIGHT.equalsIgnoreCase(animation)) {
            return width;
        } else if (AnimationOptions.SLIDE_FROM_TOP.equalsIgnoreCase(animation)) {
            return -height;
        } else if (AnimationOptions.SLIDE_FROM_BOTTOM.equalsIgnoreCase(animation)) {
            return height;
        } else if (AnimationOptions.FLIP_FROM_LEFT.equalsIgnoreCase(animation) || AnimationOptions.FLIP_FROM_TOP.equalsIgnoreCase(animation)) {
            // Flips from the left or top turn from -90 degrees. Right and bottom flips reach the
            // 90 below, and so does any unknown name, though unknown names are never animated.
            return -90;
        }
        return 90;
    }

    /**
     * Matching ignores case; a null or unknown curve gets accelerate-decelerate.
     */
    private static TimeInterpolator getInterpolator(String curve) {
        if (AnimationOptions.EASE_IN.equalsIgnoreCase(curve)) {
            return new AccelerateInterpolator();
        } else if (AnimationOptions.EASE_OUT.equalsIgnoreCase(curve)) {
            return new DecelerateInterpolator();
        } else if (AnimationOptions.LINEAR.equalsIgnoreCase(curve)) {
            return new LinearInterpolator();
        }
        return new AccelerateDecelerateInterpolator();
    }

    /**
     * Fades views that are not part of a layer transition, such as the splash screen.
     */
    public static class Util {

        public void fadeOut(final View view, Async async) {
            // Deferred before the fade starts, so the Async cannot resolve while the view is still
            // fading.
            final Runnable done = async.defer();
            // A fadeIn() that cancels this fade first drops this end action, so the view stays
            // shown and the deferred step is not completed.
            view.animate().alpha(0).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // GONE takes the view out of layout and touch; its alpha stays 0 until
                    // fadeIn() animates it back up.
                    view.setVisibility(View.GONE);
                    done.run();
                }
            });
        }

        public void fadeIn(View view) {
            // Drops a fade-out still running or pending on the view, with its end action, which
            // would otherwise hide the view after it is shown.
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);
            // Animates from the current alpha, for example 0 after a finished fadeOut(), up to 1.
            view.animate().alpha(1).setDuration(FADE_DURATION);
        }
    }
}
