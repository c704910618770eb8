/*
 * Base for screens. The constructor fixes the context, the UI helpers, a unique view id and an
 * empty stack of presented views, then asks the subclass for the layout that asView returns. The
 * view stack is looked up through the application on every call instead of being stored.
 */
package com.galvirex.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.EventDelegateResult;
import com.galvirex.utils.UIUtils;

import java.util.Stack;

/**
 * A screen: a layout made by createLayout() inside this constructor, and the stack of views that it
 * presents.
 */
public abstract class ScreenViewBase<T> implements ScreenViewInterface {
    protected final AGContextAwareInterface mAGContextAware;
    protected final UIUtils mUIUtils;
    protected final Stack<T> mPresentedViews;
    protected final ViewGroup mLayout;
    private final int mViewResourceId;
    private ScreenViewInterface mParentScreen;

    public ScreenViewBase(AGContextAwareInterface agContextAware) {
        mAGContextAware = agContextAware;
        mUIUtils = new UIUtils(agContextAware.getApplicationContext());
        mViewResourceId = ViewStack.nextUniqueViewResourceId();
        mPresentedViews = new Stack<T>();
        // createLayout runs last, so it may use the context, the view id and mPresentedViews.
        // Subclass fields are still unset at this point, and any subclass field initializer would
        // overwrite what createLayout assigned once this constructor returns.
        mLayout = createLayout();
    }

    protected abstract ViewGroup createLayout();

    protected abstract void discardOrKeepView(T view, boolean removePreloads);

    protected ViewStackInterface getViewStack() {
        return mAGContextAware.getSteroidsApplication().getViewStack();
    }

    protected Activity getCurrentActivity() {
        return mAGContextAware.getCurrentActivity();
    }

    protected int getViewResourceId() {
        return mViewResourceId;
    }

    public int countViews() {
        return mPresentedViews.size();
    }

    @Override
    public String getScreenId() {
        // This is the same generated id that subclasses set on their layout, given as a string;
        // for example, 42 gives "42".
        return String.valueOf(mViewResourceId);
    }

    @Override
    public View asView() {
        return mLayout;
    }

    @Override
    public void setParentScreen(ScreenViewInterface parentScreen) {
        mParentScreen = parentScreen;
    }

    @Override
    public ScreenViewInterface getParentScreen() {
        return mParentScreen;
    }

    /**
     * A screen with nothing to go back to leaves the key to the activity.
     */
    @Override
    public EventDelegateResult handleBackButton() {
        return EventDelegateResult.BUBBLE;
    }
}
