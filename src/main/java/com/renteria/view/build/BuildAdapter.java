/*
 * Feeds a ViewPager with one page per AreaInfo, each page a page_house layout showing the area's
 * name. updateData keeps a parallel list of BuildView holders in step with the data: it reuses
 * existing holders, inflates new ones and detaches extra ones, then notifies the pager. The
 * pager's page objects are the holders' root views, which instantiateItem adds and destroyItem
 * removes.
 */
package com.renteria.view.build;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.AreaInfo;

import java.util.ArrayList;
import java.util.List;

public class BuildAdapter extends PagerAdapter {
	private List<BuildView> mViews = new ArrayList<BuildView>();
	private List<AreaInfo> mDatas = new ArrayList<AreaInfo>();
	private Context mContext;

	public BuildAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * datas must be non-null; its items are copied into mDatas, so later changes to the caller's
	 * list don't show here.
	 */
	public void updateData(List<AreaInfo> datas) {
		// 重置数据
		mDatas.clear();
		mDatas.addAll(datas);

		int dataSize = datas.size();
		int viewSize = mViews.size();

		// 更新已有视图
		int supSize = Math.min(dataSize, viewSize);
		int i;
		for (i = 0; i < supSize; i++) {
			BuildView itemView = mViews.get(i);
			AreaInfo info = datas.get(i);
			itemView.reset(info);
		}

		// 新增多余数据
		for (i = viewSize; i < dataSize; i++) {
			AreaInfo info = datas.get(i);
			BuildView itemView = new BuildView();
			itemView.reset(info);
			mViews.add(itemView);
		}

		// 移除多余视图
		for (i = dataSize; i < viewSize; i++) {
			BuildView itemView = mViews.get(dataSize);
			itemView.delete();
			mViews.remove(itemView);
		}

		notifyDataSetChanged();
	}

	public List<AreaInfo> getDatas() {
		return mDatas;
	}

	public AreaInfo getItem(int position) {
		return position >= 0 && position < getCount() ? mDatas.get(position) : null;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Page objects are root Views and never BuildView entries, so contains is false; every
		// page gets POSITION_NONE, and the pager rebuilds its pages after each
		// notifyDataSetChanged.
		return mViews.contains(object) ? super.getItemPosition(object) : POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BuildView itemView = mViews.get(position);
		container.addView(itemView.getRootView());
		return itemView.getRootView();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// After a shrink the position may be past the list; those pages were already detached by
		// delete.
		if (position >= 0 && position < mViews.size()) {
			BuildView itemView = mViews.get(position);
			container.removeView(itemView.getRootView());
		}
	}

	private class BuildView {
		private AreaInfo mBuildInfo;
		private View mRootView;
		private TextView mNameView;

		public View getRootView() {
			return mRootView;
		}

		public BuildView() {
			// Inflated without a parent; instantiateItem attaches it to the pager.
			mRootView = View.inflate(mContext, R.layout.page_house, null);
			mNameView = (TextView) mRootView.findViewById(R.id.txvName);
		}

		public void reset(AreaInfo buildInfo) {
			mBuildInfo = buildInfo;
			mNameView.setText(mBuildInfo.getName());
		}

		public void delete() {
			mNameView.setText(null);
			ViewGroup parentView = (ViewGroup) mRootView.getParent();
			if (parentView != null) {
				parentView.removeView(mRootView);
			}
		}
	}
}
