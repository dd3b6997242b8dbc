/*
 * Handles the SMS code step; the constructor stores the type and number, and clicks route to
 * verifyNewPhone or getSecurityCode. The countdown runs on MessageHandler: beginListenerCode posts
 * the first tick, each updateRemainderTime tick posts the next one a second later, and
 * cancelListenerCode stops it and re-enables the resend button. mIsGetSecurityCode is the shared
 * flag these methods check, so a second request is ignored and a tick arriving after cancellation
 * does nothing.
 */
package com.renteria.view.changePhone;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Locale;

/**
 * SMS code step for either the old or the new number, where the type picks the title and the next
 * step. A 90-tick countdown blocks requesting another code until it ends.
 */
public class NewPhoneVerifyDialog extends BaseTitleDialog
{
	private static final String TAG = NewPhoneVerifyDialog.class.getSimpleName();
	
	private static final int WHAT_COUNT_DOWN = 1; // 开始倒计时
	private static final int WHAT_CANCEL_COUNT_DOWN = 2; // 取消倒计时
	
	private Button btnGetSecurityCode;
	private EditText edtSecurityCode;
	private String phoneNo;
	private int type;
	
	private boolean mIsGetSecurityCode = false;
	/**
	 * Counts the seconds shown on the button; it is reset to 90 at each start and decremented once
	 * per tick.
	 */
	private int mRemainderTime = 90;

	private MessageHandler _handler = new MessageHandler(this);
	
	public NewPhoneVerifyDialog(BaseActivity activity , int type , String phoneNo)
	{
		super(activity , R.layout.dialog_new_phone_verify);

		// A type other than the two constants leaves the title unset, and verifyNewPhone then
		// treats it like TYPE_NEW.
		switch(type){
		case PasswordVerifyDialog.TYPE_OLD:
			this.setTitle(R.string.old_phone_verify_title);
			break;
		case PasswordVerifyDialog.TYPE_NEW:
			this.setTitle(R.string.new_phone_verify_title);
			break;
		}
		
		this.phoneNo = phoneNo;
		this.type = type;
		TextView txvCodeTip = (TextView) findViewById(R.id.txvCodeTip);
		txvCodeTip.setText(String.format(Locale.getDefault(), "请输入%s收到的短信验证码", PhoneNoHelper.phoneNoAddStar(phoneNo)));
		
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(mOnClick);
		
		btnGetSecurityCode = (Button) findViewById(R.id.btnGetSecurityCode);
		btnGetSecurityCode.setOnClickListener(mOnClick);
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
					verifyNewPhone();
					break;
				case R.id.btnGetSecurityCode: // 获取验证码
					getSecurityCode();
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

	private void verifyNewPhone()
	{
		// 验证码
		String codeStr = edtSecurityCode.getText().toString();
		if (TextUtils.isEmpty(codeStr))
		{
			mActivity.showToastDialog("短信验证码不能为空");
			return;
		}
		else
		{
			try
			{
				// Only the format is checked here: the text must parse as an int above zero, so
				// "0123" passes as 123, while "000" fails the zero test and letters or a value
				// beyond int range fail through the caught exception.
				int securityCode = Integer.valueOf(codeStr);
				if(securityCode <= 0)
				{
					mActivity.showToastDialog("短信验证码格式不正确");
					return;
				}
			}
			catch (Exception e)
			{
				mActivity.showToastDialog("短信验证码格式不正确");
				return;
			}
		}
		
		// The old number, once checked, goes on to entering the new one.
		if(type == PasswordVerifyDialog.TYPE_OLD)
			new NewPhoneDialog(mActivity).show();
		else
			new ChangeSuccessDialog(mActivity, phoneNo).show();
		dismiss();
	}
	
	/**
	 * Static nested, so it holds the dialog only through its field; because it is created in a
	 * field initializer, its no-argument Handler constructor binds it to the Looper of the thread
	 * that builds the dialog, and ticks run on that thread.
	 */
	private static class MessageHandler extends Handler
	{
		private NewPhoneVerifyDialog _context = null;

		public MessageHandler(NewPhoneVerifyDialog context)
		{
			_context = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case WHAT_COUNT_DOWN:
			{
				_context.updateRemainderTime();
				break;
			}
			case WHAT_CANCEL_COUNT_DOWN:
			{
				_context.cancelListenerCode();
				break;
			}
			default:
				break;
			}
		}
	}
	
	private void getSecurityCode()
	{
		// While a countdown is running, repeated taps do nothing.
		if(mIsGetSecurityCode)
			return;
		
		beginListenerCode();
	}
	
	/** 取消短信验证计时器 */
	protected void cancelListenerCode()
	{
		if (mIsGetSecurityCode)
		{
			// Removing pending ticks before clearing the flag stops the delayed chain at once
			// instead of waiting for the next tick.
			_handler.removeMessages(WHAT_COUNT_DOWN);
			mIsGetSecurityCode = false;
			btnGetSecurityCode.setText(R.string.account_resending);
			btnGetSecurityCode.setEnabled(true);
		}
	}
	
	private void beginListenerCode()
	{
		btnGetSecurityCode.setEnabled(false);
		mIsGetSecurityCode = true;
		mRemainderTime = 90;
		_handler.sendEmptyMessage(WHAT_COUNT_DOWN);
	}
	
	private void updateRemainderTime()
	{
		if (mIsGetSecurityCode)
		{
			// Trace from 90: the button shows 90 at once, then 89, 88 and so on, one second apart.
			// After 1 is shown the count reaches 0 and the button is re-enabled with the resend
			// text.
			btnGetSecurityCode.setText(getResources().getString(R.string.account_sended, mRemainderTime));
			mRemainderTime--;
			if (mRemainderTime > 0)
			{
				_handler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1 * 1000);
			}
			else
			{
				cancelListenerCode();
			}
		}
		else
		{
			cancelListenerCode();
		}
	}
}
