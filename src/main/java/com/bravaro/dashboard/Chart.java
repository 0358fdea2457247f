/*
 * Turns dashboard JSON results into chart series and chart views, and supplies the chart-type
 * enums and a spinner adapter for picking a type. A caller first calls getSeries with a Type, the
 * data object and its Widget, then passes the returned list to getChartView, or two such lists to
 * getCombinedChartView, along with the metadata that configures axis and tooltip formatting. The
 * pie, horizontal bar, line and vertical bar paths share two parsers: one reads each entry's
 * "total" object, and the other reads each entry's "data" array. Data and metadata are read with
 * Gson, so a missing required key throws.
 */
package com.bravaro.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.graph.BarChartView;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.ChartViewFactory;
import com.jalberix.graph.CombinedChartView;
import com.jalberix.graph.LineChartView;
import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;
import com.jalberix.graph.model.SimpleSeries;
import com.bravaro.dashboard.widgets.Widget;
import com.bravaro.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

public class Chart {

    /**
     * PIE is the only case that leaves the switch and reaches the final return. Every other case
     * returns directly. For HORIZONTAL_SIMPLE_BAR, the widget filter path max_min.is_max chooses
     * the sort direction, and if any step of that path is missing the bars are left unsorted.
     */
    public static List <?extends Series> getSeries (final Chart.Type mChartType, final JsonObject mData, final Widget mWidget)
    {
        List <SimpleSeries> mSeries = null;
        switch (mChartType)
        {
            case PIE:
                mSeries = getPieSeries(mData);
                break;
            case LINE:
                return getLineSeries(mData);
            case HORIZONTAL_SIMPLE_BAR:
                return  mWidget.getFilters() != null && mWidget.getFilters().isJsonObject() && mWidget.getFilters().has("max_min")
                && mWidget.getFilters().get("max_min") != null && mWidget.getFilters().get("max_min").isJsonObject()
                && mWidget.getFilters().get("max_min").getAsJsonObject().has("is_max")
                && mWidget.getFilters().get("max_min").getAsJsonObject().get("is_max").isJsonPrimitive()
                ? getSimpleBarSeries(mData, mWidget.getFilters().get("max_min").getAsJsonObject().get("is_max").getAsBoolean())
                : getSimpleBarSeries(mData, null);
            case VERTICAL_BAR:
                return getVerticalBarSeries(mData);
            case VERTICAL_SUMMARIZED:
                return getVerticalBarSeries(mData);
        }
        return  mSeries;
    }

    public static ChartView getCombinedChartView(final CombinedChartView.CombineType mType, final List<? extends Series> firstChart,
                                                 final List<? extends Series> secondChart, final Context context, final JsonElement firstMeta, final JsonElement secondMeta)
    {
        // The first metadata supplies both the X formatter and the first Y formatter, and the
        // second metadata supplies only the second Y formatter.
        final ChartView mChartView = ChartViewFactory.getCombinedChartView(context, mType, (List) firstChart, (List) secondChart,
                getAxisFormatter(firstMeta, true), getAxisFormatter(firstMeta, false), getAxisFormatter(secondMeta, false), null, null, null);
        ((CombinedChartView) mChartView).setTooltipFormatters(getTooltipFormatter(firstMeta), getTooltipFormatter(secondMeta));
        return  mChartView;
    }

    /**
     * Builds the view with the factory that matches the type. The LINE and both vertical types
     * read X and Y axis formatters and a tooltip pattern from the metadata.
     */
    public static ChartView getChartView (final Chart.Type mChartType, final List<? extends Series> mSeries,
                                                 final Context context, final JsonElement mMetaInfo)
    {
        ChartView mView = null;
        switch (mChartType) {
            case PIE:
                mView = ChartViewFactory.getPieChartView(context, (List) mSeries);
                break;
            case LINE:
                mView = ChartViewFactory.getLineChartView(context, (List) mSeries);
                ((LineChartView) mView).setXAxisFormatter(getAxisFormatter(mMetaInfo, true));
                ((LineChartView) mView).setYAxisFormatter(getAxisFormatter(mMetaInfo, false));
                ((LineChartView) mView).setTooltipFormatter(getTooltipFormatter(mMetaInfo));
                break;
            case HORIZONTAL_SIMPLE_BAR:
                mView = ChartViewFactory.getBarChartView(context, (List) mSeries, BarChartView.Orientation.HORIZONTAL, BarChartView.BarType.DEFAULT);
                 ((LineChartView) mView).setXAxisFormatter(getAxisFormatter(mMetaInfo, false));
                    ((LineChartView) mView).setYAxisFormatter(new LineChartView.AxisFormatter(null, LineChartView.FormatterType.SERIES_TITLE));
                    // Y labels are the positions 0 to n-1, so each bar row is labelled through the
                    // SERIES_TITLE formatter rather than by a number.
                    List<Double> indexes = new ArrayList<Double>(mSeries.size());
                    for (Series series : mSeries) {
                        indexes.add(mSeries.indexOf(series), (double) mSeries.indexOf(series));
                    }
                    ((LineChartView  ) mView).setYLabels(indexes);
                break;
            case VERTICAL_BAR:
                mView = ChartViewFactory.getBarChartView(context, (List) mSeries, BarChartView.Orientation.VERTICAL, BarChartView.BarType.STACKED);
                ((BarChartView) mView).setXAxisFormatter(getAxisFormatter(mMetaInfo, true));
                ((BarChartView) mView).setYAxisFormatter(getAxisFormatter(mMetaInfo, false));
                ((BarChartView) mView).setTooltipFormatter(getTooltipFormatter(mMetaInfo));
                break;
            case VERTICAL_SUMMARIZED:
                mView = ChartViewFactory.getBarChartView(context, (List) mSeries, BarChartView.Orientation.VERTICAL, BarChartView.BarType.SUMMARIZED);
                ((BarChartView) mView).setXAxisFormatter(getAxisFormatter(mMetaInfo, true));
                ((BarChartView) mView).setYAxisFormatter(getAxisFormatter(mMetaInfo, false));
                ((BarChartView) mView).setTooltipFormatter(getTooltipFormatter(mMetaInfo));
                break;
        }
        return  mView;
    }

    /**
     * Returns the string at tooltip.format, or null when the metadata is absent or any level of
     * that path is missing or not of the expected JSON kind.
     */
    private static String getTooltipFormatter (JsonElement mMetaInfo)
    {
        return mMetaInfo == null || mMetaInfo.isJsonNull() || !mMetaInfo.isJsonObject() || mMetaInfo.getAsJsonObject().get("tooltip") == null
                || !mMetaInfo.getAsJsonObject().get("tooltip").isJsonObject() || !mMetaInfo.getAsJsonObject().get("tooltip").getAsJsonObject().has("format")
                || mMetaInfo.getAsJsonObject().get("tooltip").getAsJsonObject().get("format") == null
                || mMetaInfo.getAsJsonObject().get("tooltip").getAsJsonObject().get("format").getAsString() == null
                ? null : mMetaInfo.getAsJsonObject().get("tooltip").getAsJsonObject().get("format").getAsString();
    }

    /**
     * Reads metadata.xaxis or metadata.yaxis, and needs both "format" and "type" to be present and
     * non-null. Otherwise no formatter is returned.
     */
    private static LineChartView.AxisFormatter getAxisFormatter (JsonElement mMetaInfo, boolean isX)
    {
        String key = "yaxis";
        if (isX) {
            key = "xaxis";
        }
        if (mMetaInfo == null || mMetaInfo.isJsonNull() || !mMetaInfo.isJsonObject() || mMetaInfo.getAsJsonObject().get(key) == null
                || mMetaInfo.getAsJsonObject().get(key).isJsonNull() || !mMetaInfo.getAsJsonObject().get(key).isJsonObject()
                || mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("format") == null || mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("format").isJsonNull()
                || mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("type") == null || mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("type").isJsonNull()) {
            return null;
        }

        final String type = mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("type").getAsString();
        SimpleDateFormat formatter = null;
        if (type.equals("UNIX_TIME")) {
            formatter = new SimpleDateFormat(mMetaInfo.getAsJsonObject().get(key).getAsJsonObject().get("format").getAsString());
            formatter.setTimeZone(DateTime.getSimpleTimeZone());
        } else if (type.equals("DURATION")) {
            // DURATION ignores the metadata pattern and prints the value as clock time in a
            // zero-offset zone, so 3,725,000 ms shows as 01:02:05. A span of 24 hours or more
            // wraps, because HH only covers hours of the day.
            formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(new SimpleTimeZone(0, "0"));

        } else {
            // Any type other than UNIX_TIME or DURATION yields null. This also means valueOf below
            // only ever receives one of those two names.
            return null;
        }
        return new LineChartView.AxisFormatter(formatter, LineChartView.FormatterType.valueOf(type));
    }

    /**
     * Keeps only entries whose value is an object with a "total" object. The total must then have
     * rawValue, dataValue and dataType, and the entry must have "nm", or the call throws.
     */
    private static List<SimpleSeries> getPieSeries (final JsonObject mData)
    {
        final List<SimpleSeries> mResultList = new ArrayList <SimpleSeries>();
        for (Map.Entry <String, JsonElement> entries : mData.entrySet()) {
            if (entries.getValue().isJsonObject() && entries.getValue().getAsJsonObject().has("total")
                    && entries.getValue().getAsJsonObject().get("total").isJsonObject())
            {
                final JsonObject resultJson = entries.getValue().getAsJsonObject().get("total").getAsJsonObject();
                float rawValue = resultJson.get("rawValue").getAsNumber().floatValue();
                final String dataValue = resultJson.get("dataValue").getAsString();
                if (resultJson.get("dataType").getAsString().equals("DISTANCE")) {
                    // Distances are scaled down by 1000 in float arithmetic, so a raw value of
                    // 2500 becomes 2.5.
                    rawValue = rawValue / 1000;
                }
                mResultList.add(new SimpleSeries(entries.getValue().getAsJsonObject().get("nm").getAsString(), rawValue, dataValue));
            }
        }
        return  mResultList;
    }

    private static List <LineSeries> getVerticalBarSeries (final JsonObject mData)
    {
        return getLineSeries(mData);
    }

    /**
     * Reuses the pie parser, optionally sorts by value, and turns each item into a one-point
     * LineSeries. The point holds the item's value and its row index.
     */
    private static List<LineSeries> getSimpleBarSeries (final JsonObject mData, final Boolean sortIsStartFromMax)
    {
        final List<SimpleSeries> simpleSeriesList = getPieSeries(mData);
        if (sortIsStartFromMax != null) {
            Collections.sort(simpleSeriesList, new Comparator<SimpleSeries>() {
                @Override
                public int compare(SimpleSeries lhs, SimpleSeries rhs) {
                    // When sortIsStartFromMax is true, larger values sort first. When it is false,
                    // smaller values sort first. Equal values compare as 0.
                    return  lhs.getValue().doubleValue() > rhs.getValue().doubleValue() ? !sortIsStartFromMax ? 1 : -1 : lhs.getValue().doubleValue() < rhs.getValue().doubleValue() ?
                            !sortIsStartFromMax ? -1 : 1 : 0;
                }
            });
        }
        final LineSeries mSeries[] = new LineSeries[simpleSeriesList.size()];
        for (final SimpleSeries series : simpleSeriesList) {
            final List <LineSeries.Point> mPointList = new ArrayList<LineSeries.Point>();
            // Reverses the sorted order into the array. For sorted values [9, 5, 2], the value 9
            // gets index 2 and 2 gets index 0, so the array reads [2, 5, 9] and each series' index
            // matches its slot.
            int index = simpleSeriesList.size() - 1 - simpleSeriesList.indexOf(series);
            mPointList.add(new LineSeries.Point(series.getValue(), index));
            mSeries[index] = new LineSeries(series.getTitle(), mPointList, series.getColor(), series.getAbsValueText());
        }
        return new ArrayList<LineSeries>(Arrays.asList(mSeries));
    }

    /**
     * Builds one series per entry that holds a "data" array. Each point needs time.rawValue and
     * data.rawValue. An empty array adds no series, because points stays null.
     */
    private static List<LineSeries> getLineSeries (final JsonObject mData)
    {
        final List <LineSeries> mSeries = new ArrayList<LineSeries>();
        for (final Map.Entry<String, JsonElement> entry : mData.entrySet()) {
            if (entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("data")
                    && entry.getValue().getAsJsonObject().get("data").isJsonArray()) {
                final JsonArray dataJSON = entry.getValue().getAsJsonObject().get("data").getAsJsonArray();
                List<LineSeries.Point> points = null;
                //building graphic data from json
                for (final JsonElement point : dataJSON) {
                    // Multiplies the raw time by 1000 to get milliseconds, then truncates it to
                    // midnight in the zone from DateTime.
                    final long timeTmp = point.getAsJsonObject().get("time").getAsJsonObject().get("rawValue").getAsLong() * 1000;
                    final Calendar date = Calendar.getInstance(DateTime.getSimpleTimeZone());
                    date.setTimeInMillis(timeTmp);
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);
                    // Expresses the midnight instant as days since the epoch. In a zero-offset
                    // zone, a raw time of 90000 s (day 1, 01:00) becomes 1.0. Other offsets give
                    // fractional days.
                    double time = date.getTimeInMillis() / (24 * 3600 * 1000.0);
                    double data = point.getAsJsonObject().get("data").getAsJsonObject().get("rawValue").getAsDouble();
                    // The DISTANCE check reads only the first point's dataType and applies it to
                    // every point. Like the pie path, 2500 becomes 2.5.
                    if (dataJSON.get(0).getAsJsonObject().get("data").getAsJsonObject().get("dataType").getAsString().equals("DISTANCE")) {
                        data = data / 1000;
                    }
                    // Each label uses dataValue when it is present and falls back to the rawValue
                    // text otherwise.
                    final LineSeries.Point p = new LineSeries.Point(time, data, point.getAsJsonObject().get("time").getAsJsonObject().has("dataValue") ?
                            point.getAsJsonObject().get("time").getAsJsonObject().get("dataValue").getAsString()
                            : point.getAsJsonObject().get("time").getAsJsonObject().get("rawValue").getAsString(), point.getAsJsonObject().get("data").getAsJsonObject().has("dataValue") ?
                            point.getAsJsonObject().get("data").getAsJsonObject().get("dataValue").getAsString()
                            : point.getAsJsonObject().get("data").getAsJsonObject().get("rawValue").getAsString());
                    if (points == null) {
                        points = new ArrayList<LineSeries.Point>();
                    }
                    points.add(p);
                }
                if (points != null) {
                    mSeries.add(new LineSeries(entry.getValue().getAsJsonObject().get("nm").getAsString(), points));
                }
            }
        }
        return mSeries;
    }

    /**
     * Each constant carries two drawable ids: mIcon is drawn in the drop-down list, and
     * mSelectedIcon is drawn in the collapsed spinner.
     */
    public enum Type {
        PIE(R.drawable.ic_pie_blue, R.drawable.ic_pie),
        LINE (R.drawable.ic_line_blue, R.drawable.ic_line),
        VERTICAL_BAR(R.drawable.ic_vertical_blue, R.drawable.ic_vertical),
        HORIZONTAL_SIMPLE_BAR (R.drawable.ic_horizontal_blue, R.drawable.ic_horizontal),
        VERTICAL_SUMMARIZED(R.drawable.ic_chart_icon_blue, R.drawable.ic_chart_icon);

        private int mIcon;

        private int mSelectedIcon;

        Type (final int iconId, final int selectedIconId)
        {
            mIcon = iconId;
            mSelectedIcon = selectedIconId;
        }

        public int getIcon() {
            return  mIcon;
        }

        public int getSelectedIcon() {
            return mSelectedIcon;
        }
    }

    /**
     * Pairs each combined layout with the factory's CombineType and can split it back into the two
     * single chart types it stands for.
     */
    public enum DoubleType {
        LINE_LINE(CombinedChartView.CombineType.LINE_LINE),
        LINE_BAR (CombinedChartView.CombineType.LINE_BAR),
        BAR_LINE (CombinedChartView.CombineType.BAR_LINE),
        BAR_BAR (CombinedChartView.CombineType.BAR_BAR);

        private CombinedChartView.CombineType mCombineType;

        public CombinedChartView.CombineType getCombineType() {
            return mCombineType;
        }

        DoubleType (final CombinedChartView.CombineType mType)
        {
            mCombineType = mType;
        }

        public Chart.Type getFirstType()
        {
            return equals(LINE_LINE) || equals(LINE_BAR) ? Type.LINE : Type.VERTICAL_BAR;
        }

        public Chart.Type getSecondType()
        {
            return equals(LINE_LINE) || equals(BAR_LINE) ? Type.LINE : Type.VERTICAL_BAR;
        }

        /**
         * Any type other than LINE counts as a bar, so PIE paired with LINE gives BAR_LINE.
         */
        public static Chart.DoubleType getDoubleTypeBySingleTypes(final Chart.Type firstType, final Chart.Type secondType)
        {
            return  firstType.equals(Type.LINE) ? ( secondType.equals(Type.LINE) ? LINE_LINE : LINE_BAR) :
                    (secondType.equals(Type.LINE) ? BAR_LINE : BAR_BAR);
        }
    }

    public static class ChartSpinnerAdapter extends ArrayAdapter<Chart.Type> {

        public ChartSpinnerAdapter (final Context context, boolean isFull)
        {
            super(context, android.R.layout.simple_spinner_dropdown_item, getValues(isFull));
        }

        private static Chart.Type[] getValues (boolean isFull)
        {
            // The reduced list offers only LINE and VERTICAL_BAR, the two types that DoubleType
            // can represent.
            return  isFull ? Chart.Type.values() : new Chart.Type[] {Chart.Type.LINE, Chart.Type.VERTICAL_BAR};
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on each call and convertView is never reused. The collapsed
            // spinner shows the selected icon on the main_blue background.
            ImageView view = new ImageView(getContext());
            view.setBackgroundColor(getContext().getResources().getColor(R.color.main_blue));
            view.setImageResource(getItem(position).getSelectedIcon());
            return  view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ImageView view = new ImageView(getContext());
            view.setBackgroundColor(getContext().getResources().getColor(R.color.light_blue));
            view.setImageResource(getItem(position).getIcon());
            return  view;
        }
    }

}
