/*
 * Shows one chart whose type, such as pie or bar, the user picks from a header spinner. Attaching
 * a WidgetLayout adds that spinner. The chosen type is saved in shared preferences under a key
 * built from the widget id, and showWidgetData reads it back each time it draws. showWidgetData
 * parses the server response on the UI thread, builds series for the current type, and hands a
 * finished chart view to the layout, or shows an error. A spinner change saves the new type and
 * redraws from the last response without a new request.
 */
package com.bravaro.dashboard.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.graph.ChartGroupView;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.model.Series;
import com.jalberix.graph.model.SimpleSeries;
import com.bravaro.dashboard.Chart;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.ui.views.WidgetLayout;

import java.util.List;

/**
 * Chart with different type like pie, bar etc
 */
public class ChartWidget extends Widget {

    /**
     * Stays null until the first successful parse in showWidgetData, so updateChartType does
     * nothing before then.
     */
    private Chart.Type mChartType;
    private ChartView.OnChartClickListener mOnChartClickListener;

    public ChartWidget(String serverType, boolean isStatic, String type, String ct, JsonObject filters, String title, String id, int order, ChartView.OnChartClickListener occListener) {
        super(serverType, isStatic, type, ct, filters, title, id, order);
        this.mOnChartClickListener = occListener;
    }

    /**
     * Acts only when the type actually changes: it saves the new type, then redraws from the
     * cached response. Example: current PIE and selected PIE means nothing happens.
     */
    public void updateChartType(Chart.Type selectedItem) {
        if (mChartType != null && !mChartType.equals(selectedItem)) {
            mChartType = selectedItem;
            final SharedPreferences sp = getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Context.MODE_PRIVATE);
            String key = Constants.chartTypeKey + this.getId();
            // commit writes synchronously, so the read in showWidgetData sees the new value.
            sp.edit().putString(key, selectedItem.name()).commit();
            showWidgetData(getResponse());
        }
    }

    /**
     * The spinner needs a layout to attach to, so it is added here rather than in the constructor.
     */
    @Override
    public void setLayout(WidgetLayout widgetLayout) {
        super.setLayout(widgetLayout);
        if (getLayout() != null) {
            getLayout().addChartTypeSpinner(this);
        }
    }

    /**
     * Falls back to PIE when there is no layout yet, no saved value, or a saved name that valueOf
     * rejects, since that exception is caught.
     */
    public Chart.Type getChartTypeFromSharedPreferences() {
        Chart.Type result;
        try {
            if (getLayout() != null) {
                final SharedPreferences sp = getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Context.MODE_PRIVATE);
                String key = Constants.chartTypeKey + this.getId();
                result = Chart.Type.valueOf(sp.getString(key, Chart.Type.PIE.name()));
            } else {
                result = Chart.Type.PIE;
            }
        } catch (Exception e) {
            result = Chart.Type.PIE;
        }
        return result;
    }

    @Override
    public void showWidgetData(final String response) {
        // Posting to the layout runs the parse and view building on the UI thread. This also means
        // setLayout must have given this widget a layout before the call.
        getLayout().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    JsonElement json = parseOrNull(response);
                    // Needs a JSON object whose "status" equals "OK"; null, non-JSON text, or any
                    // other status ends in showError.
                    if (json != null && json.isJsonObject() && json.getAsJsonObject().has("status") && json.getAsJsonObject().get("status").getAsString().equals("OK")) {
                        JsonElement metainfo = json.getAsJsonObject().get("metainfo");
                        setMetaInfo(metainfo);
                        if ((getLayout() != null) && (json.getAsJsonObject().has("title"))) {
                            getLayout().setTitle(json.getAsJsonObject().get("title").getAsString());
                        }
                        JsonElement dataElement = json.getAsJsonObject().get("data");
                        if (dataElement != null && dataElement.isJsonObject()) {
                            JsonObject data = dataElement.getAsJsonObject();
                            mChartType = getChartTypeFromSharedPreferences();
                            // Resets ChartView's color count before the series are built, so each
                            // redraw starts from the same count.
                            ChartView.resetColorCount();
                            List<? extends Series> resultSeries = Chart.getSeries(mChartType, data, ChartWidget.this);
                            if (resultSeries != null && resultSeries.size() > 0 && getLayout() != null) {
                                boolean sourceIsDummy = false;
                                float dataRatio = 0f;
                                // For pie charts, the SimpleSeries values are summed. Example:
                                // values 0 and 0 give 0 and an error is shown; values 3 and 0 give
                                // 3 and the chart is drawn.
                                if (mChartType == Chart.Type.PIE) {
                                    for (Series dataSource : resultSeries) {
                                        if (dataSource instanceof SimpleSeries) {
                                            sourceIsDummy = true;
                                            dataRatio += ((SimpleSeries) dataSource).getValue().floatValue();
                                        }
                                    }
                                }
                                if (sourceIsDummy && (dataRatio == 0)) {
                                    showError();
                                    return;
                                } else {
                                    ChartView chartView = Chart.getChartView(mChartType, resultSeries, getLayout().getContext(), metainfo);
                                    chartView.setOnChartClickListener(mOnChartClickListener);
                                    ChartGroupView view;
                                    // Horizontal simple bars are built without annotation; every
                                    // other type enables it.
                                    if (mChartType.equals(Chart.Type.HORIZONTAL_SIMPLE_BAR)) {
                                        view = new ChartGroupView.Builder(getLayout().getContext())
                                                .title("Title")
                                                .chartView(chartView)
                                                .build();
                                    } else {
                                        view = new ChartGroupView.Builder(getLayout().getContext())
                                                .title("Title")
                                                .chartView(chartView)
                                                .enableAnnotation()
                                                .build();
                                    }
                                    getLayout().contentLoaded(view);
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached on every path that did not return after contentLoaded, including a
                // missing data object or an empty series list.
                showError();
            }
        });
    }

}
