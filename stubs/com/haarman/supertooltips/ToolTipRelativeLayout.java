/*
 * Stand-in for the tooltip library's ToolTipRelativeLayout: the overlay that shows a tooltip
 * above a point of an anchor view.
 */
package com.haarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the tooltip centred above clickPoint, given in the anchor's own pixels, kept inside
     * this layout.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor, int[] clickPoint) {
        ToolTipView view = new ToolTipView(getContext(), toolTip);
        int[] anchorLocation = new int[2];
        int[] ownLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(ownLocation);
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int x = anchorLocation[0] - ownLocation[0] + clickPoint[0] - view.getMeasuredWidth() / 2;
        int y = anchorLocation[1] - ownLocation[1] + clickPoint[1] - view.getMeasuredHeight();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, Math.min(x, getWidth() - view.getMeasuredWidth()));
        params.topMargin = Math.max(0, Math.min(y, getHeight() - view.getMeasuredHeight()));
        addView(view, params);
        return view;
    }
}
