package com.bravaro.dashboard.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Makes the rows of a ListView dismissable by a horizontal swipe. A row is dismissed when it is
 * dragged more than half the list's width or flung fast enough; it then slides out, optionally
 * waits for a {@link DismissRequest} to be confirmed, collapses and is reported through
 * {@link DismissCallbacks#onDismiss}. Set it as the list's OnTouchListener and set
 * {@link #makeScrollListener()} as its OnScrollListener.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private final int mSlop;

    /**
     * 16 times the system minimum: at the bare minimum almost every released drag would count as a
     * fling, so a short drag could never snap back.
     */
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;

    private boolean mAlphaEnabled = true;
    private boolean mRightSwipeEnabled = true;
    private int mSwipeViewId;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private View mSwipeView;
    private boolean mPaused;

    /**
     * True from the start of a dismiss until its row is restored or swiped back; new swipes are
     * ignored meanwhile.
     */
    private boolean mDismissing;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * @param reverseSortedPositions adapter positions of the dismissed rows, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /**
         * Called after the row has slid out when {@link #isPreDismissEnabled()} is true. The row
         * stays hidden until request.dismiss() or request.cancel() is called.
         */
        void onPreDismiss(DismissRequest request, int position);

        boolean isPreDismissEnabled();
    }

    /**
     * A pending dismiss of one slid-out row. Only the first call to dismiss or cancel has effect.
     */
    public class DismissRequest {
        private final View mRow;
        private final View mSwipe;
        private final int mPosition;
        private boolean mDone;

        private DismissRequest(View row, View swipe, int position) {
            mRow = row;
            mSwipe = swipe;
            mPosition = position;
        }

        /**
         * Collapses the row and then reports it through onDismiss.
         */
        public void dismiss() {
            if (mDone) {
                return;
            }
            mDone = true;
            collapse(mRow, mSwipe, mPosition);
        }

        /**
         * Slides the row back into place.
         */
        public void cancel() {
            if (mDone) {
                return;
            }
            mDone = true;
            mDismissing = false;
            animateBack(mSwipe);
        }
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Whether the row fades out while it is swiped. Defaults to true.
     */
    public void setAlphaEnabled(boolean alphaEnabled) {
        mAlphaEnabled = alphaEnabled;
    }

    /**
     * When false only a left swipe dismisses and a right drag does not move the row. Defaults to
     * true.
     */
    public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
        mRightSwipeEnabled = rightSwipeEnabled;
    }

    /**
     * Id of the view inside each row that moves with the finger; the whole row moves when it is 0
     * or not found.
     */
    public void setSwipeViewId(int id) {
        mSwipeViewId = id;
    }

    /**
     * Pauses swiping while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused || mDismissing) {
                    return false;
                }
                findDownView(event);
                if (mDownView != null) {
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                        mSwipeView = null;
                    }
                }
                // The list still gets the down so that taps keep working.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwipeView != null && mSwiping) {
                    animateBack(mSwipeView);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                boolean wasSwiping = mSwiping;
                float deltaX = event.getX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX
                        && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
                    // A fling only counts in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismissRight && !mRightSwipeEnabled) {
                    dismiss = false;
                }
                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    slideOut(mDownView, mSwipeView, mDownPosition, dismissRight);
                } else if (mSwiping) {
                    animateBack(mSwipeView);
                }
                reset();
                // A swipe was already cancelled for the list, so it must not see the up either.
                return wasSwiping;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && (mRightSwipeEnabled || deltaX < 0)) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own handling of this gesture, so no click or press follows.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    float translation = deltaX - mSwipingSlop;
                    if (!mRightSwipeEnabled) {
                        translation = Math.min(translation, 0);
                    }
                    mSwipeView.setTranslationX(translation);
                    if (mAlphaEnabled) {
                        mSwipeView.setAlpha(Math.max(0f,
                                Math.min(1f, 1f - 2f * Math.abs(translation) / mViewWidth)));
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Sets mDownView, mSwipeView and mDownPosition to the row under the event, or null.
     */
    private void findDownView(MotionEvent event) {
        mDownView = null;
        mSwipeView = null;
        mDownPosition = ListView.INVALID_POSITION;
        Rect rect = new Rect();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int childCount = mListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                mDownView = child;
                mDownPosition = mListView.getFirstVisiblePosition() + i;
                break;
            }
        }
        if (mDownView == null) {
            return;
        }
        View swipeView = mSwipeViewId != 0 ? mDownView.findViewById(mSwipeViewId) : null;
        mSwipeView = swipeView != null ? swipeView : mDownView;
        mDownX = event.getX();
        mDownY = event.getY();
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwipeView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void animateBack(View swipeView) {
        swipeView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
    }

    /**
     * Moves the swipe view off the row, then asks for confirmation or collapses at once.
     */
    private void slideOut(final View row, final View swipeView, final int position,
            boolean toRight) {
        mDismissing = true;
        ViewPropertyAnimator animator = swipeView.animate()
                .translationX(toRight ? mViewWidth : -mViewWidth)
                .setDuration(mAnimationTime);
        if (mAlphaEnabled) {
            animator.alpha(0);
        }
        animator.setListener(new AnimatorListenerAdapter() {
            private boolean mEnded;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mEnded) {
                    return;
                }
                mEnded = true;
                swipeView.animate().setListener(null);
                DismissRequest request = new DismissRequest(row, swipeView, position);
                if (mCallbacks.isPreDismissEnabled()) {
                    mCallbacks.onPreDismiss(request, position);
                } else {
                    request.dismiss();
                }
            }
        });
    }

    /**
     * Shrinks the row to 1 px, reports the dismiss and then restores the row for reuse.
     */
    private void collapse(final View row, final View swipeView, final int position) {
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        final int originalHeight = lp.height;
        ValueAnimator animator = ValueAnimator.ofInt(Math.max(row.getHeight(), 1), 1)
                .setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallbacks.onDismiss(mListView, new int[] {position});
                swipeView.setAlpha(1f);
                swipeView.setTranslationX(0);
                lp.height = originalHeight;
                row.setLayoutParams(lp);
                mDismissing = false;
            }
        });
        animator.start();
    }
}
