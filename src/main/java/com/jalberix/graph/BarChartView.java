package com.jalberix.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;

import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * To implement StackedBars we use BarStackMap as source of information about points
 * Any value of x axe can have more than one point to display.
 */
public class BarChartView extends LineChartView {
	private Orientation mOrientation = Orientation.HORIZONTAL;
	private BarType mType;
	private float minWidthStackedBar; //in px
	private BarStackMap mBarStackMap;

	private boolean useBarOffset = true; //shift stacked bars of one group against each other

	/**
	 * Force that all bars will be aligned to the right (or top) edge
	 */
	private boolean useDataAlignment = true;
	private boolean drawBarsBorders = true;
	private boolean isDebug = false;

	boolean isLeftToRight = false;
	boolean isTopToBottom = false;

	boolean mCombineOffset = false;


	public BarChartView(Context context, List<LineSeries> series, Orientation orientation, BarType type) {
		super(context, series);
		init(orientation, type);
	}

	private void init(Orientation orientation, BarType type) {
		minWidthStackedBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		mOrientation = orientation;
		mType = type;
		initBarStackMap();
	}

	/**
	 * Fill BarStackMap with points depending on explanation in BarStackMap class
	 */
	public void initBarStackMap() {
		mBarStackMap = new BarStackMap();
		for (Series s: mSeries) {
			if (s instanceof LineSeries) {
				LineSeries ls = ((LineSeries) s);
				for (LineSeries.Point p: ls.getPoints()) {
					//if bars are horizontal, group by y axes otherwise by x
					if (mOrientation.equals(Orientation.HORIZONTAL)) {
						mBarStackMap.addPoint(p.y, new BarStackPoint(ls, p, p.x));
					} else {
						mBarStackMap.addPoint(p.x, new BarStackPoint(ls, p, p.y));

					}
				}
			}
		}
		correctMinMaxValues();
	}

	/**
	 * Bar size in axis units
	 */
	private double getBarSize() {
		// bar size = axis range / number of bar groups
		// in y axes coordinates for horizontal bars
		// in x axes coordinates for vertical bars
		return mOrientation.equals(Orientation.HORIZONTAL) ? (maxY - minY) / mBarStackMap.size() : (maxX - minX) / mBarStackMap.size();
	}

	/**
	 * Recalculate minX(maxX) and minY(maxY) for better view of bars as horizontal as vertical
	 */
	private void correctMinMaxValues() {
		// With one or two groups the divisor would be zero or a single group; clamping to 1 keeps
		// the padding finite, so half the range is added on each side.
		int sz = mBarStackMap.size() - 1;
		if (sz <= 0)
			sz = 1;

		if (mOrientation.equals(Orientation.HORIZONTAL)) {
			// Pads the value axis by half a group spacing on each side so the first and last bars
			// are not cut in half at the edges. Example: y from 0 to 10 with 3 groups gives sz 2,
			// offset 2.5, range -2.5 to 12.5.
			double barChartYOffset = (maxY - minY) / (sz * 2);
			chartYOffset += barChartYOffset;
			minY -= barChartYOffset;
			maxY += barChartYOffset;
			// Bars grow from zero, so the length axis always starts at 0 regardless of the data
			// minimum.
			minX = 0.;
			if (mType.equals(BarType.SUMMARIZED))
				maxX = mBarStackMap.getMaxSum();
		} else {
			double barChartXOffset = (maxX - minX) / (sz * 2);
			chartXOffset += barChartXOffset;
			minX -= barChartXOffset;
			maxX += barChartXOffset;
			minY = 0.;
			if (mType.equals(BarType.SUMMARIZED))
				maxY = mBarStackMap.getMaxSum();

		}

	}

	private int calculateMaxBarsOnStack() {
		int maxBarsOnStack = 0;
		for (Map.Entry<Number, List<BarStackPoint>> entry : mBarStackMap.entrySet()) {
			int currentBarsNumber = 0;
			for (BarStackPoint sp : entry.getValue()) {
				// Zero-length bars are not counted, so they take no slot when stacked bars are
				// shifted.
				if (mOrientation.equals(Orientation.HORIZONTAL) && sp.mPoint.x.doubleValue() != 0) {
					++currentBarsNumber;
				} else if (mOrientation.equals(Orientation.VERTICAL) && sp.mPoint.y.doubleValue() != 0) {
					++currentBarsNumber;
				}
			}
			maxBarsOnStack = Math.max(maxBarsOnStack, currentBarsNumber);
		}
		// mCombineOffset reserves one extra slot in every stack.
		return maxBarsOnStack + (mCombineOffset ? 1 : 0);
	}

	private void drawDebugRect(Canvas c, RectF r) {
		if (c != null && isDebug) {
			Paint pnt = new Paint();
			pnt.setStyle(Paint.Style.STROKE);
			pnt.setColor(0xFFFF0000);
			pnt.setStrokeWidth(1);
			c.drawRect(r.left - 2, r.top - 2, r.right + 2, r.bottom + 2, pnt);
		}
	}

	private RectF getMainRect(final boolean horizontalOrientation, final float areaHeight, final float barXCoordinate, final float barYCoordinate, final float barSize) {
		RectF r = new RectF();
		if (horizontalOrientation) {
			r.left = mLeftPadding;
			r.top = areaHeight - barYCoordinate + mTopPadding - barSize;
			r.right = mLeftPadding + barXCoordinate;
			r.bottom = areaHeight - barYCoordinate + mTopPadding + barSize;
		} else {
			r.left = mLeftPadding + barXCoordinate - barSize;
			r.top = areaHeight - barYCoordinate + mTopPadding;
			r.right = mLeftPadding + barXCoordinate + barSize;
			r.bottom = mTopPadding + areaHeight;
		}
		return r;
	}

	/**
	 * Shifts the bar by currentOffset slots of width offset and makes it two slots thick, starting
	 * from the bottom (or right) edge unless the top-to-bottom (or left-to-right) flag is set.
	 */
	private void setOffsetToBar(final boolean horizontalOrientation, RectF minorRect, float offset, float currentOffset) {
		if (horizontalOrientation) {
			if (!isTopToBottom) {
				minorRect.bottom = minorRect.bottom - currentOffset * offset;
				minorRect.top = minorRect.bottom - offset * 2;
			} else {
				minorRect.top = minorRect.top + currentOffset * offset;
				minorRect.bottom = minorRect.top + offset * 2;
			}
		} else {
			if (!isLeftToRight) {
				minorRect.right = minorRect.right - currentOffset * offset;
				minorRect.left = minorRect.right - offset * 2;
			} else {
				minorRect.left = minorRect.left + currentOffset * offset;
				minorRect.right = minorRect.left + offset * 2;
			}
		}
	}

	private void setOffsetToNextBarPoint(final boolean isHorizontal, final float xRatio, final float yRatio, final float areaHeight, BarStackPoint nextPoint, RectF minorRect) {
		if (isHorizontal) {
			// Only the start edge moves, so the bar is visible only beyond the next point's value;
			// this relies on the group being sorted from largest to smallest.
			float xOffsetNextCoordinate = (float) (nextPoint.mPoint.x.doubleValue() - minX) * xRatio;
			minorRect.left = xOffsetNextCoordinate + mLeftPadding;
		} else {
			float yOffsetNextCoordinate = (float) (nextPoint.mPoint.y.doubleValue() - minY) * yRatio;
			minorRect.bottom = areaHeight - yOffsetNextCoordinate + mTopPadding;
		}
	}

	private RectF getBarRect(Canvas canvasForDebug, float xRatio, float yRatio, float areaHeight, int maxBarsOnStack, List<BarStackPoint> barPoints, int currentPointIndex) {
		BarStackPoint p = barPoints.get(currentPointIndex);
		mPaint.setColor(p.mLineSeries.getColor());
		mPaint.setAlpha(200);

		//point coordinates
		float leftPx = (float) (p.mPoint.x.doubleValue() - minX) * xRatio;
		float topPx = (float) (p.mPoint.y.doubleValue() - minY) * yRatio;
		boolean isHorizontal = mOrientation.equals(Orientation.HORIZONTAL);
		// Half the group spacing in pixels, then reduced by 20% so adjacent groups keep a gap.
		// Example: spacing 40 px gives 20, then 16 px half-width.
		float barSize = (float) (getBarSize() / 2.) * (isHorizontal ? yRatio : xRatio); // half of the bar size in px
		barSize -= barSize * .2f; //20% padding

		//build rect for bar
		RectF r = getMainRect(isHorizontal, areaHeight, leftPx, topPx, barSize);
		if (currentPointIndex == 0)
			drawDebugRect(canvasForDebug, r);
		if (mType.equals(BarType.STACKED) && useBarOffset && maxBarsOnStack > 1) {
			// Zero-length bars take no slot (see calculateMaxBarsOnStack), so only the bars before
			// this one with a length count towards its slot.
			int slot = 0;
			for (int i = 0; i < currentPointIndex; i++)
				if (barPoints.get(i).mCoordinate.doubleValue() != 0)
					++slot;

			// Splits the full bar width into maxBarsOnStack + 1 slots; each bar is two slots
			// thick, so consecutive bars overlap by one slot.
			float offset = 2 * barSize / (maxBarsOnStack + 1);          //next offset in pixels
			// Below the 3 dp minimum the shifted bars would be too thin, so bars are instead drawn
			// overlapping and trimmed at the next value.
			if (offset > minWidthStackedBar) {
				mPaint.setAlpha(0xFF); //color with maximum alpha
				setOffsetToBar(isHorizontal, r, offset, slot);
			} else {
				if (currentPointIndex + 1 < barPoints.size()) {
					//not enough space to shift bars: cut the bar at the value of the next (smaller) point
					BarStackPoint nextPoint = barPoints.get(currentPointIndex + 1);
					setOffsetToNextBarPoint(isHorizontal, xRatio, yRatio, areaHeight, nextPoint, r);

				}
			}
		}
		return r;
	}

	private double getSummarizedValue(List<BarStackPoint> barPoints) {
		double v = 0;
		for (BarStackPoint bp : barPoints) {
			v = bp.mCoordinate.doubleValue() + v;
		}
		return v;
	}

	private RectF getBarRectSummarized(int index, double newMax, List<BarStackPoint> barPoints, float xRatio, float yRatio, float areaHeight) {
		BarStackPoint p = barPoints.get(index);
		mPaint.setColor(p.mLineSeries.getColor());
		mPaint.setAlpha(200);
		float leftPx, rightPx, topPx, bottomPx;
		RectF r = new RectF();
		boolean isHorizontal = mOrientation.equals(Orientation.HORIZONTAL);
		float barSize = (float) (getBarSize() / 2.) * (isHorizontal ? yRatio : xRatio); // half of the bar size in px
		barSize -= barSize * .2f; //20% padding
		if (isHorizontal) {
			// newMax is the sum of this bar and all bars after it in the group, so bars are laid
			// end to end. Example: values 5, 3 give the first bar from 3 to 8 and the second from
			// 0 to 3.
			leftPx = (float) (newMax - p.mPoint.x.doubleValue() - minX) * xRatio;
			rightPx = (float) (newMax - minX) * xRatio;
			topPx = bottomPx = (float) (p.mPoint.y.doubleValue() - minY) * yRatio;
		} else {
			bottomPx = (float) (newMax - minY) * yRatio;
			topPx = (float) (newMax - p.mPoint.y.doubleValue() - minY) * yRatio;
			leftPx = rightPx = (float) (p.mPoint.x.doubleValue() - minX) * xRatio;
		}

		if (isHorizontal) {
			r.left = leftPx + mLeftPadding;
			r.top = areaHeight - bottomPx + mTopPadding - barSize;
			r.right = rightPx + mLeftPadding;
			r.bottom = areaHeight - bottomPx + mTopPadding + barSize;
		} else {
			r.left = leftPx + mLeftPadding - barSize;
			r.top = areaHeight - bottomPx + mTopPadding;
			r.right = leftPx + barSize + mLeftPadding;
			r.bottom = areaHeight - topPx + mTopPadding;
		}
		return r;
	}

	@Override
	protected void drawSeries(Canvas canvas, float xRatio, float yRatio, float areaHeight) {

		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(1);

		int drawnBars = 0;
		for (Map.Entry<Number, List<BarStackPoint>> groupBars: mBarStackMap.entrySet()) {
			// Without data alignment each group spaces bars by its own size.
			int maxBarsOnStack = groupBars.getValue().size();
			//align bar widths by the largest stack
			if (useDataAlignment)
				maxBarsOnStack = calculateMaxBarsOnStack();

			double newMax = getSummarizedValue(groupBars.getValue());
			for (int j = 0; j < groupBars.getValue().size(); j++) {
				RectF r;
				if (mType.equals(BarType.SUMMARIZED)) {
					r = getBarRectSummarized(j, newMax, groupBars.getValue(), xRatio, yRatio, areaHeight);
					// Must come after the rect is built so the next bar starts where this one
					// ends.
					newMax -= groupBars.getValue().get(j).mCoordinate.doubleValue();
				}
				else
					r = getBarRect(canvas, xRatio, yRatio, areaHeight, maxBarsOnStack, groupBars.getValue(), j);

				// Components are reused by draw order so touch regions survive redraws without
				// reallocating; the list only grows.
				ChartComponent c = mChartComponents.size() > drawnBars ?
						mChartComponents.get(drawnBars) :
						new ChartComponent();

				if (mChartComponents.size() <= drawnBars)
					mChartComponents.add(drawnBars, c);
				float borderWidthScale;  //1% of the bar size added around the touch area
				if (mOrientation.equals(Orientation.HORIZONTAL)) {
					borderWidthScale =  (r.bottom - r.top) * 0.01f;
				} else {
					borderWidthScale =  (r.right - r.left) * 0.01f;
				}
				//set chart component parameters
				Path p = new Path();
				p.addRect(r.left - borderWidthScale, r.top - borderWidthScale, r.right + borderWidthScale, r.bottom + borderWidthScale, Path.Direction.CW);
				c.path = p;
				c.region = new Region((int) (r.left - borderWidthScale), (int) (r.top - borderWidthScale), (int) (r.right + borderWidthScale), (int) (r.bottom + borderWidthScale));
				c.mSeries = groupBars.getValue().get(j).mLineSeries;
				c.mCenter = new int[]{(int) (r.left + (r.right - r.left) / 2), (int) r.top};
				// indexOf uses equals on the point, so duplicate points resolve to the first
				// match.
				c.index = groupBars.getValue().get(j).mLineSeries.getPoints().indexOf(groupBars.getValue().get(j).mPoint);
				canvas.drawRect(r.left, r.top, r.right, r.bottom, mPaint);
				if (drawBarsBorders) {
					mPaint.setColor(Color.WHITE);
					mPaint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(r.left, r.top, r.right, r.bottom, mPaint);
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE); //return to previous state
				}
				++drawnBars;

				// DEFAULT draws only the largest value of each group, because groups are sorted
				// descending.
				if (mType.equals(BarType.DEFAULT)) //draw first elem only
					break;
			}
		}
	}

	// HashMap with sorted (from more to less) values
	private static class BarStackMap extends HashMap<Number, List<BarStackPoint>> {

		//comparator to sort BarStackPoint by mCoordinate value
		private Comparator<BarStackPoint> mComparator = new Comparator<BarStackPoint>() {
			@Override
			public int compare(BarStackPoint lhs, BarStackPoint rhs) {
				// Compares via the difference rather than returning it, so fractional differences
				// are not truncated to 0 by an int cast.
				double res = lhs.mCoordinate.doubleValue() - rhs.mCoordinate.doubleValue();
				return (res > 0) ? -1 : ((res < 0) ? 1 : 0); //sort from most to least
			}
		};

		/**
		 * Puts point to the group of the given bar position
		 *
		 * @param barPosition  - on this will be put point
		 * @param barStackPoint - point with values to sort
		 */
		public void addPoint(Number barPosition, BarStackPoint barStackPoint) {
			// The list is re-sorted after every insert to keep it largest first, which the
			// stacking and DEFAULT drawing depend on. Keys compare with Number equals, so an
			// Integer 1 and a Double 1.0 form separate groups.
			if (containsKey(barPosition)) {
				get(barPosition).add(barStackPoint);
				//sort list from most to least by coordinate
				Collections.sort(get(barPosition), mComparator);
			} else {
				List<BarStackPoint> barStackPoints = new ArrayList<>();
				barStackPoints.add(barStackPoint);
				put(barPosition, barStackPoints);
			}
		}

		/**
		 * Find max sum of values over all bar groups
		 *
		 * @return - max value
		 */
		public double getMaxSum() {
			// Starts at 0, so all-negative groups yield 0.
			double max = 0.;
			for (List<BarStackPoint> points : values()) {
				double sum = 0.;
				for (BarStackPoint b : points) {
					sum = sum + b.mCoordinate.doubleValue();
				}
				max = Math.max(max, sum);
			}
			return max;
		}

	}

	//Point of a bar group with its series and value coordinate
	private static class BarStackPoint {
		LineSeries mLineSeries;
		LineSeries.Point mPoint;
		Number mCoordinate;

		public BarStackPoint(LineSeries mLineSeries, LineSeries.Point mPoint, Number mCoordinate) {
			this.mLineSeries = mLineSeries;
			this.mPoint = mPoint;
			this.mCoordinate = mCoordinate;
		}
	}

	public enum Orientation {
		HORIZONTAL, VERTICAL;
	}

	public enum BarType {
		DEFAULT, STACKED, SUMMARIZED;
	}


}
