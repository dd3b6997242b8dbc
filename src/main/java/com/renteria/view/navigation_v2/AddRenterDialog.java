/*
 * A titled dialog offering four actions from one shared click handler: three buttons open other
 * dialogs, and the QR button generates a QR bitmap for the logged-in phone number. The QR path
 * runs loadQrCode, then a background task that fills mQrBitmap, then onPostExecute on the UI
 * thread, then showQrCode. mQrBitmap is shared by these steps, and the QR dialog's dismiss
 * callback recycles it through recycleBitmap. Each new generation first discards any earlier
 * bitmap.
 */
package com.renteria.view.navigation_v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.build_v2.BuildHouseListDialog;
import com.renteria.view.card.OpenCardToChild_Guardian;
import com.renteria.view.card_v2.OpenCardFromLandlord_2;
import com.renteria.view.common.QrCodeDialog;
import com.renteria.view.qrcode.WebService;

/**
 * 有人租房
 */
public class AddRenterDialog extends BaseTitleDialog  {
    private static final String TAG = AddRenterDialog.class.getSimpleName();
    /**
     * Shared by the background task, onPostExecute and the QR dialog; null means no image yet,
     * generation failed, or the image was already recycled.
     */
    private Bitmap mQrBitmap = null;

    /**
     * One listener for all four buttons, dispatching on view id; any exception while opening a
     * dialog is logged instead of propagating out of the click.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View btnView) {
            saveUseLog("Click", btnView);

            try {
                switch(btnView.getId()) {
                    case R.id.btnQrCode:
                        String phoneNo = LoginHelper.getPhoneNo();
                        // A null or empty phone number means no login information, so the user is
                        // asked to log in again and no generation starts.
                        if(TextUtils.isEmpty(phoneNo)) {
                            mActivity.showToastDialog("未找到登录帐号信息，请重新登录后再试！");
                        }
                        else {
                            loadQrCode(phoneNo);
                        }
                        break;
                    case R.id.btnOpenCard:
                        new OpenCardFromLandlord_2(mActivity).show();
                        break;
                    case R.id.btnAddChild:
                        new OpenCardToChild_Guardian(mActivity).show();
                        break;
                    case R.id.btnVacantHouse:
                        new BuildHouseListDialog(mActivity).show();
                        break;
                    default:
                        break;
                }
            }
            catch(Exception e) {
                L.e(TAG,e);
            }
        }
	};

    /**
     * The layout is inflated by the super constructor, so the findViewById calls below depend on
     * it running first.
     */
    public AddRenterDialog(BaseActivity activity) {
		super(activity, R.layout.v2_dialog_add_renter);

        setTitle("有人租房");

        View btnOpenCard  = findViewById(R.id.btnOpenCard);
		View btnAddChild  = findViewById(R.id.btnAddChild);
		View btnQrCode    = findViewById(R.id.btnQrCode);
		View btnVacantHouse = findViewById(R.id.btnVacantHouse);
		
		btnOpenCard.setOnClickListener(mOnClick);
        btnAddChild.setOnClickListener(mOnClick);
		btnQrCode.setOnClickListener(mOnClick);
        btnVacantHouse.setOnClickListener(mOnClick);
    }

    private void loadQrCode(String phoneNo) {
        // The launcher icon is decoded once and passed to every createQrBitmap attempt; it is
        // recycled only after the attempts finish.
        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        new AsyncTask<String,Void,Void> () {
            @Override
            protected Void doInBackground(String... args) {
                mActivity.showProgressDialog(20000,"正在生成二维码...");

                // Any bitmap left from an earlier generation is recycled and cleared, so a failed
                // run ends with null rather than a stale image.
                if(mQrBitmap != null) {
                    try {
                        mQrBitmap.recycle();
                    } catch (Exception e) { }
                    mQrBitmap = null;
                }

                try {
                    String phoneNo = args[0];

                    // Allows at most two attempts, stopping at the first non-null result. For
                    // example, if the first call throws (logged) and the second succeeds, count
                    // ends at 0 with a bitmap set. If both fail, mQrBitmap stays null and
                    // onPostExecute shows the failure toast.
                    int count = 2;
                    while(mQrBitmap == null && count>0) {
                        count--;
                        try {
                            mQrBitmap = WebService.createQrBitmap(phoneNo, icon);

                        } catch (Exception ex) {
                            L.e("AddRenterDialog.loadQrCode", ex);
                        }
                    }
                }
                catch(Exception e) {
                    L.e("AddRenterDialog.loadQrCode",e);
                    System.gc();
                    return null;
                }

                try{
                    icon.recycle();
                }
                catch(Exception e) { }

                System.gc();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The progress dialog is closed in every case; the null check alone decides
                // between the failure toast and showing the code.
                mActivity.closeProgressDialog();

                if(mQrBitmap == null) {
                    mActivity.showToastDialog("生成二维码失败，请重试或联系客服 ！");
                }
                else {
                    showQrCode();
                }
            }
        }.execute(phoneNo);
    }

    /**
     * Clearing the field after recycling means later null checks see no bitmap instead of a
     * recycled one.
     */
    private void recycleBitmap() {
        if(mQrBitmap != null) {
            try {
                mQrBitmap.recycle();
                mQrBitmap = null;
            } catch (Exception e) {
            }
        }
    }

    private void showQrCode() {
        try{
            // The anonymous subclass reuses this dialog's title and frees the shared bitmap once
            // the QR dialog is dismissed.
            new QrCodeDialog(mActivity, mQrBitmap) {
                @Override
                public CharSequence getTitle() {
                    return AddRenterDialog.this.getTitle();
                }

                @Override
                protected void onDismissed(final int actionId, final IntentData resultData) {
                    super.onDismissed(actionId, resultData);
                    recycleBitmap();
                    System.gc();
                }
            }.show();
        }
        catch(Exception e) {
            L.e(TAG,e);
        }
    }

}
