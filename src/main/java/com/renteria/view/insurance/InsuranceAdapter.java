/*
 * Backs the insurance result list: it keeps InsuranceInfo items in an in-memory list and fills
 * each row through a view holder kept in the row's tag. A row gets a 10dp top gap when its floor
 * number differs from the row above it. None of addItem, removeItem or reset notifies the list, so
 * the owner must call notifyDataSetChanged afterwards, as InsuranceResult does through
 * refreshAdapter.
 */
package com.renteria.view.insurance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 保险结果信息适配器
 */
public class InsuranceAdapter extends BaseAdapter {

    /**
     * getCount and getItem read this list directly, so it must not be changed without a notify
     * that follows.
     */
    private List<InsuranceInfo> mDatas;
    protected Context mContext;

    public InsuranceAdapter(Context context) {
        this.mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addItem(InsuranceInfo item) {
        mDatas.add(item);
    }

    /**
     * InsuranceInfo does not override equals, so this removes only the first entry that is the
     * very same instance.
     */
    public void removeItem(InsuranceInfo item) {
        mDatas.remove(item);
    }

    /**
     * 重置并填充
     *
     * @param values 所有集合
     */
    public void reset(Collection<InsuranceInfo> values) {
        // Clearing first makes reset replace the contents instead of appending; a null collection
        // throws in the loop below.
        mDatas.clear();
        for (InsuranceInfo item : values)
            mDatas.add(item);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public InsuranceInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across a reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InsuranceInfoView itemView;
        // A new row is inflated only when no recycled view is supplied; a recycled view already
        // carries its holder in its tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_insurance_info, null);
            itemView = new InsuranceInfoView(convertView);
            convertView.setTag(itemView);
        } else
            itemView = (InsuranceInfoView) convertView.getTag();

        InsuranceInfo curItem = getItem(position);
        InsuranceInfo perItem = null;
        // The first row has no predecessor, so it never gets the gap.
        if (position > 0) {
            perItem = getItem(position - 1);
        }

        itemView.reset(curItem);
        // For example, with floors 3, 3, 4 only the third row gets the 10dp top padding. The else
        // branch clears padding that a recycled view may still carry from an earlier position.
        if (perItem != null && curItem.getFloorNo() != perItem.getFloorNo()) {
            convertView.setPadding(0, SystemMethod.dp2px(mContext, 10.0F), 0, 0);
        } else
            convertView.setPadding(0, 0, 0, 0);

        return convertView;
    }

    /**
     * Finds the three TextViews once per inflated row so getView does not look them up again on
     * each bind.
     */
    private class InsuranceInfoView {

        private TextView mTxvName;
        private TextView mTxvHouseName;
        private TextView mTxvState;

        public InsuranceInfoView(View view) {
            mTxvName = (TextView) view.findViewById(R.id.txvName);
            mTxvHouseName = (TextView) view.findViewById(R.id.txvHouseName);
            mTxvState = (TextView) view.findViewById(R.id.txvState);
        }

        public void reset(InsuranceInfo insuranceInfo) {
            mTxvName.setText(insuranceInfo.getUserName());
            mTxvHouseName.setText(insuranceInfo.getHouseName());
            mTxvState.setText(insuranceInfo.getStateDesc());
        }
    }
}
