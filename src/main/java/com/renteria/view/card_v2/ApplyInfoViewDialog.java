/*
 * Shows a check-in application read-only, together with the renter's ID photo, and lets the user
 * grant or reject it. show() starts loadIdImage, which fetches the photo through an OssAsyncTask
 * into a cache file and hands the path to showIdImage; show() then fills the text rows from the
 * apply. OK and Cancel send MAMsg0x00000046 with 0 or 1, and on success close the dialog with
 * BUTTON_POSITIVE or 1. The decoded Bitmap and its path are held in fields and released by
 * recycleBitmap on each new load and on dismissal.
 */
package com.renteria.view.card_v2;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.communication.phone.MAMsg0x00000046;
import com.renteria.oss.OssAsyncTask;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;

import java.net.URL;

public class ApplyInfoViewDialog extends BaseTitleDialog {

	protected CheckInApply mViewApply;
	private Bitmap mIdBitmap;
	/**
	 * Path of the downloaded photo; tapping the image opens a preview only when this is non-empty.
	 */
	private String mIdImage;
	private TextView mTxvName;
	private TextView mTxvIdCardNo;
	private TextView mTxvBuild;
	private TextView mTxvHouse;
	private TextView mTxvValidity;
	private ImageView mImgIdCard;
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View view) {
			saveUseLog("Click", view);
			try {
				switch (view.getId()) {
				case R.id.btnOk: 
					mActivity.showProgressDialog("正在给租客授权...");
					// 0: grant the application
					ConnectHelper.sendMessage(new MAMsg0x00000046(0, mViewApply.getId()) {
						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							// UI work is posted to the UI thread because the callback is not
							// assumed to run on it.
							mActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									mActivity.closeProgressDialog();
									if (backBag.isError()) {
										mActivity.showToastDialog("授权失败，%s！", backBag.getResultDescribe(mViewApply.getServerId()));
									} else {
										mActivity.showToastDialog("授权成功，已通知租客！");
										// BUTTON_POSITIVE marks a grant and 1 marks a rejection,
										// so the caller can tell them apart. On failure neither
										// code is set and the dialog stays open.
										setResultCode(DialogInterface.BUTTON_POSITIVE);
										dismiss();
									}
								}
							});
							return true;
						}
					});
					break;
				case R.id.btnCancel:
					mActivity.showProgressDialog("正在拒绝...");
					// 1: reject the application
					ConnectHelper.sendMessage(new MAMsg0x00000046(1, mViewApply.getId()) {
						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							mActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									mActivity.closeProgressDialog();
									if (backBag.isError()) {
										mActivity.showToastDialog("拒绝失败，%s！", backBag.getResultDescribe(mViewApply.getServerId()));
									} else {
										mActivity.showToastDialog("申请已退回给租客，请通知租客修改！");
										setResultCode(1);
										dismiss();
									}
								}
							});
							return true;
						}
					});
					break;
				case R.id.imgIdCard:
					if (!TextUtils.isEmpty(mIdImage)) {
						new ImagePreviewDialog(mActivity, mIdImage, 0).show();
					}
					break;
				}
			} catch(Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};
	private static final String TAG = ApplyInfoViewDialog.class.getSimpleName();
	public ApplyInfoViewDialog(BaseActivity pActivity, CheckInApply applyInfo) {
		super(pActivity, R.layout.v2_dialog_apply_info);
		setTitle("申请信息");
		mViewApply = applyInfo;
		mImgIdCard = (ImageView)findViewById(R.id.imgIdCard);
		mTxvName = (TextView)findViewById(R.id.txvName);
		mTxvIdCardNo = (TextView)findViewById(R.id.txvIdNo);
		mTxvBuild = (TextView)findViewById(R.id.txvBuild);
		mTxvHouse = (TextView)findViewById(R.id.txvHouse);
		mTxvValidity = (TextView)findViewById(R.id.txvValidity);
		View btnCancel = findViewById(R.id.btnCancel);
		View btnOk = findViewById(R.id.btnOk);
		mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mImgIdCard.setOnClickListener(mOnClick);
		btnCancel.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
	}

	private void showApplyInfo() {
		try {
			mTxvName.setText(mViewApply.getRenterName());
			mTxvIdCardNo.setText(IdCardNoHelper.formatIdCardNo(mViewApply.getRenterIdNo()));
			mTxvBuild.setText(mViewApply.getBuildName());
			mTxvHouse.setText(mViewApply.getHouseName());
			mTxvValidity.setText(formatDate(mViewApply.getExpiredTime()));
		} catch (Exception e) {
			L.e("ApplyInfoViewDialog.showApplyInfo", e);
		}
	}

	private void showIdImage(String pImgPath) {
		// Recycling comes first because recycleBitmap also clears mIdImage, so the new path must
		// be assigned after it.
		recycleBitmap();
		try {
			mIdImage = pImgPath;
			mIdBitmap = BitmapLoader.getBitmapFromFile(mIdImage);
			// If decoding yields null the image view stays blank, while mIdImage still holds the
			// path used for preview.
			if (mIdBitmap != null) {
				mImgIdCard.setImageBitmap(mIdBitmap);
			}
		} catch (Exception e) {
			L.e(getLogTag("showIdImage"), e);
		}
	}

	@Override
	public void show() {
		super.show();
		// The download runs asynchronously, so the text rows are filled without waiting for the
		// photo.
		loadIdImage();
		showApplyInfo();
	}

	@Override
	protected void onDismissed(int resultCode, IntentData data) {
		super.onDismissed(resultCode, data);
		recycleBitmap();
		// Frees the decoded photo when the dialog goes away and then requests a garbage
		// collection.
		System.gc();
	}

	private void recycleBitmap() {
		// Off the UI thread the work is reposted and this call returns at once, so the clearing
		// happens later.
		if (!isMainLooper()) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					recycleBitmap();
				}
			});
			return;
		}
		mIdImage = null;
		mImgIdCard.setImageBitmap(null);
		if (mIdBitmap != null) {
			try {
				mIdBitmap.recycle();
				mIdBitmap = null;
			} catch (Exception e) {}
		}
	}

	private void loadIdImage() {
		mActivity.showProgressDialog("正在下载身份证照片...");
		// The requests for the renter's ID photo are keyed by the renter id and the ID number from
		// the apply.
		OssOCRRequest[] objs = OssOCRRequest.createGetRequests(mViewApply.getRenterId(),
			mViewApply.getRenterIdNo(), 4);
		new OssAsyncTask<String>() {
			@Override
			protected String doInBackground(OssResponse osr) {
				// The result encodes three outcomes: the cache file path after a download, an
				// empty string when there is no object or its path is empty, and null when
				// anything throws.
				String fileUrl = null;
				try {
					OssObject ossObj = osr.getFirstObject();
					if (ossObj == null) {
						fileUrl = "";
					} else {
						fileUrl = BitmapLoader.createCacheFile().getPath();
						String url = ossObj.getPath();
						if (!TextUtils.isEmpty(url)) {
							HttpHelper.download(new URL(url), fileUrl);
						} else {
							fileUrl = "";
						}
					}
				} catch (Exception e) {
					fileUrl = null;
					L.e(getLogTag("loadIdImage"), e);
				}
				return fileUrl;
			}

			@Override
			protected void onPostExecute(String fileUrl) {
				showIdImage(fileUrl);
				mActivity.closeProgressDialog();
				// Only null, meaning an exception occurred, raises a toast; an empty string means
				// there is no photo and the dialog stays silent.
				if (fileUrl == null) {
					mActivity.showToastDialog("下载身份证照片失败，请重试！");
				}
			}

			@Override
			protected void onPostError(String error) {
				mActivity.closeProgressDialog();
				mActivity.showToastDialog("下载身份证照片失败，%s！", error);
			}
		}.execute(objs);
	}
}
