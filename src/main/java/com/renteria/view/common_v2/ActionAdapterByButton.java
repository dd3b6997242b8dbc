/*
 * Supplies ActionAdapter rows inflated from the button layout and leaves binding to
 * ActionAdapter.getView.
 */
package com.renteria.view.common_v2;

import android.view.View;
import android.view.ViewGroup;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;

/**
 * ActionAdapter whose rows come from R.layout.v2_item_card_action_button.
 */
public class ActionAdapterByButton extends ActionAdapter {

	public ActionAdapterByButton(BaseActivity context, int actionResId) {
		super(context, actionResId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.v2_item_card_action_button, null);
			// The ContinueView is attached only when a row is inflated, so a recycled row keeps
			// the one it got then.
			convertView.setTag(new ContinueView(convertView));
		}
		return super.getView(position, convertView, parent);
	}
}
