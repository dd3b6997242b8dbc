package com.renteria.view.build;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.expand.util.SystemMethod;
import com.renteria.R;

/**
 * Door pager: a DoorView that turns one page per swipe, with a row of points under the pages that
 * marks the current one (the selected point).
 */
public class DoorLayout extends FrameLayout {
	private DoorView mPager;
	private LinearLayout mLayoutPoint;
	private PagerAdapter mAdapter;
	private int mPointResId = R.drawable.point;
	private boolean mCanScroll = true;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetPoints();
		}
	};

	public DoorLayout(Context context) {
		this(context, null);
	}

	public DoorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new DoorView(context);
		super.addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLayoutPoint = new LinearLayout(context);
		mLayoutPoint.setId(R.id.layoutPoint);
		mLayoutPoint.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams pointPars = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		pointPars.bottomMargin = SystemMethod.dp2px(context, 8);
		super.addView(mLayoutPoint, pointPars);

		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
			}
		});
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mPager.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		resetPoints();
	}

	/**
	 * The index of the page shown.
	 */
	public int position() {
		return mPager.getCurrentItem();
	}

	public void position(int position) {
		mPager.setCurrentItem(position);
		selectPoint(mPager.getCurrentItem());
	}

	/**
	 * The image of every point; its selected state marks the current page.
	 */
	public void setPointImageResource(int resId) {
		mPointResId = resId;
		for (int i = 0; i < mLayoutPoint.getChildCount(); i++) {
			((ImageView) mLayoutPoint.getChildAt(i)).setImageResource(resId);
		}
	}

	/**
	 * With false, touches stop here, so the pages neither turn nor take clicks.
	 */
	public void setCanScroll(boolean canScroll) {
		mCanScroll = canScroll;
	}

	/**
	 * Takes the pages and the points off; the pager stays and a new notifyDataSetChanged fills it
	 * again.
	 */
	@Override
	public void removeAllViews() {
		mPager.removeAllViews();
		mLayoutPoint.removeAllViews();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mCanScroll || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !mCanScroll || super.onTouchEvent(event);
	}

	private void resetPoints() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// A single page needs no indicator.
		if (count < 2) {
			count = 0;
		}
		while (mLayoutPoint.getChildCount() > count) {
			mLayoutPoint.removeViewAt(mLayoutPoint.getChildCount() - 1);
		}
		int padding = SystemMethod.dp2px(getContext(), 4);
		while (mLayoutPoint.getChildCount() < count) {
			ImageView point = new ImageView(getContext());
			point.setImageResource(mPointResId);
			point.setPadding(padding, 0, padding, 0);
			mLayoutPoint.addView(point);
		}
		selectPoint(mPager.getCurrentItem());
	}

	private void selectPoint(int position) {
		for (int i = 0; i < mLayoutPoint.getChildCount(); i++) {
			mLayoutPoint.getChildAt(i).setSelected(i == position);
		}
	}
}
