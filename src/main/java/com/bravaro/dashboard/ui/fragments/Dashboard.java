/*
 * Fetches the dashboard's widget list from a remote API, builds a chart or table widget for each
 * entry in the JSON reply, sorts them by their order field and lays them out in a scroll view. In
 * multi-pane mode widgets sit two to a row, and otherwise one per row. The widget list and the
 * last applied date interval are static, so they outlive this fragment's views. Each time the
 * interval widget reports an interval, the list is loaded, re-laid out, or redrawn from cached
 * responses. A click on a chart series opens a tooltip built from the clicked point, and only one
 * tooltip is shown at a time.
 */
package com.bravaro.dashboard.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.CombinedChartView;
import com.jalberix.graph.LineChartView;
import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout;
import com.bravaro.dashboard.ui.views.ProgressDrawable;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.bravaro.dashboard.widgets.ChartWidget;
import com.bravaro.dashboard.widgets.DoubleChartWidget;
import com.bravaro.dashboard.widgets.TableWidget;
import com.bravaro.dashboard.widgets.Widget;
import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dashboard extends Fragment {

    /**
     * Shared by every instance of this fragment. It stays null until a widget list reply passes
     * the shape checks in getWidgets, and again after clearWidgets. Each Widget keeps its own last
     * response and its current layout.
     */
    private static List<Widget> widgets;
    /**
     * Start and end of the interval last applied, starting as {0, 0}. The listener's own array is
     * stored here, not copied.
     */
    private static long mInterval[] = new long[2];
    private LinearLayout gridContainer;
    /**
     * The tooltip now on screen, or null when none is shown.
     */
    private ToolTipView mToolTipView;
    private ToolTipRelativeLayout mToolTipFrameLayout;
    private ScrollView scrollView;

    /**
     * Returns the stored response of the first widget whose server type matches, or null when no
     * widget matches or the match has no response yet. It iterates the static list directly, so
     * call it only once the list has been loaded.
     */
    public static String getCachedResponse(String serverType) {
        String response = null;
        for (Widget widget : widgets) {
            if (widget.getServerType().equals(serverType)) {
                response = widget.getResponse();
                break;
            }
        }
        return response;
    }

    /**
     * With the list gone, the next interval callback takes the getWidgets branch and reloads the
     * list from the server.
     */
    public static void clearWidgets(){
        widgets = null;
    }

    /**
     * Only non-static widgets lose their response, so the next pass fetches them again for the new
     * interval. Static widgets keep their response and are redrawn from it.
     */
    public void clearDynamicWidgets(){
        if (widgets != null) {
            for (Widget widget : widgets) {
                if (!widget.isStatic()){
                    widget.setResponse(null);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, while the views are still
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Old layouts belong to the view tree being replaced. Nulling them makes the interval callback
     * see a widget without a layout, so it rebuilds the whole grid instead of drawing into
     * detached views.
     */
    public void clearWidgetsLayouts() {
        if (widgets != null) {
            for (Widget widget : widgets) {
                widget.setLayout(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("interval_select", 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Session.getInstance().setEvtPollInterval(60000L);
        View rootView = inflater.inflate(R.layout.fragment, container, false);
        mToolTipFrameLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_layout);

        // Must run before the listener below can fire, or the callback would redraw widgets into
        // their previous views.
        clearWidgetsLayouts();

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        scrollView.setSmoothScrollingEnabled(true);

        DateIntervalWidgetLayout intervalSelect = (DateIntervalWidgetLayout) rootView.findViewById(R.id.interval_select);
        intervalSelect.setOnDateIntervalChangedListener(new DateIntervalWidgetLayout.OnDateIntervalChanged() {
            @Override
            public void dateIntervalChanged(long[] interval) {
                // Both ends are compared. Reporting the same interval twice keeps every cached
                // response, while a change in either end drops the dynamic ones before any redraw.
                if (mInterval[0] != interval[0] || mInterval[1] != interval[1]) {
                    mInterval = interval;
                    clearDynamicWidgets();
                }

                // Widgets are checked in sorted order. After clearWidgetsLayouts the first widget
                // already has no layout, so the whole list is laid out once and the loop stops.
                // addWidgetsToLayout requests fresh data for every widget and does not reuse
                // cached responses.
                if (widgets != null) {
                    for (Widget widget : widgets) {
                        if (widget.getLayout() == null) {
                            addWidgetsToLayout();
                            break;
                        }
                        // With its layout still in place, a widget is redrawn from its cached
                        // response, or fetched for the current interval when it has none.
                        if (widget.getResponse() != null) {
                            widget.showWidgetData(widget.getResponse());
                        } else {
                            widget.getWidgetData(mInterval);
                        }
                    }
                } else {
                    // No list has been loaded yet, so fetch it. The widgets then request their own
                    // data once they are laid out.
                    getWidgets();
                }
            }
        });

        gridContainer = (LinearLayout) rootView.findViewById(R.id.grid_container);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Replaces the static time interval on the interval widget at every resume. Any
            // exception from its constructor is printed and otherwise ignored.
            DateIntervalWidgetLayout.mTimeInterval = new DateIntervalWidgetLayout.TimeInterval();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index refers to the sorted list. A widget laid out alone is a direct child of
     * gridContainer, so its own top is the scroll target. A paired widget sits inside a horizontal
     * row, where its top is relative to that row, so the row's top is used instead. An
     * out-of-range index, or a widget with no layout, does nothing.
     */
    public void scrollToWidget(int index) {
        if (scrollView != null && widgets.size() > index && widgets.get(index).getLayout() != null) {
            ViewParent parent = widgets.get(index).getLayout().getParent();
            if (parent.equals(gridContainer))
                scrollView.smoothScrollTo(0, widgets.get(index).getLayout().getTop());
            else if (parent instanceof LinearLayout) {
                scrollView.smoothScrollTo(0, ((LinearLayout) parent).getTop());
            }
        }
    }

    /**
     * Shows a thin indeterminate bar while an auth hash is created and the widget list is posted.
     * The bar is removed on success and on failure of either request.
     */
    private void getWidgets() {
        final ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);

        // Converts 2 dp to pixels for the bar height. For example, at a density of 2.0 this gives
        // 4.0, and the layout params truncate it to an int.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        progressBar.setIndeterminateDrawable(new ProgressDrawable(getResources().getColor(R.color.progress), height));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
        progressBar.setLayoutParams(params);
        gridContainer.addView(progressBar);
        // Read while attached: the answers may come after the user has left the dashboard.
        final String lang = getResources().getString(R.string.lang);

        // Both requests' failures end here, through the handlers built on it.
        final ResponseHandler failure = new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                // A null activity means the fragment has been detached. The bar and the toast are
                // then skipped.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridContainer.removeView(progressBar);
                            ((MainActionBarActivity) activity).showToast(activity.getString(R.string.error_loading_widgets));
                        }
                    });
                }
            }
        };

        Session.getInstance().createAuthHash(new ResponseHandler(failure) {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                // A reply with no usable hash goes straight to the failure path, and the widget
                // list is never requested.
                String newAuthHash = Widget.getAuthHash(response);

                if (newAuthHash != null) {
                    Session session = Session.getInstance();
                    // Form fields for the widget list request: session id, a fixed URL, the UI
                    // language and the new hash.
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("sid", session.getId());
                    postData.put("url", "https://api.example");
                    postData.put("lang", lang);
                    postData.put("hash", newAuthHash);

                    RemoteHttpClient.getInstance().post(Constants.dashboardApiUrl + "/widget/get", postData, new ResponseHandler(failure) {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);

                            JsonElement json = Session.getInstance().getJsonParser().parse(response);
                            // The list is built only when "data" is an object holding a "widgets"
                            // object. Any other reply is a failure.
                            if (json.isJsonObject() && json.getAsJsonObject().get("data") != null && json.getAsJsonObject().get("data").isJsonObject()) {
                                if (json.getAsJsonObject().get("data").getAsJsonObject().get("widgets") != null && json.getAsJsonObject().get("data").getAsJsonObject().get("widgets").isJsonObject()) {
                                    JsonObject widgetsJsonObjects = json.getAsJsonObject().get("data").getAsJsonObject().get("widgets").getAsJsonObject();
                                    // The static list is replaced only after the reply has passed
                                    // both shape checks. Entries are then appended in the order
                                    // the JSON object yields them.
                                    widgets = new ArrayList<Widget>();

                                    for (Map.Entry<String, JsonElement> entry : widgetsJsonObjects.entrySet()) {
                                        String key = entry.getKey();
                                        String serverType = entry.getValue().getAsJsonObject().get("server_type").getAsString();
                                        String widget_type = entry.getValue().getAsJsonObject().get("type").getAsString();
                                        int order = 0;

                                        // A missing or non-integer order is printed and left at 0,
                                        // which puts that widget ahead of any with a positive
                                        // order.
                                        try {
                                            order = entry.getValue().getAsJsonObject().get("order").getAsInt();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String ct = entry.getValue().getAsJsonObject().get("ct").getAsString();
                                        String title = entry.getValue().getAsJsonObject().get("title").getAsString();
                                        boolean isStatic = entry.getValue().getAsJsonObject().get("is_static").getAsBoolean();
                                        JsonObject filters = null;

                                        // Filters stay null when the key is absent or holds JSON
                                        // null.
                                        if (entry.getValue().getAsJsonObject().get("filters") != null && !entry.getValue().getAsJsonObject().get("filters").isJsonNull()) {
                                            filters = entry.getValue().getAsJsonObject().getAsJsonObject("filters");
                                        }

                                        Widget newWidget = null;
                                        // The type string picks the widget class. Tables get no
                                        // chart click listener, and an entry with any other type
                                        // produces no widget and is skipped.
                                        if (widget_type.equals("plot")) {
                                            newWidget = new ChartWidget(serverType, isStatic, widget_type, ct, filters, title, key, order, onChartClickListener);
                                        } else if (widget_type.equals("double_chart")) {
                                            newWidget = new DoubleChartWidget(serverType, isStatic, widget_type, ct, filters, title, key, order, onChartClickListener);
                                        } else if (widget_type.equals("table")) {
                                            newWidget = new TableWidget(serverType, isStatic, widget_type, ct, filters, title, key, order);
                                        }

                                        if (newWidget != null) {
                                            // A gid is attached only to widgets whose ct is
                                            // avl_unit_group or avl_unit, and only when the gid is
                                            // a primitive value.
                                            if ((newWidget.getCt().equals("avl_unit_group") || newWidget.getCt().equals("avl_unit")) && entry.getValue().getAsJsonObject().get("gid") != null && entry.getValue().getAsJsonObject().get("gid").isJsonPrimitive()) {
                                                newWidget.setGid(entry.getValue().getAsJsonObject().get("gid").getAsString());
                                            }
                                            widgets.add(newWidget);
                                        }
                                    }

                                    // Ascending by order, for example orders 3, 1, 2 give 1, 2, 3.
                                    // Collections.sort is stable, so widgets with equal orders
                                    // keep their entry order.
                                    Collections.sort(widgets, new Comparator<Widget>() {
                                        @Override
                                        public int compare(Widget lhs, Widget rhs) {
                                            return lhs.getOrder() - rhs.getOrder();
                                        }
                                    });

                                    // View changes are posted to the UI thread, and the bar is
                                    // removed after the widgets are added; nothing is left to
                                    // show once the user has left the dashboard.
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                addWidgetsToLayout();
                                                gridContainer.removeView(progressBar);
                                            }
                                        });
                                    }
                                } else {
                                    // A reply without a widgets object is treated as a failure
                                    // with code -1 and no throwable.
                                    onFailure(-1, null);
                                }
                            } else {
                                // The same applies when the reply is not an object, or when its
                                // data field is missing or not an object.
                                onFailure(-1, null);
                            }
                        }
                    });
                } else {
                    // Reached when the auth hash reply yields no hash.
                    onFailure(-1, null);
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
            }
        });
    }

    /**
     * The drawer adapter gets the sorted list before any row is built. In multi-pane mode a widget
     * whose server type is units gets a full row, and any other widget takes the next one as its
     * partner whatever that one's type is. For example, [A, U(units), B, C, D] gives rows A+U, B+C
     * and D alone in a half-width cell. Any exception while laying out is printed and ends the
     * pass.
     */
    private void addWidgetsToLayout() {
        try {
            ((MainActionBarActivity) getActivity()).updateDrawerListAdapter(widgets);
            if (MainActionBarActivity.isMultiPane(getActivity())) {
                for (int i = 0; i < widgets.size(); ) {
                    Widget single_widget = widgets.get(i++);
                    if (single_widget.getServerType().equals("units")) {
                        addSingleWidget(single_widget);
                    } else {
                        Widget dual_widget = null;

                        if (i < widgets.size()) {
                            dual_widget = widgets.get(i++);
                        }

                        addDualWidgets(single_widget, dual_widget);
                    }
                }
            } else {
                for (Widget widget : widgets) {
                    addSingleWidget(widget);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a horizontal row with two cells of weight 0.5 in a weight sum of 1, so each cell
     * takes half the width. The margins add 10 px between the cells and 10 px above them. With no
     * partner, the single widget fills the left half and the right half stays empty. Each widget
     * has its layout set before its data is requested, so a reply has a view to draw into.
     */
    private void addDualWidgets(Widget single_widget, Widget dual_widget) {
        LinearLayout.LayoutParams paramsSingleContainer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsDualContainer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsDualContainer.weight = 0.5f;
        paramsSingleContainer.weight = 0.5f;

        paramsSingleContainer.rightMargin = 5;
        paramsDualContainer.leftMargin = 5;

        paramsDualContainer.topMargin = 10;
        paramsSingleContainer.topMargin = 10;

        LinearLayout.LayoutParams paramsG = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout gl = new LinearLayout(getActivity());
        gl.setLayoutParams(paramsG);

        gl.setOrientation(LinearLayout.HORIZONTAL);
        gl.setWeightSum(1);

        WidgetLayout widgetLayout = new WidgetLayout(getActivity(), paramsSingleContainer);
        gl.addView(widgetLayout);
        single_widget.setLayout(widgetLayout);

        if (dual_widget != null) {
            WidgetLayout widgetLayoutDual = new WidgetLayout(getActivity(), paramsDualContainer);
            gl.addView(widgetLayoutDual);
            dual_widget.setLayout(widgetLayoutDual);
            // The partner requests its data before the row is added to the grid, and the first
            // widget requests its data after.
            dual_widget.getWidgetData(mInterval);
        }

        gridContainer.addView(gl);
        single_widget.getWidgetData(mInterval);
    }

    /**
     * Builds a full-width cell. The layout is attached and set on the widget before the fetch, for
     * the same reason as in addDualWidgets.
     */
    private void addSingleWidget(Widget widget) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        WidgetLayout widgetLayout = new WidgetLayout(getActivity(), params);
        gridContainer.addView(widgetLayout);
        widget.setLayout(widgetLayout);
        widget.getWidgetData(mInterval);
    }

    /**
     * The summary comes first from the series' absolute value text. If that is null, and the
     * series is a line series in a combined or line chart with a clicked index, the summary comes
     * from the point looked up with actual_x_value. That point is formatted with the chart's
     * tooltip format, taking y then x as arguments, or as "y - x" when there is no format. For
     * example, y 12 and x 5 with no format give "12 - 5". A point with a null value leaves the
     * summary null, so the tooltip shows only the title.
     */
    private ChartView.OnChartClickListener onChartClickListener = new ChartView.OnChartClickListener() {
        @Override
        public void onClick(Series series, ChartView chartView, int[] centerXY, Integer actual_x_value) {
            String title = series.getTitle();
            String summary = null;

            if (series.getAbsValueText() != null) {
                summary = series.getAbsValueText();
            } else if (chartView instanceof CombinedChartView && actual_x_value != null && series instanceof LineSeries) {
                LineSeries.Point point = ((LineSeries) series).getPoints().get(actual_x_value);
                if (point.yValue != null && point.xValue != null) {
                    if (((CombinedChartView) chartView).getTooltipFormatterBySeries(series) != null) {
                        summary = String.format(((CombinedChartView) chartView).getTooltipFormatterBySeries(series), point.yValue, point.xValue);
                    } else {
                        summary = (point.yValue) + " - " + (point.xValue);
                    }
                }
            } else if (chartView instanceof LineChartView && actual_x_value != null && series instanceof LineSeries) {
                LineSeries.Point point = ((LineSeries) series).getPoints().get(actual_x_value);
                if (point.yValue != null && point.xValue != null) {
                    if (((LineChartView) chartView).getTooltipFormatter() != null) {
                        summary = String.format(((LineChartView) chartView).getTooltipFormatter(), point.yValue, point.xValue);
                    } else {
                        summary = (point.yValue) + " - " + (point.xValue);
                    }
                }
            }

            showTooltip(title, summary, chartView, centerXY);
        }
    };

    /**
     * Called before every new tooltip is shown, so at most one tooltip stays on screen.
     */
    public void hideTooltipIfNeeded() {
        if (mToolTipView != null) {
            mToolTipView.remove();
            mToolTipView = null;
        }
    }

    /**
     * Does nothing while the fragment is detached. The title is black at 14 sp, and the summary is
     * 12 sp in the main blue color; a null part is simply left out. The tooltip is anchored to the
     * clicked view at the click point and kept in mToolTipView, so the next call or
     * hideTooltipIfNeeded can remove it.
     */
    public void showTooltip(String title, String summary, View anchor, int[] clickPoint) {
        if (getActivity() != null) {
            //hide previous tooltip
            hideTooltipIfNeeded();

            //show current tooltip
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            if (title != null) {
                TextView mTextViewTitle = new TextView(getActivity());
                mTextViewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mTextViewTitle.setGravity(Gravity.CENTER);
                mTextViewTitle.setTextColor(Color.BLACK);
                mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mTextViewTitle.setText(title);
                linearLayout.addView(mTextViewTitle);
            }

            if (summary != null) {
                TextView mTextViewSummary = new TextView(getActivity());
                mTextViewSummary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mTextViewSummary.setGravity(Gravity.CENTER);
                mTextViewSummary.setTextColor(getResources().getColor(R.color.main_blue));
                mTextViewSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mTextViewSummary.setText(summary);
                linearLayout.addView(mTextViewSummary);
            }

            mToolTipView = mToolTipFrameLayout.showToolTipForView(new ToolTip()
                    .withContentView(linearLayout)
                    .withShadow(false), anchor, clickPoint);
        }
    }
}
