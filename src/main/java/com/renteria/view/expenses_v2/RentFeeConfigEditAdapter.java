/*
 * Shows one list row per floor, and each row holds its own nested list of editable house prices.
 * Houses come in through addItem(floorNo, ...), which groups them by floor. getView binds each
 * floor's group into that row's nested RentFeeConfigItemEditAdapter. Every nested adapter gets the
 * same IAmountChanged given to this adapter, so a price edit in any row reaches the one owner.
 * Callers add items and then call notifyDataSetChanged themselves.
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

public class RentFeeConfigEditAdapter extends BaseAdapter {
    private List<RentFeeConfigItem> mDatas;
    protected Context mContext;
    private IAmountChanged _changed;

    public RentFeeConfigEditAdapter(Context context, IAmountChanged changed) {
        mContext = context;
        mDatas = new ArrayList<RentFeeConfigItem>();
        _changed = changed;
    }

    /**
     * Finds the floor group by a linear scan, so floors keep the order they were first seen in and
     * are not sorted. For example, houses on floors 3, 1 and 3 give two rows: floor 3 with two
     * houses, then floor 1. If a houseId is added again on the same floor, it replaces the earlier
     * entry, because the group is keyed by house id.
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
        this.addItem(item);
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
        ContinueView viewItem;
        // A recycled row keeps its ContinueView holder in the view tag, so each row view builds
        // its nested adapter once and later only refills it through reset.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v2_item_rent_fee_config, null);
            viewItem = new ContinueView(mContext, _changed, convertView);
            convertView.setTag(viewItem);
        } else {
            viewItem = (ContinueView) convertView.getTag();
        }
        viewItem.reset(getItem(position));

        // Only the last row gets 70dp of bottom padding. The else branch sets the padding back to
        // zero because a recycled view may have been the last row before.
        boolean lastOne = position == getCount() - 1;
        if (lastOne) {
            convertView.setPadding(0, 0, 0, SystemMethod.dp2px(mContext, 70));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }
        return convertView;
    }

    private static class ContinueView {
        private TextView FloorView;
        private ListView ItemsView;

        private RentFeeConfigItemEditAdapter mAdapter;

        /**
         * Refills the nested adapter from the record in ascending house-id order, since
         * SparseArray keys are kept sorted, then notifies the inner ListView. The inner adapter
         * holds the same CustomFeeInfo instances as the record, not copies.
         */
        public void reset(RentFeeConfigItem record) {
            FloorView.setText(BuildHouseHelper.floorNoToChi(record.FloorNo));
            mAdapter.clear();
            int[] ids = record.getHouseId();
            for (int id : ids) {
                mAdapter.addItem(record.getItem(id));
            }
            mAdapter.notifyDataSetChanged();
        }

        public ContinueView(Context context, IAmountChanged changed, View view) {
            mAdapter = new RentFeeConfigItemEditAdapter(context, changed);
            FloorView = (TextView) view.findViewById(R.id.txvFloor);
            ItemsView = (ListView) view.findViewById(R.id.lsvItems);
            ItemsView.setAdapter(mAdapter);
            // Lets the EditText fields inside the nested rows take focus.
            ItemsView.setItemsCanFocus(true);
        }
    }

}
