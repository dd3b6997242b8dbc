/*
 * Adapts a list of bill revisions to rows that show the modify date, time, renter name and amount.
 * getView inflates a row once and keeps a ContinueView holder in its tag, and reset fills the four
 * text views. Each HistoryBillItem pairs a timestamp with its HouseBillInfo and reads the name and
 * amount from that bill every time.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 历史账单列表的数据适配器
 */
public class HistoryBillAdapter extends BaseAdapter {
    private List<HistoryBillItem> mDatas;

    protected Context mContext;

    public HistoryBillAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<HistoryBillItem>();
    }

    public void addItem(HistoryBillItem item) {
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
    public HistoryBillItem getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ContinueView cView;
        if (view == null) {
            view = View.inflate(mContext, R.layout.v2_item_history_bill, null);
            cView = new ContinueView(view);

            view.setTag(cView);
        } else {
            cView = (ContinueView) view.getTag();
        }

        cView.reset(getItem(i));

        return view;
    }

    protected class ContinueView {
        private TextView TxvDate;
        private TextView TxvTime;
        private TextView TxvName;
        private TextView TxvAmount;

        public ContinueView(View root) {
            TxvDate = (TextView) root.findViewById(R.id.txvDate);
            TxvTime = (TextView) root.findViewById(R.id.txvTime);
            TxvName = (TextView) root.findViewById(R.id.txvName);
            TxvAmount = (TextView) root.findViewById(R.id.txvAmount);
        }

        public void reset(HistoryBillItem item) {
            // %tF prints the date as yyyy-MM-dd and %tR prints the time as HH:mm.
            TxvDate.setText(String.format("%tF", item.getModifyDate()));
            TxvTime.setText(String.format("%tR", item.getModifyDate()));
            TxvName.setText(item.getName());
            // One decimal place, rounded half up: 12.25 shows as ￥12.3.
            TxvAmount.setText(String.format("￥%.1f", item.getAmount()));
        }
    }

    // 历史账单的数据
    public static class HistoryBillItem {
        private Date _modifyDate;
        private HouseBillInfo _billInfo;
        
        public Date getModifyDate() {
            return _modifyDate;
        }
        
        public String getName() {
            // Reads the bill's Renter field; the bill must not be null.
            return _billInfo.Renter;
        }
        
        public double getAmount() {
            return _billInfo.getTotal();
        }
        
        public HouseBillInfo getBillInfo() {
            return _billInfo;
        }
        
        public HistoryBillItem(Date modifyDate, HouseBillInfo billInfo) {
            _modifyDate = modifyDate;
            _billInfo = billInfo;
        }
    }
}
