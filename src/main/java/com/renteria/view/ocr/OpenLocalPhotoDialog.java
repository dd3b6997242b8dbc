/*
 * Shows a grid of the device's JPEG and PNG images and returns the chosen file path as this
 * dialog's result. The constructor builds the grid and starts getImages, which reads the media
 * store on a worker thread, fills chileList and then reloads the adapter on the UI thread. A tap
 * either returns the path at once or, when needPreview is set, opens a preview dialog and returns
 * only the path that dialog sends back with RESULT_OK. On dismissal the shared NativeImageLoader
 * cache is released.
 */
package com.renteria.view.ocr;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.NativeImageLoader;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.common.PhotoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenLocalPhotoDialog extends BaseTitleDialog implements OnItemClickListener {
    private final static String TAG = OpenLocalPhotoDialog.class.getSimpleName();
    private PhotoAdapter mAdapter;
    private GridView mPhotoGrid;
    /**
     * Set once in the constructor; decides in onItemClick whether a tap goes through the preview
     * dialog first.
     */
    private boolean needPreview;
    /**
     * Filled only by the worker thread in getImages, then handed to the adapter on the UI thread
     * once the cursor has been read.
     */
    private List<String> chileList = new ArrayList<String>();

    public OpenLocalPhotoDialog(BaseActivity activity, boolean needPreview) {
        super(activity, R.layout.dialog_open_photo);
        setTitle(getString(R.string.ocr_local_photo));
        this.needPreview = needPreview;

        mPhotoGrid = (GridView) findViewById(R.id.photoGrid);
        mAdapter = new PhotoAdapter(mActivity, mPhotoGrid);
        mPhotoGrid.setAdapter(mAdapter);
        mPhotoGrid.setOnItemClickListener(this);

        getImages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (needPreview) {
                // The preview dialog gets the tapped path, and this dialog stays open until the
                // preview finishes.
                new ImagePreviewDialog(mActivity, mAdapter.getItem(position), R.layout.button_image_preview_send) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        // Any other result code, such as a cancelled preview, leaves this dialog
                        // open so another image can be picked.
                        if (resultCode == Activity.RESULT_OK) {
                            // The path returned here comes from the preview's result extras, not
                            // from the adapter.
                            String imgPath = (String) resultData.getExtras();
                            OpenLocalPhotoDialog.this.setResultCode(Activity.RESULT_OK);
                            OpenLocalPhotoDialog.this.setResultExtras(imgPath);
                            OpenLocalPhotoDialog.this.dismiss();
                        }
                    }
                }.show();
            } else {
                setResultCode(Activity.RESULT_OK);
                setResultExtras(mAdapter.getItem(position));
                dismiss();
            }
        } catch (Exception e) {
            // A failure while opening the preview or setting the result is logged and any progress
            // dialog on the activity is closed; the grid stays shown.
            L.e("OpenPhotoDialog.recognitionLocalPhoto", e);
            mActivity.closeProgressDialog();
        } finally {
            // Logged on every tap, whether it succeeded or threw.
            saveUseLog("onItemClick", "LocalImage");
        }
    }

    /**
     * 得到图片数据源
     */
    private void getImages() {
        // Without mounted external storage nothing is queried and the grid stays empty.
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
                        ContentResolver contentResolver = mActivity.getContentResolver();
                        // Selects rows whose MIME type is image/jpeg or image/png, newest
                        // modification first, so the first grid cell is the most recently changed
                        // image.
                        Cursor cursor = contentResolver.query(mImageUri,
                                new String[]{ImageColumns.DATA, ImageColumns.WIDTH, ImageColumns.HEIGHT},
                                ImageColumns.MIME_TYPE + "= ? or " + ImageColumns.MIME_TYPE + "= ?",
                                new String[]{"image/jpeg", "image/png"}, ImageColumns.DATE_MODIFIED + " desc");
                        try {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(cursor.getColumnIndex(ImageColumns.DATA));
                            // Rows whose file is gone from disk are skipped, so the list holds
                            // only paths that existed at load time.
                            if (new File(path).exists()) {
                                int width = cursor.getInt(cursor.getColumnIndex(ImageColumns.WIDTH));
                                int height = cursor.getInt(cursor.getColumnIndex(ImageColumns.HEIGHT));
                                chileList.add(path);
                            }
                        }
                        } finally {
                            cursor.close();
                        }

                        // Adapter changes are posted to the UI thread because the grid may only be
                        // touched there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mAdapter.reload(chileList, true);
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
    protected void onDismissed(int resultCode, IntentData resultData) {
        // Releases the loader's cached images before the base class finishes dismissal.
        NativeImageLoader.getInstance().releaseCache();
        super.onDismissed(resultCode, resultData);
    }
}
