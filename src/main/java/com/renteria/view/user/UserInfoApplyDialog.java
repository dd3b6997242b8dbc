/*
 * Lets the signed-in user view and edit an identity application. show() fetches any existing
 * application, loadApplyIdImage downloads its two stored images, and showIdCardImage and
 * showIdCardInfo fill the form, locking it when the state is 1. Picking a photo goes through
 * PhotoSelectMenu, then the message handler, then a capture or local-photo dialog, then
 * identifyPhoto, whose recognition result refills the fields and sets mIsChangedImage. On OK the
 * form is validated and setApplyInfo writes it into mApply; images are uploaded first if they
 * changed, and submitApply then fetches usable servers and sends the application.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountInfoApply;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssResponse;
import com.renteria.communication.message.UserImageRecord;
import com.renteria.communication.phone.MAMsg0x0000003A;
import com.renteria.communication.phone.MAMsg0x0000003B;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.oss.OssAsyncTask;
import com.renteria.oss.OssHelper;
import com.renteria.serialize.IOssObject;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.common.PhotoSelectMenu;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.ocr.OpenLocalPhotoDialog;
import com.renteria.view.ocr.TakePhotoDialog;

import java.net.URL;
import java.util.Date;
import java.util.List;

public class UserInfoApplyDialog extends BaseTitleDialog {

    private static final String TAG = UserInfoApplyDialog.class.getSimpleName();
    /**
     * Message codes posted through mMsgHandler by the photo menu and handled in onHandleMessage,
     * which opens the capture or local-photo dialog.
     */
    private static final int WHAT_SHOW_TAKE_PHOTO = 1;
    private static final int WHAT_SHOW_LOCAL_PHOTO = 2;

    private ImageView mImgIdCard;
    private View mImgIdCardTip, mBtnReaddIdImg;
    private EditText mEdtName, mEdtAddress, mEdtIdCardNo;
    private Button mBtnOk;

    /**
     * Application being edited. It is null when none exists or when the fetched one had state 3,
     * and in that case the OK handler creates a fresh one.
     */
    private AccountInfoApply mApply;
    /**
     * Local file paths of the full card image and the cropped portrait, set by recognition or by
     * the download in loadApplyIdImage. A non-empty mIdImage makes a tap on the image open a
     * preview instead of the photo menu.
     */
    private String mIdImage, mPortrait;
    /**
     * Bitmap currently shown in mImgIdCard, owned by this dialog and recycled before a new one is
     * decoded and on dismiss.
     */
    private Bitmap mIdBitmap;

    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    /**
     * Set once the user picks a new photo and reset on each successful load in show(). It decides
     * whether OK uploads images before submitting and whether setApplyInfo rewrites the image
     * records.
     */
    private boolean mIsChangedImage = false;

    public UserInfoApplyDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_user_info_edit);

        setTitle("编辑资料");

        mImgIdCard = (ImageView) findViewById(R.id.imgIdCard);
        mImgIdCardTip = findViewById(R.id.imgIdCardTip);
        mBtnReaddIdImg = findViewById(R.id.btnReaddIdImg);
        mEdtName = (EditText) findViewById(R.id.edtName);
        mEdtAddress = (EditText) findViewById(R.id.edtAddress);
        mEdtIdCardNo = (EditText) findViewById(R.id.edtIdNo);
        mBtnOk = (Button) findViewById(R.id.btnOk);

        mEdtIdCardNo.addTextChangedListener(new IdCardNoWatcher(mEdtIdCardNo));

        mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mImgIdCard.setOnClickListener(mOnClick);
        mBtnReaddIdImg.setOnClickListener(mOnClick);
        mBtnOk.setOnClickListener(mOnClick);

        mBtnOk.setText("提交申请");
    }

    @Override
    public void show() {
        super.show();

        // The progress dialog opened here stays up into loadApplyIdImage, which closes it on each
        // of its paths. On a load error it is closed here, and result code -2147483599 closes it
        // without a toast.
        mActivity.showProgressDialog("正在加载个人信息...");

        ConnectHelper.sendMessage(new MAMsg0x0000003B() {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    if (backBag.getResultCode() != -2147483599) {
                        mActivity.showToastDialog("加载个人信息失败，%s！", backBag.getResultDescribe());
                    }
                } else {
                    mIsChangedImage = false;
                    mApply = (AccountInfoApply) backBag.getValue(1);
                    // State 3 is treated like having no application, so the form keeps its content
                    // and OK builds a new AccountInfoApply.
                    if (mApply.getState() == 3) {
                        mApply = null;
                    }
                    loadApplyIdImage();
                }
                return true;
            }
        });
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        super.onDismissed(resultCode, resultData);
        // Frees the displayed bitmap when the dialog closes; recycleBitmap reposts itself to the
        // UI thread if called elsewhere.
        recycleBitmap();
        System.gc();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // The photo menu posts these codes instead of opening the dialogs itself. Each dialog, on
        // RESULT_OK, takes the image path from its extras, marks the image as changed and hands
        // the path to identifyPhoto.
        switch (msg.what) {
            case WHAT_SHOW_TAKE_PHOTO:
                new TakePhotoDialog(mActivity, R.string.ocr_id_card_tip) {
                    @Override
                    public CharSequence getTitle() {
                        return UserInfoApplyDialog.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == Activity.RESULT_OK) {
                            String imgPath = (String) resultData.getExtras();
                            mIsChangedImage = true;
                            identifyPhoto(imgPath);
                        }
                    }
                }.show();
                break;
            case WHAT_SHOW_LOCAL_PHOTO:
                new OpenLocalPhotoDialog(mActivity, false) {
                    @Override
                    public CharSequence getTitle() {
                        return UserInfoApplyDialog.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == Activity.RESULT_OK) {
                            String imgPath = (String) resultData.getExtras();
                            mIsChangedImage = true;
                            identifyPhoto(imgPath);
                        }
                    }
                }.show();
                break;
            default:
                break;
        }
    }

    private void identifyPhoto(String photoPath) {
        // The chosen photo is shown before recognition starts. A photo can only be chosen while the
        // form is editable, so state 0 keeps it editable.
        showIdCardImage(photoPath, 0);
        // The progress timeout is twice the MetaDataHelper value; onPostExecute closes the dialog
        // once recognition returns.
        mActivity.showProgressDialog(MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...");
        new AsyncTask<String, Void, IdCardInfo>() {

            @Override
            protected IdCardInfo doInBackground(String... params) {
                // Recognition runs off the UI thread and returns the cropped portrait and card
                // image paths along with the text fields.
                return IdCardHelper.templateRecog(mActivity, params[0]);
            }

            @Override
            protected void onPostExecute(IdCardInfo result) {
                // Both paths are stored even when recognition finds nothing. mIdImage now points
                // at the recognized card image, while the view still shows the raw photo passed to
                // showIdCardImage.
                mPortrait = result.getPortrait();
                mIdImage = result.getCardImage();
                int applyState = 0;
                if (result.isEmpty()) {
                    mActivity.showToastDialog("识别失败，请换一张图片试试！");
                    // Null arguments leave the fields as they were but still apply state 0, so the
                    // form stays editable.
                    showIdCardInfo(null, null, null, applyState);
                } else {
                    showIdCardInfo(
                            result.getName(),
                            result.getCardNum(),
                            result.getAddress(),
                            applyState
                    );
                }
                mActivity.closeProgressDialog();
            }

        }.execute(photoPath);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            try {
                switch (v.getId()) {
                    case R.id.imgIdCard:
                    case R.id.btnReaddIdImg:
                        // Tapping the image previews it when a card image path exists. The re-add
                        // button, or a tap with no path, opens the photo menu.
                        if (v.getId() == R.id.imgIdCard && !TextUtils.isEmpty(mIdImage)) {
                            new ImagePreviewDialog(mActivity, mIdImage, 0).show();
                        } else {
                            new PhotoSelectMenu(mActivity) {
                                @Override
                                public CharSequence getTitle() {
                                    return UserInfoApplyDialog.this.getTitle();
                                }

                                @Override
                                protected void showTakePhoto() {
                                    mMsgHandler.sendMessage(WHAT_SHOW_TAKE_PHOTO);
                                }

                                @Override
                                protected void showLocalPhoto() {
                                    mMsgHandler.sendMessage(WHAT_SHOW_LOCAL_PHOTO);
                                }
                            }.show();
                        }
                        break;
                    case R.id.btnOk:
                        String name = mEdtName.getText().toString();
                        // The ID number is upper-cased before validation, and this normalized form
                        // is what gets stored in mApply and used for the upload paths.
                        String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());
                        String address = mEdtAddress.getText().toString();

                        // Checks run in order and stop at the first failure: card image present,
                        // name, ID number present, then ID number format. The address is never
                        // checked, so it may be empty.
                        if (mIdImage == null) {
                            mActivity.showToastDialog("身份证正面照不能为空！");
                        } else if (TextUtils.isEmpty(name)) {
                            mActivity.showToastDialog("姓名不能为空！");
                        } else if (TextUtils.isEmpty(idCardNo)) {
                            mActivity.showToastDialog("身份证号不能为空！");
                        } else if (!IdCardNoHelper.verify(idCardNo)) {
                            mActivity.showToastDialog("身份证号格式不正确！");
                        } else {
                            if (mApply == null) {
                                mApply = new AccountInfoApply();
                            }

                            // setApplyInfo runs before any upload, so mApply already holds the new
                            // data and state 1 when submitApply sends it. If the upload fails,
                            // mApply keeps these changes.
                            setApplyInfo(name, idCardNo, address);

                            if (mIsChangedImage) {
                                mActivity.showProgressDialog(20 * 1000, "正在上传身份证照...");
                                // image types: 5 = portrait, 4 = ID card front
                                OssOCRRequest[] requests = OssOCRRequest.createPutRequests(
                                        LoginHelper.getPhoneNo(),
                                        idCardNo,
                                        new int[]{5, 4});
                                // The task receives the storage response for the put requests.
                                // Objects are read by position, portrait first and then card,
                                // matching the type order 5, 4 given above.
                                new OssAsyncTask<String[]>() {
                                    @Override
                                    protected String[] doInBackground(OssResponse response) {
                                        List<OssObject> ossObjs = response.getObjects();
                                        if (ossObjs != null) {
                                            try {
                                                IOssObject poOss = ossObjs.get(0);
                                                IOssObject idOss = ossObjs.get(1);
                                                // Only the card image is compressed with bounds 1280
                                                // and 720 before upload; the portrait file is
                                                // uploaded as it is.
                                                String newIdCardPath = BitmapLoader.compressImageFile(mIdImage, 1280, 720);
                                                OssHelper.upload(response, poOss, mPortrait);
                                                OssHelper.upload(response, idOss, newIdCardPath);
                                                return new String[]{poOss.getPath(), idOss.getPath()};
                                            } catch (Exception e) {
                                                L.e("MyCenter.uploadImage", e);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(String[] result) {
                                        // A two-element result means both uploads finished.
                                        // submitApply then replaces the progress text and keeps
                                        // the dialog up.
                                        if (result != null && result.length == 2) {
                                            submitApply();
                                        } else {
                                            mActivity.closeProgressDialog();
                                            mActivity.showToastDialog("上传身份证照片失败，请稍后再试或联系客服！");
                                        }
                                    }

                                    @Override
                                    protected void onPostError(String error) {
                                        mActivity.closeProgressDialog();
                                        mActivity.showToastDialog("上传身份证照片失败，%s！", error);
                                    }
                                }.execute(requests);
                            } else {
                                submitApply();
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // Exceptions raised during validation or request setup close any progress dialog
                // and show the exception's message.
                L.e(TAG, e);
                mActivity.closeProgressDialog();
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };

    /**
     * Two chained requests: first the usable server list for the signed-in phone number, then the
     * application message carrying mApply with those server ids. Each error path closes the
     * progress dialog and shows a toast; success sets RESULT_OK and dismisses. mApply must be
     * non-null, which the OK handler ensures.
     */
    private void submitApply() {
        mActivity.showProgressDialog("正在获取服务器信息...");
        BuildHouseHelper.getUsableServers(LoginHelper.getPhoneNo(), new BuildHouseHelper.IGetServers() {
            @Override
            public void onCallback(List<BuildHouseHelper.ServerInfo> servers, String error) {
                if (!TextUtils.isEmpty(error)) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("获取服务器信息失败，%s！", error);
                } else {
                    mApply.setServerIds(servers);
                    mActivity.showProgressDialog("正在提交申请...");
                    ConnectHelper.sendMessage(new MAMsg0x0000003A(mApply) {
                        @Override
                        public boolean onCallbackByMsg(final MessageBag backBag) {
                            // The reply callback posts all dialog and view work to the UI thread
                            // before touching them.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.closeProgressDialog();
                                    if (backBag.isError()) {
                                        mActivity.showToastDialog("申请提交失败，%s！", backBag.getResultDescribe());
                                    } else {
                                        mActivity.showToastDialog("申请已提交，请耐心等待审核！");
                                        setResultCode(Activity.RESULT_OK);
                                        dismiss();
                                    }
                                }
                            });
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * View work has to happen on the main looper, so a call from another thread reposts itself
     * once through runOnUiThread. The ImageView is cleared before recycling so it never holds a
     * recycled bitmap.
     */
    private void recycleBitmap() {
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recycleBitmap();
                }
            });
        } else {
            mImgIdCard.setImageBitmap(null);
            if (mIdBitmap != null) {
                try {
                    mIdBitmap.recycle();
                    mIdBitmap = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Null arguments leave the matching field untouched, but the enabled flags and button text are
     * always updated from the state. Any state other than 1, such as 0 or 2, leaves the form
     * editable with the submit text.
     */
    private void showIdCardInfo(String userName, String idNo, String address, int applyState) {
        try {
            if (userName != null) {
                mEdtName.setText(userName);
            }
            if (idNo != null) {
                // The number is reformatted for display, and because IdCardNoWatcher is attached
                // to this field, this setText also passes through it.
                mEdtIdCardNo.setText(IdCardNoHelper.formatIdCardNo(idNo));
            }
            if (address != null) {
                mEdtAddress.setText(address);
            }
            // state 1: the application is under review and cannot be edited
            boolean uiEnabled = applyState != 1;
            mEdtName.setEnabled(uiEnabled);
            mEdtIdCardNo.setEnabled(uiEnabled);
            mEdtAddress.setEnabled(uiEnabled);
            mBtnOk.setEnabled(uiEnabled);

            if (applyState == 1) {
                mBtnOk.setText("审核中，请耐心等待");
            } else {
                mBtnOk.setText("提交申请");
            }
        } catch (Exception e) {
            L.e(getLogTag("showIdCardInfo"), e);
        }
    }

    /**
     * Frees the old bitmap, stores the path in mIdImage and decodes it. If nothing decodes (null
     * or unreadable path), the tip shows and the image is clickable only when editable. If a
     * bitmap decodes, the image is always clickable so it can be previewed, and the re-add button
     * shows only when editable.
     */
    private void showIdCardImage(String imagePath, int applyState) {
        recycleBitmap();

        boolean uiEnabled = applyState != 1;
        mIdImage = imagePath;
        mIdBitmap = BitmapLoader.getBitmapFromFile(mIdImage);
        if (mIdBitmap == null) {
            mImgIdCardTip.setVisibility(uiEnabled ? View.VISIBLE : View.GONE);
            mBtnReaddIdImg.setVisibility(View.INVISIBLE);
            mImgIdCard.setEnabled(uiEnabled);
        } else {
            mImgIdCard.setImageBitmap(mIdBitmap);
            mImgIdCardTip.setVisibility(View.GONE);
            mBtnReaddIdImg.setVisibility(uiEnabled ? View.VISIBLE : View.INVISIBLE);
            mImgIdCard.setEnabled(true);
        }
    }

    /**
     * With no application there is nothing to download, so only the progress dialog from show() is
     * closed and the form keeps its current content.
     */
    private void loadApplyIdImage() {
        if (mApply == null) {
            mActivity.closeProgressDialog();
        } else {
            mActivity.showProgressDialog("正在下载身份证正面照...");

            // Get requests for the portrait (5) and card front (4) images, keyed by the
            // application's account and ID number.
            OssOCRRequest[] requests = OssOCRRequest.createGetRequests(
                    mApply.getAccount(),
                    mApply.getIdNo(),
                    5,
                    4);

            new OssAsyncTask<Boolean>() {
                @Override
                protected Boolean doInBackground(OssResponse response) {
                    try {
                        List<OssObject> ossObjs = response.getObjects();
                        // Results are used only when exactly two objects come back, read as
                        // portrait then card. Each non-empty remote path is downloaded into a new
                        // cache file; an empty path clears the matching local path.
                        if (ossObjs != null && ossObjs.size() == 2) {
                            String localFile = BitmapLoader.createCacheFile().getPath();
                            String ossPath = ossObjs.get(0).getPath();
                            if (!TextUtils.isEmpty(ossPath)) {
                                HttpHelper.download(new URL(ossPath), localFile);
                                mPortrait = localFile;
                            } else {
                                mPortrait = null;
                            }
                            localFile = BitmapLoader.createCacheFile().getPath();
                            ossPath = ossObjs.get(1).getPath();
                            if (!TextUtils.isEmpty(ossPath)) {
                                HttpHelper.download(new URL(ossPath), localFile);
                                mIdImage = localFile;
                            } else {
                                mIdImage = null;
                            }
                            // False, meaning no error, is returned both after downloading and when
                            // the object list is unusable. Only an exception returns true, which
                            // adds the retry toast after the form is filled.
                            return false;
                        }
                    } catch (Exception e) {
                        L.e(getLogTag("loadIdImage"), e);
                        return true;
                    }
                    return false;
                }

                @Override
                protected void onPostError(String error) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("下载身份证照片失败，%s！", error);
                }

                @Override
                protected void onPostExecute(Boolean isError) {
                    // This runs for every non-error result, so the form is filled from mApply even
                    // if downloading failed. mIdImage may still hold an earlier value when no
                    // usable object list came back.
                    showIdCardImage(
                            mIdImage,
                            mApply.getState());
                    showIdCardInfo(
                            mApply.getUserName(),
                            mApply.getIdNo(),
                            mApply.getAddress(),
                            mApply.getState());
                    mActivity.closeProgressDialog();
                    if (isError != null && isError) {
                        mActivity.showToastDialog("下载身份证照失败，请重试！");
                    }
                }
            }.execute(requests);
        }
    }

    /**
     * Copies the form into mApply. Birthday and sex are derived from the ID number, account and
     * phone are both the signed-in number, id type and UI version are 1, the apply time is now,
     * and state 1 is the value showIdCardInfo treats as under review.
     */
    private void setApplyInfo(String name, String idNo, String address) {
        Date birthday = IdCardNoHelper.getBirthday(idNo);
        int sex = IdCardNoHelper.getSex(idNo);

        String phoneNo = LoginHelper.getPhoneNo();
        mApply.setAccount(phoneNo);
        mApply.setPhoneNo(phoneNo);
        mApply.setUserName(name);
        mApply.setSex(sex);
        mApply.setBirthdate(birthday);
        mApply.setAddress(address);
        mApply.setIdType(1);
        mApply.setIdNo(idNo);
        mApply.setUiVersion(1);
        mApply.setApplyTime(new Date());
        mApply.setState(1);
        // Image records are rewritten only after a new photo. Existing records of types 4 and 5
        // are reused, with the last of each type winning if duplicated, and missing ones are
        // appended. Each gets a final path from getImagePath with types 3 and 1, and an upload
        // path with types 5 and 4, which is null when the local file path is empty.
        if (mIsChangedImage) {
            List<UserImageRecord> ossImages = mApply.getOssImages();
            UserImageRecord portRecord = null;
            UserImageRecord cardRecord = null;
            for (UserImageRecord imgRecord : ossImages) {
                switch (imgRecord.getImageType()) {
                    case 4:
                        cardRecord = imgRecord;
                        break;
                    case 5:
                        portRecord = imgRecord;
                        break;
                }
            }

            if (portRecord == null) {
                portRecord = new UserImageRecord();
                portRecord.setImageType(5);
                ossImages.add(portRecord);
            }
            portRecord.setFinalPath(OssHelper.getImagePath(phoneNo, idNo, 3));
            if (TextUtils.isEmpty(mPortrait)) {
                portRecord.setImagePath(null);
            } else {
                portRecord.setImagePath(OssHelper.getImagePath(phoneNo, idNo, 5));
            }

            if (cardRecord == null) {
                cardRecord = new UserImageRecord();
                cardRecord.setImageType(4);
                ossImages.add(cardRecord);
            }
            cardRecord.setFinalPath(OssHelper.getImagePath(phoneNo, idNo, 1));
            if (TextUtils.isEmpty(mIdImage)) {
                cardRecord.setImagePath(null);
            } else {
                cardRecord.setImagePath(OssHelper.getImagePath(phoneNo, idNo, 4));
            }
        }
    }
}
