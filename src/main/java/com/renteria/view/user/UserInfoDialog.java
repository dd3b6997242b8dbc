/*
 * Shows the logged-in account's phone number, name, ID card number and address, and downloads the
 * front photo of the ID card to display it. show() fills the text views from ConnectHelper's
 * detail account and then calls loadIdImage, whose background OssAsyncTask downloads the stored
 * object into a new cache file and hands the local path to showIdImage. mIdImage and mIdBitmap
 * hold the currently shown image; recycleBitmap clears both before each new image and again on
 * dismissal. Tapping the photo opens a full preview, and the edit button dismisses with RESULT_OK.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.oss.OssAsyncTask;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;

import java.net.URL;

/**
 * <p>Description: 用户基本信息查看 </p>
 */
public class UserInfoDialog extends BaseTitleDialog {

    private static final String TAG = UserInfoDialog.class.getSimpleName();

    /**
     * Local cache path of the shown ID photo; empty or null means there is nothing to preview.
     */
    private String mIdImage = null;

    private TextView mTxvPhoneNo, mTxvName, mTxvIdCardNo, mTxvAddress;
    private Bitmap mIdBitmap;
    private ImageView mImgIdCard;


    public UserInfoDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_user_info_view);
        setTitle(getString(R.string.userinfo_title));

        mTxvPhoneNo = (TextView) findViewById(R.id.txvPhoneNo);
        mImgIdCard = (ImageView) findViewById(R.id.imgIdCard);
        mTxvName = (TextView) findViewById(R.id.txvName);
        mTxvIdCardNo = (TextView) findViewById(R.id.txvIdNo);
        mTxvAddress = (TextView) findViewById(R.id.txvAddress);
        View btnEdit = findViewById(R.id.btnEdit);

        mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        btnEdit.setOnClickListener(mOnClick);
        mImgIdCard.setOnClickListener(mOnClick);
    }

    @Override
    public void show() {
        // The base show runs first, then the views are filled and the download starts, so the
        // progress dialog appears over a visible dialog.
        super.show();

        AccountDetailInfo account = ConnectHelper.getDetailAccount();

        mTxvPhoneNo.setText(PhoneNoHelper.formatPhoneNo(account.getPhoneNo()));
        mTxvName.setText(ConnectHelper.getUserName(false));
        mTxvIdCardNo.setText(IdCardNoHelper.formatIdCardNo(account.getIdNo(), true));
        mTxvAddress.setText(account.getAddress());
        loadIdImage();
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        super.onDismissed(resultCode, resultData);

        // 回收内存
        recycleBitmap();
        System.gc();
    }

    private void recycleBitmap() {
        // Views may only be touched on the main thread, so a call from another thread reposts
        // itself; in that case clearing happens later, not before this method returns.
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recycleBitmap();
                }
            });
        } else {
            // The path is cleared and the view is detached before the bitmap is recycled, so
            // neither a click nor a redraw can reach a recycled bitmap.
            mIdImage = null;
            mImgIdCard.setImageBitmap(null);

            if (mIdBitmap != null) {
                try {
                    mIdBitmap.recycle();
                    mIdBitmap = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void showIdImage(String imgPath) {
        recycleBitmap();

        try {
            // The path is stored even if decoding yields no bitmap, so a tap can still open the
            // preview for it.
            mIdImage = imgPath;
            mIdBitmap = BitmapLoader.getBitmapFromFile(mIdImage);
            if (mIdBitmap != null) {
                mImgIdCard.setImageBitmap(mIdBitmap);
            }
        } catch (Exception e) {
            L.e(getLogTag("showIdImage"), e);
        }
    }

    private void loadIdImage() {
        AccountDetailInfo account = ConnectHelper.getDetailAccount();
        // Without an ID number no request is made and the image view is left empty.
        if (TextUtils.isEmpty(account.getIdNo())) {
            showIdImage(null);
        } else {
            mActivity.showProgressDialog("正在下载身份证正面照...");
            OssOCRRequest[] request = OssOCRRequest.createGetRequests(
                    account.getPhoneNo(), account.getIdNo(), 1);
            new OssAsyncTask<String>() {
                @Override
                protected String doInBackground(OssResponse response) {
                    String imgPath;

                    try {
                        OssObject object = response.getFirstObject();
                        if (object == null) {
                            // An empty string means no object or no download URL; onPostExecute
                            // shows it blank without an error toast, while null from the catch
                            // below makes it show a retry toast.
                            imgPath = "";
                        } else {
                            // A fresh cache file is created for each download; when the object has
                            // no path, that file path is dropped.
                            imgPath = BitmapLoader.createCacheFile().getPath();
                            String path = object.getPath();
                            if (!TextUtils.isEmpty(path)) {
                                HttpHelper.download(new URL(path), imgPath);
                            } else {
                                imgPath = "";
                            }
                        }
                    } catch (Exception e) {
                        L.e(UserInfoDialog.this.getLogTag("loadIdImage"), e);
                        imgPath = null;
                    }
                    return imgPath;
                }

                @Override
                protected void onPostError(String result) {
                    mActivity.closeProgressDialog();
                    // The result text fills the %s in the failure message.
                    mActivity.showToastDialog("下载身份证照片失败，%s！", result);
                }

                @Override
                protected void onPostExecute(String result) {
                    // The image is replaced before the progress dialog closes, so the new photo is
                    // shown when the dialog is dismissed.
                    showIdImage(result);

                    mActivity.closeProgressDialog();
                    if (result == null) {
                        mActivity.showToastDialog("下载身份证正面照失败，请重试！");
                    }
                }
            }.execute(request);
        }
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();

            try {
                switch (v.getId()) {
                    case R.id.imgIdCard:
                        // Does nothing while the download is pending or after dismissal has
                        // cleared the path.
                        if (v.getId() == R.id.imgIdCard && !TextUtils.isEmpty(mIdImage)) {
                            new ImagePreviewDialog(mActivity, mIdImage, 0).show();
                        }
                        break;
                    case R.id.btnEdit:
                        // The result code reaches onDismissed, through which the caller learns
                        // that edit was chosen.
                        setResultCode(Activity.RESULT_OK);
                        dismiss();
                        break;
                }
            } catch (Exception e) {
                L.e(TAG, e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };
}
