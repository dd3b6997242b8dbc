/*
 * Shows a fullscreen camera dialog that puts a centered mask rectangle over the preview, takes a
 * photo and returns the saved image path as its result. show() sizes the mask and forces
 * landscape. The take button focuses the camera and then captures through myJpegCallback, which
 * hands the bytes to onTakePicture to be saved on a background task. The dialog ends with
 * RESULT_OK and the path, or with RESULT_CANCELED from the close button, and the dismiss hooks
 * stop the preview and restore portrait mode.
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
import com.renteria.R;
import com.renteria.customview.CameraMaskView;
import com.renteria.customview.CameraView;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

import java.io.IOException;

public class TakePhotoDialog extends BaseMaskDialog {
  private Rect mIdRect;
  private CameraMaskView mCmvMask;
  private CameraView myCamera;

  public TakePhotoDialog(BaseActivity activity, int tipResId) {
    super(activity, R.layout.dialog_rect_photo);

    myCamera = (CameraView) findViewById(R.id.cmvPreview);
    mCmvMask = (CameraMaskView) findViewById(R.id.cmvMask);
    TextView txvText = (TextView) findViewById(R.id.txvText);
    View btnTake = findViewById(R.id.btnTake);
    View btnClose = findViewById(R.id.btnClose);
    View btnFlash = findViewById(R.id.btnFlash);

    txvText.setText(tipResId);
    btnTake.setOnClickListener(mOnClick);
    btnClose.setOnClickListener(mOnClick);
    btnFlash.setOnClickListener(mOnClick);
  }

  /**
   * One handler serves all three buttons, and each click is logged before the switch. For the take
   * button, the focus callback runs whether or not focus succeeded: it waits 100 ms, cancels
   * focus, then captures. An exception from autoFocus is logged and no picture is taken.
   */
  private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
    @Override
    public void onOneClick(View v) {
      saveUseLog("Click", v);
      switch (v.getId()) {
        case R.id.btnTake:
          if (myCamera != null) {
            try {
              myCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                  try {
                    Thread.sleep(100);
                  } catch (Exception ex) {
                  }
                  camera.cancelAutoFocus();
                  myCamera.takePicture(myJpegCallback);
                }
              });
            } catch (Exception ex) {
              L.e("RectPhotoDialog.autoFocus", ex);
            }
          }
          break;
        case R.id.btnClose:
          setResultCode(Activity.RESULT_CANCELED);
          dismiss();
          break;
        case R.id.btnFlash:
          if (myCamera != null) {
            myCamera.changeFlashMode();
          }
          break;

      }
    }
  };

  /**
   * Runs the preview start on the UI thread. Off the main looper, it posts itself to the
   * activity's UI thread, where the check passes on the second run.
   */
  protected void startPreview() {
    if (isMainLooper()) {
      myCamera.startPreview();
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          startPreview();
        }
      });
    }

  }

  /**
   * Stops the preview before the base class finishes dismissing, whatever the result code.
   */
  @Override
  protected boolean onDismissing(int resultCode, IntentData resultData) {
    myCamera.stopPreview();
    return super.onDismissing(resultCode, resultData);
  }

  /**
   * Null data counts as a failed shot: the preview restarts so the user can try again, the
   * progress dialog closes and a toast appears. Otherwise the bytes go to onTakePicture with width
   * and height fractions of 1.
   */
  Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      if (data == null) {
        startPreview();
        mActivity.closeProgressDialog();
        mActivity.showToastDialog("拍照失败，请重试");
      } else {
        Camera.Parameters myParam = camera.getParameters();
        Camera.Size picSize = myParam.getPictureSize();

        // 照相的时候会自适应屏幕大小，所以这里需要转下大小
        Rect outSize = new Rect();
        mActivity.getRectSize(outSize);

        double myHeight = outSize.height();
        double myWidth = outSize.width();
        double picZoomWidth = picSize.width;
        double picZoomHeight = picSize.height;
        double realPreviewWidth, realPreviewHeight;
        if (picZoomWidth / picZoomHeight < myWidth / myHeight) {
          realPreviewHeight = picZoomHeight * myWidth / myHeight;//获得Preview中想要去实现的Bitmap的高
        } else {
          realPreviewWidth = picZoomWidth / myWidth * myHeight;//获得需要截取的Bitmap的宽
        }
        onTakePicture(data, 1, 1);
      }
    }
  };

  /**
   * Saves the bytes off the UI thread behind a progress dialog. execute's Object varargs box the
   * doubles into Double, which the casts in doInBackground rely on. On an IOException the path
   * stays null, so the result code and data stay unchanged, but the dialog still dismisses.
   */
  protected void onTakePicture(byte[] datas, double widthPct, double heightPct) {
    mActivity.showProgressDialog("正在保存图像，请稍候...");
    new AsyncTask<Object, Void, String>() {

      @SuppressWarnings("ConstantConditions")
      @Override
      protected String doInBackground(Object... params) {
        byte[] datas = (byte[]) params[0];
        double widthPct = (Double) params[1];
        double heightPct = (Double) params[2];
        String imgPath = null;
        try {
          imgPath = BitmapLoader.saveCameraData(datas, heightPct, widthPct, 90);
        } catch (IOException ex) {
          mActivity.closeProgressDialog();
          mActivity.showToastDialog("保存图像失败，请检查磁盘空间是否充足！");
        }
        return imgPath;
      }

      @Override
      protected void onPostExecute(String result) {
        if (result != null) {
          setResultCode(Activity.RESULT_OK);
          setResultData(new IntentData(result));
        }

        mActivity.closeProgressDialog();
        dismiss();
      }
    }.execute(datas, widthPct, heightPct);
  }

  /**
   * Width and height are swapped from the activity's rect and scaled to 4/5, then one side shrinks
   * so width/height equals limitRate, and the rect is centered. Example: 1080x1920 becomes
   * 1920x1080, then 1536x864; 1536/864 exceeds 1.585, so the width becomes 1369, giving left 275,
   * top 108, right 1644, bottom 972.
   */
  @Override
  public void show() {
    Rect outSize = new Rect();
    mActivity.getRectSize(outSize);
    int width = outSize.height(), height = outSize.width();
    float limitRate = 1.5851852f;
    float idWidth, idHeight;
    mIdRect = new Rect();
    idWidth = 4.0f * width / 5;
    idHeight = 4.0f * height / 5;
    if (idWidth / idHeight > limitRate) {
      idWidth = limitRate * idHeight;
    } else {
      idHeight = idWidth / limitRate;
    }
    mIdRect.left = (width - (int) idWidth) / 2;
    mIdRect.top = (height - (int) idHeight) / 2;
    mIdRect.right = mIdRect.left + (int) idWidth;
    mIdRect.bottom = mIdRect.top + (int) idHeight;
    mCmvMask.setMaskRect(mIdRect);

    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    mActivity.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.show();
  }

  /**
   * Undoes show(): back to portrait, with the fullscreen bit and FLAG_LAYOUT_NO_LIMITS cleared
   * from the window.
   */
  @Override
  protected void onDismissed(int resultCode, IntentData resultData) {
    super.onDismissed(resultCode, resultData);
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    android.view.WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    mActivity.getWindow().setAttributes(attrs);
    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
  }
}
