/*
 * Series with a single number. Both constructors reach Series(String), so each instance takes the
 * next palette color.
 */
package com.jalberix.graph.model;

public class SimpleSeries extends Series {
    private Number value;
    public SimpleSeries(String title, Number value) {
        super(title);
        this.value = value;
    }
    public SimpleSeries(String title, Number value, String absValueText) {
        super(title, absValueText);
        this.value = value;
    }
    public Number getValue() {
        return value;
    }
}
