/*
 * Second step of the flow: the password path and the forgot-password path both end in
 * NewPhoneDialog, the latter through an SMS check of the current number with TYPE_OLD. The
 * TYPE_OLD and TYPE_NEW constants here are the values NewPhoneVerifyDialog switches on to pick its
 * title and next dialog.
 */
package com.renteria.view.changePhone;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Locale;

/**
 * Checks the login password for emptiness, length and a match with the logged-in account's. The
 * forgot-password link instead goes to SMS check of the current number.
 */
public class PasswordVerifyDialog extends BaseTitleDialog
{
	private static final String TAG = PasswordVerifyDialog.class.getSimpleName();
	
	public static final int TYPE_OLD = 16;
	public static final int TYPE_NEW = 17;
	
	private EditText edtPassword;
	
	public PasswordVerifyDialog(BaseActivity activity)
	{
		super(activity , R.layout.dialog_password_verify);

		this.setTitle(R.string.password_verify_title);
		
		TextView txvPwTip = (TextView) findViewById(R.id.txvPwTip);
		
		TextView txvForgetPw = (TextView) findViewById(R.id.txvForgetPw);
		txvForgetPw.setOnClickListener(mOnClick);
		
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(mOnClick);
		
		String tip = String.format(Locale.getDefault(), "请输入%s的登录密码，验证后可更换手机号", PhoneNoHelper.phoneNoAddStar(LoginHelper.getPhoneNo()));
		txvPwTip.setText(tip);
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
					verifyPassword();
					break;
				case R.id.txvForgetPw: // 忘记密码
					new NewPhoneVerifyDialog(mActivity, TYPE_OLD, LoginHelper.getPhoneNo())
					{
						@Override
						protected void dismiss(boolean hideInput)
						{
							super.dismiss(hideInput);
							PasswordVerifyDialog.this.dismiss();
						}
					}.show();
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
	
	private void verifyPassword()
	{
		// 密码
		String password = edtPassword.getText().toString();
		if(TextUtils.isEmpty(password))
		{
			mActivity.showToastDialog("密码不能为空");
			return;
		}
		else if(password.length() < 6)
		{
			mActivity.showToastDialog("密码至少6位");
			return;
		}
		else if(!password.equals(LoginHelper.getPassword()))
		{
			mActivity.showToastDialog("密码错误，请重新输入密码");
			return;
		}
		
		// Passing all checks leads straight to entering the new number.
		new NewPhoneDialog(mActivity).show();
		// Unlike the forgot-password path, no SMS check of the old number happens here; a matching
		// password goes straight on to the new number.
		dismiss();
	}
}
