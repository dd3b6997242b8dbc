/*
 * Shows one contact record's name, building, house and current phone number in a dialog, and lets
 * the user enter a new mobile number. On OK the entered text is parsed and then rejected if it is
 * empty, unchanged or not a valid mobile number. A valid number is wrapped in a JSON property
 * payload and sent to the record's server through ConnectHelper. The reply is handled on the UI
 * thread: the progress dialog closes, and on success the new number is written back into the
 * shared record, RESULT_OK is set and the dialog dismisses.
 */
package com.renteria.view.build_v2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.phone.MAMsg0x0000004A;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.unit.L;
import com.renteria.unit.LowPersonnel;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.navigation.ContactsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditContactsItemDialog extends BaseTitleDialog {
    /**
     * Holds the caller's record by reference, so the phone number assigned on success is visible
     * to whoever passed it in.
     */
    protected ContactsAdapter.ContactsRecord mItem;
    private TextView mTxvName, mTxvBuild, mTxvHouse;
    private TextView mTxvPhoneNo;
    private EditText mEdtPhoneNo;

    public EditContactsItemDialog(BaseActivity activity, ContactsAdapter.ContactsRecord item) {
        super(activity, R.layout.dialog_edit_contacts_item);
        setTitle("修改电话");

        mItem = item;

        mTxvName = (TextView) findViewById(R.id.txvName);
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mTxvHouse = (TextView) findViewById(R.id.txvHouse);
        mTxvPhoneNo = (TextView) findViewById(R.id.txvPhoneNo);
        mEdtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);

        View btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(mOnClick);

        mEdtPhoneNo.addTextChangedListener(new PhoneNoWatcher(mEdtPhoneNo));

        // Runs last because it needs every view looked up above.
        showContactsItem();
    }

    private void showContactsItem() {
        try {
            mTxvName.setText(mItem.UserName);
            mTxvBuild.setText(mItem.BuildName);
            mTxvHouse.setText(mItem.HouseName);
            // Null or empty numbers are shown as they are, so formatPhoneNo is only called on
            // non-empty input.
            if (TextUtils.isEmpty(mItem.PhoneNo)) {
                mTxvPhoneNo.setText(mItem.PhoneNo);
            } else {
                mTxvPhoneNo.setText(PhoneNoHelper.formatPhoneNo(mItem.PhoneNo));
            }
        } catch (Exception e) {
            // Any failure here is only logged, which can leave the labels partly filled.
            L.e("EditContactsItemDialog.showInfo", e);
        }
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View view) {
            // Records the click before handling it, including clicks whose input is later
            // rejected.
            saveUseLog("Click", view);
            try {
                switch (view.getId()) {
                    case R.id.btnOk:
                        // 1. 检查手机号格式是否正确
                        final String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
                        if (TextUtils.isEmpty(phoneNo)) {
                            mActivity.showToastDialog("请输入新的手机号！");
                            return;
                        }

                        if (phoneNo.equals(mItem.PhoneNo)) {
                            mActivity.showToastDialog("新的手机号不能与旧的手机号相同！");
                            return;
                        }

                        if (!PhoneNoHelper.IsValidMobileNo(phoneNo)) {
                            mActivity.showToastDialog("新的手机号格式不正确，请重新输入！");
                            return;
                        }

                        // 4. 如果可以修改手机号，则进行手机号修改
                        mActivity.showProgressDialog("正在修改租客手机号...");
                        // Declared final and assigned only inside the try; the catch always
                        // returns, so the value is definitely set when the message is built.
                        final String property;
                        try {
                            // Builds the nested payload: a "property" array holding an
                            // ObjectExtData property, whose "method" property wraps an array with
                            // one NotifyPhoneNumber string entry carrying the new number.
                            JSONArray jMethod = new JSONArray();
                            jMethod.put(LowPersonnel.createExtDataSet("NotifyPhoneNumber", "string", phoneNo));

                            JSONArray jExt = new JSONArray();
                            jExt.put(LowPersonnel.createProperty("ObjectExtData",
                                    LowPersonnel.createProperty("method", jMethod)));

                            property = new JSONObject().put("property", jExt).toString();
                        } catch (Exception e) {
                            L.e("BindCardFromRenter.getLowPeopleInfo", e);
                            // Closes the progress dialog shown above before the error toast, so a
                            // JSON failure does not leave it open.
                            mActivity.closeProgressDialog();
                            mActivity.showToastDialog("修改电话号码失败，请重试！");
                            return;
                        }

                        // 5. 发送修改命令
                        AccountKey accKey = new AccountKey(1, mItem.LowUserId);
                        ConnectHelper.sendMessage(new MAMsg0x0000004A(
                                mItem.ServerId, accKey, property) {
                            @Override
                            public boolean onCallbackByMsg(final MessageBag backBag) {
                                // The reply callback is not assumed to run on the UI thread, so
                                // dialog and toast work is posted to it.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.closeProgressDialog();
                                        if (backBag.isError()) {
                                            // The failure text comes from the reply, resolved
                                            // against the record's server.
                                            mActivity.showToastDialog("修改电话号码失败，%s！", backBag.getResultDescribe(mItem.ServerId));
                                        } else {
                                            mActivity.showToastDialog("修改电话号码成功！");

                                            // Updated before setting the result and dismissing, so
                                            // the record already holds the new number when the
                                            // caller sees RESULT_OK.
                                            mItem.PhoneNo = phoneNo;
                                            setResultCode(Activity.RESULT_OK);
                                            dismiss();
                                        }
                                    }
                                });
                                return true;
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                L.e("EditContactsItemDialog.okClick", e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };
}
