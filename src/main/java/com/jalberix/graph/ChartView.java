/*
 * Base view for the charts: it holds the series, a shared Paint and a list of ChartComponent hit
 * areas that subclasses fill as they draw. It turns touches on those areas into clicks for an
 * OnChartClickListener. A press on a component stores its index in selectedIndex, and onDraw
 * covers that component's path with a translucent overlay while the press lasts. Releasing over a
 * component calls the listener with its series, a point and its index. A static palette hands out
 * series colors in turn across all instances.
 */
package com.jalberix.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.jalberix.graph.model.Series;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends View{
    protected List<? extends Series> mSeries;

    public List<? extends Series> getSeries(){
        return mSeries;
    };

	/**
	 * -1 means no component is pressed; any other value is an index into mChartComponents.
	 */
	protected int selectedIndex = -1;
	protected Paint mPaint;

	/**
	 * Touch handling searches this list and onDraw reads the pressed entry, so areas can only be
	 * hit after a subclass has drawn and filled it.
	 */
	protected List<ChartComponent> mChartComponents = new ArrayList<ChartComponent>();
	protected float mDensity;
	public ChartView(Context context) {
		super(context);
		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored: the offered width is used for both sides, so a 600 px width
        // yields a 600 x 600 view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        // square view sized by the available width
        setMeasuredDimension(wSize, wSize);
	}


    /**
     * Series colors, handed out circularly by getNextColor().
     */
    public static int[] colors = new int[] {  0xFF1F77B4, 0xFFAEC7E8, 0xFFFF7F0E, 0xFFFFBB78,
                                0xFF2CA02C, 0xFF98DF8A, 0xFFD62728, 0xFFFF9896, 0xFF9467BD, 0xFFC5B0D5, 0xFF8C564B, 0xFFC49C94, 0xFFE377C2, 0xFFF7B6D2, 0xFF7F7F7F, 0xFFC7C7C7, 0xFFBCBD22, 0xFFDBDB8D, 0xFF17BECF, 0xFF9EDAE5};

	/**
	 * Static, so the color sequence carries on across every chart until resetColorCount is called.
	 */
	private static int colorCount;

    /**
     * Reset color generator. Each new generated color starts from first defined color in series.
     * If need get color from center of color list, need use getNextColor() n+1 times,
     * where n - middle color index.
     */
    public static void resetColorCount(){
        colorCount = 0;
    }

    public static int getNextColor(){
        int color;
        if (colorCount < colors.length){
            color = colors[colorCount];
            ++colorCount;
        } else {
            color = colors[0];
            colorCount = 1;
        }
        return color;
    }
	protected OnChartClickListener mListener;
	public void setOnChartClickListener(OnChartClickListener listener){
		this.mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Point point = new Point();
		point.x = (int) event.getX();
		point.y = (int) event.getY();
		// Components are searched from last to first, so where areas overlap, the one added latest
		// takes the touch.
		for (int i = mChartComponents.size() - 1; i >= 0; --i) {
			ChartComponent c = mChartComponents.get(i);
			Region r = new Region();
			// The component's rectangular region clips the path, so the test covers only the
			// path's area within that rectangle.
			r.setPath(c.path, c.region);
			if (r.contains(point.x, point.y)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (selectedIndex == -1) {
						selectedIndex = i;
					}
					break; //only one can be selected
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mListener != null && selectedIndex != -1) {
						// A subclass that sets mCenter chooses the point passed to the listener;
						// otherwise the center of the hit region's bounds is used.
						if (c.mCenter != null)
							mListener.onClick(c.mSeries, ChartView.this, c.mCenter, c.index);
						else {
							Rect rect = r.getBounds();
							mListener.onClick(c.mSeries, ChartView.this, new int[]{rect.centerX(), rect.centerY()}, c.index);
						}
						selectedIndex = -1;
						break;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				selectedIndex = -1;
			}
		}
		// A release or cancel ends the press, also where it lands on no component.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			selectedIndex = -1;
		if (event.getAction() == MotionEvent.ACTION_DOWN ||
				event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL
				)
			postInvalidate();
		// The event is always consumed so that, after ACTION_DOWN, the view keeps receiving the
		// rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The overlay is drawn only when a listener is set and the index fits both lists; since
		// release clears selectedIndex, it shows only during a press.
		if (selectedIndex != -1 && mListener != null && mSeries.size() > selectedIndex && mChartComponents.size() > selectedIndex) {
			ChartComponent cc = mChartComponents.get(selectedIndex);
			mPaint.setColor(0x6433B5E5);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(cc.path, mPaint);
		}
	}

	public interface OnChartClickListener{
		void onClick(Series series, ChartView view, int[] point, Integer index);
	}
	public static class ChartComponent{
		public Series mSeries;
		public Path path;
		public Region region;
		public int color = 0xFFFFFFFF; // DEFAULT is white;
		public int[] mCenter;
        public Integer index;
	}
}
