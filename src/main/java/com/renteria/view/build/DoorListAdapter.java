/*
 * Backs a list of doors where each row shows an open or closed door image, the short and full
 * name, and, only in recharge mode, a state line for offline doors. getView reuses rows by storing
 * a DoorItemView holder in the row's tag, so view lookups by id happen once per inflated row.
 */
package com.renteria.view.build;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DoorItem;

import java.util.ArrayList;
import java.util.List;

public class DoorListAdapter extends BaseAdapter {
	private Context mContext;
	private List<DoorItem> mDatas = new ArrayList<DoorItem>();
	private boolean mIsRecharge = false;

	public DoorListAdapter(Context context, boolean isRecharge) {
		this.mContext = context;
		this.mIsRecharge = isRecharge;
	}

	/**
	 * Keeps the given list itself, not a copy, and does not notify; the list must be non-null, and
	 * notifyDataSetChanged must be called to redraw.
	 */
	public void reset(List<DoorItem> items) {
		mDatas = items;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DoorItem getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a row slot, not a door, across resets.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DoorItemView itemView;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_door_list_item, null);
			itemView = new DoorItemView(convertView);
			convertView.setTag(itemView);
		} else {
			itemView = (DoorItemView) convertView.getTag();
		}
		itemView.reset(getItem(position));
		return convertView;
	}

	private class DoorItemView {
		private ImageView ImgView;
		private TextView NameView;
		private TextView FullNameView;
		private TextView doorState;

		public DoorItemView(View convertView) {
			ImgView = (ImageView) convertView.findViewById(R.id.imgChecked);
			NameView = (TextView) convertView.findViewById(R.id.txvName);
			FullNameView = (TextView) convertView.findViewById(R.id.txvFullName);
			doorState = (TextView)convertView.findViewById(R.id.txvState);
		}

		public void reset(DoorItem doorItem) {
			boolean isOpen = doorItem.isOpen();
			if(isOpen){
				ImgView.setImageResource(R.drawable.image_door_open);
			}else{
				ImgView.setImageResource(R.drawable.image_door_close);
			}
			NameView.setText(doorItem.getName());
			FullNameView.setText(doorItem.getFullName());
			// Every branch sets the state line's visibility, because recycled rows still carry the
			// previous item's state.
			if(mIsRecharge){
				if(doorItem.isOnline()){
					doorState.setVisibility(View.GONE);
				}else{
					doorState.setText("门不在线");
					doorState.setVisibility(View.VISIBLE);
				}
			}else{
				doorState.setVisibility(View.GONE);
			}
		}
	}
}
