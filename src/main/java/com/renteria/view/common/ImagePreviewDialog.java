/*
 * Shows one image file full-screen in a mask dialog that any tap closes, optionally with a row of
 * buttons from a caller's layout. The bitmap is decoded to the activity's rect size and released
 * on dismiss.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.BitmapLoader;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

/**
 * 图片预览：点击图片关闭；按钮布局含 btnSend 时，点击发送以 RESULT_OK 关闭，结果为图片路径
 */
public class ImagePreviewDialog extends BaseMaskDialog {
	private String mImagePath;
	private ImageView mImgPhoto;

	/**
	 * @param imagePath 图片文件路径
	 * @param buttonLayout 底部按钮布局资源ID，0 为无按钮
	 */
	public ImagePreviewDialog(BaseActivity activity, String imagePath, int buttonLayout) {
		super(activity, R.layout.dialog_image_preview, Gravity.FILL);
		setTitle("图片预览");
		setClickAnyClose(true);
		mImagePath = imagePath;

		Rect size = new Rect();
		mActivity.getRectSize(size);
		mImgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		// The width and height filled in by getRectSize bound the decode of the file.
		mImgPhoto.setImageBitmap(BitmapLoader.getBitmapFromFile(imagePath, size.width(), size.height()));

		if (buttonLayout > 0) {
			ViewGroup layoutMenu = (ViewGroup) findViewById(R.id.layoutMenu);
			View.inflate(mActivity, buttonLayout, layoutMenu);
			// Looked up across the whole dialog after inflation, so only a button layout that
			// contains btnSend gets the send action.
			View btnSend = findViewById(R.id.btnSend);
			if (btnSend != null) {
				btnSend.setOnClickListener(new DismissView.OnOneClick() {
					@Override
					public void onOneClick(View v) {
						saveUseLog("Click", v);
						setResultCode(Activity.RESULT_OK);
						setResultExtras(mImagePath);
						dismiss();
					}
				});
			}
		}
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);
		// Drops the image's reference to the bitmap once the dialog is gone.
		mImgPhoto.setImageBitmap(null);
	}
}
