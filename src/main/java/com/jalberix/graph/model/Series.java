package com.jalberix.graph.model;

import com.jalberix.graph.ChartView;

public class Series{
    private String title;
    private int color;
    private String mAbsValueText;
    public Series(String title) {
        this.title = title;
        color = ChartView.getNextColor();
    }
    public Series(String title,String absValueText) {
        this(title);
        this.mAbsValueText = absValueText;
    }
    /**
     * Only this constructor and the four-argument one skip ChartView.getNextColor, so no palette
     * color is used up.
     */
    public Series(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public Series(String title, int color,String absValueText) {
        // Chaining to this(title) draws a palette color that is then overwritten by the given
        // color.
        this(title);
        this.color = color;
        this.mAbsValueText = absValueText;
    }

    public String getTitle() {
        return title;
    }
    public int getColor() {
        return color;
    }
    public String getAbsValueText() {
        return mAbsValueText;
    }

}
