/*
 * Binds a list of AgentPayment records to rows of item_agent_payment that show the house name, the
 * user name and an expiry date. Inflated rows are reused through a ViewHolder stored in each row's
 * tag. An expiry after a fixed early date is shown as yyyy-MM-dd, otherwise the row reads "永久有效".
 * Every row hides its checkbox image and gets a white background.
 */
package com.renteria.view.expenses_v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DateHelper;

import java.util.Date;
import java.util.List;

public class RenterChoosedAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; edits to the list appear after notifyDataSetChanged.
     */
    private List<AgentPayment> mAgentPayments;
    private Context mContext;

    public RenterChoosedAdapter(Context context, List<AgentPayment> agentPayments) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAgentPayments = agentPayments;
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
        // The row id is just the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        // A new row is inflated only when there is no recycled view; false leaves attaching the
        // row to the ListView.
        if (convertView == null) {
            h = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_agent_payment, parent, false);
            h.mMultiCb = (ImageView) convertView.findViewById(R.id.multi_cb);
            h.mTvRoom = (TextView) convertView.findViewById(R.id.tvRoom);
            h.mTvName = (TextView) convertView.findViewById(R.id.tvName);
            h.mTvDate = (TextView) convertView.findViewById(R.id.tvTime);
            h.mRlBg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);

            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        AgentPayment payment = mAgentPayments.get(position);
        h.mTvRoom.setText(payment.getHouseName());
        h.mTvName.setText(payment.getUserName());
        // The deprecated constructor counts years from 1900 and day 0 rolls back one day, giving
        // 31 Dec 1899 local time. An expiry of 2030-05-01 is later and is shown as "2030-05-01";
        // an expiry parsed as 1899-12-30 is not and shows "永久有效".
        Date d1 = new Date(0, 0, 0);
        Date d2 = DateHelper.parseDatabaseTimeToDate(payment.getExpireTime());
        if (d2.after(d1)) {
            h.mTvDate.setText(DateHelper.formatDate("yyyy-MM-dd",
                    DateHelper.parseDatabaseTimeToDate(payment.getExpireTime())));
        } else {
            h.mTvDate.setText("永久有效");
        }
        // Both are reset on every bind, so a recycled row never keeps a visible checkbox or
        // another background.
        h.mMultiCb.setVisibility(View.GONE);
        h.mRlBg.setBackgroundColor(mContext.getResources().getColor(R.color.white));

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    public class ViewHolder {
        ImageView mMultiCb;
        TextView mTvRoom;
        TextView mTvName;
        TextView mTvDate;
        RelativeLayout mRlBg;

    }
}
