/*
 * Backs a list of the rooms in one building, where each row shows the room name and its resident
 * count. Callers add records one at a time, then call sort, which orders them with the nested
 * comparator. None of these methods notify the list view, so the caller must call
 * notifyDataSetChanged itself. While binding a row, getView looks at the row after it to choose
 * between a bottom gap and a thin divider.
 */
package com.renteria.view.build_v2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BuildHouseListAdapter extends BaseAdapter {

    protected Context mContext;
    /**
     * addItem, clear and sort all change this list directly, without any notification.
     */
    private List<BuildHouseRecord> mDatas;

    public BuildHouseListAdapter(Context context) {
        this.mContext = context;
        this.mDatas = new ArrayList<>();
    }

    public void addItem(BuildHouseRecord etr) {
        this.mDatas.add(etr);
    }

    public void clear() {
        this.mDatas.clear();
    }

    @Override
    public int getCount() {
        return this.mDatas.size();
    }

    @Override
    public BuildHouseRecord getItem(int i) {
        return this.mDatas.get(i);
    }

    /**
     * Ids are plain positions, so they change whenever the list is sorted or cleared.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView mView;
        // The holder is built once for each inflated row and kept in its tag, so a recycled row
        // skips the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_vacant_house_go_image, null);
            mView = new ContinueView(convertView);
            convertView.setTag(mView);
        } else {
            mView = (ContinueView) convertView.getTag();
        }
        // With 3 rows, position 2 is last: it has no next item, so it gets no padding and a hidden
        // divider.
        boolean isLast = position >= getCount() - 1;
        BuildHouseRecord curItem = getItem(position);
        BuildHouseRecord nextItem = null;
        if (!isLast) nextItem = getItem(position + 1);
        mView.reset(curItem);
        // If row 0 is on floor 1 and row 1 is on floor 2, row 0 gets a 10dp bottom gap and no
        // divider. Rows next to a row on the same floor get a divider instead.
        if (nextItem != null && curItem.FloorNo != nextItem.FloorNo) {
            convertView.setPadding(0, 0, 0, SystemMethod.dp2px(mContext, 10));
            mView.setDividerVisibility(View.GONE);
        } else {
            convertView.setPadding(0, 0, 0, 0);
            if (!isLast)
                mView.setDividerVisibility(View.VISIBLE);
            else
                mView.setDividerVisibility(View.GONE);
        }
        return convertView;
    }

    protected class ContinueView {
        private TextView HouseView;
        private TextView QtyView;
        private View mLineDivider;

        public ContinueView(View view) {
            HouseView = (TextView) view.findViewById(R.id.txvHouseName);
            QtyView = (TextView) view.findViewById(R.id.txvPopulation);
            mLineDivider = view.findViewById(R.id.lineDivider);
        }

        public void reset(BuildHouseRecord record) {
            HouseView.setText(record.HouseName);
            // String.valueOf is needed here, because setText(int) would treat the count as a
            // resource id.
            QtyView.setText(String.valueOf(record.Population));
        }

        public void setDividerVisibility(int visibility) {
            // The divider can be missing from the layout, so it is only changed when found.
            if (mLineDivider != null) mLineDivider.setVisibility(visibility);
        }
    }

    public void sort() {
        Collections.sort(this.mDatas, new BuildHouseRecord.SortComparator());
    }

    public static class BuildHouseRecord {
        public String ServerId;
        public int BuildId;
        public int HouseId;
        public String HouseName;
        public String BuildName;
        public int Population;
        public int FloorNo;

        /**
         * Null or empty names become "", and other names are trimmed, so the comparator never gets
         * a null name from this constructor. Ids and FloorNo stay 0 until the caller sets them.
         */
        public BuildHouseRecord(CharSequence buildName, CharSequence houseName, int population) {
            if (TextUtils.isEmpty(buildName))
                this.BuildName = "";
            else
                this.BuildName = buildName.toString().trim();
            if (TextUtils.isEmpty(houseName))
                this.HouseName = "";
            else
                this.HouseName = houseName.toString().trim();
            this.Population = population;
        }

        public static class SortComparator implements Comparator<BuildHouseListAdapter.BuildHouseRecord> {

            @Override
            public int compare(BuildHouseListAdapter.BuildHouseRecord lhs, BuildHouseListAdapter.BuildHouseRecord rhs) {
                int valueInt;
                if (lhs.Population == rhs.Population) {
                    valueInt = BuildHouseHelper.compareName(lhs.BuildName, rhs.BuildName);
                    if (valueInt == 0) {
                        if (lhs.FloorNo == rhs.FloorNo)
                            valueInt = BuildHouseHelper.compareName(lhs.HouseName, rhs.HouseName);
                        else
                            valueInt = (lhs.FloorNo < rhs.FloorNo) ? -1 : 1;
                    }
                } else
                    valueInt = (lhs.Population < rhs.Population) ? -1 : 1;
                return valueInt;
            }
        }
    }
}
