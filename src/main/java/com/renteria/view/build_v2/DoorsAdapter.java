/*
 * A pager adapter with one page per door. Each page shows the door's name, a status text and a
 * button that passes the door to the listener. updateData reuses the page views by index, inflates
 * new ones for extra doors and detaches any left over. It does not notify the pager itself. The
 * objects given to the pager are the inflated views, and isViewFromObject matches them by
 * identity.
 */
package com.renteria.view.build_v2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DoorItem;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DoorsAdapter extends PagerAdapter {

	private Context mContext;
	private List<DoorItemView> mViews = new ArrayList<>();
	private OnItemClickListener mListener;
	private boolean mIsRecharge = false;

	public DoorsAdapter(Context context, boolean isRecharge) {
		mContext = context;
		mIsRecharge = isRecharge;
	}

	/**
	 * For example, with 5 views and 3 doors, the first 3 views are reset and the loop below
	 * removes the other 2. With 2 views and 3 doors, one new page is inflated.
	 */
	public void updateData(Collection<DoorItem> mDatas) {
		int dataSize = mDatas.size(), viewSize = mViews.size();
		int index = 0;
		for (DoorItem doorItem : mDatas) {
			if (index < viewSize) {
				DoorItemView itemView = mViews.get(index);
				itemView.reset(doorItem);
			} else {
				View view = View.inflate(mContext, R.layout.v2_item_door, null);
				DoorItemView itemView = new DoorItemView(view);
				itemView.reset(doorItem);
				mViews.add(itemView);
			}
			index++;
		}

		for (int i = dataSize; i < viewSize; i++) {
			// Index dataSize is read on every pass because each removal shifts the next extra view
			// down to that index.
			DoorItemView itemView = mViews.get(dataSize);
			itemView.delete();
			mViews.remove(itemView);
		}
	}

	public void setDoorClickListener(OnItemClickListener clickListener) {
		this.mListener = clickListener;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Objects not found in the list return POSITION_NONE, which makes the pager destroy and
		// recreate that page after notifyDataSetChanged.
		if (mViews.contains(object)) {
			return super.getItemPosition(object);
		} else {
			return POSITION_NONE;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DoorItemView itemView = mViews.get(position);
		container.addView(itemView.getView());

		return itemView.getView();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// After the list shrinks, the pager can ask to destroy positions that no longer exist, so
		// those are ignored.
		if (position >= 0 && position < mViews.size()) {
			DoorItemView itemView = mViews.get(position);
			container.removeView(itemView.getView());
		}
	}

	private class DoorItemView {
		private View mView;
		private TextView NameView, doorState;
		private DoorItem mDoorItem;

		/**
		 * @return the view
		 */
		public View getView() {
			return mView;
		}

		public DoorItemView(View view) {
			mView = view;
			View mButton = view.findViewById(R.id.btnDoor);
			this.NameView = (TextView) view.findViewById(R.id.txvName);
			doorState = (TextView) view.findViewById(R.id.door_state);
			if (mButton != null) {
				// mDoorItem is read when the button is clicked, so a reused page always reports
				// its latest door.
				mButton.setOnClickListener(new DismissView.OnOneClick() {
					@Override
					public void onOneClick(View v) {
						mListener.onClick(mDoorItem);
					}
				});
			}
		}

		public void reset(DoorItem doorItem) {
			this.mDoorItem = doorItem;
			this.NameView.setText(doorItem.getName());
			// Only in recharge mode does the status depend on whether the door is online.
			// Otherwise every door shows the same text.
			if (mIsRecharge) {
				if (doorItem.isOnline()) {
					doorState.setText("点击开门");
				} else {
					doorState.setText("门不在线");
				}
			} else {
				doorState.setText("点击开门");
			}
		}

		public void delete() {
			// Clears the name and detaches the view from any parent before it is dropped from the
			// list.
			this.NameView.setText(null);
			ViewGroup parentView = (ViewGroup) mView.getParent();
			if (parentView != null) {
				parentView.removeView(mView);
			}
		}
	}

	public interface OnItemClickListener {
		public void onClick(DoorItem item);
	}
}
