/*
 * Shows a payment QR code in a dialog. The constructor fills in the tip text, then starts building
 * the QR bitmap from the given content on a background task, which later puts the image into the
 * view or shows a failure toast. The title back button and the hardware Back key both open a
 * confirmation dialog, and only its positive button closes this dialog. The bitmap field is shared
 * between the background work and the UI-thread callback.
 */
package com.renteria.view.expenses_v3;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.QrCodeHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.QuestionDialog;

/**
 * 扫码支付
 */
public class PayQrCodeDialog extends BaseTitleDialog implements View.OnClickListener {

    /**
     * Written in doInBackground and read in onPostExecute; null there means generation failed.
     */
    private Bitmap mQrBitmap = null;

    private ImageView imgWeiXinPay;

    protected PayQrCodeDialog(BaseActivity activity, String qrUrl) {
        super(activity, R.layout.dialog_pay_qr_code);
        setTitle("扫码支付");

        TextView txvPayTip = (TextView) findViewById(R.id.txvPayTip);
        imgWeiXinPay = (ImageView) findViewById(R.id.imgWeiXinPay);
        // The font tag colors only the fifteen-minute part of the tip.
        String tips = "该交易将在<font color='#0069BA'>15分钟</font>后自动取消，请及时付款";
        txvPayTip.setText(Html.fromHtml(tips));
        // Started after imgWeiXinPay is looked up, because onPostExecute writes the bitmap into
        // that view.
        loadQrCode(qrUrl);
        // Routes the title back button to onClick below, where it is matched by btnTitleGoBack.
        setBtnGoBackListener(this);
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);

        hideSoftInput();

        switch (v.getId()) {
            case R.id.btnTitleGoBack:
                exitDialog();
                break;
        }
    }

    private void exitDialog() {
        // The positive button closes the QR dialog as well, and the negative one leaves the code
        // on screen.
        QuestionDialog dialog = new QuestionDialog(mActivity, "提示", "确认扫码付款后，请稍后查询账单", new QuestionDialog.ButtonStyle("我知道了", "我点错了")) {

            @Override
            protected void onDismissed(int result, IntentData data) {
                super.onDismissed(result, data);

                if (result == DialogInterface.BUTTON_POSITIVE) {
                    PayQrCodeDialog.this.dismiss();
                }
            }
        };
        dialog.show();
    }

    private void exitDialogWithQuery() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consume = false;

        // Back is handled only on ACTION_DOWN and reported as consumed, so the default dismissal
        // never runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    exitDialog();
                    consume = true;
                    break;
            }
        }

        if (!consume) {
            // Any key not handled above falls through to the base dialog.
            consume = super.onKeyDown(keyCode, event);
        }

        return consume;
    }


    private void loadQrCode(final String content) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mActivity.showProgressDialog(10000,"正在生成二维码...");
            }

            @Override
            protected Void doInBackground(String... params) {
                if (mQrBitmap != null) {
                    try {
                        mQrBitmap.recycle();
                    } catch (Exception e) {
                    }
                }

                try {
                    String content = params[0];

                    // Allows at most two attempts, and the loop stops at the first attempt that
                    // yields a bitmap.
                    int retryCount = 2;

                    while (mQrBitmap == null && retryCount > 0) {
                        retryCount--;

                        try {
                            mQrBitmap = QrCodeHelper.createQrBitmap(content, null);
                        } catch (Exception e) {
                            L.e("AddRenterDialog.loadQrCode", e);
                        }
                    }
                } catch (Exception e) {
                    L.e("AddRenterDialog.loadQrCode", e);
                }

                System.gc();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mActivity.closeProgressDialog();

                // Null after both attempts means every attempt threw or produced no image.
                if (mQrBitmap == null) {
                    mActivity.showToastDialog("生成二维码失败，请重试或联系客服 ！");
                } else {
                    imgWeiXinPay.setImageBitmap(mQrBitmap);
                }
            }
        }.execute(content);
    }
}
