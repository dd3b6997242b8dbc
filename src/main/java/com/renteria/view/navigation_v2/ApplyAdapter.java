/*
 * Backs a list of check-in applications held in an in-memory list, rendering each row with a
 * status message and a formatted request time. addItem, removeItem and clear only change the list
 * and never notify the view, so callers must call notifyDataSetChanged afterwards. Rows are
 * recycled through a holder stored in the view tag.
 */
package com.renteria.view.navigation_v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.CheckInApply;
import com.renteria.unit.DataTable;

import java.util.ArrayList;
import java.util.List;

public class ApplyAdapter extends BaseAdapter {

    private Context mContext;
    private List<CheckInApply> mApplies = new ArrayList<CheckInApply>();

    public ApplyAdapter(Context content) {
        mContext = content;
    }

    @Override
    public int getCount() {
        return mApplies.size();
    }

    @Override
    public CheckInApply getItem(int position) {
        return mApplies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the application's own id, not its position.
        return getItem(position).getId();
    }

    public void addItem(CheckInApply item) {
        mApplies.add(item);
    }

    /**
     * Matches through equals; an item not in the list leaves it unchanged.
     */
    public void removeItem(CheckInApply item) {
        mApplies.remove(item);
    }

    public void clear() {
        mApplies.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckInApply item = getItem(position);
        ItemView holder;
        // Only newly inflated rows look up their TextViews; recycled rows reuse the holder saved
        // in their tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v2_item_open_card_apply, null);
            holder = new ItemView();
            holder.txvText = (TextView) convertView.findViewById(R.id.txvText);
            holder.txvTime = (TextView) convertView.findViewById(R.id.txvTime);

            convertView.setTag(holder);
        } else {
            holder = (ItemView) convertView.getTag();
        }

        String text;
        CharSequence time;

        time = DataTable.formatDate(item.getRequestTime());

        // State 1 is a renter's request to enter a building, state 2 a refusal and state 3 an
        // approval. For states 2 and 3, isAssistManage decides whether the assistant manager or
        // the landlord is named. Any other state shows a generic "already handled" text.
        switch(item.getState()) {
            case 1:
                text = String.format("租客【%s】申请进入【%s】，点击查看详情！",item.getRenterName(),item.getBuildName());
                break;
            case 2:
                if(item.isAssistManage()) {
                    text = String.format("协管员已拒绝您进入【%s】，点击修改申请！",item.getBuildName());
                }
                else {
                    text = String.format("房东已拒绝您进入【%s】，点击修改申请！",item.getBuildName());
                }
                break;
            case 3:
                if(item.isAssistManage()) {
                    text = String.format("协管员已同意您进入【%s】，点击删除该通知！",item.getBuildName());
                }
                else {
                    text = String.format("房东已同意您进入【%s】，点击删除该通知！",item.getBuildName());
                }
                break;
            default:
                text = String.format("该申请已处理！");
                break;
        }
        holder.txvText.setText(text);
        holder.txvTime.setText(time);

        return convertView;
    }

    /**
     * Caches the two row TextViews so getView avoids repeated lookups.
     */
    private class ItemView {
        public TextView txvText, txvTime;
    }

}
