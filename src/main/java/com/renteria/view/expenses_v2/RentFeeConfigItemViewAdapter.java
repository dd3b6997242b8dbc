/*
 * Shows custom fee settings in a list, one row per fee entry, with the fee's name, its price and
 * its unit. Callers fill the list with addItem and clear. getView creates a row holder once for
 * each inflated row and reuses it afterwards. reset then writes the current entry's values into
 * the row's text views.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class RentFeeConfigItemViewAdapter extends BaseAdapter {
	protected Context mContext;
	/**
	 * Rows appear in the order the entries were added. Duplicates are kept as separate rows.
	 */
	private List<CustomFeeInfo> mHouseData;
	
	public RentFeeConfigItemViewAdapter(Context ctx){
		mContext = ctx;
		mHouseData = new ArrayList<>();
	}
	
	public void addItem(CustomFeeInfo info){
		mHouseData.add(info);
	}
	
	public void clear(){
		mHouseData.clear();
	}
	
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
		ContinueView itemView;
		
		if(convertView == null){
			// A new row is inflated only when the list has no recycled view to offer. Its holder
			// is stored in the view's tag so later calls can skip the findViewById lookups.
			convertView = View.inflate(mContext, R.layout.v2_item_custom_fee_config, null);
			itemView = new ContinueView(convertView);
			convertView.setTag(itemView);
		}else{
			itemView = (ContinueView) convertView.getTag();
		}
		// Every field is rewritten on each bind, because a recycled row still shows the previous
		// entry's text.
		itemView.reset(getItem(position));
		
		return convertView;
	}
	
	protected class ContinueView{
		private TextView TxvName;
		private TextView TxvValue;
		private TextView TxvUnit;
		public ContinueView(View view){
			TxvName = (TextView) view.findViewById(R.id.txvName);
			TxvValue = (TextView) view.findViewById(R.id.txvValue);
			TxvUnit = (TextView) view.findViewById(R.id.txvUnit);
		}
		
		public void reset(CustomFeeInfo feeInfo){
			TxvName.setText(feeInfo.getName());
			// Formats the price with one decimal place using the default locale. For example,
			// 12.34 becomes "12.3" and 5 becomes "5.0".
			TxvValue.setText(String.format("%.1f", Double.valueOf(feeInfo.getPrice())));
			// Puts the entry's unit after the fixed "元/" prefix. For example, a unit "m" is shown
			// as "元/m".
			TxvUnit.setText(String.format("元/%s", feeInfo.getUnit()));
		}
		
	}
}
