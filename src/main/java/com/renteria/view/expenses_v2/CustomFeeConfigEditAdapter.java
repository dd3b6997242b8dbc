/*
 * List adapter for editing custom fee prices, with one extra "add" row always last. The data list
 * ends with a null placeholder that stands for that row; addItem inserts before it and clear
 * restores it. Every getView call inflates a fresh row, one layout for the add row and another for
 * fee rows.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.customview.DecimalWatcher;

import java.util.ArrayList;
import java.util.List;

public class CustomFeeConfigEditAdapter extends BaseAdapter {

    protected Context mContext;

    private List<CustomFeeInfo> mDatas;

    public CustomFeeConfigEditAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
        // The null placeholder: getCount includes it, and it becomes the add row.
        mDatas.add(null);
    }

    public void addItem(CustomFeeInfo item) {
        // Inserts just before the placeholder, so fees keep their add order. A list with two fees
        // and the placeholder puts the third at index 2.
        int addIndex = getCount() - 1;
        mDatas.add(addIndex, item);
    }

    public void clear() {
        mDatas.clear();
        mDatas.add(null);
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
        // Only the last position, the placeholder, gets the add layout; getItem is never read for
        // it, so its null is never used.
        if (position >= getCount() - 1) {
            convertView = View.inflate(mContext, R.layout.v2_item_custom_fee_config_add, null);
        } else {
            convertView = View.inflate(mContext, R.layout.v2_item_custom_fee_config_edit, null);
            ContinueView itemView = new ContinueView(convertView);
            // The divider shows under every fee row except the last one. With 3 fees, getCount is
            // 4, so rows 0 and 1 show it, row 2 hides it, and row 3 is the add row.
            itemView.reset(getItem(position), position < getCount() - 2);
        }
        return convertView;
    }

    protected class ContinueView {
        //fields
        private View ImgIcon;
        private TextView TxvName;
        private EditText EdtValue;
        private TextView TxvUnit;
        private View lineDivider; //分割线

        public void reset(CustomFeeInfo record, boolean lineVisibility) {
            String name = record.getName();
            // The icon is hidden for the two names 水费 and 电费. INVISIBLE still keeps its space, so
            // those names line up with the others.
            if ("水费".equals(name) || "电费".equals(name)) {
                ImgIcon.setVisibility(View.INVISIBLE);
            } else {
                ImgIcon.setVisibility(View.VISIBLE);
            }
            TxvName.setText(name);
            EdtValue.setText(String.format("%.1f", record.getPrice()));
            TxvUnit.setText(String.format("元/%s", record.getUnit()));
            lineDivider.setVisibility(lineVisibility ? View.VISIBLE : View.GONE);
        }

        public ContinueView(View view) {
            super();
            ImgIcon = view.findViewById(R.id.imgIcon);
            TxvName = (TextView) view.findViewById(R.id.txvName);
            EdtValue = (EditText) view.findViewById(R.id.edtValue);
            TxvUnit = (TextView) view.findViewById(R.id.txvUnit);
            lineDivider = view.findViewById(R.id.lineDivider);
            // The watcher is attached once per row, since every row is newly inflated and never
            // reused.
            EdtValue.addTextChangedListener(new DecimalWatcher(EdtValue, 1));
        }
    }
}
