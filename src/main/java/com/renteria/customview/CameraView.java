/*
 * Shows a live camera preview inside a SurfaceView. When the surface is created, the camera is
 * opened on an AsyncTask; back on the UI thread the preview and picture sizes are set, the view is
 * resized to the preview's aspect ratio, and preview starts. surfaceChanged records the first
 * surface size as the preview bounds and applies the settings again, and surfaceDestroyed stops
 * and releases the camera. mSurfaceGone covers a surface destroyed while the camera is still
 * opening. The public controls do nothing when no camera is open.
 */
package com.renteria.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.renteria.R;
import com.renteria.unit.L;

import java.util.List;

public class CameraView extends SurfaceView {

	private static final String TAG = CameraView.class.getSimpleName();
	private Camera mCamera;
	/**
	 * Stays true from takePicture until its JPEG callback, so overlapping captures are ignored.
	 */
	private boolean mIsTaking;
	private SurfaceHolder mHolder;
	/**
	 * 0 means no surface size is known yet, and initCameraParams and resetLayoutSize skip their
	 * work until both are set.
	 */
	private int maxPreWidth = 0;
	private int maxPreHeight = 0;
	private boolean mSurfaceGone;
	
	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHolder = getHolder();
		mHolder.addCallback(mHolderCallback);
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The black background covers the surface until the first preview frame clears it.
		setBackgroundResource(R.color.black);
	}

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private Callback mHolderCallback = new Callback() {
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Reset so that a surface created again is not treated as already destroyed.
			mSurfaceGone = false;
			new AsyncTask<SurfaceHolder, Void, Void>() {
				@Override
				protected Void doInBackground(SurfaceHolder... params) {
					SurfaceHolder holder = params[0];
					try {
						// With no back-facing camera, open returns null, so the next call throws
						// into the catch and mCamera is left null.
						mCamera = Camera.open();
						mCamera.setPreviewDisplay(holder);
						mCamera.setPreviewCallback(new PreviewCallback() {
							@Override
							public void onPreviewFrame(byte[] data,Camera camera) {
								// Only the first frame clears the background; later frames find it
								// already null.
								if(getBackground() != null){
									setBackgroundDrawable(null);
								}
							}
						});
					} catch (Exception e) {
						//可能出现相机不可用
						L.e(TAG, e);
						if(mCamera != null){
							mCamera.release();
							mCamera = null;
						}
					}
					return null;
				}
				
				protected void onPostExecute(Void result) {
					// Runs on the UI thread. If the surface was destroyed during the open, the
					// camera is released instead of configured.
					if (mCamera != null && mSurfaceGone) {
						// The surface went away while the camera was opening, so it is released here.
						mCamera.setPreviewCallback(null);
						mCamera.release();
						mCamera = null;
						return;
					}
					try {
						initCameraParams();
						resetLayoutSize();
						startPreview();
					}catch(Exception e) {
						L.e("CameraView.surfaceCreated.onPostExecute", e);
					}
				}
			}.execute(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
			// Only the first reported size is kept. A later call with 1080×1920 after 1080×1600
			// still keeps 1080×1600.
			if(maxPreWidth == 0 || maxPreHeight == 0 ){
				maxPreWidth = width;
				maxPreHeight = height;
			}
			// While the camera is still opening this is null; onPostExecute applies the settings
			// later using the sizes stored above.
			if (mCamera != null) {
				try {
					initCameraParams();
					resetLayoutSize();
					startPreview();
				} catch (Exception e) {
					L.e(TAG, e);
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceGone = true;
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}
	};
	
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		
		@Override
		public void onShutter() {
			
		}
	};

	/**
	 * First looks among sizes whose width/height ratio is within 0.25 of the requested one, taking
	 * the height closest to the target; if none match, it ignores the ratio. Example: a 1080×1920
	 * target has ratio 0.5625, so landscape sizes near 1.78 all fail. The fallback then picks
	 * 1920×1080, since its height is nearest to 1920. Ties keep the earlier entry.
	 */
	private Size getPreviewSize(List<Camera.Size> supportList, int width,int height) {
		if (supportList == null) {
			return null;
		}
		final double ASPECT_TOLERANCE = 0.25;
		double expectRatio = (double) width / height;
		Size resultSize = null;
		double minDif = Double.MAX_VALUE;
		int targetHeight = height;
		for (Size point : supportList) {
			double currentRatio = (double) point.width / point.height;
			if (Math.abs(currentRatio - expectRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(point.height - targetHeight) < minDif) {
				resultSize = point;
				minDif = Math.abs(point.height - targetHeight);
			}
		}
		if (resultSize == null) {
			minDif = Double.MAX_VALUE;
			for (Size point : supportList) {
				if (Math.abs(point.height - targetHeight) < minDif) {
					resultSize = point;
					minDif = Math.abs(point.height - targetHeight);
				}
			}
		}
		return resultSize;
	}
	
	/**
	 * Picks a size covering width×height in both dimensions, replacing the current pick only if it
	 * is smaller in both. If none covers the target, the largest area is used. Example for
	 * 1280×768 with [1920×1080, 1280×960, 1600×1200]: 1920×1080 qualifies, 1280×960 replaces it,
	 * and 1600×1200 is not smaller, giving 1280×960.
	 */
	private Size getNearSize(List<Camera.Size> supsize,int width,int height){
		Size resultSize = null;
		Size lastSize = null;
        for (Size size : supsize) {
            if (size.width >= width && size.height >= height) {
            	if(resultSize == null){
            		resultSize = size;
            	}else if((size.width < resultSize.width && size.height < resultSize.height)){
            		resultSize = size;
            	}
            }
            if(lastSize == null || size.width * size.height > lastSize.width * lastSize.height){
            	lastSize = size;
            }
        }
        if(resultSize == null){
        	resultSize = lastSize;
        }
        return resultSize;
	}

	/**
	 * 触摸屏幕聚焦
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any tap starts autofocus with no callback; a RuntimeException from the camera is logged,
		// and true consumes every touch.
		if(mCamera != null){
			try {
				mCamera.autoFocus(null);
			} catch (RuntimeException e) {
				L.e(TAG, e);
			}
		}
		return true;
	}

	public void startPreview() {
		if(mCamera != null){
			mCamera.startPreview();
			// Focuses once right after preview starts.
			mCamera.autoFocus(null);	
		}
	}
	
	public void autoFocus(AutoFocusCallback mFocusCallback){
		if(mCamera != null){
			mCamera.autoFocus(mFocusCallback);	
		}
	}

	public void takePicture(final PictureCallback callback) {
		// The camera stops preview after capturing, so the caller must call startPreview to
		// resume.
		if (mCamera != null && !mIsTaking) {
			try {
				mIsTaking = true;
				// Only a JPEG callback is passed; the raw-image callback is null.
				mCamera.takePicture(mShutterCallback, null,
						new PictureCallback() {
							public void onPictureTaken(byte[] jpegData, Camera camera) {
								callback.onPictureTaken(jpegData, camera);
								mIsTaking = false;
							}
						});
			} catch (Exception e) {
				mIsTaking = false;
				L.e(TAG, e);
			}
		}
	}

	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
	
	@SuppressLint("InlinedApi")
	public void changeFlashMode(){
		// Switches between torch and off; any other current mode, such as auto, becomes torch.
		if(mCamera != null){
			String flashMode = Camera.Parameters.FLASH_MODE_TORCH;
			Camera.Parameters p = mCamera.getParameters();
			if(flashMode.equals(p.getFlashMode())){
				flashMode = Camera.Parameters.FLASH_MODE_OFF;
			}
			p.setFlashMode(flashMode);
			mCamera.setParameters(p);
		}
	}
	
	private void initCameraParams() {
		if (mCamera != null && maxPreWidth > 0 && maxPreHeight > 0) {
			Camera.Parameters myParam = mCamera.getParameters();
			myParam.setJpegQuality(100);// 照片质量
			Size previewSize = getPreviewSize(myParam.getSupportedPreviewSizes(), maxPreWidth, maxPreHeight);
	        // The picture size is chosen near 1280×768, separately from the preview size.
	        Size pictureSize = getNearSize(myParam.getSupportedPictureSizes(), 1280, 768);
	        if(previewSize == null){
	        	myParam.setPreviewSize(maxPreWidth, maxPreHeight);
	        }else{
				myParam.setPreviewSize(previewSize.width, previewSize.height);
	        }
	        if(pictureSize == null){
	        	myParam.setPictureSize(maxPreWidth, maxPreHeight);
	        }else{
				myParam.setPictureSize(pictureSize.width, pictureSize.height);
	        }
			// Sets the JPEG rotation parameter to 270 degrees.
			myParam.set("rotation", 270);
			try{
				// Rejected parameters are logged here, so resetLayoutSize and startPreview still
				// run afterwards.
				mCamera.setParameters(myParam);
			}catch(Exception e){
				L.e(TAG, e);
			}
		}
	}
	
	/**
	 * Shrinks one side of the view so it matches the preview's aspect ratio within the stored
	 * bounds. Example: bounds 1080×1920 and preview 1920×1080 give ratio 1.778; 0.5625 is not
	 * greater, so height becomes 1080/1.778 = 607.
	 */
	private void resetLayoutSize(){
		if(mCamera != null && maxPreWidth > 0 && maxPreHeight > 0){
			Size previewSize = mCamera.getParameters().getPreviewSize();
			if(previewSize != null){
				float ratio = (float)previewSize.width / previewSize.height;
				float width = maxPreWidth;
				float height = maxPreHeight;
				if((width / height) > ratio){
					width = height * ratio;
				}else{
					height = width / ratio;
				}
				ViewGroup.LayoutParams params = this.getLayoutParams();
				params.width = (int) width;
				params.height = (int) height;
				setLayoutParams(params);
			}
		}
	}
	
	
}
