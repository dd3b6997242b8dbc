/*
 * Offers a camera cell plus a grid of local JPEG and PNG images, runs ID card recognition on the
 * chosen source and returns the IdCardInfo as this dialog's result. Tapping position 0 opens
 * RectPhotoDialog, whose result is forwarded; any other position runs IdCardHelper.templateRecog
 * on that image path in an AsyncTask behind a progress dialog. The image list is loaded by
 * getImages on a worker thread and handed to the adapter on the UI thread. On dismissal the shared
 * NativeImageLoader cache is released.
 */
package com.renteria.view.ocr;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.NativeImageLoader;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.PhotoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenPhotoDialog extends BaseTitleDialog {
	private final static String TAG = OpenPhotoDialog.class.getSimpleName();
	private PhotoAdapter mAdapter;
	private GridView mPhotoGrid;
	private List<String> chileList = new ArrayList<String>();

	public OpenPhotoDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_open_photo);
		setTitle("" + getString(R.string.ocr_local_photo));

		mPhotoGrid = (GridView) findViewById(R.id.photoGrid);
		mAdapter = new PhotoAdapter(mActivity, mPhotoGrid);
		mPhotoGrid.setAdapter(mAdapter);
		mPhotoGrid.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override
			public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Errors from either branch are logged here and any open progress dialog is
				// closed, so the grid stays usable.
				try {
					if (position == 0) {
						// 拍照
						showTakePhoto();
					} else {
						// 选择相册照片进行OCR
						recognitionLocalPhoto(mAdapter.getItem(position));
					}
				} catch (Exception e) {
					L.e("OpenPhotoDialog.recognitionLocalPhoto", e);
					mActivity.closeProgressDialog();
				}
			}
		});
		getImages();
	}

	/**
	 * 弹出拍照框
	 */
	private void showTakePhoto() {
		new RectPhotoDialog(mActivity, R.string.ocr_id_card_tip) {
			@Override
			public CharSequence getTitle() {
				// The camera dialog shows the same title as this one.
				return OpenPhotoDialog.this.getTitle();
			}

			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				if (resultCode == Activity.RESULT_OK) {
					IdCardInfo cardInfo = (IdCardInfo) resultData.getExtras();
					// A null or empty card only adds a toast; the result is still set to RESULT_OK
					// with that card info and this dialog closes.
					if (cardInfo == null || cardInfo.isEmpty()) {
						mActivity.showToastDialog("识别失败，请重新拍一张试试！");
					}
					OpenPhotoDialog.this.setResultCode(Activity.RESULT_OK);
					OpenPhotoDialog.this.setResultData(new IntentData(cardInfo));
					OpenPhotoDialog.this.dismiss();
				}
			};
		}.show();
	}

	/**
	 * 识别相册中选中的照片
	 * 
	 * @param imgPath
	 *            照片地址
	 */
	private void recognitionLocalPhoto(final String imgPath) {
		// The progress timeout is twice MetaDataHelper.getTimeout(); onPostExecute closes it once
		// recognition returns.
		mActivity.showProgressDialog(MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...");
		new AsyncTask<String, Void, IdCardInfo>() {

			@Override
			protected IdCardInfo doInBackground(String... params) {
				// Runs off the UI thread; params[0] is the imgPath passed to execute.
				return IdCardHelper.templateRecog(mActivity, params[0]);
			}

			@Override
			protected void onPostExecute(IdCardInfo result) {
				// A null result leaves the result code unchanged, so the caller sees no RESULT_OK,
				// yet the dialog still dismisses.
				if (result != null) {
					setResultCode(Activity.RESULT_OK);
					setResultData(new IntentData(result));
				}

				dismiss();
				mActivity.closeProgressDialog();
			}

		}.execute(imgPath);
	}

	/**
	 * 得到图片数据源
	 */
	private void getImages() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			/**
			 * 防止卡顿！
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
						ContentResolver mContentResolver = mActivity.getContentResolver();
						Cursor mCursor = mContentResolver.query(mImageUri,
								new String[] { ImageColumns.DATA, ImageColumns.WIDTH, ImageColumns.HEIGHT },
								ImageColumns.MIME_TYPE + "= ? or " + ImageColumns.MIME_TYPE + "= ?",
								new String[] { "image/jpeg", "image/png" }, ImageColumns.DATE_MODIFIED + " desc");
						try {
						while (mCursor.moveToNext()) {
							String path = mCursor.getString(mCursor.getColumnIndex(ImageColumns.DATA));
							// Rows with an empty path or a file no longer on disk are skipped
							// before their sizes are read.
							if (TextUtils.isEmpty(path) || !new File(path).exists()) {
								continue;
							}

							int width = mCursor.getInt(mCursor.getColumnIndex(ImageColumns.WIDTH));
							int height = mCursor.getInt(mCursor.getColumnIndex(ImageColumns.HEIGHT));
							// Images of 200 pixels or less on either side are dropped: 1024x200 is
							// skipped, 201x201 is kept.
							if (TextUtils.isEmpty(path) || width <= 200 || height <= 200) {
								continue;
							}

							chileList.add(path);
						}
						} finally {
							mCursor.close();
						}

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The grid is replaced with the filtered list on the UI
									// thread.
									mAdapter.reload(chileList, false);
									mAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									L.e(TAG, e);
								}
							}
						});
					} catch (Exception e) {
						L.e("OpenPhotoDialog.getImages", e);
					}
				}
			}).start();
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		// Releases the loader's cached images before the base class finishes dismissal.
		NativeImageLoader.getInstance().releaseCache();
		super.onDismissed(resultCode, resultData);
	}
}
