/*
 * Shows a customer-service dialog with three contact actions: a phone call to a fixed number and
 * two QQ chats. One click handler tells the buttons apart by view id, logs each click, and catches
 * and logs any failure, for example when no installed app handles the QQ link.
 */
package com.renteria;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class ContactCSDialog extends BaseTitleDialog {
    public ContactCSDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_contact_customer_service);
        setTitle(getString(R.string.contact_customer_service));
        View btnCall = findViewById(R.id.btnCall);
        View btnQQ = findViewById(R.id.btnQQ);
        View btnQQ2 = findViewById(R.id.btnQQ2);

        btnCall.setOnClickListener(mOnClick);
        btnQQ.setOnClickListener(mOnClick);
        btnQQ2.setOnClickListener(mOnClick);

        // The number to dial travels in the tag, and the handler calls callPhone only when that
        // tag is a String.
        btnCall.setTag(mActivity.getString(R.string.feedback_phone_no));
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);

            try {
                switch (v.getId()) {
                    case R.id.btnCall: {
                        Object tag = v.getTag();
                        if (null != tag && tag instanceof String)
                            mActivity.callPhone(String.valueOf(tag));
                        break;
                    }
                    case R.id.btnQQ:
                        startQQ(mActivity.getString(R.string.feedback_qq));
                        break;
                    case R.id.btnQQ2:
                        startQQ(mActivity.getString(R.string.feedback_qq2));
                        break;
                }
            } catch (Exception e) {
                L.e("ContactCSDialog.onClick", e);
            }
        }
    };

    /**
     * Formats the number into an mqqwpa chat URI as its uin value and opens it with ACTION_VIEW;
     * if startActivity throws, the click handler's catch logs it.
     */
    private void startQQ(String qqNo) {
        String url = String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s", qqNo);
        Intent qqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(qqIntent);
    }
}
