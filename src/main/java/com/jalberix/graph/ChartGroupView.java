/*
 * Lays out a chart view together with an optional legend in a LinearLayout, built through the
 * nested Builder. The layout stacks its children vertically in portrait and side by side in any
 * other orientation. The constructor adds the legend before the chart, so the legend sits above
 * the chart in portrait and to its left otherwise. Each legend row is a TextView with a series
 * title, led by a circle in that series' color and as tall as the text. The title accessors act
 * only when a title view exists.
 */
package com.jalberix.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.graph.model.Series;

import java.util.List;

public class ChartGroupView extends LinearLayout {


	private ChartView chartView;
	private LinearLayout annotationContainer;
	private TextView titleTextView;


	private ChartGroupView(Context context, String title, ChartView chartView, boolean needAnnotation) {
		super(context);

		int orientation = getResources().getConfiguration().orientation;

		// Landscape and any other reported value, including an undefined orientation, both give
		// HORIZONTAL.
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				setOrientation(VERTICAL);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setOrientation(HORIZONTAL);
				break;
			default:
				setOrientation(HORIZONTAL);
				break;
		}
		// The legend is built from chartView's series, so chartView must be non-null whenever
		// annotation is enabled.
		if (needAnnotation) {
			addAnnotationView(chartView.getSeries());
		}


		if (chartView != null) {
			setChartView(chartView);
		}
	}

	private void setChartView(ChartView v) {
		if (chartView != null)
			removeView(v);
		addView(v);
		chartView = v;
	}

	private void addTitleView(String title) {
		titleTextView = new TextView(getContext());
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setTextSize(20);
		titleTextView.setText(title);
		addView(titleTextView);
	}

	private void addAnnotationView(List<? extends Series> series) {
		annotationContainer = new LinearLayout(getContext());
		annotationContainer.setOrientation(VERTICAL);

		for (Series s : series) {
			TextView annotationTextView = new TextView(getContext());
			annotationTextView.setText(s.getTitle());
			LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;
			annotationTextView.setLayoutParams(params);
			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			// setCompoundDrawables uses the drawable's current bounds as they stand, so they are
			// set here to a square of the text size, e.g. 42 x 42 px for 42 px text.
			drawable.setBounds(0, 0, (int) annotationTextView.getTextSize(), (int) (annotationTextView.getTextSize()));
			drawable.getPaint().setColor(s.getColor());
			annotationTextView.setCompoundDrawables(drawable, null, null, null);
			annotationTextView.setCompoundDrawablePadding(2);
			annotationContainer.addView(annotationTextView);
		}
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The margins are given in dp and scaled by screen density; at density 2 the left margin
		// becomes 54 px.
		float  densityMultiplier = getResources().getDisplayMetrics().density;
		layoutParams.bottomMargin = (int) (10 * densityMultiplier);
		layoutParams.topMargin = (int) (15 * densityMultiplier);
		layoutParams.leftMargin = (int)(27 * densityMultiplier);
		addView(annotationContainer, layoutParams);

	}

	/**
	 * Returns null while no title view has been created.
	 */
	public String getTitle(){
		return titleTextView != null ? titleTextView.getText().toString() : null;
	}

	public void setTitle(String title){
		if (titleTextView != null)
			titleTextView.setText(title);
	}

	/**
	 * Settings left unset stay null or false, so build() without enableAnnotation gives a group
	 * with no legend.
	 */
	public static class Builder {
		private String title;
		private ChartView chartView;
		private boolean showAnnotation = false;
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public ChartGroupView build() {
			return new ChartGroupView(context, title, chartView, showAnnotation);
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder chartView(ChartView chartView) {
			this.chartView = chartView;
			return this;
		}

		public Builder enableAnnotation() {
			showAnnotation = true;
			return this;
		}
	}
}
