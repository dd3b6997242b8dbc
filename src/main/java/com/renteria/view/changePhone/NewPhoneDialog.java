/*
 * Collects the new phone number: a PhoneNoWatcher is attached to the field as the user types, and
 * confirm runs confirmNewPhone. Only a non-empty number that PhoneNoHelper judges valid moves on,
 * to NewPhoneVerifyDialog with TYPE_NEW, which then leads to ChangeSuccessDialog. Otherwise a
 * toast dialog explains the problem and this dialog stays open for another try.
 */
package com.renteria.view.changePhone;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renteria.R;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class NewPhoneDialog extends BaseTitleDialog
{
	private static final String TAG = NewPhoneDialog.class.getSimpleName();
	
	private EditText edtPhoneNo;
	
	public NewPhoneDialog(BaseActivity activity)
	{
		super(activity , R.layout.dialog_new_phone);

		this.setTitle(R.string.new_phone_title);
		
		edtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);
		edtPhoneNo.addTextChangedListener(new PhoneNoWatcher(edtPhoneNo));
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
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
					confirmNewPhone();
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
	
	private void confirmNewPhone()
	{
		// 手机号
		String phoneNo = PhoneNoHelper.parsePhoneNo(edtPhoneNo.getText());
		// The field text goes through parsePhoneNo before either check, so both checks and the
		// next dialog see that parsed value rather than the raw text.
		if (TextUtils.isEmpty(phoneNo))
		{
			mActivity.showToastDialog("手机号不能为空！");
			return;
		}
		else if (!PhoneNoHelper.IsValidMobileNo(phoneNo))
		{
			mActivity.showToastDialog("请输入正确的手机号！");
			return;
		}
		
		new NewPhoneVerifyDialog(mActivity, PasswordVerifyDialog.TYPE_NEW, phoneNo).show();
		// The next dialog is shown before this one is dismissed, using the same activity.
		dismiss();
	}
}
