/*
 * Holds a list of title/name pairs and binds each one to a row inflated from a layout, reusing
 * rows through a holder kept in the view's tag. getView passes the holder the item, whether the
 * position is even, and whether it is the final row. Even and odd rows get two different fixed
 * title background colors, while the final row shows the title text and background the layout had
 * when first inflated. addItem and clear do not notify the list, so callers must call
 * notifyDataSetChanged after changing the data.
 */
package com.renteria.view.cost;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class BuildBillListAdapter extends BaseAdapter {
	protected Context mContext;

	private List<BuildBillListItem> mDatas;

	public BuildBillListAdapter(Context context) {
		mContext = context;
		mDatas = new ArrayList<>();
	}

	public void addItem(BuildBillListItem item) {
		mDatas.add(item);
	}

	public void clear() {
		mDatas.clear();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public BuildBillListItem getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids do not stay with an item when items are added
		// or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView cv = null;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_build_bill_item,
					null);
			// The holder is created only once for each inflated view, before any reset, so the
			// defaults it captures are the layout's own even after the view is recycled.
			cv = new ContinueView(convertView);
			convertView.setTag(cv);
		} else
			cv = (ContinueView) convertView.getTag();

		// With 5 items, positions 0 and 2 get one color and 1 and 3 the other, while position 4 is
		// last and takes the layout defaults even though it is even.
		cv.reset(getItem(position), (position % 2 == 0),
				position == getCount() - 1);

		return convertView;
	}

	public static class BuildBillListItem {
		public String BillTitle;
		public String BillName;

		/**
		 * Null or empty input becomes an empty string and anything else is trimmed, so neither
		 * field is ever null.
		 */
		public BuildBillListItem(CharSequence billTitle, CharSequence billName) {
			if (TextUtils.isEmpty(billTitle))
				BillTitle = "";
			else
				BillTitle = billTitle.toString().trim();
			if (TextUtils.isEmpty(billName))
				BillName = "";
			else
				BillName = billName.toString().trim();
		}
	}

	protected class ContinueView {
		private TextView TitleView;
		private TextView NameView;
		private CharSequence mDefaultTitle;
		private Drawable mDefaultTitleBackground;

		/**
		 * isLast overrides isDouble, and the name text is set in every case.
		 */
		public void reset(BuildBillListItem record, boolean isDouble,
				boolean isLast) {
			NameView.setText(record.BillName);
			
			if (!isLast) {
				TitleView.setText(record.BillTitle);
				if(isDouble)
					TitleView.setBackgroundColor(Color.parseColor("#190000FF"));
				else
					TitleView.setBackgroundColor(Color.parseColor("#330000FF"));
			} else {
				// The captured defaults are restored because a recycled view may still show a
				// previous row's title and tint.
				TitleView.setText(mDefaultTitle);
				TitleView.setBackgroundDrawable(mDefaultTitleBackground);
			}
		}

		public ContinueView(View view) {
			TitleView = (TextView) view.findViewById(R.id.txvTitle);
			NameView = (TextView) view.findViewById(R.id.txvName);
			mDefaultTitle = TitleView.getText();
			mDefaultTitleBackground = TitleView.getBackground();
		}
	}
}
