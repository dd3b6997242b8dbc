/*
 * Shows the per-person rows of a single agent payment: room, name and finish date. These come from
 * DetailList objects that AgentRecordDetailDialog prepares as ready-made strings, so the adapter
 * only copies them into views. Rows are inflated from the payment item layout and reused through a
 * holder stored in the view's tag.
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

import java.util.List;

public class AgentRecordDetailAdapter extends BaseAdapter {

    private List<AgentRecordDetailDialog.DetailList> mDetailLists;
    private LayoutInflater mInflater;

    public AgentRecordDetailAdapter(Context context, List<AgentRecordDetailDialog.DetailList> detailLists) {
        this.mInflater = LayoutInflater.from(context);
        this.mDetailLists = detailLists;
    }

    @Override
    public int getCount() {
        return mDetailLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mDetailLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row is inflated and its holder cached only when no recycled view is supplied; a
        // recycled view already carries its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_agent_payment, parent, false);
            holder.mMultiCb = (ImageView) convertView.findViewById(R.id.multi_cb);
            holder.mTvRoom = (TextView) convertView.findViewById(R.id.tvRoom);
            holder.mTvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.mTvDate = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AgentRecordDetailDialog.DetailList detailList = mDetailLists.get(position);
        holder.mTvRoom.setText(detailList.getRoomNo());
        holder.mTvName.setText(detailList.getName());
        holder.mTvDate.setText(detailList.getFinishTime());
        // The layout's multi-select image is hidden on every bind, recycled rows included, so no
        // row in this list shows it.
        holder.mMultiCb.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView mMultiCb;
        TextView mTvRoom, mTvName, mTvDate;
    }
}
