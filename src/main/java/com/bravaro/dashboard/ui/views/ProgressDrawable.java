package com.bravaro.dashboard.ui.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate progress strip: a segment a third of the bounds' width slides from left to
 * right and wraps around to the left edge. The position follows the time elapsed since start(), so
 * skipped frames do not slow it down.
 */
public class ProgressDrawable extends Drawable implements Animatable {
    private static final long FRAME_DELAY = 16;

    /**
     * Time in ms for the segment's start to cross the whole width once.
     */
    private static final long CYCLE_DURATION = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHeight;
    private long mStartTime;
    private boolean mRunning;

    /**
     * Redraws and reschedules itself every frame until stop() unschedules it.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
            }
        }
    };

    /**
     * @param height thickness of the bar in pixels, drawn centred in the bounds
     */
    public ProgressDrawable(int color, float height) {
        mHeight = height;
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        if (width <= 0) {
            return;
        }
        long elapsed = mRunning ? SystemClock.uptimeMillis() - mStartTime : 0;
        float fraction = (elapsed % CYCLE_DURATION) / (float) CYCLE_DURATION;
        float segment = width / 3f;
        float left = bounds.left + fraction * width;
        float right = left + segment;
        float top = bounds.exactCenterY() - mHeight / 2;
        float bottom = top + mHeight;
        canvas.drawRect(left, top, Math.min(right, bounds.right), bottom, mPaint);
        // The part past the right edge reappears at the left edge.
        if (right > bounds.right) {
            canvas.drawRect(bounds.left, top, bounds.left + right - bounds.right, bottom, mPaint);
        }
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        invalidateSelf();
        scheduleSelf(mUpdater, mStartTime + FRAME_DELAY);
    }

    @Override
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        unscheduleSelf(mUpdater);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mHeight;
    }
}
