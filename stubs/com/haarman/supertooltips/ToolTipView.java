/*
 * Stand-in for the tooltip library's ToolTipView: a framed box around the tooltip's content.
 */
package com.haarman.supertooltips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ToolTipView extends LinearLayout {

    public ToolTipView(Context context, ToolTip toolTip) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setStroke((int) density, Color.GRAY);
        frame.setCornerRadius(4 * density);
        setBackground(frame);
        int padding = (int) (8 * density);
        setPadding(padding, padding, padding, padding);
        if (toolTip.hasShadow()) {
            setElevation(4 * density);
        }
        addView(toolTip.getContentView());
    }

    /**
     * Takes the tooltip off the screen.
     */
    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
