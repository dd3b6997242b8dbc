/*
 * Dialog titled "支付结果" on the dialog_pay_result layout; a click is logged and the keyboard hidden,
 * and the title back button id does nothing more.
 */
package com.renteria.view.expenses_v3;

import android.view.View;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

/**
 * 支付结果
 */
public class PayResultDialog extends BaseTitleDialog implements View.OnClickListener {

    protected PayResultDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_pay_result);
        setTitle("支付结果");
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);

        hideSoftInput();

        switch (v.getId()) {
            case R.id.btnTitleGoBack:
                break;
        }
    }
}
