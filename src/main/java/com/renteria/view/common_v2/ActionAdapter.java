/*
 * List adapter of ActionItem rows, each offering one action labelled by the string resource
 * mActionResId. An OnActionListener decides which items are dropped (onFilter, in reset and
 * refresh) and which are shown in red with their controls hidden (onInvalid). The same listener
 * receives single taps (onAction) and batch runs (onBatchAction), the latter with the valid items
 * and a count of the invalid ones. Rows whose next item is on a different floor get extra bottom
 * padding and no divider, so the list reads as groups by floor number. Data changes do not notify
 * the list view.
 */
package com.renteria.view.common_v2;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActionAdapter extends BaseAdapter {
	private int mActionResId;
	protected BaseActivity mContext;
	private List<ActionItem> mDatas;
	protected OnActionListener mListener;

	public ActionAdapter(BaseActivity context, int actionResId) {
		mContext = context;
		mActionResId = actionResId;
		mDatas = new ArrayList<ActionItem>();
	}
	
	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}

	public void addItem(ActionItem item) {
		mDatas.add(item);
	}
	
	/**删除一项*/
	public void removeItem(ActionItem item) {
		mDatas.remove(item);
	}

	public void clear() {
		mDatas.clear();
	}
	
	/**重设集合*/
	public void reset(Collection<ActionItem> collection) {
		mDatas.clear();
		for (ActionItem item : collection) {
			// With no listener, every item is kept.
			if (mListener == null || !mListener.onFilter(mActionResId, item))
				mDatas.add(item);
		}
	}
	
	public void refresh() {
		// Walking backwards means removing index i does not shift the items still to be checked.
		for (int i = getCount() - 1; i >= 0; i--) {
			ActionItem actionItem = mDatas.get(i);
			if (mListener != null && mListener.onFilter(mActionResId, actionItem))
				mDatas.remove(i);
		}
	}
	
	public int getActionResId() {
		return mActionResId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}
	
	/**批次操作*/
	public void actionAll() {
		if (mListener != null) {
			// E.g. for items A, B, C with B invalid, onBatchAction gets [A, C] and an invalidCount
			// of 1; an empty list still produces a call with an empty list and 0.
			int invalidCount = 0;
			List<ActionItem> delItems = new ArrayList<ActionItem>();
			for (int i = 0; i < getCount(); i++) {
				ActionItem item = mDatas.get(i);
				if (mListener.onInvalid(mActionResId, item)) {
					invalidCount++;
					continue;
				} else {
					delItems.add(item);
				}
			}
			mListener.onBatchAction(mActionResId, delItems, invalidCount);
		}
	}

	@Override
	public ActionItem getItem(int position) {
		// There is no range check, so a position outside 0..getCount()-1 throws from List.get.
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView itemView;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_card_action, null);
			itemView = new ContinueView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (ContinueView) convertView.getTag();
		}
		
		boolean isLast = position >= getCount() - 1;
		ActionItem curItem = getItem(position), nextItem = null;
		if (!isLast)
			nextItem = getItem(position + 1);
		itemView.reset(curItem);
		
		// Only the last row of a floor group gets the 10dp padding; the list's final row has no
		// next item and takes the else branch, with no padding and no divider.
		if (nextItem != null && curItem.getFloorNo() != nextItem.getFloorNo()) {
			//如果上下楼栋不同，则最后一项加长并隐藏底部分格线
			convertView.setPadding(0, 0, 0, SystemMethod.dp2px(mContext, 10.0F));
			itemView.setDividerVisibility(View.GONE);
		} else {
			convertView.setPadding(0, 0, 0, 0);
			if (!isLast)
				itemView.setDividerVisibility(View.VISIBLE);
			else
				itemView.setDividerVisibility(View.GONE);
		}

		return convertView;
	}
	
	
	public class ContinueView {
		private TextView NameView, RoomView;
		private Button mButton;
		private View mImgGo, mLineDivider;
		protected ActionItem mActionItem;
		
		public void reset(ActionItem actionItem) {
			mActionItem = actionItem;
			NameView.setText(mActionItem.getUserName());
			RoomView.setText(mActionItem.getHouseName());
			Resources res = NameView.getResources();
			// reset calls mListener directly, so a listener must be set before any row is drawn.
			if (mListener.onInvalid(mActionResId, actionItem)) {
				NameView.setTextColor(res.getColor(R.color.red));
				if (mButton != null)
					mButton.setVisibility(View.INVISIBLE);
				if (mImgGo != null)
					mImgGo.setVisibility(View.INVISIBLE);
			} else {
				// The row for the current login account is drawn in orange, and all other valid
				// rows in black.
				if (actionItem.isLoginAccount())
					NameView.setTextColor(res.getColor(R.color.orange));
				else
					NameView.setTextColor(res.getColor(R.color.black));
				if (mButton != null)
					mButton.setVisibility(View.VISIBLE);
				if (mImgGo != null)
					mImgGo.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * When the layout has no btnAction, the whole row becomes the click target.
		 */
		public ContinueView(View view) {
			NameView = (TextView) view.findViewById(R.id.txvName);
			RoomView = (TextView) view.findViewById(R.id.txvRoomName);
			mButton = (Button) view.findViewById(R.id.btnAction);
			mImgGo = view.findViewById(R.id.imgGo);
			mLineDivider = view.findViewById(R.id.lineDivider);
			if (mButton != null) {
				// setText(int) takes a string resource id, so the button shows the action's label.
				mButton.setText(mActionResId);
				mButton.setOnClickListener(new DismissView.OnOneClick() {
					@Override
					public void onOneClick(View v) {
						// mActionItem is read at click time, so a recycled row reports the item
						// last bound by reset.
						mListener.onAction(mActionResId, mActionItem);
					}
				});
			} else {
				view.setOnClickListener(new DismissView.OnOneClick() {
					@Override
					public void onOneClick(View v) {
						mListener.onAction(mActionResId, mActionItem);
					}
				});
			}
		}

		public void setDividerVisibility(int visibility) {
			if (mLineDivider != null)
				mLineDivider.setVisibility(visibility);
		}
	}
	
	
	/**
	 * A class with no-op defaults instead of an interface, so subclasses override only the
	 * callbacks they need.
	 */
	public static class OnActionListener {
		public boolean onFilter(int actionResId, ActionItem actionItem) {
			return false;
		}
		
		public boolean onInvalid(int actionResId, ActionItem actionItem) {
			return false;
		}
		
		/**批次操作
		 * @param actionItems 成功的操作列表
		 * @param invalidCount 失效的操作数量
		 * */
		public void onBatchAction(int actionResId, List<ActionItem> actionItems, int invalidCount) {}
		
		
		public void onAction(int actionResId, ActionItem actionItem) {}
	}
}
