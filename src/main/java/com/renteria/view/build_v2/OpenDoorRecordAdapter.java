/*
 * Keeps a list of open-door records and shows each one as a row with user name, open time and
 * opening method. Callers add records with addItem and may call sort to order them by time, newest
 * first; none of addItem, clear or sort notifies the view, so callers must call
 * notifyDataSetChanged themselves. Each row is inflated once and its TextViews are kept in a
 * ContinueView stored in the view's tag, so a recycled row only has its text reset.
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

/**
 * 开门记录的适配器
 */
public class OpenDoorRecordAdapter extends BaseAdapter {
    protected Context mContext;
    /**
     * Kept in insertion order until sort() is called.
     */
    private List<OpenDoorRecord> mDatas;

    /**
     * 开门记录的适配器
     *
     * @param context 上下文
     */
    public OpenDoorRecordAdapter(Context context) {
        this.mContext = context;
        this.mDatas = new ArrayList<OpenDoorRecord>();
    }

    /**
     * 增加一次开门记录
     *
     * @param record 一次开门记录
     */
    public void addItem(OpenDoorRecord record) {
        this.mDatas.add(record);
    }

    /**
     * 清空开门记录
     */
    public void clear() {
        this.mDatas.clear();
    }

    @Override
    public int getCount() {
        return this.mDatas.size();
    }

    @Override
    public OpenDoorRecord getItem(int position) {
        return this.mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes whenever the list is sorted or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView temp;
        // A new row is inflated only when no recycled view is available; a recycled view gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(this.mContext, R.layout.item_open_door_record, null);
            temp = new ContinueView(convertView);
            convertView.setTag(temp);
        } else {
            temp = (ContinueView) convertView.getTag();
        }
        temp.reset(this.getItem(position));
        return convertView;
    }

    /**
     * 重新对开门记录进行排序
     */
    public void sort() {
        Collections.sort(this.mDatas, new OpenDoorRecord.SortComparator());
    }

    /**
     * 开门记录视图的封装类
     */
    protected class ContinueView {
        private TextView DateView;

        private TextView TypeView;

        private TextView NameView;

        /**
         * 更新某一次开门记录
         *
         * @param record 一次开门记录
         */
        public void reset(OpenDoorRecord record) {
            this.NameView.setText(record.UserName);
            this.DateView.setText(record.OpenTime);
            this.TypeView.setText(record.OpenType);
        }

        /**
         * 开门记录视图的封装类
         *
         * @param view 视图View对象
         */
        public ContinueView(View view) {
            this.NameView = (TextView) view.findViewById(R.id.txvUserName);
            this.DateView = (TextView) view.findViewById(R.id.txvOpenTime);
            this.TypeView = (TextView) view.findViewById(R.id.txvOpenType);
        }
    }

    /**
     * 一次开门记录
     */
    public static class OpenDoorRecord {
        public String UserName;
        public String OpenTime;
        public String OpenType;

        /**
         * 一次开门记录
         *
         * @param name  开门用户名
         * @param time  开门时间
         * @param type  开门方式
         * @param state 开门状态码
         */
        public OpenDoorRecord(CharSequence name, CharSequence time, int type, int state) {
            // Null or empty name and time become empty strings and other values are trimmed;
            // OpenType is always assigned too, so SortComparator never meets a null field.
            if (TextUtils.isEmpty(name)) {
                this.UserName = "";
            } else {
                this.UserName = name.toString().trim();
            }
            if (TextUtils.isEmpty(time)) {
                this.OpenTime = "";
            } else {
                this.OpenTime = time.toString().trim();
            }
            // Type 2 always reads as a successful phone opening, whatever the state; otherwise
            // only the five state codes listed count as a successful card opening, and every other
            // state reads as a blocked illegal card.
            if (type == 2) {
                this.OpenType = "手机开门成功";
            } else {
                switch (state) {
                    case -2147482643:
                    case -2147482631:
                    case -2147482627:
                    case -2147482622:
                    case -2147482618:
                        this.OpenType = "刷卡开门成功";
                        break;
                    default:
                        this.OpenType = "非法刷卡，已拦截";
                }
            }
        }

        /**
         * 开门记录排序方法,根据{开门时间，开门用户，开门方式}降序排列
         */
        public static class SortComparator implements Comparator<OpenDoorRecord> {
            @Override
            public int compare(OpenDoorRecord objA, OpenDoorRecord objB) {
                // The operands are swapped to get descending order, and the times are compared as
                // text, so the order follows time only for fixed-width text, e.g. "10:05" sorts
                // before "09:30". Ties fall back to user name, then to method text.
                int result = objB.OpenTime.compareTo(objA.OpenTime);
                if (result == 0) {
                    result = objB.UserName.compareTo(objA.UserName);
                    if (result == 0)
                        result = objB.OpenType.compareTo(objA.OpenType);
                }
                return result;
            }
        }
    }
}
