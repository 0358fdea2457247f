/*
 * Stand-in for the tooltip library's ToolTip (the served library has another package and no
 * click-point form): what a tooltip shows.
 */
package com.haarman.supertooltips;

import android.view.View;

public class ToolTip {
    private View mContentView;
    private boolean mShadow;

    public ToolTip withContentView(View view) {
        mContentView = view;
        return this;
    }

    public ToolTip withShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    public View getContentView() {
        return mContentView;
    }

    public boolean hasShadow() {
        return mShadow;
    }
}
