/*
 * Accumulates drawer settings across calls to update, which lays each key present in the JSON over
 * the current value, so the defaults in the field initializers survive until the JSON overrides
 * them. The left and right web view ids also raise sticky changed flags, which stay true until a
 * caller resets them through the setters. Everything under "options" is read only when that object
 * is present.
 */
package com.galvirex.ui;

import com.galvirex.json.AGJsonArray;
import com.galvirex.json.AGJsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Settings of a drawer screen, read from the "drawers" object of application.json. A changed web
 * view id sets its side's changed flag.
 */
public class DrawerOptions {
    /**
     * Width used for each side until "widthOfDrawerInPixels" is given for it.
     */
    private static final int DEFAULT_DRAWER_WIDTH = 240;

    private String mLeftWebViewId;
    private String mRightWebViewId;
    private boolean mLeftDrawerWebViewChanged;
    private boolean mRightDrawerWebViewChanged;
    private int mLeftWidthOfDrawerInPixels = DEFAULT_DRAWER_WIDTH;
    private int mRightWidthOfDrawerInPixels = DEFAULT_DRAWER_WIDTH;
    private boolean mLeftShowOnAppLoad;
    private boolean mRightShowOnAppLoad;
    private int mWidthOfLayerInPixels;
    private boolean mShowsShadow;
    private String mScrimColor;
    private List<String> mOpenGestures = new ArrayList<String>();
    private List<String> mCloseGestures = new ArrayList<String>();
    /**
     * The diagonal threshold defaults to 1 and the vertical one to 0, the Java field default.
     */
    private float mDiagonalThreshold = 1;
    private float mVerticalThreshold;

    /**
     * Merges the JSON into the current state; each absent key keeps its previous value.
     */
    public DrawerOptions update(AGJsonObject drawersJSON) {
        // Example: with no left id yet, a JSON "left.id" of "menu" moves the id from null to
        // "menu" and turns the flag true; a later update with "menu" again, or with no left id,
        // changes nothing. Objects.equals handles null on either side.
        String leftId = drawersJSON.getString("left.id", mLeftWebViewId);
        // Because of |=, a flag that is already set stays set even when the new id matches the old
        // one.
        mLeftDrawerWebViewChanged |= !Objects.equals(leftId, mLeftWebViewId);
        mLeftWebViewId = leftId;
        String rightId = drawersJSON.getString("right.id", mRightWebViewId);
        mRightDrawerWebViewChanged |= !Objects.equals(rightId, mRightWebViewId);
        mRightWebViewId = rightId;

        mLeftWidthOfDrawerInPixels = drawersJSON.getInteger("left.widthOfDrawerInPixels", mLeftWidthOfDrawerInPixels);
        mRightWidthOfDrawerInPixels = drawersJSON.getInteger("right.widthOfDrawerInPixels", mRightWidthOfDrawerInPixels);
        mLeftShowOnAppLoad = drawersJSON.getBoolean("left.showOnAppLoad", mLeftShowOnAppLoad);
        mRightShowOnAppLoad = drawersJSON.getBoolean("right.showOnAppLoad", mRightShowOnAppLoad);

        // A missing "options" object leaves the layer width, shadow, scrim, gestures and
        // thresholds untouched.
        AGJsonObject options = drawersJSON.getObject("options");
        if (options != null) {
            mWidthOfLayerInPixels = options.getInteger("widthOfLayerInPixels", mWidthOfLayerInPixels);
            mShowsShadow = options.getBoolean("showsShadow", mShowsShadow);
            mScrimColor = options.getString("scrimColor", mScrimColor);
            mOpenGestures = getGestures(options.getArray("openGestures"), mOpenGestures);
            mCloseGestures = getGestures(options.getArray("closeGestures"), mCloseGestures);
            // The default is widened to double for the lookup and the result is narrowed back to
            // float; for example, 0.25 stays 0.25f.
            mDiagonalThreshold = options.getDouble("diagonalThreshold", (double) mDiagonalThreshold).floatValue();
            mVerticalThreshold = options.getDouble("verticalThreshold", (double) mVerticalThreshold).floatValue();
        }
        return this;
    }

    /**
     * A present array replaces the list outright instead of merging into it, an empty array clears
     * the list, and an absent array keeps the old one. Example: ["Swipe", "TAP"] becomes ["swipe",
     * "tap"]; lowercasing uses the default locale.
     */
    private static List<String> getGestures(AGJsonArray gesturesJSON, List<String> gestures) {
        if (gesturesJSON == null) {
            return gestures;
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < gesturesJSON.length(); i++) {
            result.add(gesturesJSON.get(i).toString().toLowerCase());
        }
        return result;
    }

    public String getLeftWebViewId() {
        return mLeftWebViewId;
    }

    public String getRightWebViewId() {
        return mRightWebViewId;
    }

    public boolean isLeftDrawerWebViewChanged() {
        return mLeftDrawerWebViewChanged;
    }

    public void setLeftDrawerWebViewChanged(boolean changed) {
        mLeftDrawerWebViewChanged = changed;
    }

    public boolean isRightDrawerWebViewChanged() {
        return mRightDrawerWebViewChanged;
    }

    public void setRightDrawerWebViewChanged(boolean changed) {
        mRightDrawerWebViewChanged = changed;
    }

    public int getLeftWidthOfDrawerInPixels() {
        return mLeftWidthOfDrawerInPixels;
    }

    public void setLeftWidthOfDrawerInPixels(int width) {
        mLeftWidthOfDrawerInPixels = width;
    }

    public int getRightWidthOfDrawerInPixels() {
        return mRightWidthOfDrawerInPixels;
    }

    public void setRightWidthOfDrawerInPixels(int width) {
        mRightWidthOfDrawerInPixels = width;
    }

    public boolean getLeftShowOnAppLoad() {
        return mLeftShowOnAppLoad;
    }

    public boolean getRightShowOnAppLoad() {
        return mRightShowOnAppLoad;
    }

    public int getWidthOfLayerInPixels() {
        return mWidthOfLayerInPixels;
    }

    public boolean getShowsShadow() {
        return mShowsShadow;
    }

    public String getScrimColor() {
        return mScrimColor;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it shows here.
     */
    public List<String> getOpenGestures() {
        return mOpenGestures;
    }

    public List<String> getCloseGestures() {
        return mCloseGestures;
    }

    public float getDiagonalThreshold() {
        return mDiagonalThreshold;
    }

    public float getVerticalThreshold() {
        return mVerticalThreshold;
    }
}
