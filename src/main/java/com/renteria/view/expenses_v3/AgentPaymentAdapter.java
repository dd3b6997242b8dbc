/*
 * Shows agent payment entries in a list. Each row has a room, a user name, an expiry date and a
 * round selection icon. The icon is shown only in multi-select mode. The checked state of a row is
 * read from the TipListView passed to the constructor, not kept in the adapter. Selection changes
 * therefore show only after the list redraws. setData and setMultiMode both call
 * notifyDataSetChanged so that rows are rebound.
 */
package com.renteria.view.expenses_v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.customview.TipListView;
import com.renteria.unit.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentPaymentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts empty so getCount works before setData is called. setData then keeps the caller's
     * list object itself.
     */
    private List<AgentPayment> mAgentPayments = new ArrayList<>();
    private TipListView mListView;
    private boolean isMultiMode = false;

    public AgentPaymentAdapter(Context context, TipListView listView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
    }

    public void setMultiMode(boolean isMultiMode) {
        this.isMultiMode = isMultiMode;
        notifyDataSetChanged();
    }

    public void setData(List<AgentPayment> data) {
        mAgentPayments = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAgentPayments.size();
    }

    @Override
    public Object getItem(int position) {
        return mAgentPayments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The row is inflated against the parent without attaching it, so the layout's own
            // layout parameters take effect.
            convertView = mInflater.inflate(R.layout.item_agent_payment, parent, false);
            viewHolder.mMultiCb = (ImageView) convertView.findViewById(R.id.multi_cb);
            viewHolder.mTvRoom = (TextView) convertView.findViewById(R.id.tvRoom);
            viewHolder.mTvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.mTvDate = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AgentPayment ag = mAgentPayments.get(postion);
        viewHolder.mTvRoom.setText(ag.getHouseName());
        viewHolder.mTvName.setText(ag.getUserName());

        // The Date(year, month, day) constructor adds 1900 to the year and treats day 0 as the
        // last day of the previous month. This cutoff is therefore 31 December 1899, local time.
        Date defaultDate = new Date(0, 0, 0);
        Date date = DateHelper.parseDatabaseTimeToDate(ag.getExpireTime());
        // An expiry time after the cutoff is shown as yyyy-MM-dd. An expiry time at or before the
        // cutoff shows the fixed label in the else branch.
        if (date.after(defaultDate)) {
            viewHolder.mTvDate.setText(DateHelper.formatDate("yyyy-MM-dd", DateHelper.parseDatabaseTimeToDate(ag.getExpireTime())));
        } else {
            viewHolder.mTvDate.setText("永久有效");
        }

        // Each bind sets the icon's visibility in both directions, because a recycled row may
        // still have the state from the other mode.
        if (isMultiMode) {
            viewHolder.mMultiCb.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMultiCb.setVisibility(View.GONE);
        }

        // Checked state comes from the list's own choice tracking at this position. Both branches
        // set the icon so that recycled rows never keep a previous row's selection.
        if (mListView.isItemChecked(postion)) {
            viewHolder.mMultiCb.setBackgroundResource(R.drawable.ic_selected_round);
        } else {
            viewHolder.mMultiCb.setBackgroundResource(R.drawable.ic_unselected_round);
        }

        return convertView;
    }

    /**
     * Caches a row's views in its tag so they are looked up only once per inflated row.
     */
    public class ViewHolder {
        TextView mTvRoom;
        TextView mTvName;
        ImageView mMultiCb;
        TextView mTvDate;
    }
}
