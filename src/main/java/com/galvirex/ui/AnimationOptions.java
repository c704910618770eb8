/*
 * Holds the settings for one animation (a name, an enabled flag, a duration and a curve) and
 * reports whether the name is one of the slide kinds or the fade kind.
 */
package com.galvirex.ui;

public class AnimationOptions {

    public static final String SLIDE_FROM_TOP = "slideFromTop";
    public static final String SLIDE_FROM_RIGHT = "slideFromRight";
    public static final String SLIDE_FROM_LEFT = "slideFromLeft";
    public static final String SLIDE_FROM_BOTTOM = "slideFromBottom";
    public static final String FADE = "fade";
    public static final String FLIP_FROM_TOP = "flipVerticalFromTop";
    public static final String FLIP_FROM_BOTTOM = "flipVerticalFromBottom";
    public static final String FLIP_FROM_LEFT = "flipHorizontalFromLeft";
    public static final String FLIP_FROM_RIGHT = "flipHorizontalFromRight";

    public static final String EASE_IN = "easeIn";
    public static final String EASE_OUT = "easeOut";
    public static final String EASE_IN_EASE_OUT = "easeInOut";
    public static final String LINEAR = "linear";

    private String mAnimation;
    /**
     * False until setEnabled or enable is called, so a new instance counts as disabled; duration
     * and curve likewise start as null.
     */
    private boolean mEnabled;
    private Double mDuration;
    private String mCurve;

    public AnimationOptions() {
    }

    public AnimationOptions(String animation) {
        setAnimation(animation);
    }

    /**
     * Chains to the one-argument constructor for the name; the enabled flag still stays false.
     */
    public AnimationOptions(String animation, Double duration, String curve) {
        this(animation);

        setDuration(duration);
        setCurve(curve);
    }

    public String getAnimation() {
        return mAnimation;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setAnimation(String animation) {
        mAnimation = animation;
    }

    /**
     * Returns this so enabling can be chained, for example new AnimationOptions(FADE).enable().
     */
    public AnimationOptions enable() {
        setEnabled(true);

        return this;
    }

    public void setDuration(Double duration) {
        mDuration = duration;
    }

    public Double getDuration() {
        return mDuration;
    }

    public void setCurve(String curve) {
        mCurve = curve;
    }

    public String getCurve() {
        return mCurve;
    }

    /**
     * Matching ignores case, so "SLIDEFROMLEFT" counts; a null name gives false, and the flip
     * names are matched neither here nor by isFadeAnimation.
     */
    public boolean isSlideAnimation() {
        return SLIDE_FROM_TOP.equalsIgnoreCase(mAnimation)
                || SLIDE_FROM_RIGHT.equalsIgnoreCase(mAnimation)
                || SLIDE_FROM_LEFT.equalsIgnoreCase(mAnimation)
                || SLIDE_FROM_BOTTOM.equalsIgnoreCase(mAnimation);
    }

    /**
     * Also ignores case and gives false for a null name.
     */
    public boolean isFadeAnimation() {
        return FADE.equalsIgnoreCase(mAnimation);
    }

    public String toString() {
        return "AnimationOptions "
                + "-> animation: " + mAnimation
                + " curve: " + mCurve
                + " duration: " + mDuration
                + " enabled: " + mEnabled;
    }

}
