package com.galvirex.ui.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

/**
 * A DrawerLayout that leaves a drag to its content when the drag goes more vertical than the
 * thresholds: further than the vertical threshold, and steeper than the diagonal threshold
 * (vertical distance over horizontal distance).
 */
public class CustomDrawerLayout extends DrawerLayout {
    private float mDiagonalThreshold;
    private float mVerticalThreshold;
    private float mDownX;
    private float mDownY;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public void setDiagonalThreshold(float diagonalThreshold) {
        mDiagonalThreshold = diagonalThreshold;
    }

    public void setVerticalThreshold(float verticalThreshold) {
        mVerticalThreshold = verticalThreshold;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getX() - mDownX);
            float dy = Math.abs(event.getY() - mDownY);
            if (dy > mVerticalThreshold && dy > dx * mDiagonalThreshold) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
