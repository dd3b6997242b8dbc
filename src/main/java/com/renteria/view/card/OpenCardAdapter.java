/*
 * Backs a list of open-card applications, drawing each row with its text, its apply time and two
 * buttons. Rows reuse recycled views through an OpenCardItemView kept in the view's tag. Button
 * taps go to one registered OnClickListener with the row position and whether Agree or Ignore was
 * pressed. The methods that change the data do not notify the list, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.renteria.view.card;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.OpenCardApplyInfo;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpenCardAdapter extends BaseAdapter {
    private Context mContext;
    private List<OpenCardApplyInfo> mDatas;
    private OnClickListener mOnClickListener;

    /**
     * Receives the row position, with true for Agree and false for Ignore.
     */
    public interface OnClickListener {
        void onClick(int position, boolean isAgree);
    }

    public OpenCardAdapter(Context context) {
        this.mContext = context;
        mDatas = new ArrayList<OpenCardApplyInfo>();
    }

    public void clear() {
        mDatas.clear();
    }

    /**
     * Null entries are skipped, so getView never reads a null item.
     */
    public void appendData(Collection<OpenCardApplyInfo> data) {
        for (OpenCardApplyInfo apply : data)
            if (apply != null  )
                mDatas.add(apply);
    }

    public void remove(OpenCardApplyInfo apply) {
        mDatas.remove(apply);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public OpenCardApplyInfo getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across removals.
        return position;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OpenCardItemView holder = null;
        // On a row's first use the layout is inflated and its widgets are cached in a holder
        // stored as the tag; recycled rows skip the lookups by reading the tag back.
        if (convertView == null) {
            holder = new OpenCardItemView();
            convertView = View.inflate(mContext, R.layout.item_open_card_apply, null);
            holder.Text = (TextView) convertView.findViewById(R.id.txvText);
            holder.Time = (TextView) convertView.findViewById(R.id.txvTime);
            holder.Agree = (Button) convertView.findViewById(R.id.btnAgree);
            holder.Ignore = (Button) convertView.findViewById(R.id.btnIgnore);
            convertView.setTag(holder);
        } else
            holder = (OpenCardItemView) convertView.getTag();

        OpenCardApplyInfo openCard = getItem(position);
        // The date pattern comes from the date_display_format string resource.
        CharSequence time = DateFormat.format(mContext.getString(R.string.date_display_format), openCard.getApplyDate());
        holder.reset(openCard.toString(), String.format("申请时间：%s", time));
        // Listeners are set again on every bind, because otherwise a recycled row's buttons would
        // still report the position that row showed before.
        holder.Agree.setOnClickListener(new DismissView.OnOneClick() {
            @Override
            public void onOneClick(View view) {
                if (mOnClickListener != null)
                    mOnClickListener.onClick(position, true);
            }
        });
        holder.Ignore.setOnClickListener(new DismissView.OnOneClick() {
            @Override
            public void onOneClick(View view) {
                if (mOnClickListener != null)
                    mOnClickListener.onClick(position, false);
            }
        });

        return convertView;
    }
}
