/*
 * Lease navigation page: it binds the lease layout and its navigation button and takes its title
 * from the main_lease string.
 */
package com.renteria.view.navigation;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.common.NavigationPageView;

//租赁
public class Lease extends NavigationPageView {

	public Lease(BaseActivity parentActivity) {
		super(parentActivity, R.layout.dialog_lease, R.layout.button_navigation_lease);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_lease);
	}
	
}
