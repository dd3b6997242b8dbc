/*
 * Backs the building bill list. Each row is either a month bill (TYPE_BILL, labelled with year and
 * month) or a single "more" row (TYPE_MORE) that carries a label given by the caller. getView
 * recycles row views through a ContinueView holder kept in each view's tag, and the holder hides
 * the arrow image on the "more" row.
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

public class BuildBillListAdapter extends BaseAdapter {
    public static final int TYPE_BILL = 0;
    public static final int TYPE_MORE = 1;
    protected Context mContext;
    private List<BuildBillItem> mDatas;

    public static class BuildBillItem {
        public int Year;
        public int Month;
        public CharSequence BillName;
        public int Type = TYPE_BILL;

        /**
         * The label is built only when both year and month are positive; for example, (7, 3) gives
         * "0007年03月". The (0, 0) call from the other constructor therefore leaves BillName null
         * until that constructor sets one.
         */
        public BuildBillItem(int year, int month) {
            Year = year;
            Month = month;
            if (year > 0 && month > 0) {
                BillName = String.format("%04d年%02d月", year, month);
            }
        }

        public BuildBillItem(CharSequence billName) {
            this(0, 0);
            // Month stays 0 here, and the list's click handler checks that value to tell this row
            // from a month row.
            Type = TYPE_MORE;
            BillName = billName;
        }
    }

    public BuildBillListAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<BuildBillItem>();
    }

    public void addItem(BuildBillItem item) {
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
    public BuildBillItem getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView itemView = null;
        // A view is inflated only when there is nothing to recycle; a reused view already holds
        // its ContinueView in the tag.
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.item_build_bill_item, null);
            itemView = new ContinueView(convertView);
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        itemView.reset(getItem(position));

        return convertView;
    }

    protected class ContinueView {
        private TextView TextView;
        private View GoView;

        public void reset(BuildBillItem record) {
            TextView.setText(record.BillName);
            // Visibility is set in both branches because a recycled view may have been hidden for
            // a "more" row before.
            switch (record.Type) {
                case TYPE_MORE:
                    GoView.setVisibility(View.GONE);
                    break;
                default:
                    GoView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        public ContinueView(View view) {
            TextView = (TextView) view.findViewById(R.id.txvText);
            GoView = view.findViewById(R.id.imgGo);
        }
    }
}
