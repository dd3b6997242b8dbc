/*
 * Lets the user edit the name, ID number and address tied to the account, plus an ID-card photo.
 * show() fills the fields from ConnectHelper.getDetailAccount() and downloads the stored card
 * photo into the image view. Tapping the image or the re-add button opens a photo menu; through
 * the message handler this starts a camera or album dialog, whose photo is shown and passed to
 * card recognition, which refills the fields and keeps a portrait path. On submit the input is
 * validated and the account details are updated. The portrait and a compressed card photo are
 * uploaded, and only then is the account-change message sent, with success closing the dialog with
 * result code -1.
 */
package com.renteria.view.user;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.FilePath;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.communication.phone.MAMsg0x0000000D;
import com.renteria.oss.OssAsyncTask;
import com.renteria.oss.OssHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.common.PhotoSelectMenu;
import com.renteria.view.ocr.OpenLocalPhotoDialog;
import com.renteria.view.ocr.TakePhotoDialog;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * 编辑用户详细信息对话框
 */
public class EditUserInfoDialog extends BaseTitleDialog {

    private static final String TAG = EditUserInfoDialog.class.getSimpleName();
    /**
     * What codes posted through mMsgHandler by the photo menu and handled in onHandleMessage to
     * open the camera or album dialog.
     */
    private static final int WHAT_SHOW_TAKE_PHOTO = 1;
    private static final int WHAT_SHOW_LOCAL_PHOTO = 2;

    private ImageView mImgIdCard;
    private View mImgIdCardTip;
    private View mBtnReaddIdImg;
    private TextView mEdtName;
    private TextView mEdtAddress;
    private TextView mEdtIdCardNo;
    private Button mBtnOk;

    /**
     * Server id given to the account-change message and used to describe its error result.
     */
    private String mServerId;
    /**
     * Local path of the card photo last shown; when empty, invalidInputTip reports a missing photo
     * and tapping the image opens the photo menu instead of a preview.
     */
    private String mIdImage;
    /**
     * Bitmap decoded from mIdImage and owned by this dialog; recycleBitmap frees it before another
     * is loaded and on dismissal.
     */
    private Bitmap mIdBitmap;
    /**
     * Portrait path taken from the last recognition result; onSubmit writes it into the account
     * details and uploads it to the first returned object.
     */
    private String mPortrait;

    /**
     * 消息处理
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    /**
     * 点击操作
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {

            saveUseLog("Click", v);
            // The keyboard is hidden before any action, and any exception from the actions below
            // is logged and shown as a toast rather than propagated.
            hideSoftInput();

            try {
                switch (v.getId()) {
                    case R.id.btnOk:
                        // 完成
                        onSubmit();
                        break;
                    case R.id.imgIdCard:
                    case R.id.btnReaddIdImg: {
                        // The image previews an existing photo; with no photo yet, or from the
                        // re-add button, the photo source menu is shown instead.
                        if (v.getId() == R.id.imgIdCard && !TextUtils.isEmpty(mIdImage)) {
                            new ImagePreviewDialog(mActivity, mIdImage, 0).show();
                        } else {
                            new PhotoSelectMenu(mActivity) {
                                @Override
                                public CharSequence getTitle() {
                                    return EditUserInfoDialog.this.getTitle();
                                }

                                @Override
                                protected void showTakePhoto() {
                                    // Menu choices only post a message, so the camera or album
                                    // dialog is created later in onHandleMessage, after the menu
                                    // callback has returned.
                                    EditUserInfoDialog.this.mMsgHandler.sendMessage(WHAT_SHOW_TAKE_PHOTO);
                                }

                                @Override
                                protected void showLocalPhoto() {
                                    EditUserInfoDialog.this.mMsgHandler.sendMessage(WHAT_SHOW_LOCAL_PHOTO);
                                }
                            }.show();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                L.e(TAG, e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };

    public EditUserInfoDialog(BaseActivity activity, String serverId) {
        super(activity, R.layout.dialog_user_info_edit);

        this.setTitle(getString(R.string.userinfo_title));

        this.mServerId = serverId;

        this.mImgIdCard = (ImageView) this.findViewById(R.id.imgIdCard);
        this.mImgIdCardTip = this.findViewById(R.id.imgIdCardTip);
        this.mBtnReaddIdImg = this.findViewById(R.id.btnReaddIdImg);
        this.mEdtName = (TextView) this.findViewById(R.id.edtName);
        this.mEdtAddress = (TextView) this.findViewById(R.id.edtAddress);
        this.mEdtIdCardNo = (TextView) this.findViewById(R.id.edtIdNo);
        this.mBtnOk = (Button) this.findViewById(R.id.btnOk);

        this.mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.mImgIdCard.setOnClickListener(this.mOnClick);
        this.mBtnReaddIdImg.setOnClickListener(this.mOnClick);
        this.mBtnOk.setOnClickListener(this.mOnClick);
    }

    /**
     * Replaces the confirm button label and returns this dialog so the call can be chained before
     * show().
     */
    public EditUserInfoDialog setOkText(CharSequence text) {
        this.mBtnOk.setText(text);
        return this;
    }

    @Override
    public void show() {
        super.show();

        mActivity.showProgressDialog("正在下载身份证照片...");

        AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
        // Fields are filled right away from the account details; null values leave a field as it
        // is, because showIcCardInfo skips them.
        this.showIcCardInfo(detailInfo.getUserName(), detailInfo.getIdNo(), detailInfo.getAddress());

        // Get requests are keyed on the account phone and ID numbers; the task runs them and
        // passes the resulting response to doInBackground on a worker thread.
        OssOCRRequest[] requests = OssOCRRequest.createGetRequests(detailInfo.getPhoneNo(), detailInfo.getIdNo(), 4);

        new OssAsyncTask<String>() {
            @Override
            protected String doInBackground(OssResponse response) {
                // Result is the downloaded cache-file path, an empty string when no object or
                // object path comes back, or null when anything throws; onPostExecute shows the
                // image in every case and only null raises the retry toast.
                String localFile;
                try {
                    OssObject ossObj = response.getFirstObject();
                    if (ossObj == null) {
                        localFile = "";
                    } else {
                        localFile = BitmapLoader.createCacheFile().getPath();
                        String ossPath = ossObj.getPath();
                        if (!TextUtils.isEmpty(ossPath)) {
                            HttpHelper.download(new URL(ossPath), localFile);
                        } else {
                            localFile = "";
                        }
                    }
                } catch (Exception e) {
                    L.e("MyCenter.loadHeadBitmap", e);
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
                showIdCardImage(result);
                mActivity.closeProgressDialog();
                if (result == null) {
                    mActivity.showToastDialog("下载身份证照失败，请重试！");
                }
            }
        }.execute(requests);
    }

    /**
     * Gathers every problem into one numbered, tab-indented list, putting a newline only between
     * entries; an empty string means the input is valid. With no photo and an empty name, the list
     * holds items 1 and 2 joined by one newline, and the ID check adds item 3 only if the number
     * is empty or fails verification.
     */
    protected String invalidInputTip() {
        FormatBuilder invalidTip = new FormatBuilder();

        final String name = mEdtName.getText().toString();
        // The ID number is parsed the same way onSubmit parses it, so the value checked here is
        // the value that gets saved.
        final String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());

        int index = 1;
        if (TextUtils.isEmpty(this.mIdImage)) {
            invalidTip.append("\t%d.身份证正面照为空", index++);
        }
        if (TextUtils.isEmpty(name)) {
            if (index > 1) {
                invalidTip.append("\n");
            }
            invalidTip.append("\t%d.姓名为空", index++);
        }
        if (TextUtils.isEmpty(idCardNo)) {
            if (index > 1) {
                invalidTip.append("\n");
            }
            invalidTip.append("\t%d.身份证号为空", index++);
        } else if (!IdCardNoHelper.verify(idCardNo)) {
            if (index > 1) {
                invalidTip.append("\n");
            }
            invalidTip.append("\t%d.身份证号格式不正确", index++);
        }

        return invalidTip.toString();
    }

    /**
     * 完成
     */
    public void onSubmit() {
        // Nothing is uploaded while invalidInputTip returns text; the list is appended to the
        // error toast instead.
        String invalidTip = this.invalidInputTip();
        if (!TextUtils.isEmpty(invalidTip)) {
            this.mActivity.showToastDialog("您输入的资料有误：\n%s", invalidTip);
        } else {
            final String name = this.mEdtName.getText().toString();
            final String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(this.mEdtIdCardNo.getText());

            // Birthday and sex are derived from the ID number, not typed in, so they follow
            // whatever number is saved.
            Date birthday = IdCardNoHelper.getBirthday(idCardNo);
            int sex = IdCardNoHelper.getSex(idCardNo);
            AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();

            // These setters change the object from getDetailAccount; after the upload,
            // onPostExecute calls getDetailAccount again and sends what it returns. The ID type is
            // fixed at 1.
            detailInfo.setUserName(name)
                    .setSex(sex)
                    .setBirthdate(birthday)
                    .setAddress(this.mEdtAddress.getText().toString())
                    .setIdType(1)
                    .setIdNo(idCardNo)
                    .setPortrait(new FilePath(null, this.mPortrait));

            mActivity.showProgressDialog("正在上传身份证照...");

            // Put requests are keyed on the new ID number; doInBackground uploads the portrait to
            // the first returned object and the card photo to the second.
            OssOCRRequest[] requests = OssOCRRequest.createPutRequests(detailInfo.getPhoneNo(), detailInfo.getIdNo(),
                    new int[]{5, 4});

            new OssAsyncTask<Void>() {
                // Written on the worker thread and read in onPostExecute on the UI thread;
                // volatile makes the write visible there.
                private volatile boolean mUploadFailed;

                @Override
                protected Void doInBackground(OssResponse response) {
                    List<OssObject> ossObjs = response.getObjects();
                    if (ossObjs != null) {
                        try {
                            // The card photo is compressed into a new file using 1280 and 720 as
                            // size limits before upload, while the portrait file is uploaded as it
                            // is.
                            String newIdCardPath = BitmapLoader.compressImageFile(EditUserInfoDialog.this.mIdImage,
                                    1280f, 720f);

                            OssHelper.upload(response, ossObjs.get(0), mPortrait);
                            OssHelper.upload(response, ossObjs.get(1), newIdCardPath);
                        } catch (Exception e) {
                            L.e("MyCenter.uploadImage", e);
                            mUploadFailed = true;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // After a failed upload the account change is not sent; otherwise
                    // applyChangeDetailInfo shows its own progress and closes it in the server
                    // callback.
                    if (mUploadFailed) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("上传身份证照片失败，请重试！");
                        return;
                    }
                    AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
                    applyChangeDetailInfo(detailInfo);
                }

                @Override
                protected void onPostError(String error) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("上传身份证照片失败，%s！", error);
                }
            }.execute(requests);
        }
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // Once dismissed, the card bitmap is freed and a garbage collection is requested.
        super.onDismissed(resultCode, resultData);
        // 回收身份证图片
        this.recycleBitmap();
        System.gc();
    }

    /**
     * 自定义消息处理
     *
     * @param msg 消息
     */
    @Override
    protected void onHandleMessage(Message msg) {

        // Both the camera and album dialogs call identifyPhoto only when they close with result
        // code -1, reading the image path from the result extras.
        switch (msg.what) {
            case WHAT_SHOW_TAKE_PHOTO:
                // 显示拍照对话框
                new TakePhotoDialog(mActivity, R.string.ocr_id_card_tip) {
                    @Override
                    public CharSequence getTitle() {
                        return EditUserInfoDialog.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == -1) {
                            String imgPath = (String) resultData.getExtras();
                            identifyPhoto(imgPath);
                        }
                    }
                }.show();
                break;
            case WHAT_SHOW_LOCAL_PHOTO:
                // 打开本地相册
                new OpenLocalPhotoDialog(mActivity, false) {
                    @Override
                    public CharSequence getTitle() {
                        return EditUserInfoDialog.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);

                        if (resultCode == -1) {
                            String imgPath = (String) resultData.getExtras();
                            identifyPhoto(imgPath);
                        }
                    }
                }.show();
                break;

        }
    }

    /*
	 * 识别照片
	 * @param photoPath 图片路径
	 */
    private void identifyPhoto(final String photoPath) {
        // The chosen photo is shown before recognition, so it stays on screen whatever recognition
        // finds; the progress dialog gets twice the configured timeout.
        this.showIdCardImage(photoPath);
        mActivity.showProgressDialog(MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...");

        new AsyncTask<String, Void, IdCardInfo>() {
            @Override
            protected IdCardInfo doInBackground(String... params) {
                // Recognition runs off the UI thread, with the activity passed in as context.
                return IdCardHelper.templateRecog(mActivity, params[0]);
            }

            @Override
            protected void onPostExecute(IdCardInfo result) {
                // The portrait path is kept even from an empty result; an empty result clears no
                // field, since showIcCardInfo ignores nulls, so earlier values remain.
                mPortrait = result.getPortrait();
                if (result.isEmpty()) {
                    mActivity.showToastDialog("识别失败，请换一张图片试试！");
                    showIcCardInfo(null, null, null);
                } else {
                    showIcCardInfo(result.getName(), result.getCardNum(), result.getAddress());
                }
                mActivity.closeProgressDialog();
            }
        }.execute(photoPath);
    }

    /**
     * 应用改变详细信息
     *
     * @param detailInfo 详细信息
     */
    private void applyChangeDetailInfo(final AccountDetailInfo detailInfo) {
        mActivity.showProgressDialog("正在设置详细信息...");
        // The server reply arrives in onCallbackByMsg, whose UI work is posted to the UI thread.
        // On success the result code is set to -1 before dismiss() so the dismissal carries it.
        ConnectHelper.sendMessage(new MAMsg0x0000000D(this.mServerId, detailInfo) {
            @Override
            public boolean onCallbackByMsg(final MessageBag backBag) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.closeProgressDialog();
                        if (backBag.isError()) {
                            mActivity.showToastDialog("详细信息设置失败，%s！", backBag.getResultDescribe(mServerId));
                        } else {
                            mActivity.showToastDialog("详细信息设置成功！");
                            setResultCode(-1);
                            dismiss();
                        }
                    }
                });

                return true;
            }
        });
    }

    /*
	 * 回收位图
	 */
    private void recycleBitmap() {
        // The view is cleared first so it never draws a recycled bitmap; a recycle error is
        // swallowed, and the field becomes null only after recycle returns normally.
        this.mImgIdCard.setImageBitmap(null);
        if (this.mIdBitmap != null) {
            try {
                this.mIdBitmap.recycle();
                this.mIdBitmap = null;
            } catch (Exception e) {
            }
        }
    }

    /*
	 * 显示身份证照片
	 * @param imagePath 图片路径
	 */
    private void showIdCardImage(String imagePath) {
        // The old bitmap is freed, then the new path is recorded and decoded. A null, empty or
        // undecodable path shows the tip and hides the re-add button, yet mIdImage still holds
        // that path, so validation goes by the path and not the bitmap.
        this.recycleBitmap();
        this.mIdImage = imagePath;
        this.mIdBitmap = BitmapLoader.getBitmapFromFile(this.mIdImage);

        if (this.mIdBitmap == null) {
            this.mImgIdCardTip.setVisibility(View.VISIBLE);
            this.mBtnReaddIdImg.setVisibility(View.INVISIBLE);
        } else {
            this.mImgIdCard.setImageBitmap(this.mIdBitmap);
            this.mImgIdCardTip.setVisibility(View.GONE);
            this.mBtnReaddIdImg.setVisibility(View.VISIBLE);
        }
    }

    /*
	 * 显示身份证信息内容
	 * @param userName 用户姓名
	 * @param idNo 身份证号
	 * @param address 身份证地址
	 */
    private void showIcCardInfo(String userName, String idNo, String address) {
        // Only non-null arguments overwrite fields, so null keeps what is shown; the ID number is
        // formatted for display, and any exception is only logged.
        try {
            if (userName != null) {
                this.mEdtName.setText(userName);
            }
            if (idNo != null) {
                this.mEdtIdCardNo.setText(IdCardNoHelper.formatIdCardNo(idNo));
            }
            if (address != null) {
                this.mEdtAddress.setText(address);
            }
        } catch (Exception e) {
            L.e("UserInfoDialog.showIdImage", e);
        }
    }

}
