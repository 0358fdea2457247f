/*
 * Builds the card that frames one dashboard widget: a blue header row holding the title and any
 * controls, a thin progress strip, and a content view that is swapped in whenever data arrives.
 * Widgets call the add...Spinner, addRefreshButton and addHideButton methods to put controls into
 * the header, then showProgress while loading and contentLoaded with the finished view. The
 * spinners read and write chart types through the widget passed in. The hide button and
 * contentLoaded share mContentVisibility, so a collapsed card stays collapsed when new content
 * replaces the old.
 */
package com.bravaro.dashboard.ui.views;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravaro.dashboard.Chart;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.widgets.ChartWidget;
import com.bravaro.dashboard.widgets.DoubleChartWidget;
import com.bravaro.dashboard.widgets.Widget;

public class WidgetLayout extends LinearLayout {

    private TextView title;
    private LinearLayout mHeader;
    private ProgressBar mProgressBar;
    /**
     * The current body view; it is null until the first contentLoaded call and is replaced, not
     * reused, on each later call.
     */
    private View content;
    /**
     * Remembered visibility for the body, set by the hide button; it is kept separately from
     * content so it can be applied to views that do not exist yet.
     */
    private int mContentVisibility = View.VISIBLE;
    private Activity mActivity;

    public WidgetLayout(Activity activity, LayoutParams lp) {
        super(activity);
        mActivity = activity;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(lp);
        setBackgroundColor(getResources().getColor(R.color.white));
        // Children are added in a fixed order: header at index 0 and progress strip at index 1,
        // with content appended after them. The title can only go in once the header exists.
        addHeaderView();
        addProgressView();
        addTitleView();
    }

    private void addHeaderView() {
        mHeader = new LinearLayout(getContext());
        mHeader.setBackgroundColor(getResources().getColor(R.color.main_blue));
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER_VERTICAL);
        addView(mHeader);
    }

    @SuppressWarnings("deprecation")
    private void addProgressView() {
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        // Converts 2dp to pixels for the strip height; at a display density of 3.0 this gives 6.0,
        // and the cast below truncates any fraction.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mProgressBar.setIndeterminateDrawable(new ProgressDrawable(getResources().getColor(R.color.progress), height));
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) height);
        mProgressBar.setLayoutParams(lp);
        // INVISIBLE rather than GONE keeps the strip's height reserved, so showing or hiding it
        // does not shift the content below.
        mProgressBar.setVisibility(INVISIBLE);
        addView(mProgressBar);
    }

    private void addTitleView() {
        if (mHeader != null) {
            LinearLayout.LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            mHeader.setLayoutParams(lp);

            title = new TextView(getContext());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(5, 10, 0, 10);
            LinearLayout.LayoutParams tp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the title take the spare width of the header row, which pushes buttons
            // appended later to the right edge.
            tp.weight = 1;

            mHeader.addView(title, tp);
        }
    }

    /**
     * Adds two chart-type spinners ahead of the title, one for each half of a double chart, both
     * sharing one listener that tells them apart by view id.
     */
    public void addDoubleChartTypeSpinner(final DoubleChartWidget doubleChartWidget) {
        if (mHeader != null) {
            final Spinner firstChartType = new Spinner(new ContextThemeWrapper(getContext(), R.style.Spinner));
            final Spinner secondChartType = new Spinner(new ContextThemeWrapper(getContext(), R.style.Spinner));
            firstChartType.setId(R.id.first_chart_type_spinner);
            secondChartType.setId(R.id.second_chart_type_spinner);

            firstChartType.setAdapter(new Chart.ChartSpinnerAdapter(getContext(), false));
            secondChartType.setAdapter(new Chart.ChartSpinnerAdapter(getContext(), false));

            AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Chart.Type firstSelectedItem;
                    Chart.Type secondSelectedItem;
                    Chart.DoubleType doubleType;
                    // The stored pair is reread on every selection so that only the side whose
                    // spinner changed is replaced; the other side keeps its saved value.
                    doubleType = doubleChartWidget.getChartTypeFromSharedPreferences();
                    firstSelectedItem = doubleType.getFirstType();
                    secondSelectedItem = doubleType.getSecondType();
                    if (adapterView.getId() == R.id.first_chart_type_spinner) {
                        firstSelectedItem = ((Chart.ChartSpinnerAdapter) adapterView.getAdapter()).getItem(i);
                    } else if (adapterView.getId() == R.id.second_chart_type_spinner) {
                        secondSelectedItem = ((Chart.ChartSpinnerAdapter) adapterView.getAdapter()).getItem(i);
                    }
                    // Both types are passed every time; the widget ignores the call when the pair
                    // matches its current one, or before its first successful load.
                    doubleChartWidget.updateChartType(firstSelectedItem, secondSelectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };

            firstChartType.setOnItemSelectedListener(spinnerListener);
            secondChartType.setOnItemSelectedListener(spinnerListener);

            Chart.DoubleType doubleType = doubleChartWidget.getChartTypeFromSharedPreferences();
            Chart.Type firstType = doubleType.getFirstType();
            Chart.Type secondType = doubleType.getSecondType();

            // Preselects each spinner with the saved type by looking up that type's position in
            // the adapter; types not found in Chart.Type leave the default selection.
            for (int i = 0; i < Chart.Type.values().length; i++) {
                Chart.Type type = Chart.Type.values()[i];
                if (type.equals(firstType)) {
                    firstChartType.setSelection(((ArrayAdapter) firstChartType.getAdapter()).getPosition(firstType));
                }
                if (type.equals(secondType)) {
                    secondChartType.setSelection(((ArrayAdapter) firstChartType.getAdapter()).getPosition(secondType));
                }
            }
            // Index 0 and 1 place the spinners before the title, in first-then-second order.
            mHeader.addView(firstChartType, 0);
            mHeader.addView(secondChartType, 1);
        }
    }

    /**
     * Adds a single chart-type spinner at the start of the header, preselected with the widget's
     * saved type.
     */
    public void addChartTypeSpinner(final ChartWidget chartWidget) {
        if (mHeader != null) {
            Spinner spinner = new android.widget.Spinner(new ContextThemeWrapper(getContext(), R.style.Spinner));
            spinner.setAdapter(new Chart.ChartSpinnerAdapter(getContext(), true));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected position is mapped straight to the enum's declaration order, so
                    // the adapter's items are expected to follow Chart.Type.values() order.
                    Chart.Type selectedItem = Chart.Type.values()[i];
                    chartWidget.updateChartType(selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Selection happens after the listener is attached; a callback for the saved type is a
            // no-op in the widget because the type has not changed.
            Chart.Type type = chartWidget.getChartTypeFromSharedPreferences();
            for (int i = 0; i < Chart.Type.values().length; i++) {
                if (Chart.Type.values()[i].equals(type)) {
                    spinner.setSelection(i);
                }
            }
            mHeader.addView(spinner, 0);
        }
    }

    /**
     * Adds the refresh button at most once; a later call while the button exists leaves the first
     * listener in place.
     */
    public void addRefreshButton(OnClickListener onClickListener) {
        if (mHeader != null) {
            View refreshView = mHeader.findViewById(R.id.refresh_button);
            if (refreshView == null) {
                ImageButton imageButton = new ImageButton(getContext());
                imageButton.setId(R.id.refresh_button);
                imageButton.setBackgroundResource(R.drawable.ic_refresh);
                imageButton.setPadding(20, 0, 10, 0);
                imageButton.setOnClickListener(onClickListener);
                mHeader.addView(imageButton);
            }
        }
    }

    /**
     * Adds a collapse toggle at most once. Each click flips the body between VISIBLE and GONE,
     * swaps the arrow icon and records the state on the widget so it persists.
     */
    public void addHideButton(final Widget widget) {
        if (mHeader != null) {
            View hideShowView = mHeader.findViewById(R.id.hide_show_button);
            if (hideShowView == null) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.ic_up);
                imageView.setId(R.id.hide_show_button);
                imageView.setPadding(10, 0, 20, 0);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks before any content has loaded do nothing, so the remembered
                        // visibility changes only through the widget's saved state.
                        if (content != null) {
                            if (content.getVisibility() == View.VISIBLE) {
                                mContentVisibility = View.GONE;
                                content.setVisibility(mContentVisibility);
                                ((ImageView) v).setImageResource(R.drawable.ic_down);
                                widget.setIsShowing(false);
                            } else {
                                mContentVisibility = View.VISIBLE;
                                content.setVisibility(mContentVisibility);
                                ((ImageView) v).setImageResource(R.drawable.ic_up);
                                widget.setIsShowing(true);
                            }
                        }
                    }
                });
                mHeader.addView(imageView);

                // Hide the charts from saved widget
                if (!widget.isShowing()) {
                    mContentVisibility = View.GONE;
                    imageView.setImageResource(R.drawable.ic_down);
                } else {
                    mContentVisibility = View.VISIBLE;
                }
                if (content != null) {
                    content.setVisibility(mContentVisibility);
                }
            }
        }
    }

    /**
     * Makes the progress strip visible; contentLoaded hides it again.
     */
    public void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String t) {
        title.setText(t);
    }

    /**
     * Swaps in a new body view. The old one is removed first so only one body is ever attached,
     * and the remembered visibility is applied before it is added.
     */
    public void contentLoaded(View view) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(INVISIBLE);
        }
        if (content != null) {
            this.removeView(content);
        }
        content = view;
        content.setLayoutParams(getContentLayoutParams());
        content.setVisibility(mContentVisibility);
        addView(content);
    }

    /**
     * Full width and wrapped height, pinned to the top of the card.
     */
    private LayoutParams getContentLayoutParams() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        return lp;
    }

    public Activity getActivity() {
        return mActivity;
    }

}
