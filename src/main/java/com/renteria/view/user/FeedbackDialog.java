/*
 * Collects a feedback text and a contact mobile number and submits them in the background. The
 * constructor fills the number field with the login phone number, formatted by PhoneNoHelper, and
 * attaches a PhoneNoWatcher to it. The confirm handler trims the text and parses and checks the
 * number. It then sends the login phone number, the contact number and the text through
 * PublicOss.sendFeedback on an AsyncTask. Success sets result code -1, dismisses the dialog and
 * thanks the user, while failure leaves the dialog open for another try.
 */
package com.renteria.view.user;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renteria.R;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.oss.PublicOss;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

/**
 * 意见反馈对话框
 */
public class FeedbackDialog extends BaseTitleDialog {

    private static final String TAG = FeedbackDialog.class.getSimpleName();

    private EditText mEdtText;
    private EditText mEdtTel;

    /**
     * 点击操作
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {

            saveUseLog("Click", v);

            try {
                switch (v.getId()) {
                    case R.id.btnOk: {
                        // 完成
                        String feedbackText = mEdtText.getText().toString().trim();
                        if (TextUtils.isEmpty(feedbackText)) {
                            mActivity.showToastDialog("请输入您的反馈意见！");
                        } else {
                            // The number is parsed from the field text by PhoneNoHelper, and that
                            // parsed value is the one checked for emptiness and mobile format and
                            // then sent.
                            String tel = PhoneNoHelper.parsePhoneNo(mEdtTel.getText());
                            if (TextUtils.isEmpty(tel)) {
                                mActivity.showToastDialog("请输入您的手机号！");
                            } else if (!PhoneNoHelper.IsValidMobileNo(tel)) {
                                mActivity.showToastDialog("您输入的手机号格式不正确！");
                            } else {
                                mActivity.showProgressDialog("正在提交...");
                                new AsyncTask<String, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(String... params) {
                                        Boolean b;
                                        // params arrive as the contact number, then the feedback
                                        // text, in the order passed to execute; missing params or
                                        // any exception while sending give false.
                                        if (params == null || params.length < 2) {
                                            b = false;
                                        } else {
                                            try {
                                                PublicOss.sendFeedback(LoginHelper.getPhoneNo(), params[0], params[1]);
                                                b = true;
                                            } catch (Exception e) {
                                                L.e("FeedbackDialog.clickOk", e);
                                                b = false;
                                            }
                                        }
                                        return b;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // On success the dialog is dismissed with result -1 before
                                        // the thank-you toast; on failure it stays open with its
                                        // input intact.
                                        if (result) {
                                            setResultCode(-1);
                                            dismiss();
                                            mActivity.closeProgressDialog();
                                            mActivity.showToastDialog(
                                                    "我已收到您的反馈，感谢您对安居通的支持，如有需要，我们会通过电话联系您！");
                                        } else {
                                            mActivity.closeProgressDialog();
                                            mActivity.showToastDialog("您的意见提交失败，请稍后再试！");
                                        }
                                    }
                                }.execute(tel, feedbackText);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions here are only logged; no message is shown to the user.
                L.e(TAG, e);
            }
        }
    };

    /**
     * 构造函数
     */
    public FeedbackDialog(BaseActivity activity) {
        super(activity, R.layout.v2_dialog_feedback);
        this.setTitle(getString(R.string.feedback_title));
        this.mEdtText = (EditText) this.findViewById(R.id.edtText);
        this.mEdtTel = (EditText) this.findViewById(R.id.edtTel);
        View btnOk = this.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(this.mOnClick);

        // 显示默认手机号码
        mEdtTel.setText(PhoneNoHelper.formatPhoneNo(LoginHelper.getPhoneNo()));
        mEdtTel.addTextChangedListener(new PhoneNoWatcher(mEdtTel));
    }

}
