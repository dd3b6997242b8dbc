/*
 * Turns ExpenseBill records into rows for an expense history list. Each bill is copied into a
 * BillItemInfo whose Amount gets its sign from the bill type. The caller adds these with addItem,
 * and getView binds them into recycled row views through a ContinueView holder kept in each view's
 * tag. Amounts and balances are held in hundredths and are divided by 100 only when shown.
 */
package com.renteria.view.expenses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.ExpenseBill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillItemAdapter extends BaseAdapter {
    private static final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    protected Context mContext;
    private List<BillItemInfo> mDatas;

    public static class BillItemInfo {
        public int BillType;
        public String BillNo;
        public String Name;
        public double Amount;
        public double Balance;
        public Date CreateDate;
        public String Description;

        public BillItemInfo(ExpenseBill billItem) {
            BillType = billItem.getType();
            BillNo = billItem.getNo();
            Name = billItem.getName();
            // Types 3 and 4 are outgoing amounts
            if (billItem.getType() == 4 || billItem.getType() == 3) {
                // The sign is forced whatever the server sent. On a type 3 or 4 bill, an amount of
                // 2500 or -2500 both become -2500; on any other type both become 2500.
                Amount = -Math.abs(billItem.getAmount());
            } else {
                Amount = Math.abs(billItem.getAmount());
            }
            Balance = billItem.getBalance();
            CreateDate = billItem.getTradingTime();
            Description = billItem.getDescription();
        }
    }

    public BillItemAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<BillItemInfo>();
    }

    public void addItem(BillItemInfo item) {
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
    public BillItemInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item if the list is cleared and
        // refilled in another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView itemView = null;
        // A view is inflated only when the list has none to recycle. A recycled view already
        // carries its ContinueView in the tag, which saves repeating the findViewById lookups.
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.item_fee_record_item, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        itemView.reset(getItem(position));

        // The background is set on every bind, not only on inflation, because a recycled view
        // keeps the colour of its previous position. Even positions get white and odd ones get
        // dialog_background.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.white);
        } else {
            convertView.setBackgroundResource(R.color.dialog_background);
        }

        return convertView;
    }

    private class ContinueView {
        private TextView NameView;
        private TextView AmountView;
        private TextView BalanceView;
        private TextView DateView;

        public void reset(BillItemInfo feeDetailInfo) {
            NameView.setText(feeDetailInfo.Name);
            // %+.2f always prints a sign, so Amount -2500 shows as -25.00 and 2500 shows as
            // +25.00.
            AmountView.setText(String.format("%+.2f", feeDetailInfo.Amount / 100.0));
            BalanceView.setText(String.format("余额：￥%.2f", feeDetailInfo.Balance / 100.0));
            DateView.setText(dateFmt.format(feeDetailInfo.CreateDate));
        }

        public ContinueView(View view) {
            NameView = (TextView) view.findViewById(R.id.txvName);
            AmountView = (TextView) view.findViewById(R.id.txvAmount);
            BalanceView = (TextView) view.findViewById(R.id.txvBalance);
            DateView = (TextView) view.findViewById(R.id.txvDate);
        }
    }
}
