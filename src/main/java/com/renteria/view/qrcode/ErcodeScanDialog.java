package com.renteria.view.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.expand.util.IntentData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renteria.R;
import com.renteria.qrcode.PlanarYUVLuminanceSource;
import com.renteria.qrcode.ViewfinderResultPointCallback;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫描二维码：相机预览帧交给解码线程用 ZXing 解码，解码成功后以 RESULT_OK 关闭，结果数据为二维码文本。
 */
public class ErcodeScanDialog extends BaseTitleDialog {

    private static final String TAG = ErcodeScanDialog.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL = 1500;

    private SurfaceView mPreviewView;
    private ErcodeScanView mScanView;
    private Camera mCamera;
    private int mPreviewWidth, mPreviewHeight;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * True while a frame is being decoded; frames arriving meanwhile are dropped.
     */
    private volatile boolean mDecoding;
    private MultiFormatReader mReader = new MultiFormatReader();
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    public ErcodeScanDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_qrcode_scan);
        setTitle(getString(R.string.my_scan_qrcode));
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
        mScanView = (ErcodeScanView) findViewById(R.id.viewfinder_view);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(mScanView));
        mReader.setHints(hints);

        mPreviewView.getHolder().addCallback(mSurfaceCallback);
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!isDismiss()) {
                openCamera(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mDecoding || mDecodeHandler == null || data == null) {
                return;
            }
            mDecoding = true;
            mDecodeHandler.obtainMessage(R.id.decode, mPreviewWidth, mPreviewHeight, data).sendToTarget();
        }
    };

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mMsgHandler.sendMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
        }
    };

    private void openCamera(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mScanView.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);

            mDecodeThread = new HandlerThread(TAG);
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == R.id.decode) {
                        decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                    } else if (msg.what == R.id.quit) {
                        getLooper().quit();
                    }
                }
            };

            mDecoding = false;
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            mMsgHandler.sendMessage(R.id.auto_focus);
        } catch (Exception e) {
            // 相机不可用（无权限或被占用）
            L.e(TAG, e);
            closeCamera();
            mActivity.showToastDialog("打开相机失败，请检查相机权限！");
            dismiss();
        }
    }

    private void closeCamera() {
        mMsgHandler.removeMessages(R.id.auto_focus);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mDecodeHandler != null) {
            mDecodeHandler.sendEmptyMessage(R.id.quit);
            mDecodeHandler = null;
            mDecodeThread = null;
        }
    }

    /**
     * Runs on the decode thread: the whole NV21 frame goes through its Y plane to ZXing.
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height);
            rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 本帧未找到二维码，继续下一帧
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            mReader.reset();
        }
        if (rawResult != null) {
            mMsgHandler.sendMessage(R.id.decode_succeeded, rawResult.getText());
        } else {
            mMsgHandler.sendMessage(R.id.decode_failed);
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        if (msg.what == R.id.decode_succeeded) {
            if (!isDismiss()) {
                playBeep();
                setResultCode(Activity.RESULT_OK);
                setResultExtras(msg.obj);
                dismiss();
            }
        } else if (msg.what == R.id.decode_failed) {
            mDecoding = false;
        } else if (msg.what == R.id.auto_focus) {
            if (mCamera != null) {
                try {
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (Exception e) {
                    // 不支持自动对焦
                    L.e(TAG, e);
                }
            }
        }
    }

    private void playBeep() {
        MediaPlayer player = MediaPlayer.create(mActivity, R.raw.beep);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        closeCamera();
        super.onDismissed(resultCode, resultData);
    }
}
