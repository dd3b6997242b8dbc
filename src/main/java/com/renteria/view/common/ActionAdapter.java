/*
 * Supplies list rows for a set of action items, each row showing the user name and house name,
 * with one button labelled by a fixed string resource. Items pass through the listener's onFilter
 * when loaded with reset or rechecked with refresh, and the ones it rejects are left out. A click
 * on the row's button, or on the whole row when the layout has no button, reports the item bound
 * to that row through onAction. A row whose floor number differs from the item above it gets extra
 * top padding, which marks the start of a new floor group.
 */
package com.renteria.view.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 通用功能按钮适配器
 */
public class ActionAdapter extends BaseAdapter {
	protected Context mContext;
	private List<ActionItem> mDatas;
	private int mActionResId;
	/**
	 * May be null, and then reset and refresh keep every item; the click handlers call it
	 * directly, so it must be set before any row is clicked.
	 */
	private OnActionListener mListener;

	/**
	 * 功能项点击响应事件
	 */
	public interface OnActionListener {
		/**
		 * Returning true drops the item from the list in reset and refresh.
		 */
		boolean onFilter(int actionResId, ActionItem item);

		void onAction(int actionResId, ActionItem item);
	}

	public ActionAdapter(Context context, int actionResId) {
		mContext = context;
		mActionResId = actionResId;
		mDatas = new ArrayList<ActionItem>();
	}

	/**
	 * 点击按钮响应事件
	 * 
	 * @param listener
	 */
	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}

	public void addItem(ActionItem item) {
		mDatas.add(item);
	}

	public void removeItem(ActionItem item) {
		mDatas.remove(item);
	}

	public void clear() {
		mDatas.clear();
	}

	/**
	 * Replaces the contents in the collection's order; for example, 5 items where onFilter returns
	 * true for 2 leave 3. No method here calls notifyDataSetChanged, so the caller must do so.
	 */
	public void reset(Collection<ActionItem> collection) {
		mDatas.clear();
		for (ActionItem item : collection) {
			if (mListener == null
					|| !mListener.onFilter(mActionResId, item)) {
				mDatas.add(item);
			}
		}
	}

	public void refresh() {
		// Walks from the end so removing index i does not shift items still to be checked; a
		// forward loop would skip the element after each removal.
		for (int i = getCount() - 1; i >= 0; i--) {
			ActionItem actionItem = mDatas.get(i);
			if (mListener != null
					&& mListener.onFilter(mActionResId, actionItem)) {
				mDatas.remove(i);
			}
		}
	}

	public int getActionResId() {
		return mActionResId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public ActionItem getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever items are added or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView itemView;
		// Recycled row views carry their ContinueView holder in the tag, so views are looked up
		// only once per row view.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_card_action, null);
			itemView = new ContinueView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (ContinueView) convertView.getTag();
		}
		ActionItem curItem = this.getItem(position);
		ActionItem perItem = null;
		if (position > 0) {
			perItem = this.getItem(position - 1);
		}

		itemView.reset(curItem);
		// For example, previous floor 3 and current floor 4 give a 10dp top gap. The else branch
		// clears padding because a recycled view may still carry it from another position.
		if (perItem != null && curItem.getFloorNo() != perItem.getFloorNo()) {
			convertView.setPadding(0, SystemMethod.dp2px(mContext, 10.0F), 0, 0);
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}

		return convertView;
	}

	/**
	 * Holds one row's views. reset swaps mActionItem on each bind, so the click handlers created
	 * once in the constructor report the item currently shown.
	 */
	protected class ContinueView {
		private ActionItem mActionItem;
		private TextView NameView;
		private TextView RoomView;
		private Button mButton;

		public void reset(ActionItem actionItem) {
			this.mActionItem = actionItem;
			this.NameView.setText(this.mActionItem.getUserName());
			this.RoomView.setText(this.mActionItem.getHouseName());

			// Names whose phone number matches the current account are shown in orange, all others
			// in black.
			if (actionItem.isLoginAccount()) {
				this.NameView.setTextColor(this.NameView.getResources()
						.getColor(R.color.orange));
			} else {
				this.NameView.setTextColor(this.NameView.getResources()
						.getColor(R.color.black));
			}
		}

		public ContinueView(View view) {
			NameView = (TextView) view.findViewById(R.id.txvName);
			RoomView = (TextView) view.findViewById(R.id.txvRoomName);

			this.mButton = (Button) view.findViewById(R.id.btnAction);
			if (null != mButton) {
				mButton.setText(mActionResId);
				mButton.setOnClickListener(new DismissView.OnOneClick() {
					public void onOneClick(View v) {
						mListener.onAction(mActionResId, mActionItem);
					}
				});
			} else {
				view.setOnClickListener(new DismissView.OnOneClick() {
					public void onOneClick(View v) {
						mListener.onAction(mActionResId, mActionItem);
					}
				});
			}
		}
	}
}
