/*
 * A plain FrameLayout that offers only the context constructor.
 */
package com.galvirex.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AGFrameLayout extends FrameLayout {

    public AGFrameLayout(Context context) {
        super(context);
    }
}
