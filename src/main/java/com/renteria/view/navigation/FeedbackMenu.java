/*
 * A bottom-anchored, full-width menu dialog with call, group-chat, follow and cancel items. One
 * click listener handles all of them: it launches an external Intent for the chosen item and then
 * dismisses the dialog.
 */
package com.renteria.view.navigation;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

public class FeedbackMenu extends BaseMaskDialog{

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			
			switch(v.getId()){
			case R.id.mniCall://电话
				String phoneNo = getString(R.string.feedback_phone_no);
				// ACTION_CALL places the call directly instead of opening the dialer, using the
				// number from the feedback_phone_no string.
				Uri uri = Uri.parse(String.format("tel:%s", phoneNo));
	            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
	            mActivity.startActivity(callIntent);
				break;
			case R.id.mniQQ://QQ群
				String url = "mqqwpa://im/chat?chat_type=wpa&uin=000000000";
	            // Opens a custom-scheme URI through ACTION_VIEW, so it works only if an installed
	            // app handles that scheme.
	            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				break;
			case R.id.mniWeiXin://关注微信
				final String guanzhu_URL = "http://weixin.qq.com/r/EXAMPLE_ACCOUNT_ID";
				Intent intent = new Intent();
				// The explicit component targets another app's launcher activity, which starts in
				// a new task with the URL attached as data.
				ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
				
				intent.setAction("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(guanzhu_URL));
				intent.setComponent(cmp);
				
				mActivity.startActivity(intent);
				break;
			default:
				break;
			}
			
			// Every item, including cancel through the default branch, ends by closing the menu.
			dismiss();
		}
		
	};
	
	public FeedbackMenu(BaseActivity parentActivity) {
		super(parentActivity, R.layout.dialog_menu_feedback, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		
		View mniCall = findViewById(R.id.mniCall);//电话
		View mniQQ = findViewById(R.id.mniQQ);//QQ群
		View mniWeiXin = findViewById(R.id.mniWeiXin);//关注微信
		
		View mniCancel = findViewById(R.id.mniCancel);
		
		mniCall.setOnClickListener(mOnClick);
		mniQQ.setOnClickListener(mOnClick);
		mniWeiXin.setOnClickListener(mOnClick);
		
		mniCancel.setOnClickListener(mOnClick);
	}

}
