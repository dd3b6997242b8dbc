/*
 * A list adapter for per-building fee statistics that keeps its rows in an in-memory list. That
 * list can be replaced from, or written to, a cache keyed by the logged-in phone number.
 * BillOverviewDialog loads the cache, then clears the list and adds rows after a refresh, and then
 * saves it. getView reuses row views through a ContinueView holder that splits each building's
 * fees into rent, water/electricity and other columns.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 楼栋费用记录适配器
 */
public class BuildFeeAdapter extends BaseAdapter {
    protected Context mContext;
    private List<BuildFeeStatistics> mDatas;

    public BuildFeeAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<BuildFeeStatistics>();
    }

    /**
     * Replaces the current rows with the cached ones instead of appending.
     */
    public void loadFeeStatistics() {
        mDatas.clear();
        mDatas.addAll(ShareDataHelper.getFeeStatistics(mContext, LoginHelper.getPhoneNo()));
    }

    /**
     * Writes the current rows, so whatever is listed at the time becomes the cache for the next
     * load.
     */
    public void saveFeeStatistics() {
        ShareDataHelper.saveFeeStatistics(mContext, LoginHelper.getPhoneNo(), mDatas);
    }

    public void addItem(BuildFeeStatistics item) {
        mDatas.add(item);
    }

    public void clear() {
        mDatas.clear();
    }

    public int getCount() {
        return mDatas.size();
    }

    public BuildFeeStatistics getItem(int position) {
        return mDatas.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ContinueView itemView;
        // A new row is inflated only when there is no recycled view. The holder is stored in the
        // tag so that recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_build_fee_overview, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        itemView.reset(getItem(position));
        return convertView;
    }

    protected class ContinueView {

        private TextView TxvBuildName;
        private TextView TxvHouseCount;
        private TextView TxvTotalFee;
        private TextView TxvRentFee;
        private TextView TxvWaterFee;
        private TextView TxvOtherFee;
        private ProgressBar PrbProgress;


        public ContinueView(View convertView) {
            TxvBuildName = (TextView) convertView.findViewById(R.id.txvBuildName);
            TxvHouseCount = (TextView) convertView.findViewById(R.id.txvHouseCount);
            TxvTotalFee = (TextView) convertView.findViewById(R.id.txvTotalFee);
            TxvRentFee = (TextView) convertView.findViewById(R.id.txvRentFee);
            TxvWaterFee = (TextView) convertView.findViewById(R.id.txvWaterFee);
            TxvOtherFee = (TextView) convertView.findViewById(R.id.txvOtherFee);
            PrbProgress = (ProgressBar) convertView.findViewById(R.id.prbProgress);
        }

        /**
         * Buckets the fee items by exact name: "房租" goes to rent, "水费" and "电费" both go to the
         * water column, and any other name goes to other.
         */
        public void reset(BuildFeeStatistics record) {
            double rentFee = 0.0, waterFee = 0.0, otherFee = 0.0;
            int houseCount = record.getBillHouseCount();
            int totalCount = record.getTotalCount();
            List<BuildFeeStatistics.FeeStatisticsItem> feeMap = record.getFeeMap();
            L.d("BuildFeeAdapter", "feeMap--->" + feeMap);
            if (feeMap != null && feeMap.size() > 0) {
                for (BuildFeeStatistics.FeeStatisticsItem item : feeMap) {
                    String name = item.getName();
                    double value = item.getValue();
                    if ("房租".equals(name))
                        rentFee += value;
                    else if ("水费".equals(name) || "电费".equals(name))
                        waterFee += value;
                    else otherFee += value;
                }
            }
            TxvBuildName.setText(record.getBuildName());
            TxvHouseCount.setText(String.format("%d/%d", houseCount, totalCount));
            // The bar shows the billed rooms as a share of the bar's maximum. For example, 3 of 4
            // rooms with a maximum of 100 gives 75. With zero rooms, or more billed than total, it
            // shows 0.
            if (totalCount >= houseCount && totalCount > 0) {
                PrbProgress.setProgress((int) (((double) houseCount / totalCount) * PrbProgress.getMax()));
            } else {
                PrbProgress.setProgress(0);
            }
            // The total comes from the record itself, not from the three bucket sums computed
            // above.
            TxvTotalFee.setText(String.format("%.1f", record.getTotal()));
            TxvRentFee.setText(String.format("%.1f", rentFee));
            TxvWaterFee.setText(String.format("%.1f", waterFee));
            TxvOtherFee.setText(String.format("%.1f", otherFee));
        }
    }


}
