/*
 * Groups houses by floor number so that the list shows one row per floor. Each row holds a
 * three-column grid of house cells. addItem places each house under the first item with a matching
 * floor, or creates a new item for that floor. When a row is bound, reset turns the floor's houses
 * into grid cells and pads the last grid row with blank cells. A click on a real cell goes through
 * ContinueView.onHouseClick to the adapter's onItemClick, which callers override to react.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class UnpaidHouseAdapter extends BaseAdapter {

    protected Context mContext;
    private List<UnpaidBillItem> mDatas;
    /**
     * Counts addItem calls rather than distinct houses. Adding the same house id twice on one
     * floor adds two to this count, while that floor's own getHouseCount stays at one.
     */
    private int mHouseCount = 0;

    public UnpaidHouseAdapter(Context ctx) {
        mContext = ctx;
        mDatas = new ArrayList<>();
    }

    public int getHouseCount() {
        return mHouseCount;
    }

    public void addItem(int floor, int houseId, String houseName) {
        mHouseCount++;
        // Linear search by floor number. Floors stay in the order they were first added, so floor
        // 3 added before floor 1 is listed first.
        for (UnpaidBillItem item : mDatas) {
            if (floor == item.FloorNo) {
                item.addHouse(houseId, houseName);
                return;
            }
        }
        mDatas.add(new UnpaidBillItem(floor).addHouse(houseId, houseName));
    }

    public void clear() {
        mDatas.clear();
        mHouseCount = 0;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public UnpaidBillItem getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView itemView;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v2_item_unpaid_house_item, null);
            // The anonymous holder is created only with a fresh row. It forwards grid clicks to
            // the adapter's overridable onItemClick.
            itemView = new ContinueView(convertView) {
                @Override
                public void onHouseClick(int houseId, String houseName) {
                    UnpaidHouseAdapter.this.onItemClick(houseId, houseName);
                }
            };
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }
        itemView.reset(getItem(position));

        return convertView;
    }

    /**
     * Empty hook, called with the id and name of the clicked house cell.
     */
    public void onItemClick(int houseId, String houseName) {
    }

    public static class UnpaidBillItem {
        public int FloorNo;
        /**
         * Maps house id to house name. Because SparseArray keeps its keys sorted, houses on a
         * floor are listed by ascending id, whatever order they were added in.
         */
        private SparseArray<String> mHouses;

        public UnpaidBillItem(int floor) {
            mHouses = new SparseArray<>();
            FloorNo = floor;
        }

        public UnpaidBillItem addHouse(int houseId, String hosueName) {
            // Putting an id that already exists replaces the stored name, so each id appears once
            // per floor.
            mHouses.put(houseId, hosueName);
            return this;
        }

        public int getHouseCount() {
            return mHouses.size();
        }

        /**
         * Copies the keys in SparseArray index order, which is ascending id order.
         */
        public int[] getHouseId() {
            int[] houses = new int[mHouses.size()];
            for (int i = 0; i < mHouses.size(); i++) {
                houses[i] = mHouses.keyAt(i);
            }
            return houses;
        }

        public String getHouseName(int houseId) {
            // SparseArray.get returns null for an id that is not on this floor.
            return mHouses.get(houseId);
        }

        public int getHouseIdAt(int index) {
            return mHouses.keyAt(index);
        }

    }

    protected class ContinueView {
        private TextView FloorView;
        private List<ValueText> mHouseData;
        private GridView ItemsView;
        /**
         * Grid adapter for one floor row. It reads mHouseData, which reset refills before it calls
         * notifyDataSetChanged.
         */
        private BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mHouseData.size();
            }

            @Override
            public ValueText getItem(int position) {
                return mHouseData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView txvHouse;
                if (convertView == null) {
                    // Each cell fills its grid column and is 40 dp tall.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            SystemMethod.dp2px(mContext, 40));

                    txvHouse = new TextView(mContext);
                    txvHouse.setBackgroundResource(R.drawable.bg_unpaid_house);
                    txvHouse.setLayoutParams(params);
                    txvHouse.setPadding(0, 0, 0, 0);
                    txvHouse.setTextSize(14);
                    txvHouse.setTextColor(Color.parseColor("#707070"));
                    txvHouse.setGravity(Gravity.CENTER);
                    convertView = txvHouse;
                } else {
                    txvHouse = (TextView) convertView;
                }

                String txt = getItem(position).getFullText();
                if (txvHouse != null) {
                    // The house name is wrapped in <u> tags and rendered with Html.fromHtml to
                    // show it underlined.
                    txvHouse.setText(Html.fromHtml(String.format("<u>%s</u>", txt)));
                }
                // Padding cells carry empty text, so they are disabled.
                convertView.setEnabled(!TextUtils.isEmpty(txt));
                return convertView;
            }
        };

        public ContinueView(View view) {
            mHouseData = new ArrayList<>();
            FloorView = (TextView) view.findViewById(R.id.txvFloor);
            ItemsView = (GridView) view.findViewById(R.id.gdvItems);

            // The 0.5 dp gaps between cells let the grid's background show through as thin divider
            // lines.
            int paddingSpace = SystemMethod.dp2px(mContext, 0.5f);

            ItemsView.setAdapter(mAdapter);
            ItemsView.setHorizontalSpacing(paddingSpace);
            ItemsView.setVerticalSpacing(paddingSpace);


            ItemsView.setOnItemClickListener(new DismissView.OnOneItemClick() {
                @Override
                protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ValueText vt = mHouseData.get(position);
                    // The first value of a cell holds the house id. For padding cells it is a
                    // negative id.
                    int houseId = vt.getValue(0).intValue();
                    String houseName = vt.getFullText();
                    // Placeholder cells have negative ids and are not clickable
                    if (houseId > 0) {
                        onHouseClick(houseId, houseName);
                    }
                }
            });

        }

        public void reset(UnpaidBillItem item) {
            FloorView.setText(BuildHouseHelper.floorNoToChi(item.FloorNo));
            // The holder belongs to a recycled row, so the previous floor's cells must be cleared
            // first.
            mHouseData.clear();
            for (int houseId : item.getHouseId()) {
                ValueText vt = new ValueText(houseId, item.getHouseName(houseId));
                mHouseData.add(vt);
            }

            // Pad the last row of the three-column grid with empty cells
            int off = mHouseData.size() % 3;
            if (off > 0) {
                for (int i = 3; i > off; i--) {
                    ValueText vt = new ValueText(-i, "");
                    mHouseData.add(vt);
                }
            }

            // The grid redraws only after this call, because mHouseData has changed under its
            // adapter.
            mAdapter.notifyDataSetChanged();
        }

        /***
         * Override this function
         */
        public void onHouseClick(int houseId, String houseName) {
        }

    }

}
