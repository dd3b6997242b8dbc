/*
 * Runs a full-screen landscape camera dialog that frames a centered rectangle, captures a photo,
 * saves it and runs ID card recognition on the saved file, returning the IdCardInfo as its result.
 * show() computes the mask rectangle and switches the activity to landscape full screen, and
 * onDismissed switches it back to portrait and clears those window flags. The take button
 * autofocuses, then captures into myJpegCallback, which hands the JPEG bytes to onTakePicture for
 * saving and recognition on a background task. The close button dismisses with RESULT_CANCELED.
 */
package com.renteria.view.ocr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.customview.CameraMaskView;
import com.renteria.customview.CameraView;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

import java.io.IOException;

public class RectPhotoDialog extends BaseMaskDialog {
	private CameraView myCamera;
	/**
	 * Set in show() and passed to the mask view; recomputed on each show.
	 */
	private Rect mIdRect;
	private CameraMaskView mCmvMask;

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			// Every click is logged before the button is handled.
			RectPhotoDialog.this.saveUseLog("Click", v);
			switch (v.getId()) {
			case R.id.btnClose: {
				RectPhotoDialog.this.setResultCode(Activity.RESULT_CANCELED);
				RectPhotoDialog.this.dismiss();
				break;
			}
			case R.id.btnFlash: {
				if (myCamera != null) {
					myCamera.changeFlashMode();
				}
				break;
			}
			case R.id.btnTake: {
				if (myCamera != null) {
					try {
						myCamera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
								camera.cancelAutoFocus();
								myCamera.takePicture(myJpegCallback);
							}
						});
					} catch (Exception e) {
						L.e("RectPhotoDialog.autoFocus", e);
					}
				}
				break;
			}
			}
		}
	};
	Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// With no image data the preview is restarted, any progress dialog closed and the user
			// asked to retry; the dialog stays open.
			if (data == null) {
				startPreview();
				mActivity.closeProgressDialog();
				mActivity.showToastDialog("拍照失败，请重试");
				return;
			}

			Camera.Parameters myParam = camera.getParameters();
			Camera.Size picSize = myParam.getPictureSize();
			Rect outSize = new Rect();
			mActivity.getRectSize(outSize);
			double height = outSize.height();
			double width = outSize.width();
			double picZoomWidth = picSize.width;
			double picZoomHeight = picSize.height;
			if (picZoomWidth / picZoomHeight < width / height) {
				double zoomSize = picZoomHeight * width / height;
			} else {
				double zoomSize = picZoomWidth / width * height;
			}
			// onTakePicture receives 1.0 for both the width and the height fraction.
			onTakePicture(data, 1.0, 1.0);
		}
	};

	public RectPhotoDialog(BaseActivity activity, int tipResId) {
		super(activity, R.layout.dialog_rect_photo);

		myCamera = (CameraView) findViewById(R.id.cmvPreview);
		mCmvMask = (CameraMaskView) findViewById(R.id.cmvMask);
		final TextView txvText = (TextView) findViewById(R.id.txvText);
		final View btnTake = findViewById(R.id.btnTake);
		final View btnClose = findViewById(R.id.btnClose);
		final View btnFlash = findViewById(R.id.btnFlash);

		txvText.setText(tipResId);
		btnTake.setOnClickListener(mOnClick);
		btnClose.setOnClickListener(mOnClick);
		btnFlash.setOnClickListener(mOnClick);
	}

	protected void startPreview() {
		// When isMainLooper reports false, it re-posts itself to the UI thread and returns, so the
		// camera view is only restarted there.
		if (!isMainLooper()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startPreview();
				}
			});
		} else {
			myCamera.startPreview();
		}
	}

	@Override
	protected boolean onDismissing(int resultCode, IntentData resultData) {
		// The preview is stopped before the base class runs its dismissing logic, whose return
		// value is passed through.
		myCamera.stopPreview();
		return super.onDismissing(resultCode, resultData);
	}

	protected void onTakePicture(final byte[] datas, final double widthPct, final double heightPct) {
		mActivity.showProgressDialog("正在保存图像，请稍候...");
		new AsyncTask<Object, Void, IdCardInfo>() {
			@Override
			protected IdCardInfo doInBackground(Object... params) {
				String imgPath;
				byte[] datas = (byte[]) params[0];
				double widthPct = (Double) params[1];
				double heightPct = (Double) params[2];
				try {
					// The height fraction is passed before the width fraction. On IOException the
					// progress dialog closes, a disk-space toast shows and null is returned, so
					// onPostExecute dismisses without RESULT_OK.
					imgPath = BitmapLoader.saveCameraData(datas, heightPct, widthPct, 90);
				} catch (IOException e) {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("保存图像失败，请检查磁盘空间是否充足！");
					return null;
				}

				// The progress message is replaced with the recognition message and a 10000
				// timeout before recognition runs on the saved path.
				mActivity.showProgressDialog(10000, "正在识别图像，请稍候...");
				return IdCardHelper.templateRecog(mActivity, imgPath);
			}

			@Override
			protected void onPostExecute(IdCardInfo result) {
				// Only a non-null card sets RESULT_OK; the dialog is dismissed in both cases.
				if (result != null) {
					setResultCode(Activity.RESULT_OK);
					setResultData(new IntentData(result));
				}

				dismiss();
				mActivity.closeProgressDialog();
			}
		}.execute(datas, widthPct, heightPct);
	}

	@Override
	public void show() {
		Rect outSize = new Rect();
		mActivity.getRectSize(outSize);
		// Width is read from the rect's height and height from its width, so a 1080x1920 rect
		// gives width 1920 and height 1080.
		int width = outSize.height();
		int height = outSize.width();

		float ratio = 1.5851852f;
		mIdRect = new Rect();
		float maxWidth = width * 4f / 5f;
		float maxHeight = height * 4f / 5f;
		// The box starts at 4/5 of each side, then one side shrinks to match the ratio: with width
		// 1920 and height 1080, 1536/864 is about 1.78, above the ratio, so maxWidth becomes 864 x
		// 1.5851852, about 1369.
		if (maxWidth / maxHeight > ratio) {
			maxWidth = maxHeight * ratio;
		} else {
			maxHeight = maxWidth / ratio;
		}
		// Centering that example gives left (1920 - 1369) / 2 = 275, top (1080 - 864) / 2 = 108,
		// right 1644 and bottom 972.
		mIdRect.left = (width - (int) maxWidth) / 2;
		mIdRect.top = (height - (int) maxHeight) / 2;
		mIdRect.right = mIdRect.left + (int) maxWidth;
		mIdRect.bottom = mIdRect.top + (int) maxHeight;
		mCmvMask.setMaskRect(mIdRect);

		// Landscape and full screen are requested before super.show(); onDismissed reverses both.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.show();
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
		// Only the full-screen bit is cleared from the window flags; the others are kept.
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.getWindow().setAttributes(params);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

}
