/*
 * A list adapter shows one row per NoActivateRecord (house, tenant name, deadline) from the
 * item_no_activate_record layout. Callers fill it with addItem, may call sort, then must call
 * notifyDataSetChanged themselves, because addItem, clear and sort never notify the list. getView
 * reuses recycled row views through a ContinueView holder kept in each view's tag. Records hold no
 * nulls, since their constructor turns empty input into "" and trims the rest.
 */
package com.renteria.view.card_v2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoActivateRecordAdapter extends BaseAdapter {
	protected Context mContext;
	private List<NoActivateRecord> mDatas;

	public NoActivateRecordAdapter(Context context) {
		super();
		this.mContext = context;
		this.mDatas = new ArrayList<NoActivateRecord>();
	}

	/**
	 * The list is not notified here; the caller must call notifyDataSetChanged after a batch of
	 * adds.
	 */
	public void addItem(NoActivateRecord vt) {
		mDatas.add(vt);
	}
	
	public void clear() {
		mDatas.clear();
	}

	@Override public int getCount() {
		return mDatas.size();
	}

	@Override public NoActivateRecord getItem(int position) {
		return mDatas.get(position);
	}

	/**
	 * Ids are simply positions, so they change whenever the list is sorted or cleared.
	 */
	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView pageView = null;

		// 控件的视图集合
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_no_activate_record, null);
			pageView = new ContinueView(convertView);
			convertView.setTag(pageView);
		} else {
			pageView = (ContinueView) convertView.getTag();
		}

		final NoActivateRecord vt = getItem(position);

		// 实体类对象赋值
		pageView.reset(vt);

		return convertView;
	}
	
	/**
	 * The list is sorted in place in descending order, by Deadline, then HouseName, then UserName,
	 * all as plain string comparisons.
	 */
	public void sort() {
		Collections.sort(mDatas, new NoActivateRecord.SortComparator());
	}
	
	public static class NoActivateRecord {
		public String HouseName;
		public String UserName;
		public String Deadline;
		/**
		 * Each null or empty argument becomes "", and any other value is trimmed. The comparator
		 * can then call compareTo without a null check.
		 */
		public NoActivateRecord(CharSequence houseName, CharSequence userName, CharSequence deadline) {
			if (TextUtils.isEmpty(houseName)) {
				HouseName = "";
			} else {
				HouseName = houseName.toString().trim();
			}
			if (TextUtils.isEmpty(userName)) {
				UserName = "";
			} else {
				UserName = userName.toString().trim();
			}
			if (TextUtils.isEmpty(deadline)) {
				Deadline = "";
			} else {
				Deadline = deadline.toString().trim();
			}
		}
		
		public static class SortComparator implements Comparator<NoActivateRecord> {
			public SortComparator() {
				//do nothing.
			}

			@Override
			public int compare(NoActivateRecord lhs, NoActivateRecord rhs) {
				// Comparing rhs to lhs reverses the natural order. For example, with equal
				// deadlines, HouseName "A" as lhs and "B" as rhs gives "B".compareTo("A") > 0, so
				// "B" sorts first.
				int re = rhs.Deadline.compareTo(lhs.Deadline);
				if (re == 0) {
					re = rhs.HouseName.compareTo(lhs.HouseName);
					if (re == 0) {
						re = rhs.UserName.compareTo(lhs.UserName);
					}
				}
				return re;
			}
		}
	}

	/**
	 * The holder keeps one row's three TextViews so that reset() can refill them for any record.
	 */
	protected class ContinueView {
		private TextView HouseView;
		private TextView NameView;
		private TextView DateView;

		public void reset(NoActivateRecord vt) {
			NameView.setText(vt.UserName);
			DateView.setText(vt.Deadline);
			HouseView.setText(vt.HouseName);
		}

		public ContinueView(View container) {
			HouseView = (TextView) container.findViewById(R.id.txvHouseName);
			NameView = (TextView) container.findViewById(R.id.txvUserName);
			DateView = (TextView) container.findViewById(R.id.txvDeadline);
		}
	}
}
