/*
 * Shows two charts combined in one view, with each half's type chosen from its own header spinner.
 * The pair is saved as a single DoubleType name in shared preferences, under a key built from the
 * widget id. showWidgetData needs both "first_chart" and "second_chart" objects in an OK response.
 * It tags each object with a name taken from its title and wraps them under "first" and "second"
 * keys. It builds series for each half and passes them to Chart.getCombinedChartView. Changing
 * either spinner saves the new pair and redraws from the cached response.
 */
package com.bravaro.dashboard.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.graph.ChartGroupView;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.model.Series;
import com.bravaro.dashboard.Chart;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.ui.views.WidgetLayout;

import java.util.List;

/**
 * Chart with two types. For example pie and column chart
 */
public class DoubleChartWidget extends Widget {

    /**
     * Stays null until showWidgetData first reads the preference, so spinner changes before that
     * are ignored.
     */
    private Chart.DoubleType mChartType;
    private ChartView.OnChartClickListener mOnChartClickListener;

    public DoubleChartWidget(String serverType, boolean isStatic, String type, String ct, JsonObject filters, String title, String id, int order, ChartView.OnChartClickListener occListener) {
        super(serverType, isStatic, type, ct, filters, title, id, order);
        this.mOnChartClickListener = occListener;
    }

    public void updateChartType(Chart.Type firstType, Chart.Type secondType) {
        if (mChartType != null) {
            // The types are compared one by one, so a change to either side counts. Example: if
            // only the first spinner moves to a new type, the pair differs and is saved.
            if (!(mChartType.getFirstType().equals(firstType) && mChartType.getSecondType().equals(secondType))) {
                // The two single types are mapped to one DoubleType, and its name is what gets
                // saved.
                mChartType = Chart.DoubleType.getDoubleTypeBySingleTypes(firstType, secondType);
                final SharedPreferences sp = getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Context.MODE_PRIVATE);
                String key = Constants.chartTypeKey + this.getId();
                sp.edit().putString(key, mChartType.name()).commit();
                showWidgetData(getResponse());
            }
        }
    }

    @Override
    public void setLayout(WidgetLayout widgetLayout) {
        super.setLayout(widgetLayout);
        if (getLayout() != null) {
            getLayout().addDoubleChartTypeSpinner(this);
        }
    }

    public Chart.DoubleType getChartTypeFromSharedPreferences() {
        Chart.DoubleType result;
        try {
            if (getLayout() != null) {
                final SharedPreferences sp = getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Context.MODE_PRIVATE);
                String key = Constants.chartTypeKey + this.getId();
                // LINE_BAR is the default when nothing is saved; an unknown saved name throws,
                // which is printed and then also mapped to LINE_BAR.
                result = Chart.DoubleType.valueOf(sp.getString(key, Chart.DoubleType.LINE_BAR.name()));
            } else {
                result = Chart.DoubleType.LINE_BAR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = Chart.DoubleType.LINE_BAR;
        }
        return result;
    }

    @Override
    public void showWidgetData(final String response) {
        // Runs on the UI thread through the layout's queue, so a layout must already be set.
        getLayout().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    // Text that is not JSON, or a response missing either chart, falls through to
                    // showError.
                    JsonElement json = parseOrNull(response);
                    if (json != null && json.isJsonObject() && json.getAsJsonObject().has("status") && json.getAsJsonObject().get("status").getAsString().equals("OK")) {
                        JsonElement firstChart = json.getAsJsonObject().get("first_chart");
                        JsonElement secondChart = json.getAsJsonObject().get("second_chart");
                        // Both halves must be JSON objects; if either is missing, nothing is drawn
                        // and the error is shown.
                        if (firstChart != null && firstChart.isJsonObject() && secondChart != null && secondChart.isJsonObject()) {
                            JsonElement metaFirst = firstChart.getAsJsonObject().get("metainfo");
                            JsonElement metaSecond = secondChart.getAsJsonObject().get("metainfo");
                            // The header title joins both titles, e.g. "Sales" and "Costs" become
                            // "Sales / Costs". It is set only when both have one.
                            if (getLayout() != null && firstChart.getAsJsonObject().has("title") && secondChart.getAsJsonObject().has("title")) {
                                getLayout().setTitle(firstChart.getAsJsonObject().get("title").getAsString() + " / " + secondChart.getAsJsonObject().get("title").getAsString());
                            }
                            JsonObject firstObject = firstChart.getAsJsonObject();
                            JsonObject secondObject = secondChart.getAsJsonObject();
                            // Adds an "nm" property in place on the parsed objects, copied from
                            // the title or empty when there is none.
                            firstObject.addProperty("nm", firstObject.has("title") ? firstObject.get("title").getAsString() : "");
                            secondObject.addProperty("nm", secondObject.has("title") ? secondObject.get("title").getAsString() : "");
                            JsonObject preparedFirst = new JsonObject();
                            JsonObject preparedSecond = new JsonObject();
                            // Each half is wrapped under its own key, "first" or "second", before
                            // being handed to Chart.getSeries.
                            preparedFirst.add("first", firstObject);
                            preparedSecond.add("second", secondObject);
                            // The pair is reread from preferences on every draw, so a just-saved
                            // spinner choice takes effect.
                            mChartType = getChartTypeFromSharedPreferences();
                            ChartView.resetColorCount();
                            List<? extends Series> firstResultSeries = Chart.getSeries(mChartType.getFirstType(), preparedFirst, DoubleChartWidget.this);
                            List<? extends Series> secondResultSeries = Chart.getSeries(mChartType.getSecondType(), preparedSecond, DoubleChartWidget.this);
                            // Both series lists must be non-empty; a chart with only one half is
                            // not drawn.
                            if (firstResultSeries != null && firstResultSeries.size() > 0 && secondResultSeries != null && secondResultSeries.size() > 0 && getLayout() != null) {
                                ChartView chartView = Chart.getCombinedChartView(mChartType.getCombineType(),
                                        firstResultSeries, secondResultSeries, getLayout().getContext(), metaFirst, metaSecond);
                                chartView.setOnChartClickListener(mOnChartClickListener);
                                ChartGroupView view = new ChartGroupView.Builder(getLayout().getContext())
                                        .title("Title")
                                        .chartView(chartView)
                                        .enableAnnotation()
                                        .build();
                                getLayout().contentLoaded(view);
                                return;
                            }
                        }
                    }
                }
                // Reached on every path that did not return after contentLoaded.
                showError();
            }
        });
    }
}
