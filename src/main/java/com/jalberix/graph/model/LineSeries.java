/*
 * Models a chart line as a titled series holding a list of points. Each constructor passes the
 * title, the optional color and the optional absolute-value text to Series, then keeps the given
 * list reference without copying it. A point carries numeric coordinates and, when given, a
 * display string for each coordinate.
 */
package com.jalberix.graph.model;

import java.util.List;

public class LineSeries extends Series {
    private List<Point> points;


    /**
     * Goes through Series(String), which takes the next color from ChartView.getNextColor.
     */
    public LineSeries(String title, List<Point> points) {
        super(title);
        this.points = points;
    }

    public LineSeries(String title, List<Point> points, String absValueText) {
        super(title, absValueText);
        this.points = points;
    }

    /**
     * An explicit color means no palette color is taken for this series.
     */
    public LineSeries(String title, List<Point> points, int color) {
        super(title, color);
        this.points = points;
    }

    public LineSeries(String title, List<Point> points, int color, String absValueText) {
        super(title, color, absValueText);
        this.points = points;
    }

    public  List<Point> getPoints() {
        // Returns the stored list itself, so changes made by the caller show up in the series.
        return points;
    }


    public static class Point {
        public Number x;
        public Number y;
        /**
         * Both display strings stay null unless the four-argument constructor is used.
         */
        public String xValue;
        public String yValue;

        public Point(Number x, Number y) {
            this.x = x;
            this.y = y;
        }

        public Point(Number x, Number y, String xValue, String yValue) {
            this(x, y);
            this.xValue = xValue;
            this.yValue = yValue;
        }
    }
}
