/*
 * Masked dialog listing the menu items of a chat message. Tapping a row logs it and calls the
 * phone number in the item's value; the close button dismisses with a cancelled result. setAdapter
 * must run before any row is tapped, because the item listener reads mAdapter.
 */
package com.renteria.view.notify;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

public class ChatItemMenuDialog extends BaseMaskDialog {

	private ListView mLsvItems;
	private ChatItemMenuAdapter mAdapter;
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		protected void onOneClick(View v) {
            saveUseLog("Click", v);
            switch (v.getId()) {
            	case R.id.btnClose:
    				// The cancelled result is set before dismiss so the dismissal reports it.
    				setResultCode(Activity.RESULT_CANCELED);
    				dismiss();
            		break;
            }
		}
	};
	
	public ChatItemMenuDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_chat_item_menu);
		
		View btnClose = findViewById(R.id.btnClose);
		mLsvItems = (ListView) findViewById(R.id.lsvItems);
		btnClose.setOnClickListener(mOnClick);
		mLsvItems.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override
			protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotifyViewItem chatItem = mAdapter.getItem(position);
                saveUseLog("Click", chatItem.getText());
                // The dialog is not dismissed here and stays open after the call is started.
                mActivity.callPhone(chatItem.getValue());
			}
		});
	}
	
	/**
	 * Stores the adapter for the tap handler and attaches it to the list; returning this lets the
	 * call chain straight into show().
	 */
	public ChatItemMenuDialog setAdapter(ChatItemMenuAdapter adapter) {
		mAdapter = adapter;
		mLsvItems.setAdapter(adapter);
		return this;
	}
}
