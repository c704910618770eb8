/*
 * Builds a vertical layout with a content frame above a tab bar. addTab appends a layers screen
 * and a button that share one index. selectTab swaps the frame's child, recolours the buttons and
 * tells the view stack which layers screen is active. The back key goes to the selected tab's
 * screen.
 */
package com.galvirex.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.EventDelegateResult;

/**
 * One layers screen per tab above a bar of tab buttons; the selected tab's button is told apart by
 * its colour.
 */
public class TabScreenView extends ScreenViewBase<LayersScreenView> implements TabScreenViewInterface {
    private static final int TAB_COLOR = 0xFF37474F;
    private static final int SELECTED_TAB_COLOR = 0xFF1E6FB8;
    private static final int TAB_TEXT_COLOR = 0xFFFFFFFF;

    // Set by createLayout, which runs inside the base constructor.
    private FrameLayout mContent;
    private LinearLayout mTabBar;
    /**
     * Has no initializer, so it starts at 0, and the first call to selectTab recolours button 0
     * before the chosen button.
     */
    private int mSelectedTab;

    public TabScreenView(AGContextAwareInterface agContextAware) {
        super(agContextAware);
    }

    @Override
    protected ViewGroup createLayout() {
        LinearLayout layout = new LinearLayout(getCurrentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(getViewResourceId());
        mContent = new FrameLayout(getCurrentActivity());
        mTabBar = new LinearLayout(getCurrentActivity());
        // Zero height with weight 1 lets the content take all the height the tab bar does not use.
        layout.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public void addTab(String title, LayersScreenView layersScreen) {
        // The index is taken before adding, so it matches both the screen's position in
        // mPresentedViews and the button's position in the bar. Tabs are only ever appended, so
        // the two stay aligned.
        final int index = mPresentedViews.size();
        mPresentedViews.add(layersScreen);
        layersScreen.setParentScreen(this);

        Button button = new Button(getCurrentActivity());
        button.setText(title);
        button.setTextColor(TAB_TEXT_COLOR);
        button.setBackgroundColor(TAB_COLOR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(index);
            }
        });
        // Zero width with weight 1 splits the bar evenly; for example, three tabs get a third
        // each.
        mTabBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Shows the tab's layers and makes them the active screen.
     */
    public void selectTab(int index) {
        // Needs a tab at both index and mSelectedTab, or getChildAt returns null. Clearing the old
        // colour first means that reselecting the current tab still leaves it highlighted.
        mTabBar.getChildAt(mSelectedTab).setBackgroundColor(TAB_COLOR);
        mTabBar.getChildAt(index).setBackgroundColor(SELECTED_TAB_COLOR);
        mSelectedTab = index;
        mContent.removeAllViews();
        mContent.addView(mPresentedViews.get(index).asView());
        // Back presses then reach this tab's layers screen through the view stack.
        getViewStack().notifyActiveScreen(mPresentedViews.get(index));
    }

    @Override
    public void hideTabBar() {
        mTabBar.setVisibility(View.GONE);
    }

    @Override
    public void showTabBar() {
        mTabBar.setVisibility(View.VISIBLE);
    }

    @Override
    public EventDelegateResult handleBackButton() {
        return mPresentedViews.get(mSelectedTab).handleBackButton();
    }

    @Override
    protected void discardOrKeepView(LayersScreenView view, boolean removePreloads) {
    }
}
