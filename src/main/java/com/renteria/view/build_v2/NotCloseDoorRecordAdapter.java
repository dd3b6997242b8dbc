/*
 * List adapter that shows door records as rows of user name, open time and close time. Callers
 * fill it through addItem and clear and can reorder it with sort. None of these call
 * notifyDataSetChanged, so the caller must refresh the list view afterwards. Rows are recycled
 * through a ContinueView holder stored in each row view's tag.
 */
package com.renteria.view.build_v2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotCloseDoorRecordAdapter extends BaseAdapter {
    protected Context mContext;
    private List<NotCloseDoorRecord> mDatas;
    public NotCloseDoorRecordAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addItem(NotCloseDoorRecord item) {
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
    public NotCloseDoorRecord getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids are not stable once the list is sorted or cleared.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ContinueView ContinueView;
        // A new row is inflated only when there is no view to recycle; a recycled view reuses the
        // holder from its tag to skip repeated findViewById calls.
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_not_close_door_record, null);
            ContinueView = new ContinueView(view);
            view.setTag(ContinueView);
        } else {
            ContinueView = (ContinueView) view.getTag();
        }

        ContinueView.reset(getItem(i));

        return view;
    }

    /**
     * Caches the three TextViews of one row and rebinds them for whichever record the row
     * currently shows.
     */
    protected class ContinueView {
        private TextView NameView, OpenView, CloseView;

        public void reset(NotCloseDoorRecord record) {
            NameView.setText(record.UserName);
            OpenView.setText(record.OpenTime);
            CloseView.setText(record.CloseTime);
        }

        public ContinueView(View view) {
            NameView = (TextView) view.findViewById(R.id.txvUserName);
            OpenView = (TextView) view.findViewById(R.id.txvOpenTime);
            CloseView = (TextView) view.findViewById(R.id.txvCloseTime);
        }
    }

    public static class NotCloseDoorRecord {
        public String UserName;
        public String OpenTime;
        public String CloseTime;

        /**
         * Null or empty inputs become "" and all other inputs are trimmed, so the comparator never
         * meets a null field.
         */
        public NotCloseDoorRecord(CharSequence userName, CharSequence openTime,
                                  CharSequence closeTime) {
            if (TextUtils.isEmpty(userName)) {
                this.UserName = "";
            } else {
                this.UserName = userName.toString().trim();
            }

            if (TextUtils.isEmpty(openTime)) {
                this.OpenTime = "";
            } else {
                this.OpenTime = openTime.toString().trim();
            }

            if (TextUtils.isEmpty(closeTime)) {
                this.CloseTime = "";
            } else {
                this.CloseTime = closeTime.toString().trim();
            }
        }

        /**
         * Orders records in descending order by OpenTime, then UserName, then CloseTime, using
         * plain string comparison. For example, with OpenTime "09:30" on the left and "10:05" on
         * the right, the right value compares greater, so "10:05" sorts first. The order is only
         * chronological when all times share one fixed-width format.
         */
        public static class SortComparator implements Comparator<NotCloseDoorRecord> {
            @Override
            public int compare(NotCloseDoorRecord leftRecord, NotCloseDoorRecord rightRecord) {
                int sort = rightRecord.OpenTime.compareTo(leftRecord.OpenTime);
                if (sort == 0) {
                    sort = rightRecord.UserName.compareTo(leftRecord.UserName);
                    if (sort == 0) {
                        sort = rightRecord.CloseTime.compareTo(leftRecord.CloseTime);
                    }
                }
                return sort;
            }
        }
    }

    /**
     * Sorts the backing list in place; rows change only after the caller refreshes the view.
     */
    public void sort() {
        Collections.sort(mDatas, new NotCloseDoorRecord.SortComparator());
    }
}
