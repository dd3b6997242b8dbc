/*
 * Builds the "my" navigation page, which shows the signed-in user's name, formatted phone number
 * and a round head image, and sends each button tap to a dialog for settings, password, profile,
 * QR scanning, card binding, children or phone change. show() registers a connection listener and
 * refreshes the text and the head image. dismiss() unregisters that listener once the page is
 * really dismissed. Dialogs that end with result code -1, user changes reported by the QR scan,
 * and connection actions 1 and 5 all lead to the same showMyInfo() plus loadHeadBitmap() pair. A
 * handler message checks for a new app version one minute after construction and then hourly, and
 * the result drives the settings tip dot.
 */
package com.renteria.view.navigation_v2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.customview.IconTextView;
import com.renteria.oss.OssAsyncTask;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.build_v2.ScanBuildCode;
import com.renteria.view.card_v2.BindCardFromRenter;
import com.renteria.view.changePhone.ChangePhoneDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.navigation.Setting;
import com.renteria.view.user.EditUserInfoDialog;
import com.renteria.view.user.MyChildDialog;
import com.renteria.view.user.UserInfoApplyDialog;
import com.renteria.view.user.UserInfoDialog;
import com.renteria.view.user.UserRegisterDialog;

import java.net.URL;

public class MyCenter extends NavigationPageView {
	/**
	 * Message code for the version check. The handler first posts it after 60000 ms (one minute),
	 * and each check then posts it again after 3600000 ms (one hour).
	 */
	private static final int WHAT_CHECK_NEW_VERSION = 1;

	private boolean mIsEngineer;
	/**
	 * Written on the background thread of the version check. Read by the settings dialog and the
	 * tip dot.
	 */
	private boolean mIsNewVersion;
	private ImageView mImgHead;
	private TextView mTxvName;
	private TextView mTxvPhoneNo;
	private IconTextView mBtnChgInfo;
	private View mTipDotSetting;
	private ScanBuildCode mScanHelper;
	/**
	 * The head bitmap currently on screen, kept here so recycleBitmap() can free it before a new
	 * one takes its place.
	 */
	private Bitmap mHeadBitmap;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	/**
	 * Lets only one head download run at a time. Only the download task's onPostExecute clears it.
	 */
	private boolean mIsHeadLoading = false;

	/**
	 * Logs each tap, then opens the dialog that belongs to the tapped button.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			switch (v.getId()) {
			case R.id.btnSetting:
				new Setting(mActivity, mIsEngineer, mIsNewVersion).show();
				break;
			case R.id.btnChgPassword:
				new UserRegisterDialog(mActivity, 2, ConnectHelper.getPhoneNo()).show();
				break;
			case R.id.btnChgInfo:
				// showMyInfo() labels this button by the same check. An empty detail opens the
				// editable form. Otherwise a read-only view opens, and a -1 result from it leads
				// on to the apply dialog.
				AccountDetailInfo detail = ConnectHelper.getDetailAccount();
				if (detail.isEmpty()) {
					new EditUserInfoDialog(mActivity, null) {
						@Override
						protected void onDismissed(int resultCode, IntentData data) {
							super.onDismissed(resultCode, data);
							if (resultCode == -1) {
								showMyInfo();
								loadHeadBitmap();
							}
						}

					}.setOkText("提交").setTitle(R.string.my_change_info).show();
				} else
					new UserInfoDialog(mActivity) {
						@Override
						protected void onDismissed(int resultCode, IntentData data) {
							super.onDismissed(resultCode, data);
							if (resultCode == -1) {
								new UserInfoApplyDialog(mActivity).show();
							}
						}
					}.show();
				break;
			case R.id.btnScanQrCode:
				// The scan helper is built on the first tap and then reused, so its callback stays
				// tied to this page.
				if (mScanHelper == null) {
					mScanHelper = new ScanBuildCode(mActivity, new ScanBuildCode.IScanQrCodeFinish() {
						@Override
						public void onUserInfoChanged() {
							showMyInfo();
							loadHeadBitmap();
						}

						@Override
						public void onFinish(boolean isWin) {
						}
					});
				}
				mScanHelper.showScanQrCode();
				break;
			case R.id.btnBindCard:
				new BindCardFromRenter(mActivity) {
					@Override
					protected void onDismissed(int resultCode, IntentData data) {
						super.onDismissed(resultCode, data);
						if (resultCode == -1) {
							showMyInfo();
							loadHeadBitmap();
						}
					}
				}.show();
				break;
			case R.id.btnMyChild:
				new MyChildDialog(mActivity).show();
				break;
			case R.id.btnChangePhone:
				new ChangePhoneDialog(mActivity).show();
				break;
			}
		}
	};

	/**
	 * isEngineer hides the QR scan button and is passed on to the settings dialog.
	 */
	public MyCenter(BaseActivity activity, boolean isEngineer) {
		super(activity, R.layout.v2_page_my_center, R.layout.button_navigation_my_center);
		mIsEngineer = isEngineer;

		mImgHead = (ImageView) findViewById(R.id.imgHead);
		mTxvName = (TextView) findViewById(R.id.txvName);
		mTxvPhoneNo = (TextView) findViewById(R.id.txvPhoneNo);

		View btnScanQrCode = findViewById(R.id.btnScanQrCode);
		View btnBindCard = findViewById(R.id.btnBindCard);
		View btnMyChild = findViewById(R.id.btnMyChild);
		View btnChangePhone = findViewById(R.id.btnChangePhone);
		View btnChgPassword = findViewById(R.id.btnChgPassword);
		mBtnChgInfo = (IconTextView) findViewById(R.id.btnChgInfo);
		View btnSetting = findViewById(R.id.btnSetting);
		mTipDotSetting = findViewById(R.id.tipDotSetting);

		btnScanQrCode.setOnClickListener(mOnClick);
		btnBindCard.setOnClickListener(mOnClick);
		btnMyChild.setOnClickListener(mOnClick);
		btnChangePhone.setOnClickListener(mOnClick);
		btnChgPassword.setOnClickListener(mOnClick);
		mBtnChgInfo.setOnClickListener(mOnClick);
		btnSetting.setOnClickListener(mOnClick);

		if (isEngineer) {
			btnScanQrCode.setVisibility(View.GONE);
		} else {
			btnScanQrCode.setVisibility(View.VISIBLE);
		}

		// Starts the version-check loop; onHandleMessage schedules the next check after each one
		// finishes.
		mMsgHandler.sendMessageDelayed(WHAT_CHECK_NEW_VERSION, 60000L);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_my);
	}

	@Override
	public void show() {
		super.show();

		// The listener is taken off again in dismiss(), or by the listener itself when it sees the
		// page dismissed.
		ConnectHelper.addListener(mConnListener);

		showMyInfo();
		loadHeadBitmap();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// super.dismiss() may leave the page open, so the listener is removed only when mIsDismiss
		// confirms the dismissal.
		if (mIsDismiss) {
			ConnectHelper.removeListener(mConnListener);
		}
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_CHECK_NEW_VERSION:
			// The version lookup runs off the main thread, and onPostExecute then updates the dot
			// on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mIsNewVersion = UpdateHelper.hasNewVersion();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						if (mTipDotSetting != null) {
							mTipDotSetting.setVisibility(mIsNewVersion ? View.VISIBLE : View.GONE);
						}
						// The flag is passed to the navigation button's tip dot as well. An
						// exception in these calls skips the hourly re-post below.
						setShowTipDot(mIsNewVersion);
						// 每一个小时检测一次
						mMsgHandler.sendMessageDelayed(WHAT_CHECK_NEW_VERSION, 3600000L);
					} catch (Exception e) {
						L.e("MyCenter.WHAT_CHECK_NEW_VERSION", e);
					}
				}
			}.execute();
			break;
		}
		super.onHandleMessage(msg);
	}

	private ConnectHelper.OnListener mConnListener = new ConnectHelper.OnListener() {
		@Override
		public void onAction(int action, String failedInfo) {
			// A callback that arrives after dismissal unregisters this listener instead of
			// touching the views.
			if (mIsDismiss) {
				ConnectHelper.removeListener(this);
				return;
			}

			switch (action) {
			case 1:
			case 5:
				// Callbacks may arrive off the UI thread, so the refresh is posted to it.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMyInfo();
						loadHeadBitmap();
					}
				});
				break;
			}
		}

		@Override
		public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
			if (mIsDismiss) {
				ConnectHelper.removeListener(this);
				return;
			}
		}
	};

	/** 加载头像 */
	private void loadHeadBitmap() {
		// A call made while a download is pending is dropped. The pending download's result still
		// refreshes the image.
		if (mIsHeadLoading) {
			return;
		}
		mIsHeadLoading = true;

		// 下载头像
		OssOCRRequest[] requests = OssOCRRequest.createGetRequests(LoginHelper.getPhoneNo(), LoginHelper.getIdCardNo(), 3);
		new OssAsyncTask<String>() {
			@Override
			protected String doInBackground(OssResponse response) {
				try {
					OssObject ossObj = response.getFirstObject();
					// A missing stored object, an empty path or any exception each return null,
					// and onPostExecute still passes that null to showMyHeadBitmap.
					if (ossObj == null) {
						return null;
					}

					// The remote file is downloaded into a new cache file, and that local path is
					// handed to the UI thread.
					String imgPath = BitmapLoader.createCacheFile().getPath();
					String ossPath = ossObj.getPath();
					if (!TextUtils.isEmpty(ossPath)) {
						// 下载文件到本地
						HttpHelper.download(new URL(ossPath), imgPath);
					} else {
						imgPath = null;
					}

					return imgPath;
				} catch (Exception e) {
					L.e("MyCenter.loadHeadBitmap", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String imgPath) {
				showMyHeadBitmap(imgPath);

				// The flag is reset only after the image is shown, so the next request starts a
				// fresh download.
				mIsHeadLoading = false;
			}
		}.execute(requests);
	}

	private void recycleBitmap() {
		// Views may only be touched on the main thread, so a call from another thread re-runs this
		// method there and returns.
		if (!isMainLooper()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recycleBitmap();
				}
			});
			return;
		}

		// The placeholder is set before recycling, so the view no longer refers to the bitmap
		// being freed.
		mImgHead.setImageResource(R.drawable.ic_no_head_img);
		if (mHeadBitmap != null) {
			try {
				mHeadBitmap.recycle();
				mHeadBitmap = null;
				System.gc();
			} catch (Exception err) {
			}
		}
	}

	/**
	 * Refreshes the info-button label and the name and phone lines from ConnectHelper's account
	 * state.
	 */
	private void showMyInfo() {
		AccountDetailInfo detail = ConnectHelper.getDetailAccount();
		if (detail.isEmpty()) {
			mBtnChgInfo.setText(mActivity.getString(R.string.my_change_info));
		} else {
			mBtnChgInfo.setText(mActivity.getString(R.string.my_view_info));
		}

		if (ConnectHelper.isLogin()) {
			String userName = ConnectHelper.getUserName(false);

			mTxvName.setText(userName);
			mTxvPhoneNo.setText(PhoneNoHelper.formatPhoneNo(ConnectHelper.getPhoneNo()));
		} else {
			// When logged out, a fixed "not logged in" label is shown and the phone line is
			// cleared.
			String notLogin = "未登录";
			mTxvName.setText(notLogin);
			mTxvPhoneNo.setText(null);
		}
	}

	private void showMyHeadBitmap(String imgHeadPath) {
		// The old bitmap is freed and the placeholder shown first. If toRoundBitmap returns null,
		// the placeholder stays.
		recycleBitmap();
		mHeadBitmap = BitmapLoader.toRoundBitmap(imgHeadPath);
		if (mHeadBitmap != null) {
			mImgHead.setImageBitmap(mHeadBitmap);
		}
	}
}
