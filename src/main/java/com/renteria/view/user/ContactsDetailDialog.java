/*
 * Shows one tenant contact's building, room and phone number, and downloads and displays their
 * ID-card photo. The constructor binds the views and one click listener. show fills in the text
 * and calls loadIdImage, which fetches the OSS object in the background, downloads it to a cache
 * file and passes the local path to showIdImage. mIdImage and mIdBitmap hold the current photo;
 * recycleBitmap clears both before each load and on dismissal. Clicks open a photo preview, open
 * an edit dialog that can set mIsChanged, or dial the number.
 */
package com.renteria.view.user;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.oss.OssAsyncTask;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.build_v2.EditContactsItemDialog;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.navigation.ContactsAdapter;

import java.net.URL;

/**
 * ContactsDetailDialog.java
 *
 * @Description 联系人详细信息对话框
 */
public class ContactsDetailDialog extends BaseTitleDialog {
	private final static String TAG = ContactsDetailDialog.class.getSimpleName();

	private ImageView mImgIdCard; // 身份证
	private TextView mTxvBuild; // 楼盘名称
	private TextView mTxvHouse; // 房间号
	private TextView mTxvPhoneNo; // 手机号码

	private ContactsAdapter.ContactsRecord mRecord;
	/**
	 * Set to true once the edit dialog closes with result code -1.
	 */
	protected boolean mIsChanged = false;

	/**
	 * @Description 构造方法
	 *
	 * @param activity
	 *            Activity对象
	 * @param record
	 *            记录对象
	 */
	public ContactsDetailDialog(BaseActivity activity, ContactsAdapter.ContactsRecord record) {
		super(activity, R.layout.dialog_contacts_detail);
		// Only the title is set here; the other labels are filled in show from the record as it is
		// at display time.
		setTitle(record.UserName);

		mImgIdCard = (ImageView) findViewById(R.id.imgIdCard);
		// 楼盘名称
		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		// 房间号
		mTxvHouse = (TextView) findViewById(R.id.txvHouse);
		// 手机号码
		mTxvPhoneNo = (TextView) findViewById(R.id.txvPhoneNo);
		// 编辑按钮
		View btnEdit = findViewById(R.id.btnEdit);
		// 拨打按钮
		View btnCall = findViewById(R.id.btnCall);

		mRecord = record;
		mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关闭硬件加速
		mImgIdCard.setOnClickListener(mOnClick);
		btnEdit.setOnClickListener(mOnClick);
		btnCall.setOnClickListener(mOnClick);
	}

	/**
	 * @Description 重写显示方法
	 */
	@Override
	public void show() {
		super.show();
		try {
			mTxvBuild.setText(mRecord.BuildName);
			mTxvHouse.setText(mRecord.HouseName);
			// An empty number is shown as it is; only a non-empty one goes through formatPhoneNo.
			if (TextUtils.isEmpty(mRecord.PhoneNo)) {
				mTxvPhoneNo.setText(mRecord.PhoneNo);
			} else {
				mTxvPhoneNo.setText(PhoneNoHelper.formatPhoneNo(mRecord.PhoneNo));
			}
		} catch (Exception e) {
			L.e(getLogTag("showInfo"), e);
		}

		// Called outside the try, so a failure while filling the labels does not stop the photo
		// download.
		loadIdImage();
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);
		// Frees the photo's pixel memory on dismissal; because mIdImage is cleared too, the
		// preview click does nothing afterwards.
		recycleBitmap();
		System.gc();
	}

	/** 身份证图片 */
	private String mIdImage;
	/** 身份证图片 */
	private Bitmap mIdBitmap;

	/**
	 * @Description 回收Bitmap
	 */
	private void recycleBitmap() {
		// The view is detached from the bitmap before recycle, so it never draws a recycled
		// bitmap.
		mIdImage = null;
		mImgIdCard.setImageBitmap(null);
		if (mIdBitmap != null) {
			try {
				mIdBitmap.recycle();
				mIdBitmap = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @Description 显示身份证照片
	 *
	 * @param imgPath
	 *            身份证照片路径
	 */
	private void showIdImage(String imgPath) {
		// The previous photo is released first, so at most one bitmap is held. imgPath may be ""
		// or null. A null bitmap leaves the view empty, and an exception is only logged.
		recycleBitmap();
		try {
			mIdImage = imgPath;
			mIdBitmap = BitmapLoader.getBitmapFromFile(mIdImage);
			if (mIdBitmap != null) {
				mImgIdCard.setImageBitmap(mIdBitmap);
			}
		} catch (Exception e) {
			L.e(getLogTag("showIdImage"), e);
		}
	}

	/**
	 * @Description 单击事件
	 *
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			hideSoftInput();
			try {
				switch (v.getId()) {
				case R.id.imgIdCard:
					// The preview opens only when a photo path is set; mIdImage is empty until a
					// load succeeds and after recycleBitmap.
					if (v.getId() == R.id.imgIdCard && !TextUtils.isEmpty(mIdImage)) {
						new ImagePreviewDialog(mActivity, mIdImage, 0).show();
					}
					break;
				case R.id.btnEdit:
					new EditContactsItemDialog(mActivity, mRecord) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							// -1 is Activity.RESULT_OK. Only the phone label is refreshed, read
							// again from mRecord, the same object passed to the edit dialog; the
							// building and room labels stay as they were.
							if (resultCode == -1) {
								ContactsDetailDialog.this.mIsChanged = true;
								if (TextUtils.isEmpty(ContactsDetailDialog.this.mRecord.PhoneNo)) {
									ContactsDetailDialog.this.mTxvPhoneNo.setText(ContactsDetailDialog.this.mRecord.PhoneNo);
								} else {
									ContactsDetailDialog.this.mTxvPhoneNo.setText(PhoneNoHelper.formatPhoneNo(ContactsDetailDialog.this.mRecord.PhoneNo));
								}
							}
						}
					}.show();
					break;
				case R.id.btnCall:
					// With no number, a toast asks the user to edit it first; otherwise the call
					// starts and this dialog closes.
					if (mRecord.isEmptyPhoneNo()) {
						mActivity.showToastDialog("该租客手机号为空，请先修改电话！");
					} else {
						mActivity.callPhone(mRecord.PhoneNo);
						dismiss();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};

	private void loadIdImage() {
		// Without an ID-card number there is no request and no progress dialog, so the photo stays
		// blank.
		if (!TextUtils.isEmpty(mRecord.IdCardNo)) {
			mActivity.showProgressDialog("正在下载身份证照片...");
			OssOCRRequest[] requests = OssOCRRequest.createGetRequests(mRecord.Account, mRecord.IdCardNo, 1);
			new OssAsyncTask<String>() {
				@Override
				protected String doInBackground(OssResponse response) {
					// The result has three cases: a local file path on success, "" when OSS
					// returned no object or the object has no path, and null when any step threw.
					String localFile = null;
					try {
						OssObject ossObj = response.getFirstObject();
						if (ossObj == null) {
							localFile = "";
						} else {
							// A new cache file is created for each load, and the download writes
							// into it.
							localFile = BitmapLoader.createCacheFile().getPath();
							String ossPath = ossObj.getPath();
							if (!TextUtils.isEmpty(ossPath)) {
								HttpHelper.download(new URL(ossPath), localFile);
							} else {
								localFile = "";
							}
						}
					} catch (Exception e) {
						L.e(ContactsDetailDialog.this.getLogTag("loadIdImage"), e);
						localFile = null;
					}
					return localFile;
				}

				@Override
				protected void onPostError(String error) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("下载身份证照片失败，%s！", error);
				}

				@Override
				protected void onPostExecute(String result) {
					// Only a null result brings the retry toast; "" (no stored photo) just closes
					// the progress dialog.
					showIdImage(result);
					mActivity.closeProgressDialog();
					if (result == null) {
						mActivity.showToastDialog("下载身份证照失败，请重试！");
					}
				}
			}.execute(requests);
		}
	}
}
