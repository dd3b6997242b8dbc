/*
 * List adapter for the temporary renter page. Rows are inflated from v2_item_temporary_renter, and
 * the base adapter is built with the check-out action. Each row also gets a defer button.
 */
package com.renteria.view.navigation_v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.ActionAdapter;

public class TemporaryRenterAdapter extends ActionAdapter {

	public TemporaryRenterAdapter(BaseActivity context) {
		super(context, R.string.card_action_check_out);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A holder is created and tagged only for new row views. Recycled views keep theirs, and
		// ActionAdapter.getView then fills the row.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.v2_item_temporary_renter, null);
			AdapterView view = new AdapterView(convertView);
			convertView.setTag(view);
		}
		
		return super.getView(position, convertView, parent);
	}
	
	protected class AdapterView extends ActionAdapter.ContinueView {
		
		private Button mBtnDefer;
		
		public AdapterView(View view) {
			super(view);
			
			mBtnDefer = (Button)view.findViewById(R.id.btnDefer);
			mBtnDefer.setOnClickListener(new DismissView.OnOneClick() {
				
				@Override
				public void onOneClick(View v) {
					// The defer button reports card_action_defer with the row's item. In
					// TemporaryRenter this opens a RenterCardActionDialog for that action.
					mListener.onAction(R.string.card_action_defer, mActionItem);
				}
			});
		}
	}
}
