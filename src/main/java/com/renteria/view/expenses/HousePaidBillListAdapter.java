/*
 * Backs a list of paid house bills grouped under floor headings. Callers fill it through addItem
 * and clear; neither notifies the list, so notifyDataSetChanged must follow for changes to appear.
 * getView recycles rows through a ContinueView holder. It shows a floor header on the first row
 * and wherever FloorNo differs from the row above, and it passes row taps to the onItemClick hook
 * that subclasses override.
 */
package com.renteria.view.expenses;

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

public class HousePaidBillListAdapter extends BaseAdapter {
    private List<HouseBillListDialog.HouseBillInfo> mDatas;
    protected Context mContext;

    public HousePaidBillListAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addItem(HouseBillListDialog.HouseBillInfo item) {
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
    public HouseBillListDialog.HouseBillInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView itemView;
        // A new row is inflated only when there is nothing to recycle; its holder is stored as the
        // tag and reused afterwards.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_house_paid_bill_item, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        HouseBillListDialog.HouseBillInfo curItem = getItem(position);
        itemView.reset(curItem);

        // Show the floor header only where the floor changes
        if (position > 0) {
            HouseBillListDialog.HouseBillInfo preItem = getItem(position - 1);
            // Headers follow insertion order, so bills must be added grouped by floor; a floor
            // split across runs that are not next to each other gets a header for each run.
            if (preItem.FloorNo != curItem.FloorNo) {
                itemView.FloorView.setVisibility(View.VISIBLE);
            } else {
                itemView.FloorView.setVisibility(View.GONE);
            }
        } else {
            itemView.FloorView.setVisibility(View.VISIBLE);
        }

        // The position is stored on the view and read back at click time, so a recycled row
        // reports the bill it currently shows rather than one captured earlier.
        itemView.LayoutItem.setTag(position);
        itemView.LayoutItem.setOnClickListener(new DismissView.OnOneClick() {
            @Override
            protected void onOneClick(View v) {
                int index = (Integer) v.getTag();
                onItemClick(getItem(index));
            }
        });

        return convertView;
    }

    /**
     * Empty by default; subclasses override it to act on the tapped bill.
     */
    public void onItemClick(HouseBillListDialog.HouseBillInfo item) {
    }

    protected class ContinueView {
        private TextView FloorView;
        private TextView HouseView;
        private TextView NameView;
        private TextView AmountView;
        private View LayoutItem;

        public ContinueView(View view) {
            LayoutItem = view.findViewById(R.id.layoutItem);
            FloorView = (TextView) view.findViewById(R.id.txvFloor);
            HouseView = (TextView) view.findViewById(R.id.txvHouseName);
            NameView = (TextView) view.findViewById(R.id.txvUserName);
            AmountView = (TextView) view.findViewById(R.id.txvTotalAmount);
        }

        public void reset(HouseBillListDialog.HouseBillInfo record) {
            // Floor 0 gets the fixed label for the other group instead of being passed to
            // floorNoToChi.
            if (record.FloorNo == 0) {
                FloorView.setText("其它");
            } else {
                FloorView.setText(BuildHouseHelper.floorNoToChi(record.FloorNo));
            }
            HouseView.setText(record.HouseName);
            NameView.setText(record.UserName);
            AmountView.setText(String.format("￥%.2f", record.getTotal()));
        }
    }
}
