package com.renteria.view.build_v3;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renteria.R;
import com.renteria.customview.DoorView;
import com.renteria.unit.DoorItem;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager adapter of the renter's doors, one DoorView page each. A tap on the door asks to open
 * it; a tap on its open count asks about the daily limit.
 */
public class DoorAdapter extends PagerAdapter {
	private List<DoorView> mViews = new ArrayList<DoorView>();
	private Context mContext;
	private OnItemClickListener mListener;

	public DoorAdapter(Context context) {
		this.mContext = context;
	}

	public void setDoorClickListener(OnItemClickListener itemClickListener) {
		this.mListener = itemClickListener;
	}

	public void clear() {
		for (DoorView view : mViews) {
			ViewGroup parentView = (ViewGroup) view.getParent();
			if (parentView != null) {
				parentView.removeView(view);
			}
		}
		mViews.clear();
		// The pager must hear of the change before its next layout.
		notifyDataSetChanged();
	}

	/**
	 * Inserts the door's page at index, as ArrayAdapter.insert does.
	 */
	public void add(DoorItem doorItem, int index) {
		final DoorView doorView = (DoorView) View.inflate(mContext, R.layout.v3_item_door, null);
		doorView.setDoor(doorItem);
		doorView.findViewById(R.id.btnDoor).setOnClickListener(new DismissView.OnOneClick() {
			@Override
			public void onOneClick(View v) {
				if (mListener != null)
					mListener.onClick(doorView, true);
			}
		});
		doorView.findViewById(R.id.layoutRemainCount).setOnClickListener(new DismissView.OnOneClick() {
			@Override
			public void onOneClick(View v) {
				if (mListener != null)
					mListener.onClick(doorView, false);
			}
		});
		mViews.add(index, doorView);
	}

	/**
	 * The server id and door id of every page in order, e.g. "S1/3;S1/5;"; equal codes mean the
	 * same doors.
	 */
	public String getAllDoorCode() {
		StringBuilder code = new StringBuilder();
		for (DoorView view : mViews) {
			code.append(view.getServerId()).append('/').append(view.getDoorId()).append(';');
		}
		return code.toString();
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		int position = mViews.indexOf(object);
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DoorView view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public interface OnItemClickListener {
		public void onClick(DoorView doorView, boolean isOpenDoor);
	}
}
