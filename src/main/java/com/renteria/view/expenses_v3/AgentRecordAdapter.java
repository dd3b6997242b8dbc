/*
 * Binds a list of BillRecord objects to list rows, one row per record showing how many people were
 * paid for, the creation time and the amount. setData swaps the list and triggers a redraw.
 * getView reuses recycled row views through a holder stored in the view's tag, so findViewById
 * runs only when a row is first inflated.
 */
package com.renteria.view.expenses_v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.Msg5008B.BillRecord;
import com.renteria.unit.DateHelper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class AgentRecordAdapter extends BaseAdapter {
    private List<BillRecord> mBillRecords;
    private Context mContext;
    private LayoutInflater mInflater;

    public AgentRecordAdapter(Context context, List<BillRecord> billRecordList) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mBillRecords = billRecordList;
    }

    /**
     * Replaces the backing list reference and notifies the list view. The list is assigned, not
     * copied, so later changes the caller makes to it appear on the next redraw.
     */
    public void setData(List<BillRecord> billRecordList) {
        this.mBillRecords = billRecordList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBillRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mBillRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means no recycled row is available, so a new one is inflated and its holder
        // cached in the tag; otherwise the cached holder is read back.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_agent_record, parent, false);
            holder.tvPeople = (TextView) view.findViewById(R.id.tvPeople);
            holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
            holder.tvMoney = (TextView) view.findViewById(R.id.tvMoney);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BillRecord billRecord = mBillRecords.get(position);
        holder.tvPeople.setText(String.format(Locale.getDefault(), "代缴%d人", billRecord.getPayFeeManCount()));
        holder.tvTime.setText(DateHelper.formatDate("yyyy-MM-dd HH:mm:ss", billRecord.getCreateTime()));
        // The stored amount is divided by 100 and shown with two decimals, so 12345 becomes 123.45
        // and 5 becomes 0.05.
        double money = billRecord.getAmount() / 100.0;
        holder.tvMoney.setText(new DecimalFormat("##0.00").format(money));

        return view;
    }

    private class ViewHolder {
        TextView tvPeople, tvTime, tvMoney;
    }
}
