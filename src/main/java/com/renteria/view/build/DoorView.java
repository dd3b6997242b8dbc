/*
 * Turns a ViewPager into one that moves a single page per swipe once the finger travels more than
 * a third of its width. The down position is recorded in both onInterceptTouchEvent and
 * onTouchEvent. On release, MoveView compares it with the up position to choose the next or
 * previous page, and otherwise leaves the gesture to the default handling.
 */
package com.renteria.view.build;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DoorView extends ViewPager{
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: a 900 px wide pager needs more than 300 px of travel; before the first size
		// change this is 0.
		mMoveValue = w/3;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private float mMoveValue;

	public DoorView(Context context) {
		super(context);
	}

	public DoorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Recorded here too because a child may consume the down event, in which case
			// onTouchEvent never sees it.
			mlastx = ev.getX();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		boolean result = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mlastx = x;
			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			result = MoveView(x, event);
			break;
		default:
			result = super.onTouchEvent(event);
			break;
		}
		return result;
	}

	
	private float mlastx;

	private void finishDefaultDrag(MotionEvent event) {
		// Cancelling a copy ends the default drag so it doesn't settle on its own page over the
		// setCurrentItem call; the copy is recycled afterwards.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * 处理Item滑动
	 * @param x
	 * @param event
	 */
	private Boolean MoveView(float x, MotionEvent event) {
		// A positive value means the finger moved left, toward the next page; for example, down at
		// 700 and up at 350 gives 350.
		float value = mlastx - x;
		if (Math.abs(value) > mMoveValue) {//移动距离够大
			int index = getCurrentItem();
			int mCount = getAdapter() != null ? getAdapter().getCount() : 0;
			if (value > 0
					&& index + 1 < mCount) {//向左
				finishDefaultDrag(event);
				setCurrentItem(++index);
				return true;
			} else if (value < 0
					&& index != 0) {//向右
				finishDefaultDrag(event);
				setCurrentItem(--index);
				return true;
			}
		}
		// No page change here, so the up event goes to the default handler.
		mlastx = 0;
		return super.onTouchEvent(event);
	}
}
