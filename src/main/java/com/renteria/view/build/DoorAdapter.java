/*
 * Feeds a ViewPager with one door page per DoorItem, each showing a lock button, the door's name
 * and a state line based on its online and open flags. updateData reuses, inflates or drops
 * DoorItemView holders to match the collection, in the collection's iteration order. refreshState
 * finds a page by the item's base64 key; if its button shows a stale state, it runs a 3D flip
 * whose end callback applies the new look. Button taps are debounced through
 * DismissView.OnOneClick and passed to the listener set with setDoorClickListener.
 */
package com.renteria.view.build;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.animation.Rotate3DControl;
import com.renteria.unit.DoorItem;
import com.renteria.view.base.DismissView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DoorAdapter extends PagerAdapter {
	private List<DoorItemView> mViews = new ArrayList<DoorItemView>();
	private Context mContext;

	public DoorAdapter(Context context) {
		this.mContext = context;
	}


	/**
	 * Holders keep the DoorItem objects themselves, so refreshState later reads whatever state
	 * those objects hold at that time.
	 */
	public void updateData(Collection<DoorItem> mDatas) {
		int dataSize = mDatas.size();
		int viewSize = mViews.size();
		// 更新当前视图
        int i = 0;
        DoorItemView itemView;
		// i is the index of the item being placed: indexes below the old view count reuse a
		// holder, and the rest get a newly inflated one.
		for (DoorItem doorItem : mDatas) {
			if(i < viewSize){
				itemView = mViews.get(i);
				itemView.reset(doorItem);
			}else{
				// 布局
				View view = View.inflate(mContext, R.layout.item_collect_door, null);
				itemView = new DoorItemView(view);
				itemView.reset(doorItem);
				mViews.add(itemView);
			}
            i++;
		}

		// 移除多余视图
		for (i = dataSize; i < viewSize; i++) {
			itemView = mViews.get(dataSize);
			itemView.delete();
			mViews.remove(itemView);
		}

		notifyDataSetChanged();
	}

	/**
	 * doorKey must be non-null. Only the first holder with a matching key is animated, and no
	 * match does nothing; that holder's DoorItem must already carry the new state, since
	 * startAnimation compares it with the button.
	 */
	public void refreshState(String doorKey){
		DoorItemView curView = null;
		for(DoorItemView itemView: mViews){
			if(doorKey.equals(itemView.getKey())){
				curView = itemView;
				break;
			}
		}
		if(curView !=null){
            curView.startAnimation();
		}
	}

	public void setDoorClickListener(OnItemClickListener itemClickListener){
		this.mListener = itemClickListener;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Page objects are the inflated Views, not holders, so this returns POSITION_NONE, and the
		// pager rebuilds its pages on each notify.
		return mViews.contains(object) ? super.getItemPosition(object) : POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DoorItemView itemView = mViews.get(position);
		container.addView(itemView.getView());
		return itemView.getView();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (position >= 0 && position < mViews.size()) {
			DoorItemView itemView = mViews.get(position);
			container.removeView(itemView.getView());
		}
	}

	/**
	 * Must be set before a door button is tapped, because the click handler calls it without a
	 * null check.
	 */
	private OnItemClickListener mListener;
	// 监听
	public interface OnItemClickListener {
		public void onClick(DoorItem info);
	}

	private class DoorItemView {
		private DoorItem mDoorItem;
		private View mView;
		private TextView NameView;
		private TextView StateView;
		private ImageButton mButton;

		public View getView() {
			return mView;
		}

		public String getKey() {
			// Valid only after reset has stored an item.
			return mDoorItem.base64Key();
		}

		public DoorItemView(View view) {
			mView = view;
			mButton = (ImageButton)view.findViewById(R.id.btnDoor);
			NameView = (TextView) view.findViewById(R.id.txvName);
			StateView = (TextView) view.findViewById(R.id.txvState);
			if(mButton !=null){
				mButton.setOnClickListener(new DismissView.OnOneClick() {
					@Override
					public void onOneClick(View v) {
						// mDoorItem is read at tap time, so a reused holder reports its current
						// item.
						mListener.onClick(mDoorItem);
					}
				});
			}
		}

		public void reset(DoorItem doorItem) {
			mDoorItem = doorItem;
			boolean isOnline = doorItem.isOnline();
			boolean isOpen = doorItem.isOpen();
			// Selected mirrors online and activated mirrors open; startAnimation compares these
			// flags to spot a change. Offline wins over open for the state text, so an offline
			// open door shows door_offline_desc.
			mButton.setSelected(isOnline);
			mButton.setActivated(isOpen);
			if(isOpen){
				mButton.setImageResource(R.drawable.ic_lock_open);
			}else{
				mButton.setImageResource(R.drawable.ic_lock_close);
			}
			NameView.setText(doorItem.getName());
			if(isOnline){
				if(isOpen){
					StateView.setText(R.string.door_open_desc);
				}else{
					StateView.setText(R.string.door_close_desc);
				}
			}else{
				StateView.setText(R.string.door_offline_desc);
			}
		}

		public void delete() {
			NameView.setText(null);
			mButton.setSelected(false);
			mButton.setActivated(false);
			// Clears the click listener so a removed page no longer reports taps.
			mButton.setOnClickListener(null);
			ViewGroup parentView = (ViewGroup) mView.getParent();
			if (parentView != null) {
				parentView.removeView(mView);
			}
		}

		// 更改ImageButton
		public void startAnimation() {
            boolean isOnline = mDoorItem.isOnline();
            boolean isOpen = mDoorItem.isOpen();
            // Example: the button shows selected true and activated false, and the item is now
            // online and open; activated differs, so the flip runs. If both flags match, nothing
            // happens.
            if(mButton.isSelected() != isOnline || mButton.isActivated() != isOpen){
                // The target state rides on the button's tags because the end callback only
                // receives the view.
                mButton.setTag(R.id.tag_is_online, isOnline);
                mButton.setTag(R.id.tag_is_open, isOpen);
                Rotate3DControl rotate3d = new Rotate3DControl(mButton);
                rotate3d.applyRotation(0, 90);
                rotate3d.SetRotate3DAnimationListener(new Rotate3DControl.Rotate3DAnimationListener() {
                    @Override
                    public void AnimationEnd(View view) {
                        boolean tagIsOnline = (Boolean) view.getTag(R.id.tag_is_online);
                        boolean tagIsOpen = (Boolean) view.getTag(R.id.tag_is_open);
                        ImageButton imgbState = (ImageButton) view;
                        imgbState.setSelected(tagIsOnline);
                        imgbState.setActivated(tagIsOpen);
                        if(tagIsOpen){
                            imgbState.setImageResource(R.drawable.ic_lock_open);
                        }else{
                            imgbState.setImageResource(R.drawable.ic_lock_close);
                        }
                        if(tagIsOnline){
                            if(tagIsOpen){
                                StateView.setText(R.string.door_open_desc);
                            }else{
                                StateView.setText(R.string.door_close_desc);
                            }
                        }else{
                            StateView.setText(R.string.door_offline_desc);
                        }
                    }
                });
            }
		}
	}
}
