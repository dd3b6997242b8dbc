/*
 * Shows room rent settings grouped by floor: each outer row holds a floor label and an inner list
 * with one entry per room, giving name, price and unit. addItem with a floor number routes each
 * room into the group for that floor, creating groups in the order floors first appear. Each
 * recycled row holder owns its own inner list and adapter and refills them whenever it is rebound
 * to a floor.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class RentFeeConfigAdapter extends BaseAdapter {

	protected Context mContext;
	private List<RentFeeConfigItem> mDatas;
	private IAmountChanged _changed;

	public RentFeeConfigAdapter(Context context,  IAmountChanged amountChanged) {
		mContext = context;
		mDatas = new ArrayList<RentFeeConfigItem>();
		_changed = amountChanged;
	}

	/**
	 * A linear scan finds an existing group for the floor; only if none matches is a new group
	 * created and appended, so rooms 1-01, 2-01, 1-02 give two groups, floor 1 first.
	 */
	public void addItem(int floorNo, int houseId, String houseName, double price) {
		for (RentFeeConfigItem billItem : mDatas) {
			if (floorNo == billItem.FloorNo) {
				billItem.addHouse(houseId, houseName, price);
				return;
			}
		}
		RentFeeConfigItem item = new RentFeeConfigItem(floorNo);
		item.addHouse(houseId, houseName, price);
		addItem(item);
	}

	public void addItem(RentFeeConfigItem item) {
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
	public RentFeeConfigItem getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView itemView = null;
		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.v2_item_rent_fee_config, null);
			itemView = new ContinueView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (ContinueView) convertView.getTag();
		}

		itemView.reset(getItem(position));

		// Only the last row gets 70dp of bottom padding; other rows are reset to 0 because a
		// recycled view may still carry the padding from when it was last.
		boolean isLastItem = (position == getCount() - 1);
		if (isLastItem) {
			convertView.setPadding(0, 0, 0, SystemMethod.dp2px(mContext, 70));
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}
		return convertView;
	}

	protected class ContinueView {
		private TextView FloorView;
		private ListView ItemsView;
		/**
		 * Per-holder data for the inner list; reset rebuilds it, so entries from the floor this
		 * view showed before do not carry over.
		 */
		private List<CustomFeeInfo> mHouseData = new ArrayList<CustomFeeInfo>();
		private BaseAdapter mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mHouseData.size();
			}

			@Override
			public CustomFeeInfo getItem(int position) {
				return mHouseData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(mContext,
							R.layout.v2_item_custom_fee_config, null);
				}

				CustomFeeInfo configItem = getItem(position);

				TextView txvName = (TextView) convertView
						.findViewById(R.id.txvName);
				TextView txvUnit = (TextView) convertView
						.findViewById(R.id.txvUnit);
				final TextView txvValue = (TextView) convertView
						.findViewById(R.id.txvValue);
				// The price is shown with one decimal and the unit after the currency word, e.g.
				// 800.0 with a unit label.
				txvValue.setText(String.format("%.1f", configItem.getPrice()));

				txvName.setText(configItem.getName());
				txvUnit.setText(String.format("元/%s", configItem.getUnit()));

				return convertView;
			}
		};

		public ContinueView(View view) {
			FloorView = (TextView) view.findViewById(R.id.txvFloor);
			ItemsView = (ListView) view.findViewById(R.id.lsvItems);
			ItemsView.setAdapter(mAdapter);
		}

		/**
		 * Entries follow the order of getHouseId, each looked up with getItem, and
		 * notifyDataSetChanged makes the inner list redraw with the new floor's rooms.
		 */
		public void reset(RentFeeConfigItem record) {
			FloorView.setText(BuildHouseHelper.floorNoToChi(record.FloorNo));
			mHouseData.clear();
			int[] houseIds = record.getHouseId();
			for (int houseId : houseIds) {
				mHouseData.add(record.getItem(houseId));
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
