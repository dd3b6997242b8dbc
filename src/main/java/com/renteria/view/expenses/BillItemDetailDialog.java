/*
 * Shows the details of one bill in a titled dialog, filling its text views once in the constructor
 * from the ExpenseBillDetail passed in.
 */
package com.renteria.view.expenses;

import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.ExpenseBillDetail;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

public class BillItemDetailDialog extends BaseTitleDialog {
    private TextView mTxvNo;
    private TextView mTxvCreateTime;
    private TextView mTxvAmountTitle;
    private TextView mTxvAmount;
    private TextView mTxvBalance;
    private TextView mTxvRemarks;

    public BillItemDetailDialog(BaseActivity activity, ExpenseBillDetail billDetail) {
        super(activity, R.layout.dialog_bill_item_detail);

        setTitle("费用明细");

        mTxvNo = (TextView) findViewById(R.id.txvNo);
        mTxvCreateTime = (TextView) findViewById(R.id.txvCreateTime);
        mTxvAmount = (TextView) findViewById(R.id.txvAmount);
        mTxvBalance = (TextView) findViewById(R.id.txvBalance);
        mTxvRemarks = (TextView) findViewById(R.id.txvRemarks);
        mTxvAmountTitle = (TextView) findViewById(R.id.txvAmountTitle);

        mTxvNo.setText(billDetail.getNo());
        mTxvCreateTime.setText(formatDateTime(billDetail.getTradingTime()));
        // The amount is shown unsigned, in hundredths divided by 100, so 12345 shows as ￥123.45.
        // The title set below tells whether it was paid out or paid in.
        mTxvAmount.setText(String.format("￥%.2f", billDetail.getAmount() / 100.0));
        mTxvBalance.setText(String.format("￥%.2f", billDetail.getBalance() / 100.0));
        // The remarks field is filled from the bill's name.
        mTxvRemarks.setText(billDetail.getName());

        // Types 3 and 4 are outgoing amounts
        if (billDetail.getType() == 4 || billDetail.getType() == 3) {
            mTxvAmountTitle.setText("支出：");
        } else {
            mTxvAmountTitle.setText("存入：");
        }
    }
}
