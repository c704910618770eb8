/*
 * Holds how a layer is shown: whether it hides the navigation and tab bars, whether a transition
 * helper is kept, and the push (in) and pop (out) animation settings. update merges values from a
 * JSON object whose keys are dotted paths under "parameters", resolved through AGJsonObject path
 * lookup. Each read passes the current value as its default, so missing keys leave earlier
 * settings untouched and repeated update calls build on each other, except for the disable flag.
 */
package com.galvirex.ui;

import com.galvirex.json.AGJsonObject;

public class LayerOptions {
    /**
     * Each key names a property inside the "parameters" object of the JSON passed to update.
     */
    public static final String POP_ANIMATION_CURVE = "parameters.popAnimationCurve";
    public static final String POP_ANIMATION_DURATION = "parameters.popAnimationDuration";
    public static final String POP_ANIMATION = "parameters.popAnimation";
    public static final String PUSH_ANIMATION_DURATION = "parameters.pushAnimationDuration";
    public static final String PUSH_ANIMATION_CURVE = "parameters.pushAnimationCurve";
    public static final String DISABLE_ANIMATION = "parameters.disableAnimation";
    public static final String PUSH_ANIMATION = "parameters.pushAnimation";
    public static final String HIDES_NAVIGATION_BAR = "parameters.hidesNavigationBar";
    public static final String KEEP_TRANSITION_HELPER = "parameters.keepTransitionHelper";
    public static final String PARAMETERS_HIDES_TAB_BAR = "parameters.hidesTabBar";

    private AnimationOptions mInAnimationOptions;
    private AnimationOptions mOutAnimationOptions;

    /**
     * The navigation bar is hidden unless configured otherwise, and the transition helper is not
     * kept.
     */
    private boolean mHidesNavigationBar = true;
    /**
     * Null means no tab bar setting has been given; it becomes non-null only through
     * setHidesTabBar or an update that carries the key.
     */
    private Boolean mHidesTabBar = null;
    private boolean mKeepTransitionHelper = false;

    public LayerOptions() {
        // Both animation objects exist from the start and are updated in place, so references
        // obtained from the getters stay valid across update calls.
        mInAnimationOptions = new AnimationOptions();
        mOutAnimationOptions = new AnimationOptions();
    }

    /**
     * layerOptionsJSON must not be null; returns this so that construction and update can be
     * chained.
     */
    public LayerOptions update(AGJsonObject layerOptionsJSON) {
        // Unlike the other fields, this one falls back to false rather than to the current state,
        // so an update without disableAnimation re-enables the in animation even if an earlier
        // update disabled it; the out animation's enabled flag is not set here.
        boolean disableAnimation = layerOptionsJSON.getBoolean(DISABLE_ANIMATION, false);
        mInAnimationOptions.setEnabled(!disableAnimation);

        // The current value is the default, so {"parameters":{"hidesNavigationBar":false}} sets
        // only mHidesNavigationBar to false and keeps the other flags; a present value that is not
        // a Boolean throws ClassCastException.
        mKeepTransitionHelper = layerOptionsJSON.getBoolean(KEEP_TRANSITION_HELPER, mKeepTransitionHelper);
        mHidesNavigationBar = layerOptionsJSON.getBoolean(HIDES_NAVIGATION_BAR, mHidesNavigationBar);
        mHidesTabBar = layerOptionsJSON.getBoolean(PARAMETERS_HIDES_TAB_BAR, mHidesTabBar);
        
        // A present non-string value such as a number is stored as its text; a non-numeric
        // duration string makes getDouble throw NumberFormatException out of update.
        mInAnimationOptions.setAnimation(layerOptionsJSON.getString(PUSH_ANIMATION, mInAnimationOptions.getAnimation()));
        mInAnimationOptions.setDuration(layerOptionsJSON.getDouble(PUSH_ANIMATION_DURATION, mInAnimationOptions.getDuration()));
        mInAnimationOptions.setCurve(layerOptionsJSON.getString(PUSH_ANIMATION_CURVE, mInAnimationOptions.getCurve()));

        mOutAnimationOptions.setAnimation(layerOptionsJSON.getString(POP_ANIMATION, mOutAnimationOptions.getAnimation()));
        mOutAnimationOptions.setDuration(layerOptionsJSON.getDouble(POP_ANIMATION_DURATION, mOutAnimationOptions.getDuration()));
        mOutAnimationOptions.setCurve(layerOptionsJSON.getString(POP_ANIMATION_CURVE, mOutAnimationOptions.getCurve()));

        return this;
    }

    public boolean getHidesNavigationBar() {
        return mHidesNavigationBar;
    }

    public void setHidesNavigationBar(boolean hidesNavigationBar) {
        mHidesNavigationBar = hidesNavigationBar;
    }

    public AnimationOptions getInAnimationOptions() {
        return mInAnimationOptions;
    }

    public AnimationOptions getOutAnimationOptions() {
        return mOutAnimationOptions;
    }

    public boolean getKeepTransitionHelper() {
        return mKeepTransitionHelper;
    }

    public void setKeepTransitionHelper(boolean keepTransitionHelper) {
        mKeepTransitionHelper = keepTransitionHelper;
    }

    public void setHidesTabBar(boolean hidesTabBar) {
        mHidesTabBar = hidesTabBar;
    }

    public Boolean getHidesTabBar() {
        return mHidesTabBar;
    }

    /**
     * Lists only the navigation bar flag and the in animation.
     */
    public String toString() {
        return "LayerOptions "
                + "-> hidesNavigationBar: " + mHidesNavigationBar
                + " " + mInAnimationOptions;
    }

}
