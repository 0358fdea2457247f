/*
 * Holds the title, the color and the optional absolute-value text shared by every chart series.
 * Constructors without a color call ChartView.getNextColor once while the series is being built.
 * Creating such series therefore advances the palette, and their order decides which color each
 * gets.
 */
package com.jalberix.graph.model;

import com.jalberix.graph.ChartView;

public class Series{
    private String title;
    private int color;
    /**
     * Null unless a constructor that takes absValueText was used.
     */
    private String mAbsValueText;
    public Series(String title) {
        this.title = title;
        color = ChartView.getNextColor();
    }
    /**
     * Chains to Series(String), so this constructor also takes a palette color.
     */
    public Series(String title,String absValueText) {
        this(title);
        this.mAbsValueText = absValueText;
    }
    /**
     * Only this constructor and the three-argument one below skip ChartView.getNextColor, so no
     * palette color is used up.
     */
    public Series(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public Series(String title, int color,String absValueText) {
        this(title, color);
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
