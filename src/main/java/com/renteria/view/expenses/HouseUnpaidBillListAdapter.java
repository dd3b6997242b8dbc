/*
 * Backs a list of floors, each showing its houses with unpaid bills as tappable cells in a grid.
 * addItem groups houses into one UnpaidBillItem per floor, kept in the order floors first appear,
 * and counts every call in mHouseCount. Each row's ContinueView owns an inner adapter that
 * rebuilds its cell list from the floor item on reset and pads it with disabled placeholder cells.
 * Taps on real houses go to onHouseClick, which getView wires to the adapter's onItemClick hook.
 * Neither addItem nor clear notifies the list, so callers must call notifyDataSetChanged
 * afterwards.
 */
package com.renteria.view.expenses;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class HouseUnpaidBillListAdapter extends BaseAdapter {
    /**
     * Goes up on every addItem call, so a repeated houseId on the same floor counts twice here.
     * The floor's own count stays the same, because SparseArray.put replaces the existing entry.
     */
    private int mHouseCount = 0;
    private List<UnpaidBillItem> mDatas;
    protected Context mContext;

    public HouseUnpaidBillListAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addItem(int floorNo, int houseId, String houseName) {
        mHouseCount++;
        // Linear search for an existing floor; a new floor row is appended only when none matches.
        for (UnpaidBillItem billItem : mDatas) {
            if (floorNo == billItem.FloorNo) {
                billItem.addHouse(houseId, houseName);
                return;
            }
        }
        mDatas.add(new UnpaidBillItem(floorNo).addHouse(houseId, houseName));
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
            convertView = View.inflate(mContext, R.layout.item_house_unpaid_bill_item, null);
            // The forwarding subclass is created once per inflated row and reused through the tag,
            // so every recycled row still reports to this adapter.
            itemView = new ContinueView(convertView) {
                @Override
                public void onHouseClick(int houseId, String houseName) {
                    HouseUnpaidBillListAdapter.this.onItemClick(houseId, houseName);
                }
            };
            convertView.setTag(itemView);
        } else {
            itemView = (ContinueView) convertView.getTag();
        }

        itemView.reset(getItem(position));
        return convertView;
    }

    public void onItemClick(int houseId, String houseName) {
    }

    public static class UnpaidBillItem {
        public int FloorNo;
        /**
         * Maps house id to name. SparseArray keeps its keys in ascending order, so getHouseId and
         * getHouseIdAt list houses by id, not by insertion order.
         */
        private SparseArray<String> mHouses = new SparseArray<>();

        public UnpaidBillItem(int floorNo) {
            FloorNo = floorNo;
        }

        /**
         * Returns this so a new floor item can be created and filled in one expression, as addItem
         * does.
         */
        public UnpaidBillItem addHouse(int houseId, String hosueName) {
            mHouses.put(houseId, hosueName);
            return this;
        }

        public int getHouseCount() {
            return mHouses.size();
        }

        /**
         * Copies the keys into a new array; an empty floor gives a zero-length array.
         */
        public int[] getHouseId() {
            int[] houseIds = new int[mHouses.size()];
            for (int i = 0; i < mHouses.size(); i++) {
                houseIds[i] = mHouses.keyAt(i);
            }
            return houseIds;
        }

        public String getHouseName(int houseId) {
            return mHouses.get(houseId);
        }

        public int getHouseIdAt(int index) {
            return mHouses.keyAt(index);
        }
    }

    protected class ContinueView {
        private TextView FloorView;
        private GridView ItemsView;

        private List<ValueText> mHouseData = new ArrayList<>();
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
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.item_house_unpaid_house_item, null);
                }

                // Placeholder cells have an empty name, so the next steps leave their text blank
                // and disable the cell.
                String houseName = getItem(position).getFullText();

                TextView txvText = (TextView) convertView.findViewById(R.id.txvText);
                if (txvText != null) txvText.setText(houseName);
                convertView.setEnabled(!TextUtils.isEmpty(houseName));

                return convertView;
            }
        };

        public ContinueView(View view) {
            FloorView = (TextView) view.findViewById(R.id.txvFloor);
            ItemsView = (GridView) view.findViewById(R.id.gdvItems);
            ItemsView.setAdapter(mAdapter);
            ItemsView.setOnItemClickListener(new DismissView.OnOneItemClick() {
                @Override
                protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ValueText houseInfo = mHouseData.get(position);
                    // Placeholders are built with negative ids, so the houseId > 0 check lets only
                    // real houses reach onHouseClick.
                    int houseId = houseInfo.getValue(0);
                    String houseName = houseInfo.getFullText();
                    if (houseId > 0) {
                        onHouseClick(houseId, houseName);
                    }
                }
            });
        }

        /**
         * Called on every bind, recycled rows included, so the cell list is cleared and rebuilt
         * from the floor item before the grid is told to redraw.
         */
        public void reset(UnpaidBillItem record) {
            FloorView.setText(BuildHouseHelper.floorNoToChi(record.FloorNo));

            mHouseData.clear();
            for (int houseId : record.getHouseId()) {
                ValueText houseInfo = new ValueText(houseId, record.getHouseName(houseId));
                mHouseData.add(houseInfo);
            }
            // Pad the last row of the three-column grid with empty placeholder cells
            int residue = mHouseData.size() % 3;
            if (residue > 0) {
                // Counts down from 3 to residue + 1, giving each placeholder its own negative id;
                // for example, 4 houses leave a residue of 1, so ids -3 and -2 are added and the
                // grid holds 6 cells.
                for (int i = 3; i > residue; i--) {
                    ValueText houseInfo = new ValueText(-i, "");
                    mHouseData.add(houseInfo);
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Empty here; getView supplies the override that forwards to onItemClick.
         */
        public void onHouseClick(int houseId, String houseName) {
        }
    }
}
