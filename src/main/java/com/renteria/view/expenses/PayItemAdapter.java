/*
 * Backs a list with rows that each show a building name and a monthly fee. Callers fill it through
 * addItem and clear. getView inflates a row only when no recycled view is offered. It caches the
 * row's child views in a holder stored as the view's tag, so a recycled row skips the lookups.
 * Background and divider are chosen from the row's position.
 */
package com.renteria.view.expenses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class PayItemAdapter extends BaseAdapter {

    protected Context mContext;
    private List<PayItemInfo> mDatas;


    public PayItemAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<PayItemInfo>();
    }

    public void addItem(PayItemInfo item) {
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
    public PayItemInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a slot, not a particular item, across clear
        // and addItem.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView itemView;
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_fee_detail_item, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }
        // A recycled row still shows its last item, so the holder must be refilled on every call.
        itemView.reset(getItem(position));

        // Rows alternate by parity: positions 0 and 2 are white, while 1 and 3 use the dialog
        // background colour.
        if(position % 2 == 0)
            convertView.setBackgroundResource(R.color.white);
        else
            convertView.setBackgroundResource(R.color.dialog_background);

        // Every row but the last shows its divider. With 4 items, positions 0 to 2 show it and
        // position 3 hides it.
        if(position < getCount() - 1)
            itemView.Divider.setVisibility(View.VISIBLE);
        else
            itemView.Divider.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Holds the three child views of one inflated row, looked up once in the constructor.
     */
    private class ContinueView {
        private TextView BuildView, FeeView;
        private View Divider;


        public void reset(PayItemInfo payItemInfo) {
            BuildView.setText(payItemInfo.BuildName);
            // Price is an integer in hundredths and is divided by 100 for two decimals: 1250
            // becomes "12.50" plus the per-month unit.
            FeeView.setText(String.format("%.2f元/月", (double)payItemInfo.Price / 100.0));
        }



        public ContinueView(View view) {
            BuildView = (TextView)view.findViewById(R.id.txvBuildName);
            FeeView = (TextView)view.findViewById(R.id.txvFee);
            Divider = view.findViewById(R.id.lineDivider);
        }
    }

    public static class PayItemInfo {
        public String BuildName;
        public int Price;

        public PayItemInfo(String buildName, int price) {
            BuildName = buildName;
            Price = price;
        }

    }
}
