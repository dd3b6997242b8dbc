/*
 * Groups vacant houses by floor for a list in which each row is one floor, drawn as a three-column
 * grid of underlined house names. addItem puts a house into its floor's group, or appends a new
 * group in order of first appearance, and counts every call. getView builds or reuses a
 * NoScrollGridView per row. Its ContinueView holder owns an inner adapter that reset refills from
 * an EmptyHouseItem, padding with blank cells so every grid row is full.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.customview.NoScrollGridView;
import com.renteria.view.common.ValueText;

import java.util.ArrayList;
import java.util.List;

/**
 * 空置率统计的页面数据适配器
 */
public class EmptyHouseAdapter extends BaseAdapter {
    private List<EmptyHouseItem> mDatas;
    /**
     * Raised on every addItem call; a repeated house id on a floor replaces the name but is still
     * counted.
     */
    private int mHouseCount = 0;

    protected Context mContext;

    public EmptyHouseAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<EmptyHouseAdapter.EmptyHouseItem>();
    }

    /**
     * Linear search over the floors; a new floor is appended at the end.
     */
    public void addItem(int floorNo, int houseId, String houseName) {
        ++mHouseCount;
        for (EmptyHouseItem item : mDatas) {
            if (floorNo == item.FloorNo) {
                item.addHouse(houseId, houseName);
                return;
            }
        }

        // addHouse returns the item, so the new group is built and added in one expression.
        mDatas.add(new EmptyHouseItem(floorNo).addHouse(houseId, houseName));
    }

    public void clear() {
        mDatas.clear();
        mHouseCount = 0;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    public int getHouseCount() {
        return mHouseCount;
    }

    @Override
    public EmptyHouseItem getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ContinueView cView;
        // Half a dp serves as both grid spacing and padding, so the background color shows through
        // as thin lines between cells.
        int ds = SystemMethod.dp2px(mContext, 0.5f);
        if (view == null) {
            AbsListView.LayoutParams lpRoot = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            NoScrollGridView itemsView = new NoScrollGridView(mContext);
            itemsView.setLayoutParams(lpRoot);
            itemsView.setBackgroundResource(R.color.tab_button_unselected_background);
            itemsView.setHorizontalSpacing(ds);
            itemsView.setVerticalSpacing(ds);
            itemsView.setSelector(R.color.transparent);
            itemsView.setNumColumns(3);
            
            view = itemsView;
            cView = new ContinueView(itemsView);
            view.setTag(cView);
        } else {
            cView = (ContinueView) view.getTag();
        }

        // Rows after the first drop their top padding, so the line between two rows is one ds
        // wide, not two.
        if (getCount() > 1 && i > 0) { // 只有1项或第一项时，才显示顶端线
            view.setPadding(ds, 0, ds, ds);
        } else {
            view.setPadding(ds, ds, ds, ds);
        }
        cView.reset(getItem(i));
        return view;
    }

    /**
     * View holder stored in the row's tag; it keeps the row's house list and the inner grid
     * adapter.
     */
    protected class ContinueView {
        private List<ValueText> mHouseData;
        private BaseAdapter mAdapter;

        private GridView ItemsView;

        public ContinueView(GridView itemsView) {
            mHouseData = new ArrayList<ValueText>();
            mAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return mHouseData.size();
                }

                @Override
                public ValueText getItem(int i) {
                    return mHouseData.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewgroup) {
                    if (view == null) {
                        view = View.inflate(mContext, R.layout.item_empty_house, null);
                    }
                    
                    View layoutItem = view.findViewById(R.id.layoutItem);
                    
                    String houseName = getItem(i).getFullText();
                    // Empty names mark padding cells; INVISIBLE keeps their space so the columns
                    // stay aligned.
                    if (TextUtils.isEmpty(houseName)) {
                        layoutItem.setVisibility(View.INVISIBLE);
                    } else {
                        TextView txvHouse = (TextView) view.findViewById(R.id.txvName);
                        layoutItem.setVisibility(View.VISIBLE);
                        txvHouse.setText(Html.fromHtml(String.format("<u>%s</u>", houseName)));
                    }
                    
                    return view;
                }
            };
            ItemsView = itemsView;
            ItemsView.setAdapter(mAdapter);
        }

        public void reset(EmptyHouseItem item) {
            mHouseData.clear();
            
            // Ids come in ascending order, because SparseArray keeps its keys sorted.
            int[] ia = item.getHouseId();
            for (int id : ia) {
                ValueText houseInfo = new ValueText(id, item.getHouseName(id));
                mHouseData.add(houseInfo);
            }
            
            // 补齐空白项，使每行都有3列
            int hc = mHouseData.size() % 3;
            // Example: 7 houses gives hc = 1, so the loop runs for j = 3 and 2 and adds two blanks
            // with ids -3 and -2, making 9 cells. Negative ids keep the blanks apart from real
            // house ids.
            if (hc > 0) {
                for (int j=3; j>hc; --j) {
                    ValueText houseInfo = new ValueText(-j, "");
                    mHouseData.add(houseInfo);
                }
            }

            // Tells the inner grid to redraw with the new cells.
            mAdapter.notifyDataSetChanged();
        }

    }

    // 空置房间项的数据模型
    public static class EmptyHouseItem {
        /**
         * Keyed by house id; adding the same id again replaces its name.
         */
        private SparseArray<String> mHouses = new SparseArray<String>();

        public EmptyHouseItem(int floorNo) {
            FloorNo = floorNo;
        }

        public EmptyHouseItem addHouse(int houseId, String hosueName) {
            mHouses.put(houseId, hosueName);
            return this;
        }

        public int[] getHouseId() {
            int[] houseId = new int[mHouses.size()];
            for (int i = 0; i < mHouses.size(); ++i) {
                houseId[i] = mHouses.keyAt(i);
            }

            return houseId;
        }

        public String getHouseName(int houseId) {
            return mHouses.get(houseId);
        }

        public int FloorNo;
    }
}
