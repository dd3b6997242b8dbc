/*
 * Shows a titled dialog with the amount, bill number and time of a successful payment, closed by
 * its OK button. Clicks are logged, and any exception in the handler is logged, not thrown.
 */
package com.renteria.view.expenses;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class RechargeSuccessDialog extends BaseTitleDialog {


    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            try {
                saveUseLog("Click", v);

                switch (v.getId()) {
                    case R.id.btnOk: {
                        dismiss();
                        break;
                    }
                }
            } catch (Exception ex) {
                L.e(getLogTag("click"), ex);
            }
        }
    };



    public RechargeSuccessDialog(BaseActivity activity, String billNo, double billAmount) {
        super(activity, R.layout.dialog_recharge_success);
        setTitle("交易详情");

        TextView txvAmount = (TextView)findViewById(R.id.txvAmount);
        TextView txvBillNo = (TextView)findViewById(R.id.txvBillNo);
        TextView txvTradingTime = (TextView)findViewById(R.id.txvTradingTime);
        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(mOnClick);

        // billAmount is already in whole currency units here, unlike the hundredths used in the
        // fee lists: 12.5 shows as "￥12.50".
        txvAmount.setText(String.format("￥%.2f", billAmount));
        txvBillNo.setText(billNo);
        // The trading time shown is the time LoginHelper reports for the server, formatted when
        // the dialog is built, not taken from the payment itself.
        txvTradingTime.setText(formatDateTime(LoginHelper.getServerTime()));
    }
}
