/*
 * Horizontal bar holding a back button that pops the top layer of its container's layers screen.
 * The bar's visibility follows the container's layer options each time it is laid out.
 */
package com.galvirex.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The bar over a layer's web view; its back button pops the layer.
 */
public class TitleBar extends LinearLayout {
    private static final int BAR_COLOR = 0xFF263238;

    private final TitleBarContainer mContainer;
    private final BackButton mBackButton;

    public TitleBar(Context context, TitleBarContainer container) {
        super(context);
        mContainer = container;
        mBackButton = new BackButton(context);
        setBackgroundColor(BAR_COLOR);
    }

    public BackButton getBackButton() {
        return mBackButton;
    }

    /**
     * Lays the bar out; it shows unless the layer hides its navigation bar.
     */
    public void addItemsToLayout() {
        // Clearing first stops a repeat call from adding the button a second time, which would
        // throw because the button already has a parent.
        removeAllViews();
        addView(mBackButton);
        setVisibility(mContainer.getLayerOptions().getHidesNavigationBar() ? GONE : VISIBLE);
    }

    public class BackButton extends Button {

        public BackButton(Context context) {
            super(context);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops the layers screen that setLayersScreenView gave the container, as it
                    // stands at the moment of the click.
                    mContainer.getLayersScreenView().popTopContainer();
                }
            });
        }

        public void hide() {
            setVisibility(GONE);
        }

        public void show() {
            setVisibility(VISIBLE);
        }
    }
}
