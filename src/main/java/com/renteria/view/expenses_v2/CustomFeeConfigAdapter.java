/*
 * Read-only list adapter for custom fee settings. It shows each fee's name, price to one decimal
 * and unit, and reuses row views through a tagged view holder.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class CustomFeeConfigAdapter extends BaseAdapter {

    protected Context mContext;

    private List<CustomFeeInfo> mDatas;

    public CustomFeeConfigAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    /**
     * Items are matched by name; an item whose name is already present updates that entry's start,
     * end, price, max and unit in place instead of adding a row. A null item is ignored.
     */
    public void addItem(CustomFeeInfo feeInfo) {
        if (feeInfo != null) {
            CustomFeeInfo findItem = null;
            for (CustomFeeInfo configItem : mDatas) {
                if (feeInfo.getName().equals(configItem.getName())) {
                    findItem = configItem;
                    break;
                }
            }
            if (findItem == null) {
                mDatas.add(feeInfo);
            } else {
                findItem.setStart(feeInfo.getStart());
                findItem.setEnd(feeInfo.getEnd());
                findItem.setPrice(feeInfo.getPrice());
                findItem.setMax(feeInfo.getMax());
                findItem.setUnit(feeInfo.getUnit());
            }
        }
    }

    public void clear() {
        mDatas.clear();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public CustomFeeInfo getItem(int position) {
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
            convertView = View.inflate(mContext, R.layout.v2_item_custom_fee_config, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        boolean isLastItem;
        // The last row gets 70dp of bottom padding, likely so it is not hidden under something
        // drawn over the list end. Other rows reset to 0 because a recycled view may still carry
        // that padding.
        if (position == getCount() - 1) {
            isLastItem = true;
        } else {
            isLastItem = false;
        }
        itemView.reset(getItem(position));
        if (isLastItem) {
            convertView.setPadding(0, 0, 0, SystemMethod.dp2px(mContext, 70f));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }
        return convertView;
    }

    /**
     * Holds the row's text views, found once per inflated row and kept in its tag.
     */
    protected class ContinueView {
        //fields
        private TextView TxvName;
        private TextView TxvValue;
        private TextView TxvUnit;

        public void reset(CustomFeeInfo record) {
            TxvName.setText(record.getName());
            // Price 12.25 shows as "12.3"; the unit "度" shows as "元/度".
            TxvValue.setText(String.format("%.1f", record.getPrice()));
            TxvUnit.setText(String.format("元/%s", record.getUnit()));
        }

        public ContinueView(View view) {
            super();
            TxvName = (TextView) view.findViewById(R.id.txvName);
            TxvValue = (TextView) view.findViewById(R.id.txvValue);
            TxvUnit = (TextView) view.findViewById(R.id.txvUnit);
        }
    }
}
