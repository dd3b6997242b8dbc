/*
 * Entry dialog of the phone-change flow: it shows the logged-in account's number in masked form
 * and, on confirm, opens PasswordVerifyDialog and closes itself. The click listener logs the click
 * and hides the keyboard before acting. It turns any exception into a logged error plus a toast
 * dialog.
 */
package com.renteria.view.changePhone;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class ChangePhoneDialog extends BaseTitleDialog
{
	private static final String TAG = ChangePhoneDialog.class.getSimpleName();
	
	public ChangePhoneDialog(BaseActivity activity)
	{
		super(activity , R.layout.dialog_change_phone);

		this.setTitle(R.string.change_phone_title);
		
		TextView txvPhoneNo = (TextView) findViewById(R.id.txvPhoneNo);
		txvPhoneNo.setText(PhoneNoHelper.phoneNoAddStar(LoginHelper.getPhoneNo()));
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		// mOnClick is a field initializer, which Java runs right after super(...) returns, so it
		// is already set when the listener is attached here.
		btnOk.setOnClickListener(mOnClick);
	}
	
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		@Override
		public void onOneClick(View v)
		{
			saveUseLog("Click" , v);
			hideSoftInput();
			
			try
			{
				switch(v.getId())
				{
				case R.id.btnOk: // 确定
					new PasswordVerifyDialog(mActivity).show();
					dismiss();
					break;
				}
			}
			catch(Exception e)
			{
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
}
