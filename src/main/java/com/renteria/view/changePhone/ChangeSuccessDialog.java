/*
 * Final step of the phone-change flow, opened by NewPhoneVerifyDialog once the code entered for
 * the new number passes its format check. It shows the new number masked, together with an intro
 * text, and its only button closes it.
 */
package com.renteria.view.changePhone;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Locale;

public class ChangeSuccessDialog extends BaseTitleDialog
{
	private static final String TAG = ChangeSuccessDialog.class.getSimpleName();
	
	public ChangeSuccessDialog(BaseActivity activity , String phoneNo)
	{
		super(activity , R.layout.dialog_change_success);

		this.setTitle(R.string.change_success_title);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(mOnClick);
		
		TextView txvNewPhoneTip = (TextView) findViewById(R.id.txvNewPhoneTip);
		TextView txvNewPhoneIntro = (TextView) findViewById(R.id.txvNewPhoneIntro);
		
		// The label text is built in code around the masked number, while the intro below comes
		// from a string resource.
		txvNewPhoneTip.setText(String.format(Locale.getDefault(), "新登录手机号：%s", PhoneNoHelper.phoneNoAddStar(phoneNo)));
		txvNewPhoneIntro.setText(getString(R.string.change_success_intro));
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
				case R.id.btnOk:
					// Qualified with the outer class because the call sits inside an anonymous
					// listener; dismissing here ends the flow with no further dialog.
					ChangeSuccessDialog.this.dismiss();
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
