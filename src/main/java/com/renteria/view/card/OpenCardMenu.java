/*
 * Shows a dialog menu for opening a card for one building. On construction it starts a worker
 * thread that builds a QR code bitmap from the building's server id, building id and the phone
 * number, then posts the outcome as a message. onHandleMessage either shows the image or asks
 * whether to retry. The landlord menu item opens one of two follow-up dialogs, chosen by the
 * account's UI version, and then closes this menu.
 */
package com.renteria.view.card;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.card_v2.OpenCardFromLandlord_2;
import com.renteria.view.qrcode.WebService;

public class OpenCardMenu extends BaseMaskDialog{
	private static final String TAG=OpenCardMenu.class.getSimpleName();
	/**
	 * Message codes that the QR loader thread passes to onHandleMessage.
	 */
	private static final int WHAT_SHOW_QR_IMAGE=1,WHAT_SHOW_RELOAD_ASK=2;
	private DismissView.MessageHandler mMsgHandler=new DismissView.MessageHandler(this);
	private DismissView.OnOneClick mOnClick=new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click",v);
			try{
				switch(v.getId()){
				case R.id.mniLandlordOpenCard:
					// uiVer stays 0 when no account detail is available, so the default branch
					// opens OpenCardFromLandlord with the building info.
					int uiVer=0;
					AccountDetailInfo detailInfo=ConnectHelper.getDetailAccount();
					if(detailInfo!=null){
						uiVer=detailInfo.getUiVersion();
					}
					switch (uiVer) {
					case 1:	
						new OpenCardFromLandlord_2(mActivity).show();
						break;
					default:
						new OpenCardFromLandlord(mActivity, mBuildInfo).show();
						break;
					}
					dismiss();
					break;
				}
			}catch(Exception e){
				L.e("OpenCardMenu.onClick", e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
	private AreaInfo mBuildInfo;
	private View mImgFrame;
	private ImageView mImvQrCode;
	private ProgressBar mPsbQrCode;

	public OpenCardMenu(BaseActivity activity, AreaInfo buildInfo) {
		super(activity, R.layout.dialog_menu_open_card);
		mBuildInfo=buildInfo;
		View mniQrCode=findViewById(R.id.mniQrCode);
		mImgFrame=findViewById(R.id.imgFrame);
		mImvQrCode=(ImageView)findViewById(R.id.imvQrCode);
		mPsbQrCode=(ProgressBar)findViewById(R.id.psbQrCode);
		View mniLandlordOpenCard=findViewById(R.id.mniLandlordOpenCard);
		mniLandlordOpenCard.setOnClickListener(mOnClick);
		mniQrCode.setActivated(true);
		mniQrCode.setEnabled(false);//去掉水波纹效果
		// Must run after the views are looked up, because loadQrCode sets mPsbQrCode visible
		// straight away.
		loadQrCode();
	}
	
	private void loadQrCode(){
		mPsbQrCode.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Allows at most two attempts. A thrown exception is logged and counts as a
					// failed attempt, the same as a null bitmap.
					int cntTry=2;
					Bitmap qrBitmap=null;
					while(qrBitmap==null&&cntTry>0){
						--cntTry;
						try{
							qrBitmap=WebService.createQrBitmap(mBuildInfo.getServerId(), mBuildInfo.getId(), ConnectHelper.getPhoneNo());
						}catch(Exception e){
							L.e(TAG, e);
						}
					}
					// Views are not touched from this thread; the outcome is passed on as a
					// message instead.
					if(qrBitmap==null){
						mMsgHandler.sendMessage(WHAT_SHOW_RELOAD_ASK);
					}else{
						mMsgHandler.sendMessage(WHAT_SHOW_QR_IMAGE, qrBitmap);
					}
				}catch(Exception e){
					L.e("OpenCardMenu.loadQrCode", e);
				}
			}
		}).start();
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_SHOW_QR_IMAGE:
			// The dialog may be dismissed while the thread runs, so a late result is dropped.
			if(isDismiss())
				return;
			if(msg.obj!=null){
				mImvQrCode.setImageBitmap((Bitmap)msg.obj);
			}else{
				mImvQrCode.setImageResource(R.drawable.fetch_failed);
			}
			mImgFrame.setVisibility(View.VISIBLE);
			mPsbQrCode.setVisibility(View.GONE);
			break;
			
		case WHAT_SHOW_RELOAD_ASK:
			if(isDismiss())
				return;
			new QuestionDialog(mActivity, "重新生成", "二维码生成失败，是否重新生成？", new QuestionDialog.ButtonStyle("重新生成", "取消", false)){
				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					// A result code of -1 restarts loading, which shows the progress bar again.
					// Any other code puts the failure image in place of the QR code.
					if(resultCode==-1){
						loadQrCode();
					}else{
						mImvQrCode.setImageResource(R.drawable.fetch_failed);
						mImgFrame.setVisibility(View.VISIBLE);
						mPsbQrCode.setVisibility(View.GONE);
					}
				}
			}.show();
			break;
		default:
			break;
		}
		// Reached for every code except when a dismissed check returned early above.
		super.onHandleMessage(msg);
	}
	
}
