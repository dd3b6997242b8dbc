/*
 * List adapter for the menu that ChatDialog fills with type 1 message items. Each row shows an
 * item's text and value, and the divider is hidden on the last row. Row views are reused, with a
 * holder kept in the view tag.
 */
package com.renteria.view.notify;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class ChatItemMenuAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Items are kept in insertion order. addItem does not notify the list, so ChatDialog adds
	 * every item before setting the adapter.
	 */
	private List<NotifyViewItem> mUnreadList = new ArrayList<>();
	
	public ChatItemMenuAdapter(Context content) {
		mContext = content;
	}
	
	@Override
	public int getCount() {
		return mUnreadList.size();
	}

	@Override
	public NotifyViewItem getItem(int position) {
		return mUnreadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	public void addItem(NotifyViewItem unreadGroup) {
		mUnreadList.add(unreadGroup);
	}
	
	public void clear() {
		mUnreadList.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemView itemView;
		// Inflates and builds the holder only for new rows; recycled rows take it back from their
		// tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_chat_item_menu_item, null);
			itemView = new MenuItemView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (MenuItemView) convertView.getTag();
		}
		// The last row hides its divider so no line is drawn under the final item.
		itemView.reset(getItem(position), position == getCount() - 1);
		
		return convertView;
	}

	private static class MenuItemView {
		private TextView mTxvName;
		private TextView mTxvPhoneNo;
		private View mLineDivider;
		
		public MenuItemView(View parent) {
			mTxvName = (TextView) parent.findViewById(R.id.txvName);
			mTxvPhoneNo = (TextView) parent.findViewById(R.id.txvPhoneNo);
			mLineDivider = parent.findViewById(R.id.lineDivider);
		}
		
		public void reset(NotifyViewItem chatViewItem, boolean isHideLine) {
			mTxvName.setText(chatViewItem.getText());
            mTxvPhoneNo.setText(chatViewItem.getValue());
			// INVISIBLE keeps the divider's space, so the last row has the same height as the
			// others.
			mLineDivider.setVisibility(isHideLine ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
