/*
 * A ViewPager that also turns the page when a finger is lifted after moving horizontally more than
 * a third of the view's width since it went down. The down position is taken in both
 * onInterceptTouchEvent and onTouchEvent. On release, onTouchEvent either switches the page itself
 * or hands the event to the normal ViewPager handling.
 */
package com.renteria.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DoorPager extends ViewPager {

    private float mLastX;
    private float mMoveValue;

    public DoorPager(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Integer division, e.g. a width of 1000 gives a threshold of 333.
        mMoveValue = w / 3;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public DoorPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean state = true;
        int motion = event.getAction();
        float mTargetX = event.getX();

        switch (motion) {
            case MotionEvent.ACTION_DOWN:
                mLastX = mTargetX;
                break;
            case MotionEvent.ACTION_UP:
                // Positive means the finger moved left, which goes to the next page, and negative
                // goes to the previous one; e.g. down at 700 and up at 300 with a threshold of 333
                // moves forward.
                float iSthepValue = mLastX - mTargetX;
                if (Math.abs(iSthepValue) > mMoveValue) {

                    int iIndex = getCurrentItem();
                    // The page bound is the number of pages in the adapter.
                    int iChildCount = getAdapter() != null ? getAdapter().getCount() : 0;

                    if (iSthepValue > 0 && (iIndex + 1) < iChildCount) {
                        // ViewPager's own drag is ended before the page is changed here.
                        finishDefaultDrag(event);
                        setCurrentItem((iIndex + 1));
                        return state;
                    }

                    if (iSthepValue < 0 && iIndex != 0) {
                        finishDefaultDrag(event);
                        setCurrentItem((iIndex - 1));
                        return state;
                    }
                }

                mLastX = 0;
                break;
        }

        state = super.onTouchEvent(event);
        return state;
    }

    private void finishDefaultDrag(MotionEvent event) {
        // The cancel copy keeps the event's coordinates and time; obtain takes it from the shared
        // pool, so it is recycled once ViewPager has seen it.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // When a child takes the touch, ACTION_DOWN can reach this method without reaching
            // onTouchEvent, so the start point is recorded here too.
            mLastX = event.getX();
        }
        return super.onInterceptTouchEvent(event);
    }
}
