/*
 * Feeds a list view with one row per paid room bill, showing floor, room name, renter and total. A
 * floor header is shown on the first row and wherever the floor differs from the row above, so
 * bills must be added grouped by floor for each floor to get a single header. Row clicks hand the
 * bill to onItemClick, an empty hook for subclasses to fill.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class PaidHouseAdapter extends BaseAdapter {

	protected Context mContext;
	private List<HouseBillInfo> mDatas;

	public PaidHouseAdapter(Context context) {
		mContext = context;
		mDatas = new ArrayList<HouseBillInfo>();
	}

	/**
	 * Neither adding nor clearing notifies the list; callers must call notifyDataSetChanged
	 * afterwards.
	 */
	public void addItem(HouseBillInfo item) {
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
	public HouseBillInfo getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated once and its holder kept in the view's tag; recycled rows fetch the
		// holder back instead of looking up views again.
		ContinueView itemView = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_house_paid_bill_item, null);
			itemView = new ContinueView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (ContinueView) convertView.getTag();
		}

		HouseBillInfo curItem = getItem(position);
		itemView.reset(curItem);
		// Visibility is set in every branch because a recycled row may still carry the previous
		// row's header state; e.g. floors 1, 1, 2 show headers on rows 0 and 2 only.
		if (position > 0) {
			HouseBillInfo preItem = getItem(position - 1);
			if (preItem.FloorNo != curItem.FloorNo) {
				itemView.LayoutFloor.setVisibility(View.VISIBLE);
			} else {
				itemView.LayoutFloor.setVisibility(View.GONE);
			}
		} else {
			itemView.LayoutFloor.setVisibility(View.VISIBLE);
		}

		// The position is stored on the view and read back at click time, so the click resolves
		// the bill for this row's current position.
		itemView.LayoutItem.setTag(position);
		itemView.LayoutItem.setOnClickListener(new DismissView.OnOneClick() {

			@Override
			protected void onOneClick(View v) {
				int index = (Integer) v.getTag();
				PaidHouseAdapter.this.onItemClick(PaidHouseAdapter.this.getItem(index));
			}
		});

		return convertView;
	}

	public void onItemClick(HouseBillInfo item) {

	}

	protected class ContinueView {
		private View LayoutItem;
		private View LayoutFloor;
		private TextView FloorView;
		private TextView HouseView;
		private TextView NameView;
		private TextView AmountView;

		public ContinueView(View view) {
			LayoutItem = view.findViewById(R.id.layoutItem);
			LayoutFloor = view.findViewById(R.id.layoutFloor);
			FloorView = (TextView) view.findViewById(R.id.txvFloor);
			HouseView = (TextView) view.findViewById(R.id.txvHouseName);
			NameView = (TextView) view.findViewById(R.id.txvUserName);
			AmountView = (TextView) view.findViewById(R.id.txvTotalAmount);
		}

		public void reset(HouseBillInfo record) {
			int floorNo = record.FloorNo;
			// Floor 0 gets a fixed label instead of going through floorNoToChi.
			if (floorNo == 0) {
				FloorView.setText("其它");
			} else {
				FloorView
						.setText(BuildHouseHelper.floorNoToChi(record.FloorNo));
			}
			HouseView.setText(record.HouseName);
			NameView.setText(record.Renter);
			// The total is rounded to one decimal, e.g. 1050.46 shows as ￥1050.5.
			AmountView.setText(String.format("￥%.1f", record.getTotal()));
		}
	}
}
