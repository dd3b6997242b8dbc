/*
 * List adapter for per-building fee statistics. Each row shows the building name, the total to one
 * decimal place, and a nested list of fee name/value pairs, rebuilt on every bind. Callers fill
 * the data with addItem and clear. saveFeeStatistics stores the current list for the logged-in
 * phone number through ShareDataHelper.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuildFeePreviewAdapter extends BaseAdapter {

	protected Context mContext;
	private LayoutInflater layoutInflater;
	private List<BuildFeeStatistics> mDatas;
	
	public BuildFeePreviewAdapter(Context context) {
		super();
		this.mContext = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.mDatas = new ArrayList<BuildFeeStatistics>();
	}
	
	/**
	 * Stores the whole current list, keyed by the phone number from LoginHelper.
	 */
	public void saveFeeStatistics() {
		ShareDataHelper.saveFeeStatistics(mContext, LoginHelper.getPhoneNo(), 
				mDatas);
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the list view shows the item only once the caller
	 * does.
	 */
	public void addItem(BuildFeeStatistics item) {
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
	public BuildFeeStatistics getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is used as the id.
		return position;
	}

	/**
	 * Row views are reused: the ViewHolder is cached in the row's tag so the lookups happen only
	 * once per inflated view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_build_fee_preview, null);
			convertView.setTag(new ViewHolder(convertView));
		}
		initializeViews(getItem(position), (ViewHolder) convertView.getTag());
		return convertView;
	}

	private void initializeViews(BuildFeeStatistics object,
			ViewHolder holder) {
		holder.txvBuildingName.setText(object.getBuildName());
		holder.txvTotalIncome.setText(String.format("%.1f", object.getTotal()));
		// Reused rows still hold the previous building's fee views, so these are removed first.
		holder.layoutItems.removeAllViews();
		Collection<BuildFeeStatistics.FeeStatisticsItem> incomeItems = object.getFeeMap();
		if ((incomeItems != null) && (incomeItems.size() > 0)) {
			View itemView;
			TextView txvName;
			TextView txvValue;
			for (BuildFeeStatistics.FeeStatisticsItem incomeItem : incomeItems) {
				itemView = layoutInflater.inflate(R.layout.item_build_fee_item_preview, null);
				txvName = (TextView)itemView.findViewById(R.id.txvName);
				txvValue = (TextView)itemView.findViewById(R.id.txvValue);
				txvName.setText(incomeItem.getName());
				txvValue.setText(String.format("%.1f", incomeItem.getValue()));
				holder.layoutItems.addView(itemView);
			}
			// 15dp of vertical padding is added only when fee items exist; otherwise the padding
			// is zero, so an empty list takes no extra space.
			holder.layoutItems.setPadding(0, 
					SystemMethod.dp2px(mContext, 15), 
					0, SystemMethod.dp2px(mContext, 15));
		} else {
			holder.layoutItems.setPadding(0, 0, 0, 0);
		}
	}
	
	protected class ViewHolder {
		private TextView txvBuildingName;
		private TextView txvTotalIncome;
		private LinearLayout layoutItems;
		
		public ViewHolder(View view) {
			txvBuildingName = (TextView)view.findViewById(R.id.txvBuildingName);
			txvTotalIncome = (TextView)view.findViewById(R.id.txvTotalIncome);
			layoutItems = (LinearLayout)view.findViewById(R.id.layoutItems);
		}
	}
}
