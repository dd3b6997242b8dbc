/*
 * Feedback navigation page: it binds the feedback layout and its navigation button and takes its
 * title from the main_feedback string.
 */
package com.renteria.view.navigation;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.common.NavigationPageView;

//意见反馈
public class Feedback extends NavigationPageView {

	public Feedback(BaseActivity parentActivity) {
		super(parentActivity, R.layout.page_feedback, R.layout.button_navigation_feedback);

	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_feedback);
	}
	
}
